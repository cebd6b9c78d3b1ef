/*
 * Shows a form whose fields and texts come from a view model it shares with the screen that hosts
 * it, and sends the user's answer back through that view model. build creates the field adapter
 * from the current data and configuration, wires the listeners and draws the fields above the
 * submit button. Later data updates redraw the fields and keep what the user already typed. A
 * changed language choice is sent to the host for checking, with a callback that hides the
 * spinner. Submitting posts an "Accepted" event and leaves the screen. Leaving without submitting
 * posts "Canceled" and restores the keyboard resize mode.
 */
package com.daldario.cloud.ui.bold.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.daldario.cloud.core.utils.TextTagHandler
import com.daldario.cloud.core.utils.hideKeyboard
import com.daldario.cloud.integration.bold.core.FormData
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.BoldFormBinding
import com.daldario.cloud.ui.fragments.BoundFragment

class ChatForm : BoundFragment<BoldFormBinding>(), FormPresenter {
    /**
     * Scoped to the chat screen that shows the form (else the activity), so form data,
     * configuration and results are shared with its handler. Reading this while detached throws
     * on activity!!.
     */
    private val formViewModel: ChatFormViewModel by lazy {
        (parentFragment?.let { ViewModelProviders.of(it) } ?: ViewModelProviders.of(activity!!)).get(ChatFormViewModel::class.java)
    }

    /**
     * Set by submit so that onStop does not also post a "Canceled" event after an "Accepted" one.
     */
    private var isSubmitted = false

    /**
     * Created only when build finds both data and a context, so updateForm checks isInitialized
     * before using it.
     */
    private lateinit var formFieldsAdapter: FormFieldsAdapter

    /**
     * Only the "language" field key is acted on; selections in any other field are ignored here.
     */
    private val selectionListener = object : SelectionListener {
        override fun onSelectedOption(selectionSpec: SelectionSpec) {
            when (selectionSpec.fieldKey) {
                "language" -> handleLanguageSelection(selectionSpec)
                else -> {}
            }
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BoldFormBinding =
        BoldFormBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every new view, so the adapter and listeners are rebuilt each time the view is
        // recreated.
        build()
    }

    /**
     * Does nothing without a context, so updates that arrive while detached are dropped.
     */
    private fun updateForm(data: FormData) {
        context?.let { ctx ->
            // Data that comes only after the view was built without it builds the form.
            if (!::formFieldsAdapter.isInitialized) return build()
            // Saved before the old views are removed, so the rebuilt fields can get back what the
            // user typed.
            formFieldsAdapter.saveFilledValues()
            binding.formFieldsContainer.removeAllViews()
            initBrandedFields(ctx, data)
        }
    }

    /**
     * If data is still null here, only the observer is registered, and the first data to arrive
     * reaches build again through updateForm.
     */
    override fun build() {
        formViewModel.data?.let { data ->
            context?.let {
                formFieldsAdapter = FormFieldsAdapter(data, it).apply {
                    // Without a configuration from the host, a default one built from the context
                    // is used.
                    setFormConfiguration(formViewModel.configuration ?: FormConfiguration(it))
                }
                setListeners()
                initBrandedFields(it, data)

                // Pan mode while the form is shown; onStop switches back to resize mode when the
                // form leaves.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        // observeFormData drops this fragment's earlier observers first, so repeated build calls
        // leave just one observer.
        formViewModel.observeFormData(this) { data ->
            Log.i(TAG, "Got form data update")
            data?.let { updateForm(it) }
        }
    }

    /**
     * Example: previous option "en" and selected "de" shows the spinner and posts "de"; the same
     * value, or no previous option, posts nothing and never calls onVerified.
     */
    private fun handleLanguageSelection(selectionSpec: SelectionSpec) {
        val value = selectionSpec.selectedOption.value
        // Only a change from a previously selected language triggers verification
        selectionSpec.prevOption?.let { if (value != it.value) value else null }?.let {
            binding.inProgress.visibility = View.VISIBLE
            // The spinner only goes away when the host's observer calls this callback.
            formViewModel.onLanguageChanged(Pair(it) { success, message ->
                binding.inProgress.visibility = View.GONE
                selectionSpec.onVerified.invoke(success, message)
            })
        }
    }

    private fun setListeners() {
        binding.apply {
            formSubmitButton.apply {
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) hideKeyboard(context, v)
                }

                setOnClickListener {
                    // Submits only when every field passes the adapter's validation.
                    if (formFieldsAdapter.validate()) submit()
                }
            }
        }
        formFieldsAdapter.setOptionSelectionListener(selectionListener)
    }

    private fun initBrandedFields(context: Context, formData: FormData) {
        binding.run {
            // The title is shown only when the intro text is not empty and there are at least two
            // fields; with one field it is an empty string. Tags in the intro are turned into
            // styled text.
            formTitle.text = if (
                formData.introMessage.orEmpty().isNotEmpty() && (formData.fields?.size ?: 0) > 1
            ) {
                formData.introMessage
            } else {
                null
            }?.run { TextTagHandler.getSpannedHtml(this) } ?: ""

            formSubmitButton.text = formData.submitButton
            formFieldsAdapter.createFields(context, formFieldsContainer, R.id.form_submit_button)
        }
    }

    override fun submit() {
        // Without data or a chatForm, nothing is posted and the form stays on screen; the problem
        // is only logged.
        formViewModel.data?.chatForm?.let {
            isSubmitted = true
            formViewModel.onSubmitForm(StateEvent("Accepted", data = it))
            // Leaving the back stack leads to onStop, where isSubmitted is already true.
            fragmentManager?.popBackStack()
        } ?: Log.e(TAG, ">>> Something went wrong, form submission can't be done.")
    }

    override fun onStop() {
        // Only final removal or a finishing activity counts as leaving; a plain stop while the app
        // is in the background posts nothing.
        if (isRemoving || activity?.isFinishing == true) {
            if (!isSubmitted) {
                formViewModel.onSubmitForm(StateEvent("Canceled"))
            }

            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        super.onStop()
    }

    companion object {
        private const val TAG = "ChatForm"

        @JvmStatic
        fun create(formType: String): Fragment = when(formType) {
            "EmailForm" -> EmailFragment()
            else -> ChatForm()
        }
    }
}
