package com.daldario.cloud.ui.structure.handlers

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.Notification

///
///
/// The layer of communication between the Presentable and Presenter. ChatDelgate is used when
/// the Presentable is initialized by the Presenter.
/// The layer is transparent and the user have unified interface for communication.
interface ChatDelegate : ViewModelSupplier {

    @Deprecated(
        "Use updateCmp and removeCmp with ComponentType.LoadingCmp instead",
        ReplaceWith("updateCmp or removeCmp", "ComponentType.LoadingCmp")
    )
    /**
     * The default does nothing; waiting state goes through the loading component instead.
     */
    fun setWaiting(waiting: Boolean) {}

    ///
    /// Same purpose as in Presentable
    ///
    fun showDialog(fragment: DialogFragment): Boolean = false

    ///
    /// Same purpose as in Presentable
    ///
    fun showFragment(fragment: Fragment, add: Boolean = true, anim: Array<Int?>? = null): Boolean = false

    ///
    /// Same purpose as in Presentable
    ///
    fun notify(notification: Notification) {}

    /**
     * The default does nothing, unlike the show methods, which report false.
     */
    fun removeFragment(fragment: Fragment) {}

    ///
    /// Same purpose as in Presentable
    ///
    fun updateCmp(cmpType: String, cmpData: Any? = null) {}

    ///
    /// Same purpose as in Presentable
    ///
    fun removeCmp(cmpType: String, onlyHide: Boolean = true) {}

    /**
     * This is the only member without a default, so every delegate must state whether it can
     * delegate.
     */
    val canDelegate: Boolean
}
