/*
 * Holds one feedback choice: the value reported when it is picked, plus optional display text and
 * icon.
 */
package com.daldario.cloud.ui.structure.feedback

import android.graphics.drawable.Drawable

class FeedbackOption(
    val value: String,
    var text: String? = null,

    var drawable: Drawable? =null
)
