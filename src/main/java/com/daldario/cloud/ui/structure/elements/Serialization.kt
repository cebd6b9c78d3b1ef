/*
 * Declares two file-private string constants, INSTANCE and CLASSNAME.
 */
package com.daldario.cloud.ui.structure.elements

private const val INSTANCE = "INSTANCE"
private const val CLASSNAME = "CLASSNAME"
