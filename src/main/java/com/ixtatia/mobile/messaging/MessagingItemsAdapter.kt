/*
 * Shows a list of Interactions in a RecyclerView. Each new holder gets an inflated
 * messaging_list_item row, and each bind passes the item at that position to the holder's update.
 * A click on a row reports the holder's current interaction to the listener.
 */
package com.ixtatia.mobile.messaging

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.Interaction

class MessagingItemsAdapter(
        private val interactions: List<Interaction>,
        private val listener: MessagingItemAdapterListener)
    : RecyclerView.Adapter<MessagingItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.messaging_list_item, parent, false)
        return MessagingItemViewHolder(view)
    }

    /**
     * The list is given at construction, and this adapter has no methods that add or remove items.
     */
    override fun getItemCount() = interactions.size

    override fun onBindViewHolder(holder: MessagingItemViewHolder, position: Int) {
        holder.update(interactions[position])
        // At click time the listener reads holder.interaction instead of capturing position, so it
        // reports whatever item the holder was last bound to.
        holder.itemView.setOnClickListener {
            holder.interaction?.run {
                listener.onItemClicked(this)
            }
        }
    }

}
