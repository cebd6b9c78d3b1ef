/*
 * Stand-in for the messenger transport library, which can't be had: the configuration a
 * MessengerTransport is made with. The transport reaches https://api.<domain>/deployments/<id>/.
 */
package com.daldario.cloud.messenger.transport.core

data class Configuration(
    val deploymentId: String,
    val domain: String,
)
