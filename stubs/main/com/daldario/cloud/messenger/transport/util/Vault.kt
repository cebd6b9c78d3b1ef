/*
 * Stand-in for the messenger transport library, which can't be had: the store the transport keeps
 * its session token in (under keys.tokenKey), so that a later connection resumes the conversation.
 */
package com.daldario.cloud.messenger.transport.util

abstract class Vault(val keys: Keys) {
    class Keys(val vaultName: String, val tokenKey: String, val authTokenKey: String)

    abstract fun store(key: String, value: String)

    abstract fun fetch(key: String): String?
}
