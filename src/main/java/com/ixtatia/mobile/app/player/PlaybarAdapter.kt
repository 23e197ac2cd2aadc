/*
 * Feeds the playbar list. Row 0 is always a header. The rows after it are either the recently
 * played items or, when showOnDemand is set, a single on-demand info row. getItemViewType picks a
 * type by position, onCreateViewHolder inflates the layout for that type, and onBindViewHolder
 * fills it from items or onDemandItem. Binding the header also stores it as the weakly held
 * playbarUpdateListener, so playback updates reach the header that was bound most recently.
 */
package com.ixtatia.mobile.app.player

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.OnDemandItem
import com.ixtatia.mobile.retrofit.model.RecentlyPlayedItem
import java.lang.ref.WeakReference
import java.util.ArrayList

class PlaybarAdapter(var items: ArrayList<RecentlyPlayedItem>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var headerListener: PlaybarHeaderListener? = null
    /**
     * Held weakly so the adapter does not keep a header holder alive. Callers use get() and must
     * handle null.
     */
    var playbarUpdateListener: WeakReference<PlaybarUpdateListener>? = null
    var onDemandItem: OnDemandItem? = null
    /**
     * Switches the list between on-demand mode (header plus one info row) and recently played
     * mode.
     */
    var showOnDemand: Boolean = false


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TypeHeader -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_playbar_header,
                    parent, false)
                viewHolder = PlaybarHeaderViewHolder(view)
            }
            TypeOnDemandInfo -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_on_demand_info,
                    parent, false)
                viewHolder = OnDemandItemViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_recently_played,
                    parent, false)
                viewHolder = RecentlyPlayedItemViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TypeHeader
            else -> if (showOnDemand) TypeOnDemandInfo else TypeRecentlyPlayed
        }

    }

    // The header always takes the first row
    override fun getItemCount(): Int {
        // With three recently played items the count is 4. With items null it is 1 (header only).
        // In on-demand mode it is always 2, whatever items holds.
        return if (showOnDemand) 2 else (items?.size ?: 0) + 1
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TypeRecentlyPlayed -> {
                // Row 1 maps to items[0] because the header takes row 0.
                items?.get(position - 1)?.let {
                    if (holder is RecentlyPlayedItemViewHolder) {
                        holder.updateView(it)
                    }
                }
            }
            TypeHeader -> {
                if (holder is PlaybarHeaderViewHolder) {
                    holder.listener = headerListener
                    // Re-binding the header replaces the earlier reference, so updates go to the
                    // latest header holder.
                    playbarUpdateListener = WeakReference(holder)
                    holder.updateView()
                }
            }
            TypeOnDemandInfo -> {
                (holder as? OnDemandItemViewHolder)?.let {
                    // While onDemandItem is null, the info row is left unbound.
                    onDemandItem?.let { it1 -> it.updateView(it1) }
                }
            }
        }
    }

    companion object {
        const val TypeHeader = 0
        const val TypeRecentlyPlayed = 1
        const val TypeOnDemandInfo = 2
    }
}
