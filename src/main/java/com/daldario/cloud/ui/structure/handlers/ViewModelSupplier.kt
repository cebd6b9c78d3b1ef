package com.daldario.cloud.ui.structure.handlers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Implementations resolve view models by class through a provider that is paired with its
 * lifecycle owner.
 */
interface ViewModelSupplier {

    /**
     * The [ViewModelProvider] used to retrieve [ViewModel] instances, together with its [LifecycleOwner].
     */
    val viewModelProvider: Pair<ViewModelProvider, LifecycleOwner>

    /**
     * Retrieves the [ViewModel] instance of the specified [ViewModel] type [VM].
     *
     * @param VM The type of [ViewModel] to retrieve.
     * @return The [ViewModel] instance.
     */
    fun<VM: ViewModel> getViewModel(vmClass: Class<VM>): VM
}
