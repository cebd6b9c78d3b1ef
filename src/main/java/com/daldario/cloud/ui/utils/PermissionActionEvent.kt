/*
 * Wraps a feature permission request as a featurePermissionRequest action event answered with a
 * Boolean.
 */
package com.daldario.cloud.ui.utils

import com.daldario.cloud.integration.core.ActionRequestEvent

internal class PermissionActionEvent(featurePermission: FeaturePermission, callback: ((Boolean) -> Unit)? = null) : ActionRequestEvent<FeaturePermission, Boolean>("featurePermissionRequest", featurePermission, callback)
