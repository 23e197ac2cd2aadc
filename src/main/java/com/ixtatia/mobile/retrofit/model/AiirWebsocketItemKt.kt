package com.ixtatia.mobile.retrofit.model

fun AiirWebsocketItem.toRecentlyPlayedItem(): RecentlyPlayedItem {
    // playedId, not id, becomes the item id; primaryText is the artist and secondaryText the song.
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
