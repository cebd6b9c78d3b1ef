/*
 * Holds chat account identifiers in a mutable map, and each property reads and writes the map
 * entry with the same name.
 */
package com.daldario.cloud.integration.bold

class AccountDetails(val map: MutableMap<String, Any?>) {

    /**
     * Seeds every key with an empty string, because a map-delegated property throws when its key
     * is absent.
     */
    constructor() : this(
        mutableMapOf(
            "clientId" to "",
            "chatId" to "",
            "accountId" to "",
            "serverSet" to "",
            "visitorId" to ""
        )
    )

    var chatId: String by map
    var accountId: String by map
    var clientId: String by map
    var visitorId: String by map
    var serverSet: String by map
}
