/*
 * Holds an article's display settings: a visibility bit mask, a chat escalation level, a
 * transformed title and attachment URLs. The URL list's JVM field is transient, so Gson skips it
 * by default.
 */
package com.daldario.cloud.integration.bot.models

import kotlin.jvm.JvmInline
import kotlin.jvm.JvmStatic

data class ArticleMeta(
        val visibility: Int = 0,
        val chatEscalationAction: Int = 0,
        val transformedTitle: String = "",
        @Transient val attachmentUrls: ArrayList<String>? = null) {

    @JvmInline
    value class ChatEscalationAction(val action: Int) {
        companion object {
            val lowValueHideChat = ChatEscalationAction(0)
            val normalValue = ChatEscalationAction(1)
            val highValue = ChatEscalationAction(2)
            @Suppress("unused")
            val highValueShowInvitation = ChatEscalationAction(3)
            @Suppress("unused")
            val highValuePushChat = ChatEscalationAction(4)
        }
    }

    object ArticleVisibility {
        const val online = 0x001
        const val search = 0x002
        const val supportCenter = 0x004
        const val faq = 0x008
        const val directLink = 0x010
        const val linkToArticle = 0x020
        const val agentInterfaces = 0x040
        const val conversational = 0x080
        /**
         * The value 0xFF covers the eight flags from online to conversational, but not the 0x100
         * and 0x200 flags below.
         */
        const val all = 0xFF
        const val defaultValue = all

        //@formatter:off
        const val supportCenterRobotsTxt        = 0x100
        const val supportCenterSitemapXml       = 0x200
        //@formatter:on

        @JvmStatic
        fun hasVisibility(value: Int, visibilityType: Int): Boolean {
            // Every bit of visibilityType must be set. For example, value 0x005 with type 0x004
            // gives true, but type 0x006 gives false because bit 0x002 is missing.
            return (value and visibilityType) == visibilityType
        }
    }

    fun hasVisibility(visibilityType: Int): Boolean = ArticleVisibility.hasVisibility(visibility, visibilityType)
}
