/*
 * A dialog that asks for an email address using the same view model as the general form. build
 * fills the label and the OK text from the shared data. OK stores a valid address in the chat
 * form's "email" field, posts "Accepted" and closes. Cancel posts "Canceled" and closes.
 */
package com.daldario.cloud.ui.bold.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.daldario.cloud.core.utils.isEmail
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.EmailFragmentBinding

class EmailFragment : DialogFragment(), FormPresenter {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the dialog does not hold on to
     * destroyed views.
     */
    private var _binding: EmailFragmentBinding? = null

    /**
     * Same scoping as the general form, so the handler receives both kinds of results through one
     * view model.
     */
    private val formViewModel: ChatFormViewModel by lazy {
        (parentFragment?.let { ViewModelProviders.of(it) } ?: ViewModelProviders.of(activity!!)).get(ChatFormViewModel::class.java)
    }

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    override fun onStart() {
        super.onStart()
        // Set in onStart, when the dialog and its window exist.
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is created, so the frameless style takes effect.
        setStyle(STYLE_NO_FRAME, R.style.AlertDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = EmailFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        build()
    }

    override fun build() {
        binding.apply {
            emailLabel.text = formViewModel.data?.introMessage
            okBtn.text = formViewModel.data?.submitButton
            okBtn.setOnClickListener { submit() }

            cancelBtn.setOnClickListener { cancel() }

            emailEdit.requestFocus()
        }
    }

    private fun cancel() {
        formViewModel.onSubmitForm(StateEvent("Canceled"))
        dismiss()
    }

    override fun submit() {
        // A non-null validation result is written into the "email" field and submitted; null posts
        // nothing and leaves the dialog open.
        formViewModel.data?.chatForm?.let { chatForm ->
            val email = chatForm.run {
                validate()?.also {
                    getFormField("email")?.apply { value = it }
                }
            }
            email?.let {
                formViewModel.onSubmitForm(StateEvent("Accepted", data = chatForm))
                dismiss()
            }
        } ?: Log.e(TAG, ">>> Something went wrong, form submission can't be done.")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun validate(): String? {
        return binding.emailEdit.text.toString().run {
            take(if (isEmail(this)) length else 0).ifEmpty { null }.apply {
                if (isNullOrEmpty()) {
                    binding.emailEdit.error = formViewModel.data?.getString("api#email#error")
                }
            }
        }
    }

    companion object {
        private const val TAG = "EmailForm"
    }
}
