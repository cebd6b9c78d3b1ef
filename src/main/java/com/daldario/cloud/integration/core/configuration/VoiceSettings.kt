/*
 * Holds an optional VoiceSupport level and exposes its three capability flags, each read as false
 * while no level is set. The object travels through a Parcel as a presence flag followed by the
 * enum ordinal, and CREATOR rebuilds it through the Parcel constructor in that same read order.
 */
package com.daldario.cloud.integration.core.configuration

import android.os.Parcel
import android.os.Parcelable
import com.daldario.cloud.core.utils.stringFields

class VoiceSettings() : Parcelable, Cloneable, Applyable {

    var voiceSupport: VoiceSupport? = null

    constructor(voiceSupport: VoiceSupport) : this() {
        this.voiceSupport = voiceSupport
    }

    // Parcel layout: presence flag, followed by the VoiceSupport ordinal when present
    constructor(parcel: Parcel) : this() {
        // The reads must follow the write order in writeToParcel. The ordinal indexes values(), so
        // reordering VoiceSupport constants changes what parcelled data decodes to.
        voiceSupport = if (parcel.readInt() != 0) VoiceSupport.values()[parcel.readInt()] else null
    }

    companion object CREATOR : Parcelable.Creator<VoiceSettings> {
        @JvmStatic
        val DefaultVoiceSupport = VoiceSupport.HandsFree

        override fun createFromParcel(parcel: Parcel): VoiceSettings {
            return VoiceSettings(parcel)
        }

        override fun newArray(size: Int): Array<VoiceSettings?> {
            return arrayOfNulls(size)
        }
    }

    val isEmpty
        get() = voiceSupport == null

    val speechEnabled: Boolean
        get() = voiceSupport?.speechRecognition ?: false

    val enableVocToVoc: Boolean
        get() = voiceSupport?.vocToVoc ?: false

    val handsFreeOverVocToVoc: Boolean
        get() = voiceSupport?.handsFree ?: false

    override fun applyOther(other: Any?) {
        if (other is VoiceSettings) {
            // A null level in the other settings leaves the current level unchanged rather than
            // clearing it.
            other.voiceSupport?.let { voiceSupport = it }
        }
    }

    fun enableVoice(enable: Boolean?): VoiceSettings {
        // With enable true, the default HandsFree has speechRecognition set, so the result is
        // HandsFree. SpeechRecognition is used only if the default lacked speech. A false or null
        // argument gives None.
        voiceSupport = if (enable == true) DefaultVoiceSupport.takeIf { it.speechRecognition }
            ?: VoiceSupport.SpeechRecognition else VoiceSupport.None
        return this
    }

    override fun toString(): String {
        return stringFields()
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val ordinal = voiceSupport?.ordinal
        if (ordinal != null) {
            parcel.writeInt(1)
            parcel.writeInt(ordinal)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
