/*
 * System message that stays until one of the notifications listed on its RemovableSystemStatement
 * arrives. On onNotify it marks itself removable, sends "removables_update" carrying its element
 * id, and unregisters itself from the dispatcher. It always reports it is not ready for storage.
 */
package com.daldario.cloud.ui.structure.elements

import android.util.Log
import com.daldario.cloud.core.model.RemovableSystemStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.SystemUtil
import java.util.ArrayList

internal open class RemovableSystemElement : NotifiableSystemElement {
    constructor(statement: RemovableSystemStatement) : super(RemovableSystemMessageElement, statement)

    constructor(removalNotifications: ArrayList<String>, content: String, scope: StatementScope, timestamp: Long = SystemUtil.generateTimestamp()) : super(RemovableSystemMessageElement, RemovableSystemStatement(removalNotifications, content, scope, timestamp))

    private val removableStatement: RemovableSystemStatement? get() = chatStatement as? RemovableSystemStatement
    /**
     * Falls back to a new empty list when the statement is not a RemovableSystemStatement, so
     * notifications() then lists nothing.
     */
    private var removalNotifications: ArrayList<String>
        get() = removableStatement?.notifications ?: ArrayList()
        set(value) {
            removableStatement?.notifications = value
        }

    /**
     * Starts false; set either by onNotify or directly through setRemovable.
     */
    private var canRemove = false

    override fun isStorageReady(): Boolean = false
    override fun isRemovable(): Boolean = canRemove
    fun setRemovable() {canRemove = true}
    /**
     * Any delivered notification triggers removal; its name is only logged.
     */
    override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
        Log.d("removableSystem", "RemovableSystemElement:onNotify notified on [${notification.notification}]")
        canRemove = true
        dispatcher.notify(Notification("removables_update", eId))
        dispatcher.unregister(this)
    }
    override fun notifications(): ArrayList<String> = removalNotifications
}
