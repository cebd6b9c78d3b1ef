package com.daldario.cloud.integration.utils

import com.daldario.cloud.integration.bold.visitorapi.PersonType

/** A person in a chat. */
interface Chatter {
    val name: String
    val role: String

    fun getAvatar(): String?

    fun areEquals(other: Chatter?): Boolean
}

open class Typer(personType: PersonType, override val name: String = "") : Chatter {
    override val role: String = personType.name
    private var imageUrl: String? = null

    fun setImageURL(url: String?) {
        imageUrl = url
    }

    override fun getAvatar(): String? = imageUrl

    override fun areEquals(other: Chatter?): Boolean =
        other != null && other.name == name && other.role == role && other.getAvatar() == imageUrl
}

/** Where a service's hosts are: the environment part and the domain ending. */
class EndpointConfig(val environment: String, val domainPostfix: String)
