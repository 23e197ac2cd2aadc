/*
 * Calls that refresh the playbar header's display: basic info, play button icon, seek bar setup
 * and position, progress text, on-air item, sleep timer, seeking state, buffering and on-demand
 * mode.
 */
package com.ixtatia.mobile.app.player

import com.ixtatia.mobile.retrofit.model.OnAirItem

interface PlaybarUpdateListener {
    fun updateBasicInfo(imageUrl: String, title: String, caption: String,
                        startTime: String?, endTime: String?)

    fun setPlayButtonDrawable(drawableId: Int)
    fun setSeekBarPosition(position: Int)
    fun setUpSeekBar(color: String?, duration: Int?, onDemand: Boolean)
    fun updateStreamTextProgress(position: Long, duration: Long)
    fun newOnAirItem(onAirItem: OnAirItem)
    fun updateSleepTimer(duration: Long, finished: Boolean)
    fun enableSeeking(enable: Boolean)
    fun showBuffering(buffering: Boolean)

    fun showOnDemandUI(onDemand: Boolean)
}
