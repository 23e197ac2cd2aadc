/*
 * Runs on the UI thread for each tick of PreparedTimerTask. In on-demand mode it copies the bound
 * service's position and duration to the header's seek bar and progress text and refreshes the
 * notification. Otherwise it cancels and purges the fragment's onDemandProgress timer.
 */
package com.ixtatia.mobile.app.player

class PreparedRunnable(private val task: PreparedTimerTask): Runnable {
    override fun run() {
        if(task.fragment.onDemand) {
            // When no service is bound, the position falls back to 0. When no header is held, the
            // update is skipped.
            task.fragment.playBarAdapter?.playbarUpdateListener?.get()
                ?.setSeekBarPosition(task.fragment.boundService?.position?.toInt() ?: 0)
            task.fragment.showNotification()
            task.fragment.playBarAdapter?.playbarUpdateListener?.let {
                it.get()?.updateStreamTextProgress(
                    task.fragment.boundService?.position ?: 0,
                    task.fragment.boundService?.duration ?: 0 )
            }
        } else {
            // Stops further ticks once playback is no longer on demand.
            task.fragment.onDemandProgress?.cancel()
            task.fragment.onDemandProgress?.purge()
        }
    }
}
