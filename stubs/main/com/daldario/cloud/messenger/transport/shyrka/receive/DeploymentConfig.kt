/*
 * Stand-in for the messenger transport library, which can't be had: the deployment configuration
 * that MessengerTransport.fetchDeploymentConfig parses (with Gson) from the server's JSON.
 */
package com.daldario.cloud.messenger.transport.shyrka.receive

data class DeploymentConfig(
    val id: String,
    val version: String,
    val languages: List<String>,
    val defaultLanguage: String,
    val apiEndpoint: String,
    val messenger: Messenger,
    val journeyEvents: JourneyEvents,
    val status: Status,
    val auth: Auth,
) {
    enum class Status { Active, Inactive }
}

data class Messenger(
    val enabled: Boolean,
    val apps: Apps,
    val styles: Styles,
    val launcherButton: LauncherButton,
    val fileUpload: FileUpload,
)

data class Apps(val conversations: Conversations)

data class Conversations(val title: String, val autoStart: AutoStart = AutoStart(false)) {
    data class AutoStart(val enabled: Boolean)
}

data class Styles(val primaryColor: String)

data class LauncherButton(val visibility: String)

data class FileUpload(val allowedMediaTypes: List<String>)

data class JourneyEvents(val enabled: Boolean)

data class Auth(val enabled: Boolean)
