package com.daldario.cloud.ui.structure.handlers

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.ui.components.ChatbarData

///
///
/// The layer of communication between the Presentable and Presenter. ChatDelegate is used when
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

    /** Shows the chat bar with the data. */
    fun updateChatbar(data: ChatbarData?) = updateCmp(ComponentType.ChatbarCmp, data)

    /** Removes what belongs to a running chat: the chat bar, the queue strip, the typing line. */
    fun clearChatUI() {
        removeCmp(ComponentType.ChatbarCmp, false)
        removeCmp(ComponentType.QueueBarCmp, false)
        removeCmp(ComponentType.LiveTypingCmp, false)
    }

    /** Shows or hides the loading component. */
    fun waiting(isWaiting: Boolean) =
        if (isWaiting) updateCmp(ComponentType.LoadingCmp) else removeCmp(ComponentType.LoadingCmp)
}

/** The names of the components that the handlers update and remove through their delegate. */
object ComponentType {
    const val LoadingCmp = "loadingCmp"
    const val InputCmp = "inputCmp"
    const val ChatbarCmp = "chatbarCmp"
    const val QueueBarCmp = "queueBarCmp"
    const val LiveTypingCmp = "liveTypingCmp"
    const val UploadsCmp = "uploadsCmp"
}
