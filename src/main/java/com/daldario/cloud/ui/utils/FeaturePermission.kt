package com.daldario.cloud.ui.utils

import android.Manifest

/** A feature of the chat that the host must allow, with the Android permission it needs. */
enum class FeaturePermission(val permission: String) {
    /** Speech input records through the microphone. */
    SpeechRecognition(Manifest.permission.RECORD_AUDIO)
}
