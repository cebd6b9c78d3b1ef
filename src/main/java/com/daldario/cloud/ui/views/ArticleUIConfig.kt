package com.daldario.cloud.ui.views

import android.content.Context

/** How an article is shown. */
open class ArticleUIConfig(val context: Context)
