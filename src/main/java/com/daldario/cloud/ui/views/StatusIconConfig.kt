/*
 * Holds status icons and sizing, and picks the drawable that matches the numeric status.
 */
package com.daldario.cloud.ui.views

import android.graphics.drawable.Drawable
import android.view.ViewGroup

class StatusIconConfig {
    var status = 1

    var iconOk: Drawable? = null
    var iconPending: Drawable? = null
    var iconBroken: Drawable? = null
    var iconError: Drawable? = null
    var width = ViewGroup.LayoutParams.WRAP_CONTENT
    var height =  ViewGroup.LayoutParams.WRAP_CONTENT
    var margin = 0

    /**
     * Codes -3, -2 and -1 give the error, broken and pending icons, 2 also gives pending, 1 (the
     * default) gives ok, and any other code gives null.
     */
    val icon: Drawable?
        get() =
            when (status) {
                -3 -> iconError
                -2 -> iconBroken
                -1 -> iconPending
                2 -> iconPending
                1 -> iconOk
                else -> null
            }
}
