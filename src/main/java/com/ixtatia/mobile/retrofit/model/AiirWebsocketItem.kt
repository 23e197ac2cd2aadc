/*
 * Gson fills AiirWebsocketItem from a JSON object with snake_case keys, and the extension function
 * below converts it into a RecentlyPlayedItem.
 */
package com.ixtatia.mobile.retrofit.model

import com.google.gson.annotations.SerializedName

data class AiirWebsocketItem(
    @SerializedName("type")
    val type : String,
    @SerializedName("primary_text")
    val primaryText: String,
    @SerializedName("secondary_text")
    val secondaryText : String,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("track_id")
    val trackId: String,
    @SerializedName("target")
    val target: String,
    @SerializedName("played_id")
    val playedId: String,
    @SerializedName("millis")
    val millis: Double,
    @SerializedName("played_time")
    val playedTime: Double
)

/**
 * primaryText becomes the artist and secondaryText the title; time, artistSlug and the three URL
 * fields are set to null, and playedTime, not millis, fills timestamp.
 */
fun AiirWebsocketItem.toRecentlyPlayedItem(): RecentlyPlayedItem {
    return RecentlyPlayedItem(
        playedId = this.playedId,
        trackId = this.trackId,
        time = null,
        artist = this.primaryText,
        title = this.secondaryText,
        artistSlug = null,
        itunesUrl = null,
        amazonUrl = null,
        image = this.imageUrl,
        infoUrl = null,
        timestamp = this.playedTime
    )
}
