/*
 * Adds nothing to EventTrackerHandler; the constructor passes the base track parameters straight
 * through.
 */
package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.model.BaseTrackParams
import com.daldario.cloud.core.model.EventTrackerHandler

class BoldEventTrackerHandler(baseTrackParams: BaseTrackParams) : EventTrackerHandler(baseTrackParams)
