package com.ixtatia.mobile.retrofit.model

import com.google.gson.annotations.SerializedName

/**
 * Represents one track played.
 */
data class RecentlyPlayedItem(
    @SerializedName("played_id") val playedId: String?,
    @SerializedName("track_id") val trackId: String?,
    @SerializedName("time") val time: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("artist_slug") val artistSlug: String?,
    @SerializedName("itunes_url") val itunesUrl: String?,
    @SerializedName("amazon_url") val amazonUrl: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("timestamp") val timestamp: Double?,
    @SerializedName("info_url") val infoUrl: String?,
    var voteStatus: VotedStatus? = null
)
