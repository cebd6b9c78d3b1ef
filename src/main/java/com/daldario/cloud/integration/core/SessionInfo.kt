/*
 * Keeps a chat session's id and two insertion-ordered maps, one for configurations and one for
 * extra data, read back through getters that cast without checking. The top-level helpers and
 * LiveSession read and write fixed keys in these maps, so they share state with any code that uses
 * the same keys. update merges a second SessionInfo into this one.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys

/**
 * A chat session's id and two maps: configurations (keys in SessionInfoConfigKeys) that steer the
 * engine, and extra data (keys in SessionInfoKeys) about the visitor.
 */
open class SessionInfo {
    /**
     * An empty id counts as no id, so update never copies an empty id over a set one.
     */
    var id: String = ""
    /**
     * Both maps keep insertion order, which shows in toString.
     */
    private val configurations = LinkedHashMap<String, Any?>()
    private val extra = LinkedHashMap<String, Any?>()

    val extraData: Map<String, Any?>
        get() = extra

    /** Takes the other's id when it has one, and adds its entries over these. */
    fun update(other: SessionInfo) {
        // Merging an instance with itself changes nothing, so it returns at once.
        if (other === this) return
        if (other.id.isNotEmpty()) id = other.id
        // For a key in both maps the other's value wins, even when that value is null.
        configurations.putAll(other.configurations)
        extra.putAll(other.extra)
    }

    fun addConfigurations(vararg configurations: Pair<String, Any?>) {
        this.configurations.putAll(configurations)
    }

    /**
     * The cast is unchecked because of erasure, so a wrong T fails only where the caller uses the
     * value; a missing key gives null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getConfiguration(key: String): T? = configurations[key] as T?

    fun addExtraData(vararg data: Pair<String, Any?>) {
        extra.putAll(data)
    }

    /**
     * A missing key also gives null here, although T is declared non-null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getExtraData(key: String): T = extra[key] as T

    fun removeExtraData(key: String) {
        extra.remove(key)
    }

    override fun toString(): String = "SessionInfo(id=$id, configurations=$configurations, extraData=$extra)"
}

fun SessionInfo.setProviderConfig(config: String) = addConfigurations(SessionInfoConfigKeys.ProviderConfig to config)

/**
 * True only when the stored value is true; a missing or null value gives false.
 */
fun isTextOnly(info: SessionInfo): Boolean = info.getConfiguration<Boolean>(SessionInfoConfigKeys.IsTextOnly) == true

/** Typed access to the live-chat entries of a SessionInfo. */
object LiveSession {
    /**
     * This key lives in the configurations map, not in the extra data.
     */
    private const val VisitorId = "visitorId"

    /**
     * A missing visitor id reads as 0L.
     */
    @JvmStatic
    fun getVisitorId(info: SessionInfo): Long = info.getConfiguration<Long>(VisitorId) ?: 0L

    @JvmStatic
    fun setVisitorId(info: SessionInfo, visitorId: Long) = info.addConfigurations(VisitorId to visitorId)

    /**
     * Any stored type is parsed through its text: 42 or "42" gives 42L, while "abc" or a missing
     * entry gives null.
     */
    @JvmStatic
    fun getDepartment(info: SessionInfo): Long? =
        info.extraData[SessionInfoKeys.Department]?.toString()?.toLongOrNull()

    @JvmStatic
    fun setChatId(info: SessionInfo, chatId: Long) = info.addConfigurations(SessionInfoConfigKeys.ChatId to chatId)

    @JvmStatic
    fun getSkipPrechat(info: SessionInfo): Boolean = info.getConfiguration<Boolean>(SessionInfoConfigKeys.SkipPrechat) == true

    @JvmStatic
    fun setSkipPrechat(info: SessionInfo, skip: Boolean) = info.addConfigurations(SessionInfoConfigKeys.SkipPrechat to skip)

    /**
     * A value that is not a String gives null.
     */
    @JvmStatic
    fun getLanguage(info: SessionInfo): String? = info.extraData[SessionInfoKeys.Language] as? String
}
