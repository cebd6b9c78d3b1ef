/*
 * Callback contract for statement replies that names StatementResponseAdapter and
 * StatementResponse as its adapter and target type. Every method has an empty default body, so
 * Defaults can be created directly.
 */
package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.core.utils.network.OnDataResponse
import com.daldario.cloud.core.utils.network.Response
import com.daldario.cloud.integration.bot.utils.StatementResponseAdapter
import java.lang.reflect.Type

interface OnStatementResponse : OnDataResponse<StatementResponse> {
    override val typeAdapter: Any get() = StatementResponseAdapter()
    override val type: Type get() = StatementResponse::class.java
    fun onResponse(response: StatementResponse) {}
    override fun onResponse(response: Response<StatementResponse>) {}
    open class Defaults : OnStatementResponse
}
