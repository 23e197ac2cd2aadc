/*
 * Gson maps a JSON object onto OnDemandItem, and every property is nullable, so a missing key
 * decodes as null.
 */
package com.ixtatia.mobile.retrofit.model

import com.google.gson.annotations.SerializedName

/**
 * duration is a String while timestamp is a Long, so duration must be parsed before any
 * arithmetic.
 */
data class OnDemandItem(
    @SerializedName("id") val id: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("subtitle") val subtitle: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("explicit") val explicit: Boolean?,
    @SerializedName("audio") val audio: String?,
    @SerializedName("timestamp") val timestamp: Long?,
    @SerializedName("duration") val duration: String?,
)
