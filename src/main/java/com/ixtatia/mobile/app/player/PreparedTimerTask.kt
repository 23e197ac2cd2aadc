/*
 * A timer task that posts a PreparedRunnable to the UI thread, and does nothing when the fragment
 * has no activity.
 */
package com.ixtatia.mobile.app.player

import java.util.TimerTask

class PreparedTimerTask(val fragment: PlayerFragment) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread(PreparedRunnable(this))
    }
}
