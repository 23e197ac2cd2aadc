/*
 * Refreshes the header's seek bar position, the notification and the progress text from the bound
 * service. Unlike PreparedRunnable, it does not check on-demand mode and never cancels a timer.
 */
package com.ixtatia.mobile.app.player

class ResumePlayingRunnable(private val task: ResumePlayingTimerTask): Runnable {
    override fun run() {
        task.fragment.playBarAdapter?.playbarUpdateListener?.get()
            ?.setSeekBarPosition(task.fragment.boundService?.position?.toInt() ?: 0)
        task.fragment.showNotification()
        task.fragment.playBarAdapter?.playbarUpdateListener?.let {
            it.get()?.updateStreamTextProgress(
                task.fragment.boundService?.position ?: 0,
                task.fragment.boundService?.duration ?: 0 )
        }
    }
}
