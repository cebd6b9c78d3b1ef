package com.daldario.cloud.integration.async

/**
 * Log tag, private to this file.
 */
private const val MessageManage_TAG = "MessagesManager"
