/*
 * Holds an article UI config built from the given context, plus a quick-option provider. It has no
 * factory, adapter or model types.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.views.ArticleUIConfig

internal class ArticleUIProvider(context: Context) : UIProvider<Unit, Unit, Unit>() {
    var articleUIConfig: ArticleUIConfig? = ArticleUIConfig(context)
    val channelsUIProvider = QuickOptionUIProvider()

    override var overrideFactory: Unit = Unit
}
