/*
 * Gson-decoded wrapper for a single boolean read from the JSON "result" key.
 */
package com.ixtatia.mobile.retrofit

import com.google.gson.annotations.SerializedName

data class ResultBoolean(
    @SerializedName("result")
    val result: Boolean
)
