package com.daldario.cloud.ui.views.autocomplete

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.ui.structure.elements.Article

/** A fetched article, or the error that stopped it. */
class ArticleResult(val article: Article?, val error: NRError?)
