/*
 * Unpacks a playstate broadcast's extras into typed values and forwards them to one optional
 * listener. Each broadcast calls updatedPlaystate first, then newOnAirItem if an on-air item is
 * attached, then at most one event callback chosen by the event code. While no listener is set,
 * broadcasts are read and then dropped.
 */
package com.ixtatia.mobile.app.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixtatia.mobile.retrofit.model.OnAirItem
import com.ixtatia.mobile.service.StreamerConstants

class PlaystateChangedReceiver : BroadcastReceiver() {

    /**
     * The single receiver of all callbacks; while it is null every call below does nothing.
     */
    var listener: PlaystateChangedReceiverListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Missing flags read as false and a missing position as 0, so a sparse intent reports a
        // stopped player at the start.
        val isPlaying = intent.getBooleanExtra("isPlaying", false)
        val isPaused = intent.getBooleanExtra("isPaused", false)
        val isBuffering = intent.getBooleanExtra("isBuffering", false)
        val isOnDemand = intent.getBooleanExtra("isOnDemand", false)
        val isSeeking = intent.getBooleanExtra("isSeeking", false)
        val currentStream = intent.getStringExtra("currentStream")
        val position = intent.getLongExtra("current-position", 0)

        listener?.updatedPlaystate(isPlaying, isPaused, isBuffering, isOnDemand, isSeeking, currentStream, position)

        // The on-air item is checked by key, so it is delivered only when the broadcast includes
        // it and can arrive alongside any event.
        if (intent.hasExtra("onAirItem"))
            listener?.newOnAirItem(intent.getParcelableExtra("onAirItem") as OnAirItem)

        // Event 0 (absent) and any unlisted code, such as EVENT_BUFFERING_UPDATE, trigger no
        // callback; a dead server and a stream error both report an error.
        when(intent.getIntExtra("event", 0)) {
            StreamerConstants.EVENT_STREAM_END -> listener?.streamEnd()
            StreamerConstants.EVENT_SERVER_DIED,
            StreamerConstants.EVENT_STREAM_ERROR -> listener?.streamError()
            StreamerConstants.EVENT_SEEK_COMPLETE -> listener?.seekComplete()
            StreamerConstants.EVENT_PREPARED -> listener?.prepared()
            // Preroll events need the currentStream extra; without it the non-null assertion
            // throws inside onReceive.
            StreamerConstants.EVENT_PREROLL_STARTED -> listener?.prerollStarted(intent.getStringExtra("currentStream")!!)
            StreamerConstants.EVENT_PREROLL_COMPLETE -> listener?.prerollComplete(intent.getStringExtra("currentStream")!!)
            StreamerConstants.EVENT_PREROLL_NOT_READY -> listener?.prerollNotReady()
        }
    }

    /**
     * Callbacks run on whatever thread delivers the broadcast, in the order set by onReceive.
     */
    interface PlaystateChangedReceiverListener {
        fun updatedPlaystate(isPlaying: Boolean, isPaused: Boolean, isBuffering: Boolean, onDemand: Boolean,
                             isSeeking: Boolean, currentStream: String, currentPosition: Long)
        fun prepared()
        fun streamEnd()
        fun streamError()
        fun seekComplete()
        fun newOnAirItem(onAirItem: OnAirItem)
        fun prerollStarted(prerollUrl: String)
        fun prerollComplete(prerollUrl: String)
        fun prerollNotReady()
    }
}
