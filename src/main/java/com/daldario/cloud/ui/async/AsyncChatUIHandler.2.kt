package com.daldario.cloud.ui.async

import com.daldario.cloud.core.utils.takeIfChanged
import com.daldario.cloud.integration.async.AsyncAccount
import com.daldario.cloud.integration.async.core.AsyncDetails
import com.daldario.cloud.integration.async.lastReceivedMessageId
import com.daldario.cloud.integration.async.senderId
import com.daldario.cloud.integration.async.userInfo

/**
 * Copies senderId, userInfo and lastReceivedMessageId from the details into the account info, each
 * only when takeIfChanged yields a value; returns true when at least one was written.
 */
internal fun AsyncAccount.update(asyncDetails: AsyncDetails) : Boolean {
    val accInfo = info
    var updated = false
    takeIfChanged(accInfo.senderId) { asyncDetails.senderId }?.let {
        accInfo.senderId = it
        updated = true
    }

    takeIfChanged(accInfo.userInfo) { asyncDetails.userInfo }?.let {
        accInfo.userInfo = it
        updated = true
    }

    takeIfChanged(accInfo.lastReceivedMessageId) { asyncDetails.lastReceivedId }?.let {
        accInfo.lastReceivedMessageId = it
        updated = true
    }

    return updated
}
