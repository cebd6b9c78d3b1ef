/*
 * Holds a layout resource, plus an inner view id that defaults to View.NO_ID, and inflates that
 * layout into a given parent.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class ViewInfo(
    val layoutRes: Int,
    val innerActiveViewId: Int = View.NO_ID
) {
    fun inflate(context: Context, parent: ViewGroup, attachToRoot: Boolean = false): View {
        return LayoutInflater.from(context).inflate(layoutRes, parent, attachToRoot)
    }
}
