/*
 * Wraps a loaded chat fragment and an optional error, and exposes the fragment as a non-null
 * property.
 */
package com.daldario.cloud.ui.structure.controller

import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.NRError

class ChatLoadResponse(fragment: Fragment, error: NRError? = null) : DataStructure<Fragment>(
    fragment,
    error
) {
    val fragment: Fragment
        get() = data!!
}
