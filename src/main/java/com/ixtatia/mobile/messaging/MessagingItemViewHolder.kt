/*
 * Holds one list row's icon and text views, which are looked up once when the holder is built.
 * update binds an Interaction to those views and stores it, so a click handler can read the item
 * the row currently shows.
 */
package com.ixtatia.mobile.messaging

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.Interaction
import com.ixtatia.mobile.retrofit.model.Interaction.InteractionType

class MessagingItemViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    val iconImage: ImageView = item.findViewById(R.id.imageMessage)
    val textView: TextView = item.findViewById(R.id.textMessage)
    /**
     * Replaced on every update, so after the holder is recycled it holds the item most recently
     * bound rather than the first one.
     */
    var interaction: Interaction? = null

    fun update(interaction: Interaction) {
        this.interaction = interaction

        // Every type must map to a drawable, so a new type needs a branch here.
        val icon = when (interaction.type) {
            InteractionType.text -> R.drawable.ic_message_gray_24dp
            InteractionType.audio -> R.drawable.ic_mic_gray_24dp
            InteractionType.image -> R.drawable.ic_camera_gray_24dp
            InteractionType.twitter -> R.drawable.ic_twitter_gray_24dp
            InteractionType.email -> R.drawable.ic_email_gray_24dp
            InteractionType.call -> R.drawable.ic_call_gray_24dp
            InteractionType.sms -> R.drawable.ic_sms_gray_24dp
        }

        // For example, an sms interaction shows the SMS drawable next to its title.
        iconImage.setImageResource(icon)
        textView.text = interaction.title
    }
}
