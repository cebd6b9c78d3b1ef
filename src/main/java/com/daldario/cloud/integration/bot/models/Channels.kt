/*
 * Defines the integer channel type codes and maps each code to the NRChannel class used for it.
 * Full JSON decoding goes through deserialize, which routes parsing of the whole NRChannel
 * hierarchy to ChannelDeserializer.
 */
package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.integration.bot.utils.ChannelDeserializer
import com.google.gson.GsonBuilder
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.jvm.JvmStatic

object Channels {

    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER,
            AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
    /**
     * Source retention means this marker annotation is not present in compiled code and only
     * documents Int channel-type values.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ChannelType {
    }

    const val None = 0
    const val Ticket = 1
    /**
     * No constant exists for the value 2.
     */
    const val Chat = 3
    const val URL = 4
    const val PhoneNumber = 5

    /**
     * Only Chat and PhoneNumber map to subclasses; Ticket, URL and any unknown code map to the
     * base NRChannel.
     */
    fun getClassType(channelType: Int): Class<out NRChannel> {
        return when (channelType) {
            Ticket -> NRChannel::class.java
            Chat -> ChatChannel::class.java
            URL -> NRChannel::class.java
            PhoneNumber -> PhoneChannel::class.java
            else -> NRChannel::class.java
        }
    }

    @JvmStatic
    fun deserialize(json: String): NRChannel {
        // A new Gson instance is built on each call. The adapter covers NRChannel and its
        // subclasses, so ChannelDeserializer decides the concrete object returned.
        val gson = GsonBuilder()
                .registerTypeHierarchyAdapter(NRChannel::class.java, ChannelDeserializer())
                .create()
        return gson.fromJson(json, NRChannel::class.java)
    }
}
