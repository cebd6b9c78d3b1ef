/*
 * Ranks voice capability levels, each constant enabling every flag of the ones before it plus one
 * more. getSupport maps flag combinations back to a level, and contains compares ordinals, so
 * declaration order defines the ranking.
 */
package com.daldario.cloud.integration.core.configuration

import java.util.Comparator

enum class VoiceSupport(
    val speechRecognition: Boolean,
    val vocToVoc: Boolean,
    val handsFree: Boolean
) : Comparator<VoiceSupport> {
    None(false, false, false),
    SpeechRecognition(true, false, false),
    VoiceToVoice(true, true, false),
    HandsFree(true, true, true);

    companion object {
        @JvmStatic
        fun getSupport(speechEnabled: Boolean, vocToVoc: Boolean, handsFree: Boolean): VoiceSupport {
            return when {
                speechEnabled && vocToVoc && handsFree -> HandsFree
                speechEnabled && vocToVoc && !handsFree -> VoiceToVoice
                // Combinations outside this table, such as vocToVoc without speech, fall through
                // to None.
                speechEnabled && !vocToVoc && !handsFree -> SpeechRecognition
                else -> None
            }
        }
    }

    override fun compare(o1: VoiceSupport?, o2: VoiceSupport?): Int {
        // A null argument ranks as -1, below None. For example,
        // HandsFree.contains(SpeechRecognition) compares 3 with 1 and returns true.
        return (o1?.ordinal ?: -1).compareTo(o2?.ordinal ?: -1)
    }

    fun contains(voiceSupport: VoiceSupport) =
        compare(this, voiceSupport) >= 0
}
