package com.daldario.cloud.ui.components

/**
 * Private to this file, so other files declare their own tag.
 */
private const val TAG = "TTSCmp"
