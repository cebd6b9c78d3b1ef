/*
 * Pairs an optional article response with an optional error by passing both to DataStructure.
 */
package com.daldario.cloud.integration.bot.models

import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.NRError

internal class ArticleFetchResult(articleResponse: ArticleResponse?, error: NRError? = null) : DataStructure<ArticleResponse>(articleResponse, error)
