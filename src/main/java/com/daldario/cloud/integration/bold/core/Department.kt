/*
 * Department record that Gson fills from the keys Name, DepartmentID and Language; language
 * defaults to empty.
 */
package com.daldario.cloud.integration.bold.core

import com.google.gson.annotations.SerializedName

class Department(
    @SerializedName("Name")
    var name: String,
    @SerializedName("DepartmentID")
    var id: String,
    @SerializedName("Language")
    var language: String = ""
)
