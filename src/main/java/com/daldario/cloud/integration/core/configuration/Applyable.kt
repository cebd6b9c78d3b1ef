/*
 * Declares one merge hook, applyOther, for folding another object's values into this one.
 */
package com.daldario.cloud.integration.core.configuration

interface Applyable {
    fun applyOther(other:Any?)
}
