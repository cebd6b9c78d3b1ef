/*
 * Event parameters with three extra nullable strings, each stored through the delegate that
 * getParamsDelegate returns.
 */
package com.daldario.cloud.integration.bold.core

import com.daldario.cloud.core.model.EventParams

class BoldEventParams(trackKey: String) : EventParams(trackKey) {

    var queueLength: String? by getParamsDelegate()
    var fieldNumber: String? by getParamsDelegate()
    var selectedLanguage: String? by getParamsDelegate()
}
