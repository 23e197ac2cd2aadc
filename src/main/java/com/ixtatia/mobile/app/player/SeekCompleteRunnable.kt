/*
 * Updates the header's seek bar and progress text from the bound service's position and duration,
 * then refreshes the notification. When no service is bound, the values fall back to 0.
 */
package com.ixtatia.mobile.app.player

class SeekCompleteRunnable(private val task: SeekCompleteTimerTask): Runnable {
    override fun run() {
        task.fragment.playBarAdapter?.playbarUpdateListener?.get()
            ?.setSeekBarPosition(task.fragment.boundService?.position?.toInt() ?: 0)
        task.fragment.playBarAdapter?.playbarUpdateListener?.let {
            it.get()?.updateStreamTextProgress(
                task.fragment.boundService?.position ?: 0,
                task.fragment.boundService?.duration ?: 0 )
        }
        task.fragment.showNotification()
    }
}
