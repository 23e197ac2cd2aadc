/*
 * Binds one recently played track to a list row: title, artist, artwork and thumb-up and
 * thumb-down vote buttons. Tapping a button toggles the vote. Tapping the direction already chosen
 * clears it, and tapping the other direction sets that direction. updateVoteForSong sends the
 * request, retints the buttons at once and stores the new status on the held item, so the next tap
 * toggles from it. The server's reply is only logged, so the row shows the chosen status whatever
 * the request's outcome.
 */
package com.ixtatia.mobile.app.player

import android.content.res.ColorStateList
import android.graphics.Color
import android.support.constraint.Group
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.AiirRetrofitClient
import com.ixtatia.mobile.retrofit.model.RecentlyPlayedItem
import com.ixtatia.mobile.retrofit.model.VotedStatus
import com.ixtatia.mobile.util.Identifier

import kotlinx.android.extensions.LayoutContainer

import org.json.JSONObject

import retrofit2.Call

class RecentlyPlayedItemViewHolder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!),
    LayoutContainer {

    companion object {
        private const val Tag = "RecentlyPlayedItemVH"
    }

    /**
     * The bound item, kept so click listeners act on whichever item the recycled row currently
     * shows.
     */
    private var currentRecentlyPlayedItem: RecentlyPlayedItem? = null

    fun updateView(recentlyPlayedItem: RecentlyPlayedItem) {
        currentRecentlyPlayedItem = recentlyPlayedItem

        val titleTextView = containerView!!.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = recentlyPlayedItem.title

        val artistTextView = containerView.findViewById<TextView>(R.id.artistTextView)
        artistTextView.text = recentlyPlayedItem.artist

        Glide.with(containerView.context)
            .load(recentlyPlayedItem.image)
            .placeholder(null)
            .into(containerView.findViewById<ImageView>(R.id.songImageView))

        updateVoteUI(recentlyPlayedItem.voteStatus)

        containerView.findViewById<ImageButton>(R.id.thumbUpButton).setOnClickListener (object:View.OnClickListener {
            override fun onClick(view: View?) {
                // Example: with the status Down or null, a tap on up gives Up, and with the status
                // Up it gives null, which cancels the vote.
                val status: VotedStatus? = if (currentRecentlyPlayedItem?.voteStatus != VotedStatus.Up) VotedStatus.Up else null
                updateVoteForSong(status)
            }
        })

        containerView.findViewById<ImageButton>(R.id.thumbDownButton).setOnClickListener (object:View.OnClickListener {
            override fun onClick(view: View?) {
                val status: VotedStatus? = if (currentRecentlyPlayedItem?.voteStatus != VotedStatus.Down) VotedStatus.Down else null
                updateVoteForSong(status)
            }
        })
    }

    /**
     * The status is written to the item last, and voteForSong takes it as an argument and reads
     * only the ids from the item.
     */
    private fun updateVoteForSong(newVoteStatus: VotedStatus?) {
        voteForSong(newVoteStatus)
        updateVoteUI(newVoteStatus)
        currentRecentlyPlayedItem?.voteStatus = newVoteStatus
    }

    private fun voteForSong(newVoteStatus: VotedStatus?) {
        // With no view or no bound item, no request is sent, but the UI and stored status still
        // change.
        val context = containerView?.context ?: return

        val service = AiirRetrofitClient.getClient(context)
        val currentItem = currentRecentlyPlayedItem ?: return

        // A null status maps to a cancel call. Each request carries the played id, the track id
        // and the device identifier.
        val voteRequest: Call<JSONObject>? = if (newVoteStatus == null) service.postVoteCancel(currentItem.playedId, currentItem.trackId, Identifier(context).identifier)
        else when (newVoteStatus) {
            VotedStatus.Up -> service.postVoteUp(currentItem.playedId, currentItem.trackId, Identifier(context).identifier)
            VotedStatus.Down -> service.postVoteDown(currentItem.playedId, currentItem.trackId, Identifier(context).identifier)
        }

        // The call is asynchronous and its result is only logged.
        voteRequest?.enqueue(VoteCallback())
    }

    private fun updateVoteUI(newVoteStatus: VotedStatus?) {
        val votingGroup = containerView!!.findViewById<Group>(R.id.votingGroup)
        // Only the row at adapter position 1 shows the voting controls, and every other row hides
        // them.
        votingGroup.visibility = if (adapterPosition == 1) View.VISIBLE else View.GONE

        // Both buttons are reset to gray first, so switching from Up to Down leaves only the down
        // button tinted.
        ImageViewCompat.setImageTintList(containerView.findViewById<ImageButton>(R.id.thumbDownButton), ColorStateList.valueOf(Color.DKGRAY))
        ImageViewCompat.setImageTintList(containerView.findViewById<ImageButton>(R.id.thumbUpButton), ColorStateList.valueOf(Color.DKGRAY))

        when(newVoteStatus) {
            VotedStatus.Up -> ImageViewCompat.setImageTintList(containerView.findViewById<ImageButton>(R.id.thumbUpButton), ColorStateList.valueOf(Color.GREEN))
            VotedStatus.Down-> ImageViewCompat.setImageTintList(containerView.findViewById<ImageButton>(R.id.thumbDownButton), ColorStateList.valueOf(Color.RED))
            null -> {}
        }
    }
}
