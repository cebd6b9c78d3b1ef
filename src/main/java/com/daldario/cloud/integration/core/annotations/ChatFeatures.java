/*
 * String keys naming chat feature settings. Fields of an annotation type are implicitly public,
 * static and final, so each is a compile-time constant inlined wherever it is used. SOURCE
 * retention only affects places where the annotation is applied, not these constants.
 */
package com.daldario.cloud.integration.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to get/set a setting related to chat features
 */
@SuppressWarnings("SpellCheckingInspection")
@Retention(RetentionPolicy.SOURCE)
public @interface ChatFeatures {
    /**
     * Values don't always echo their constant names (LiveAgent is "askAgent"), and their initials
     * mix lower and upper case; any comparison has to use the value exactly as written.
     */
    String LiveAgent = "askAgent";
    String TypingIndication = "typingIndication";
    String Chatbar = "chatbar";
    String ChatLogRequest = "FetchChatLogRequest";
    String UserChatLogRequest = "UserChatLogRequest";
    String EndLiveChatSupport = "endLiveChatSupport";
    String HistoryPreLoad = "HistoryPreLoad";
    String TimedFeedback = "TimedFeedback";
    String TimedFeedbackTimeout = "TimedFeedbackTimeout";
    String InstantFeedback = "InstantFeedback";
    String InstantFeedbackDisplayType = "InstantFeedbackDisplayType";
    String ConversationAutostart = "ConversationAutostart";
    String Autocomplete = "Autocomplete";
    String VoiceSupport = "VoiceSupport";
    String VoiceToVoice = "VoiceToVoice";
    String HandsFree = "HandsFree";
    String SpeechRecognition = "SpeechRecognition";
    /**
     * The key value is spelled differently from its constant name; lookups match the value.
     */
    String FileUpload = "file_upload_ftr";
    String DatestampDisplay = "DatestampDisplay";
    String TimestampDisplay = "TimestampDisplay";
    String ChatFastScroll = "ChatFastScroll";
    String FastScrollDelta = "FastScrollDelta";
    String ReadmoreThreshold = "ReadmoreThreshold";
    String FloatingDatestamp = "FloatingDatestamp";
}
