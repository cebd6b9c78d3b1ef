/*
 * Base for fragments whose view is built by a view binding. Subclasses supply getViewBinding;
 * onCreateView stores the result and returns its root, and onDestroyView drops it so the fragment
 * holds no views once its view is gone. Reading binding outside that span throws
 * IllegalStateException.
 */
package com.daldario.cloud.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * A fragment whose view comes from a view binding; [binding] is there from onCreateView until
 * onDestroyView.
 */
abstract class BoundFragment<VB : ViewBinding> : Fragment() {
    private var viewBinding: VB? = null

    protected val binding: VB
        get() = viewBinding ?: throw IllegalStateException("The view of ${javaClass.simpleName} is not created")

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        getViewBinding(inflater, container).also { viewBinding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        viewBinding = null
    }
}
