package com.daldario.cloud.accessibility.voice

/**
 * Error codes as strings, each prefixed with VOICE_ERROR_. Compare against these constants, not
 * literals.
 */
object RecognitionErrorCodes {
    const val ERROR_GENERAL = "VOICE_ERROR_GENERAL" // general error
    const val ERROR_PERMISSIONS = "VOICE_ERROR_PERMISSIONS" // RECORD_AUDIO permission not granted
    const val ERROR_NETWORK = "VOICE_ERROR_NETWORK" // general network problem
    const val ERROR_RECOGNIZER_BUSY = "VOICE_ERROR_RECOGNIZER_BUSY" // recognizer is busy
    const val ERROR_NO_RESULTS = "VOICE_ERROR_NO_RESULTS" // no speech detected
    const val ERROR_RECORDING = "VOICE_ERROR_RECORDING" // problem with recording sound
    const val ERROR_READING = "VOICE_ERROR_READING" // problem with reading
    const val ERROR_TIMEOUT = "VOICE_ERROR_TIMEOUT" // communication timed out
}
