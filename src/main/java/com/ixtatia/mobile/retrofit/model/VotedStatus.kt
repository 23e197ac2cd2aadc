/*
 * Direction of a vote, held in RecentlyPlayedItem.voteStatus.
 */
package com.ixtatia.mobile.retrofit.model

enum class VotedStatus {
    Up, Down
}
