package com.daldario.cloud.integration.async

import com.daldario.cloud.integration.async.core.UserInfo
import com.daldario.cloud.integration.core.SessionInfo

/**
 * Reads as an empty string when never set.
 */
internal var SessionInfo.applicationId: String
    get() = getConfiguration<String>("applicationId") ?: ""
    set(value) = addConfigurations("applicationId" to value)


/**
 * Null means undecided; createAsyncDetails then decides from senderId.
 */
internal var SessionInfo.shouldStartNewChat: Boolean?
    get() = getConfiguration<Boolean?>("shouldStartNewChat")
    set(value) = addConfigurations("shouldStartNewChat" to value)


internal var SessionInfo.lastReceivedMessageId: String?
    get() = getConfiguration<String?>("lastReceivedMessageId")
    set(value) = addConfigurations("lastReceivedMessageId" to value)


/**
 * Each read builds a new UserInfo, so changes to the returned object are not stored until it is
 * assigned back.
 */
internal var SessionInfo.userInfo: UserInfo
    get() = UserInfo(id).also {
        it.firstName = getExtraData<String>("first_name")
        it.lastName = getExtraData<String>("last_name")
        it.email = getExtraData<String>("email")
        it.phoneNumber = getExtraData<String>("phone")
        it.countryAbbrev = getExtraData<String>("countryAbbrev")
        it.profilePic = getExtraData<String>("profilePic")
    }
    set(value) {
        // userId becomes the session id; the other fields go into extra data under these keys.
        id = value.userId
        addExtraData(
            "first_name" to value.firstName,
            "last_name" to value.lastName,
            "email" to value.email,
            "phone" to value.phoneNumber,
            "countryAbbrev" to value.countryAbbrev,
            "profilePic" to value.profilePic
        )
    }

/**
 * Null here makes createAsyncDetails start a new chat by default.
 */
internal var SessionInfo.senderId: Long?
    get() = getConfiguration<Long?>("senderId")
    set(value) = addConfigurations("senderId" to value)
