/*
 * Shows one on-demand item in a playbar row. The title view gets the item's timestamp formatted as
 * day/month/year, and the info view gets its description.
 */
package com.ixtatia.mobile.app.player

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.OnDemandItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.extensions.LayoutContainer

class OnDemandItemViewHolder(override val containerView: View?) :
    RecyclerView.ViewHolder(containerView!!), LayoutContainer {

    fun updateView(onDemandItem: OnDemandItem) {
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Starts at the current time, so a null timestamp shows today's date.
        val date = Date()
        // The timestamp is in seconds, Date expects milliseconds
        onDemandItem.timestamp?.toLong()?.let {
            // For example, a timestamp of 90 becomes 90000 ms.
            date.time = it * 1000
        }
        itemView.findViewById<TextView>(R.id.titleTextView).text =
            dateFormat.format(date)
        itemView.findViewById<TextView>(R.id.infoTextView).text = onDemandItem.description
    }

    companion object {
        private const val Tag = "OnDemandItemVH"
    }
}
