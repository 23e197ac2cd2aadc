/*
 * Gson maps a JSON object with all-lowercase keys onto ChangeStationItem; each field is a nullable
 * var defaulting to null, so absent keys stay null.
 */
package com.ixtatia.mobile.retrofit.model

import com.google.gson.annotations.SerializedName

data class ChangeStationItem(

    @SerializedName("stationguid")
    var stationGuid: String? = null,

    @SerializedName("legacyconfigurl")
    var legacyConfigUrl: String? = null,

    @SerializedName("apiurl")
    var apiUrl: String? = null,

    @SerializedName("splash")
    var splash: String? = null,

    @SerializedName("splashhd")
    var splashHd: String? = null,

    @SerializedName("remember")
    var remember: Boolean? = null,

    @SerializedName("splashlight")
    var splashLight: Boolean? = null

)
