package com.daldario.cloud.accessibility.voice

/**
 * Groups shared voice constants: a tag string, two not-available codes and one integer code named
 * for audio recording permission.
 */
object VoiceRecognizerSpace {
    const val VoiceRecognizerTag = "VoiceRecognition"
    const val TEXT_TO_VOICE_NOT_AVAILABLE = "TEXT_TO_VOICE_NOT_AVAILABLE"
    const val VOICE_RECOGNITION_NOT_AVAILABLE = "VOICE_RECOGNITION_NOT_AVAILABLE"
    const val AUDIO_RECORD_PERMISSION_CODE = 309
}
