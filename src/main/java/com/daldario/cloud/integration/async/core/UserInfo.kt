package com.daldario.cloud.integration.async.core

import com.daldario.cloud.core.utils.SystemUtil

/** The visitor, as every message names it. A data class, so that a changed visitor can be told apart. */
data class UserInfo(
    var userId: String,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var phoneNumber: String? = null,
    var countryAbbrev: String? = null,
    var profilePic: String? = null
) {
    companion object {
        fun generateDefaultUserId(): String = SystemUtil.generateUniqueId()
    }
}
