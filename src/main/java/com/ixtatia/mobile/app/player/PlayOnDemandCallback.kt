/*
 * Handles the response to a request for one on-demand item. When the body has an audio URL, it
 * stores the item on the fragment and the fragment's playbar adapter, then starts playback from
 * that URL. On a network failure, a missing body or a missing URL, it shows a short toast and
 * resumes playback on the fragment.
 */
package com.ixtatia.mobile.app.player

import android.content.Context
import android.widget.Toast
import com.ixtatia.mobile.retrofit.model.OnDemandItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayOnDemandCallback(
    private val context: Context,
    private val fragment: PlayerFragment,
    private val id: String
)
    : Callback<OnDemandItem> {
    override fun onFailure(call: Call<OnDemandItem>, t: Throwable) {
        Toast.makeText(context, "Sorry we've failed to load your content", Toast.LENGTH_SHORT).show()
        fragment.resumePlaying()

    }

    override fun onResponse(call: Call<OnDemandItem>, response: Response<OnDemandItem>) {
        // A missing body (an error status) or audio URL is handled as a failed load.
        response.body()?.audio?.let { url ->
            fragment.onDemandItem = response.body()
            fragment.playBarAdapter?.onDemandItem = fragment.onDemandItem
            fragment.startPlaying(url, true)
        } ?: onFailure(call, Exception("No on-demand audio: HTTP ${response.code()}"))
    }

}
