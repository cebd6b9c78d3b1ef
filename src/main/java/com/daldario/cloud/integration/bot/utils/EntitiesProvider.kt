package com.daldario.cloud.integration.bot.utils

import com.daldario.cloud.core.utils.Completion
import com.daldario.cloud.integration.bot.models.Entity
import com.daldario.cloud.integration.bot.models.NRAction
import com.daldario.cloud.integration.bot.models.PersonalInfoRequest

/** The client's side of answers that need its data. */
interface EntitiesProvider {
    /** Gives the values of the named entities; the statement is then sent again with them. */
    fun provide(missingEntities: ArrayList<String>, completion: Completion<ArrayList<Entity>>)

    /** Fills a `{{method(args)}}` of an answer: the text in its place, and the action done, if any. */
    fun provide(personalInfoRequest: PersonalInfoRequest, completion: (String?, NRAction?) -> Unit)
}
