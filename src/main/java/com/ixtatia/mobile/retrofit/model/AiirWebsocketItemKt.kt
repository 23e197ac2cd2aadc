package com.ixtatia.mobile.retrofit.model

fun AiirWebsocketItem.toRecentlyPlayedItem(): RecentlyPlayedItem {
    // playedId, not id, becomes the item id; primaryText is the artist and secondaryText the song.
    return RecentlyPlayedItem(
        id = this.playedId,
        songId = this.trackId,
        artistId = null,
        artistName = this.primaryText,
        songName = this.secondaryText,
        duration = null,
        albumId = null,
        albumName = null,
        cover = this.imageUrl,
        streamUrl = null,
        timestamp = this.playedTime
    )
}
