package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.daldario.cloud.ui.R

/**
 * The auto-complete view UI configuration
  */
open class ChatAutocompleteUIConfig : AutocompleteViewUIConfig {
        /**
     * Shows a image upload button on the autocomplete view, by default its set to true
     */
    var showUpload: Boolean = true

    /**
     * Image for showing image upload
     */
    var uploadImage:Drawable?=null

    /**
     * Shows the SpeechSnack view for "End Call, mute, Pause" user experience, by default set to false
     */
    var showSpeechSnackNotifications: Boolean = false

    /**
     * Loads the default upload image from attach_selector.
     */
    internal constructor(context: Context) : super(context) {
        uploadImage = ContextCompat.getDrawable(context, R.drawable.attach_selector)
    }

    /**
     * Copies the three fields; the upload drawable reference is shared with the source, not
     * duplicated.
     */
    internal constructor(uiConfig: ChatAutocompleteUIConfig):super(uiConfig) {
        uploadImage = uiConfig.uploadImage
        showUpload = uiConfig.showUpload
        showSpeechSnackNotifications = uiConfig.showSpeechSnackNotifications
    }

}
