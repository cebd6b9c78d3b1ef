package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * Gives the list's view holders the controller of a chat scope: its configuration, and where the
 * events of its elements go.
 */
fun interface ElementControllerFactory {
    fun produceController(scope: StatementScope): UIElementController
}
