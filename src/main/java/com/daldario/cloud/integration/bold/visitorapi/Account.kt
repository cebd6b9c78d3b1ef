/*
 * Sends the visitor-API requests of an account through DataManager and reduces each answer to an
 * error or a JSON object. call() builds the URL from the parsed key and adds an Authorization
 * header that RequestUtil makes from the whole key. A missing body or an "Error" field goes to
 * onError. The public calls adapt this to the listener interfaces declared here, and createChat
 * wraps the answer in a Chat. The extensions at the end turn failures and unavailability reasons
 * into codes and enum values.
 */
package com.daldario.cloud.integration.bold.visitorapi

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.asByteArray
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bold.core.Department
import com.daldario.cloud.integration.bold.visitorapi.internal.RequestUtil
import com.daldario.cloud.integration.core.UnavailableReason
import com.daldario.cloud.integration.core.annotations.ErrorCodes
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * getChatAvailability calls one of these per request.
 */
interface ChatAvailabilityListener {
    fun onChatAvailable()
    fun onChatUnavailable(unavailableReason: UnavailableReason)
    fun onChatAvailabilityFailed(failType: Int, message: String?)
}

interface DepartmentsResponse {
    fun onResponse(response: List<Department>)
    fun onError(error: NRError)
}

/**
 * A visitor's access to the live-chat service of an account. Each call is a JSON POST to
 * https://api{serverSet}.boldchat.com/aid/{accountId}/visitor/v1/{method}, answered with a JSON
 * object; {"Error": reason} refuses it. Throws IllegalArgumentException for a malformed key.
 */
class Account(private val apiKey: String) {
    val accessKey = AccessKey(apiKey)
    /**
     * Both are 0 until set, and only getChatAvailability sends them.
     */
    private var departmentId = 0L
    private var visitorId = 0L

    fun setDepartmentID(departmentId: Long) {
        this.departmentId = departmentId
    }

    fun setVisitorID(visitorId: Long) {
        this.visitorId = visitorId
    }

    fun getChatAvailability(listener: ChatAvailabilityListener) =
        call("getAvailability", mapOf("DepartmentID" to departmentId, "VisitorID" to visitorId),
            onError = { listener.onChatAvailabilityFailed(it.code, it.description ?: it.reason) }) {
            if (it["Available"].asBoolean) listener.onChatAvailable() else listener.onChatUnavailable(it["Reason"].toReason())
        }

    fun getAvailableDepartments(response: DepartmentsResponse) =
        call("getDepartments", emptyMap(), onError = response::onError) {
            response.onResponse(Gson().fromJson(it["Departments"], Array<Department>::class.java).toList())
        }

    /** Creates a chat; [onCreated] gets it with the service's whole answer. */
    internal fun createChat(params: Map<String, Any?>, onError: (NRError) -> Unit, onCreated: (Chat, JsonObject) -> Unit) =
        call("createChat", params, onError = onError) { onCreated(Chat(this, it), it) }

    /**
     * dataManager has a default, so a call can be given another DataManager.
     */
    internal fun call(
        method: String,
        body: Map<String, Any?>,
        dataManager: DataManager = DataManager.instance,
        onError: (NRError) -> Unit = {},
        onResult: (JsonObject) -> Unit = {}
    ) {
        // Example: the key "123:2:x" puts api2 in the host and 123 in the path; an empty middle
        // part leaves the host as plain api.
        val request = HttpRequest(url = "https://api${accessKey.serverSet ?: ""}.boldchat.com/aid/${accessKey.accountId}/visitor/v1/$method")
        request.body = body.asByteArray()
        request.method = "POST"
        request.headers = mutableMapOf(
            "Content-type" to "application/json",
            "Authorization" to RequestUtil.getAuthorizationHeader(apiKey)
        )
        // The alias lets the object below reach the caller's callback without the name clashing
        // with its own onError override.
        val fail = onError
        dataManager.fetchData(request, object : OnDataResponse<JsonObject> {
            override val type: Type = JsonObject::class.java

            override fun onResponse(response: Response<JsonObject>) {
                // An answer without a body fails with an empty error. An "Error" field fails with
                // an NRError named after the method, such as createChat_error, that carries the
                // field's text.
                val result = response.data ?: return fail(NRError.emptyError())
                result["Error"]?.let { fail(NRError("${method}_error", it.asString)) } ?: onResult(result)
            }

            override fun onError(error: NRError) = fail(error)
        })
    }
}

/** The error code that a failed call stands for: its HTTP status, or a local failure. */
internal val NRError.code: Int
    get() = when (errorCode) {
        "http_error" -> reason?.toIntOrNull() ?: ErrorCodes.UNKNOWN_EXCEPTION
        "parse_error" -> ErrorCodes.JSON_PARSE_ERROR
        // A connection failure maps to INPUT_OUTPUT_ERROR. For http_error above, a reason of "404"
        // gives 404, and a reason that is not a number gives UNKNOWN_EXCEPTION.
        NRError.ConnectionError -> ErrorCodes.INPUT_OUTPUT_ERROR
        else -> ErrorCodes.UNKNOWN_EXCEPTION
    }

/**
 * A null element, or a name that no enum value has, gives Unknown.
 */
internal fun JsonElement?.toReason(): UnavailableReason =
    UnavailableReason.values().firstOrNull { it.name == this?.asString } ?: UnavailableReason.Unknown
