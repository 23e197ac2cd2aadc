/*
 * Actions the playbar header reports back: playback, seeking, sleep timer, sharing and alarm.
 */
package com.ixtatia.mobile.app.player

interface PlaybarHeaderListener {
    fun playButtonPressed()

    fun requestHeaderInfo()
    fun rewind()
    fun fastForward()
    fun seekTo(position: Int)
    fun seekTouchStarted()
    fun setSleepTimer(duration: Long)
    fun share()
    fun setAlarm()
}
