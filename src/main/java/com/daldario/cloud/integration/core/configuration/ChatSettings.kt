/*
 * Holds chat configuration: voice settings, request timeout, branding strings and feature
 * switches. applyOther merges a second ChatSettings into this one, and isEnabled answers feature
 * queries from the merged values. Builder-style setters return the same instance so calls chain.
 * Parcelling carries only voiceSettings and requestTimeout.
 */
package com.daldario.cloud.integration.core.configuration

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.core.annotations.ChatFeatures

open class ChatSettings() :
    Parcelable, Applyable, Enableable, EnalabilityValidator {

    val TAG:String = "ChatSettings"

    var voiceSettings: VoiceSettings = VoiceSettings()

    /**
     * Subclasses may override this untyped slot; nothing in this class reads it.
     */
    internal open var uiSettings:Any? = null
    @Deprecated("configuration refactor")
    internal var chatLogRequestEnalability: Map<StatementScope, Boolean> = mutableMapOf()

    override var enabled:Boolean? = null
    var requestTimeout :Long? = null
    var branding:Map<String,String> = mapOf()
    var enableChatLogRequest: Boolean? = null

    constructor(branding:Map<String,String>) : this() {
        this.branding = branding
    }

    /**
     * Reads fields in the order writeToParcel writes them: voiceSettings, then a presence flag and
     * the timeout. Enabled, branding and enableChatLogRequest keep their defaults. The !! throws
     * if no VoiceSettings was written.
     */
    protected constructor(parcel: Parcel) : this() {
        voiceSettings = parcel.readParcelable(VoiceSettings::class.java.classLoader)!!
        // A flag of 0 means the timeout was null and no value follows.
        requestTimeout = if (parcel.readInt() != 0) {
            parcel.readValue(Long::class.java.classLoader) as Long
        } else null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeParcelable(voiceSettings, flags)
            requestTimeout?.let {
                writeInt(1)
                writeValue(it)
            } ?: run {
                writeInt(0)
            }
        }
    }

   /**
    * Non-Settings input is ignored. Enabled is taken from other only while still null, so a value
    * already set here wins. Timeout and chat-log flag take other's non-null values. Branding is
    * merged with other's keys winning, e.g. {a=1} plus {a=2, b=3} gives {a=2, b=3}. Voice settings
    * merge through their own applyOther.
    */
   override fun applyOther(other:Any?) {
        (other as? ChatSettings)?.let {
            if (enabled == null) enabled = it.enabled
            this.voiceSettings.applyOther(it.voiceSettings)
            branding = branding.toMutableMap().apply { putAll(it.branding) }
            it.requestTimeout?.let { requestTimeout = it } // override
            it.enableChatLogRequest?.let { enableChatLogRequest = it } // override
        }
    }

    fun voiceSettings(voiceSettings: VoiceSettings):ChatSettings {
        this.voiceSettings = voiceSettings
        return this
    }

    /**
     * Looks up the branding text for the key
     * @return the branding text, else the fallback, else the key itself
     */
    fun translate(key:String, fallback: String? = null):String =
        branding[key] ?: fallback ?: key

    /**
     * Sets the timeout used for requests
     * @param timeout Timeout duration
     * @return this Settings instance
     */
    fun requestTimeout(timeout:Long):ChatSettings {
        this.requestTimeout = timeout
        return this
    }

    /**
     * The data argument is unused. Voice features read the nullable voiceSupport flags, falling
     * back to default when the flag or voiceSupport is null. Unrecognized names are logged and
     * yield null, not the default.
     */
    open override fun isEnabled(name:String, default:Boolean?, data:Any?) = when (name){
         ChatFeatures.VoiceToVoice->voiceSettings.voiceSupport?.vocToVoc ?: default
         ChatFeatures.SpeechRecognition->voiceSettings.voiceSupport?.speechRecognition ?: default
         ChatFeatures.HandsFree->voiceSettings.voiceSupport?.handsFree ?: default
         ChatFeatures.ChatLogRequest->enableChatLogRequest ?: default
        else -> {
            Log.w(TAG, "checking enalability of unrecognized feature: $name")
            null
        }
    }

    override fun describeContents(): Int =  0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatSettings> = object : Parcelable.Creator<ChatSettings> {
            override fun createFromParcel(source: Parcel): ChatSettings {
                return ChatSettings(source)
            }

            override fun newArray(size: Int): Array<ChatSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}

const val DefaultSpeechSilenceTimeout = 3
