/*
 * Callback through which the adapter reports the Interaction of a tapped row.
 */
package com.ixtatia.mobile.messaging

import com.ixtatia.mobile.retrofit.model.Interaction

interface MessagingItemAdapterListener {
    fun onItemClicked(interaction: Interaction)
}
