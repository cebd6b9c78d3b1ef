package com.daldario.cloud.integration.core

/**
 * This is a basic Account, containing information required to establish new chat.
 * Classes implementing chat engines can extend this class as necessary, to suit their particular needs.
 */
open class Account(override var apiKey: String = "", override var info: SessionInfo = SessionInfo()) :
    AccountInfo {

    constructor(account: AccountInfo) : this(account.apiKey, account.info)

    /**
     * Only info is merged; apiKey keeps its current value.
     */
    override fun update(account: AccountInfo) {
        info.update(account.info)
    }

    /**
     * Will add custom configuration if needed.
     *
     * @param key - custom parameter you need to inject into account information.
     * @param value - an object of the parameter you need to inject.
     */
    fun addConfiguration(key: String, value: Any?) {
        info.addConfigurations(Pair(key, value))
    }

    /**
     * Will get the custom configuration set with [addConfiguration].
     *
     * @param key - custom parameter key you have added to account info.
     * @return custom configuration for given [key].
     * @see [addConfiguration]
     */
    fun getConfiguration(key: String): Any? = info.getConfiguration(key)

    /**
     * Equality rests on apiKey alone. An Account also equals a plain String holding the same key.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Account) {
            apiKey == other.apiKey
        } else if (other is String) {
            apiKey == other
        } else {
            false
        }
    }

    /**
     * Hashes apiKey only, to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return apiKey.hashCode()
    }
}
