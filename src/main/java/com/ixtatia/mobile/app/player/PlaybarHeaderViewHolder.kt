/*
 * Shows a player's header row inside a RecyclerView and passes the user's taps back out.
 * Player-side code drives it through the PlaybarUpdateListener overrides, which set artwork,
 * titles, times, play and buffering state, the seek bar and the sleep countdown. User actions go
 * out through the optional listener. updateView must run after binding to attach the click
 * handlers and ask the listener for current info. setUpSeekBar remembers a hash of its last
 * arguments so that a repeated call with the same values does not rebuild the bar.
 */
package com.ixtatia.mobile.app.player

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.OnAirItem
import com.ixtatia.mobile.util.StationHelper

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.extensions.LayoutContainer

/**
 * The constructor asserts containerView is non-null when passing it to the superclass, so a null
 * view fails here, and the later `!!` uses depend on that.
 */
class PlaybarHeaderViewHolder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer, PlaybarUpdateListener {
    /**
     * Every call site uses a safe call, so taps and seeks are silently dropped while no listener
     * is set.
     */
    var listener: PlaybarHeaderListener? = null

    /**
     * Assigned only in the live branch of setUpSeekBar, holding the thumb that was in place just
     * before that branch swaps in a transparent one.
     */
    var originalThumbDrawable: Drawable? = null
    /**
     * Holds the sum of the hash codes of the last setUpSeekBar arguments; different argument sets
     * that sum to the same value are treated as unchanged.
     */
    var previousSeekBarSetupHash: Int = 0

    /**
     * Registers the button handlers first, then asks the listener to push the current header state
     * back through the update methods.
     */
    fun updateView() {
        setOnClickListeners()
        listener?.requestHeaderInfo()
    }

    /**
     * A null start or end time leaves the label's previous text in place rather than clearing it.
     */
    override fun updateBasicInfo(imageUrl: String,
                                 title: String,
                                 caption: String,
                                 startTime: String?,
                                 endTime: String?) {
        containerView!!.findViewById<TextView>(R.id.programNameTextView).text = title
        containerView.findViewById<TextView>(R.id.programCaptionTextView).text = caption
        startTime?.let { containerView.findViewById<TextView>(R.id.startTimeTextView).text = it }
        endTime?.let { containerView.findViewById<TextView>(R.id.endTimeTextView).text = it }

        // Glide shows the launcher icon while the artwork loads.
        containerView.findViewById<ImageView>(R.id.streamArtworkImageView).let {
            Glide.with(containerView.context)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_launcher)
                    .into(it)
        }
    }

    override fun setPlayButtonDrawable(drawableId: Int) {
        containerView!!.findViewById<ImageButton>(R.id.playButton).setImageResource(drawableId)
    }

    /**
     * The play button becomes INVISIBLE rather than GONE, so it keeps its layout space while the
     * spinner shows.
     */
    override fun showBuffering(buffering: Boolean) {
        containerView!!.findViewById<ProgressBar>(R.id.bufferPlaySpinner).visibility = if (buffering) View.VISIBLE else View.GONE
        containerView.findViewById<ImageButton>(R.id.playButton).visibility = if (buffering) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Three modes are tried in order. A duration of exactly 0 hides the bar and both time labels.
     * With onDemand, the bar is draggable, its progress is reset and it gets the seekbar thumb
     * drawable. Otherwise (live), it gets a transparent thumb and a touch listener that swallows
     * every touch. A null duration is not 0, so with onDemand false it lands in the live branch
     * with max 0.
     */
    override fun setUpSeekBar(color: String?, duration: Int?, onDemand: Boolean) {
        // A null color and a null duration each contribute 0, so for example (null, null, true)
        // and (null, null, false) differ only through the Boolean hash.
        val setupHash = color.hashCode() + duration.hashCode() + onDemand.hashCode()

        // Only re-setup seek bar if values have actually changed
        if (setupHash != previousSeekBarSetupHash) {
            containerView!!.findViewById<SeekBar>(R.id.currentSeekBar).max = duration ?: 0

            when {
                duration == 0 -> {
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).visibility = View.GONE
                    containerView.findViewById<TextView>(R.id.startTimeTextView).visibility = View.GONE
                    containerView.findViewById<TextView>(R.id.endTimeTextView).visibility = View.GONE
                }

                onDemand -> {
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.startTimeTextView).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.endTimeTextView).visibility = View.VISIBLE
                    // Removing the touch listener undoes the live branch's touch blocking, so the
                    // user can drag again.
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).progress = 0
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).setOnTouchListener(null)
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).thumb = ContextCompat.getDrawable(containerView.findViewById<SeekBar>(R.id.currentSeekBar).context, R.drawable.seekbar_thumb_drawable)
                }

                else -> {
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.startTimeTextView).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.endTimeTextView).visibility = View.VISIBLE
                    originalThumbDrawable = containerView.findViewById<SeekBar>(R.id.currentSeekBar).thumb
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).thumb = ContextCompat.getDrawable(containerView.findViewById<SeekBar>(R.id.currentSeekBar).context, android.R.color.transparent)
                    containerView.findViewById<SeekBar>(R.id.currentSeekBar).setOnTouchListener { _, _ ->
                        return@setOnTouchListener true
                    }
                }
            }

            // Tinting runs after the branch so it colours whichever thumb the branch installed; a
            // null color falls back to "red".
            containerView.findViewById<SeekBar>(R.id.currentSeekBar).thumb = StationHelper.tintDrawable(containerView.findViewById<SeekBar>(R.id.currentSeekBar).thumb, color ?: "red")
            containerView.findViewById<SeekBar>(R.id.currentSeekBar).progressDrawable = StationHelper.tintDrawable(containerView.findViewById<SeekBar>(R.id.currentSeekBar).progressDrawable, color ?: "red")

            // The change listener is replaced on every rebuild and captures this call's onDemand
            // and duration, so callbacks follow only the latest setup and do nothing when not on
            // demand.
            containerView.findViewById<SeekBar>(R.id.currentSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Holds the last progress dragged by the user, sent to seekTo when the touch ends.
                var p: Int = 0
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    if (onDemand) {
                        listener?.seekTouchStarted()
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (onDemand) {
                        listener?.seekTo(p)
                        // After a seek the bar stays disabled until enableSeeking or an on-demand
                        // setUpSeekBar call enables it again.
                        seekBar.isEnabled = false
                    }

                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (onDemand && fromUser) {
                        p = progress
                        // While dragging, the labels follow the thumb, treating progress as
                        // milliseconds against the duration.
                        updateStreamTextProgress(progress.toLong(), duration?.toLong() ?: 0)
                    }
                }
            })
        }

        // Runs even when the rebuild was skipped, so a repeated on-demand call still re-enables
        // the bar that was disabled after a seek.
        if (onDemand) {
            containerView!!.findViewById<SeekBar>(R.id.currentSeekBar).isEnabled = true
        }

        previousSeekBarSetupHash = setupHash
    }


    override fun setSeekBarPosition(position: Int) {
        containerView!!.findViewById<SeekBar>(R.id.currentSeekBar).progress = position
    }

    override fun enableSeeking(enable: Boolean) {
        containerView!!.findViewById<SeekBar>(R.id.currentSeekBar).isEnabled = enable
    }

    override fun showOnDemandUI(onDemand: Boolean) {
        if (onDemand) {
            containerView!!.findViewById<ImageButton>(R.id.fastForwardButton).visibility = View.VISIBLE
            containerView.findViewById<ImageButton>(R.id.rewindButton).visibility = View.VISIBLE
            containerView.findViewById<Button>(R.id.alarmButton).visibility = View.GONE
        } else {
            containerView!!.findViewById<ImageButton>(R.id.fastForwardButton).visibility = View.GONE
            containerView.findViewById<ImageButton>(R.id.rewindButton).visibility = View.GONE
            containerView.findViewById<Button>(R.id.alarmButton).visibility = View.VISIBLE
        }
    }

    /**
     * Formats milliseconds as m:ss under an hour and hh:mm:ss otherwise. For example, 65000 gives
     * "1:05", and 3725000 gives 1 h, 2 min, 5 s, which is "01:02:05".
     */
    override fun updateStreamTextProgress(position: Long, duration: Long) {
        val hours = TimeUnit.MILLISECONDS.toHours(position)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(position) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(position) % 60
        val startTime = "${if (hours > 0L) String.format(Locale.getDefault(), "%02d", hours) + ":" else ""}${if (hours > 0L) String.format(Locale.getDefault(), "%02d", minutes) else minutes}:${String.format(Locale.getDefault(), "%02d", seconds)}"

        val totalHours = TimeUnit.MILLISECONDS.toHours(duration)
        val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60
        val totalDuration = "${if (totalHours > 0L) String.format(Locale.getDefault(), "%02d", totalHours) + ":" else ""}${if (totalHours > 0L) String.format(Locale.getDefault(), "%02d", totalMinutes) else totalMinutes}:${String.format(Locale.getDefault(), "%02d", totalSeconds)}"

        containerView!!.findViewById<TextView>(R.id.startTimeTextView).text = startTime
        containerView.findViewById<TextView>(R.id.endTimeTextView).text = totalDuration
    }

    /**
     * Unlike updateBasicInfo, this always overwrites both time labels with the item's start and
     * end pair.
     */
    override fun newOnAirItem(onAirItem: OnAirItem) {
        containerView!!.findViewById<TextView>(R.id.programNameTextView).text = onAirItem.title
        containerView.findViewById<TextView>(R.id.programCaptionTextView).text = onAirItem.caption
        val startEndTime = onAirItem.getStartEndTime()
        containerView.findViewById<TextView>(R.id.startTimeTextView).text = startEndTime.first
        containerView.findViewById<TextView>(R.id.endTimeTextView).text = startEndTime.second

        containerView.findViewById<ImageView>(R.id.streamArtworkImageView).let {
            Glide.with(containerView.context)
                    .load(onAirItem.image)
                    .placeholder(R.drawable.ic_launcher)
                    .into(it)
        }
    }

    private fun setOnClickListeners() {
        containerView!!.findViewById<ImageButton>(R.id.playButton).setOnClickListener {
            listener?.playButtonPressed()
        }

        containerView.findViewById<ImageButton>(R.id.fastForwardButton).setOnClickListener {
            listener?.fastForward()
        }

        containerView.findViewById<ImageButton>(R.id.rewindButton).setOnClickListener {
            listener?.rewind()
        }

        containerView.findViewById<Button>(R.id.shareButton).setOnClickListener {
            listener?.share()
        }

        containerView.findViewById<Button>(R.id.sleepButton).setOnClickListener {
            showSleepDialog()
        }

        containerView.findViewById<Button>(R.id.alarmButton).setOnClickListener {
            listener?.setAlarm()
        }
    }

    override fun updateSleepTimer(duration: Long, finished: Boolean) {
        if (!finished) {
            // Minutes are not wrapped at 60. For example, 125000 ms gives "02:05", and 3900000 ms
            // gives "65:00".
            val seconds = (duration / 1000)
            val minutes = seconds / 60
            val timeString = String.format("%02d:%02d", minutes, (seconds % 60))
            containerView!!.findViewById<Button>(R.id.sleepButton).text = timeString
        } else {
            // A finished timer clears the button text instead of showing 00:00.
            containerView!!.findViewById<Button>(R.id.sleepButton).text = ""
        }
    }

    private fun showSleepDialog() {
        // The order of these options must match the indices in getSleepTimeForPosition.
        val options = arrayOf(containerView?.context?.getString(R.string.timer_off), "5 minutes", "10 minutes", "15 minutes", "30 minutes", "45 minutes", "60 minutes")
        // Starts at 0 to match the preselected item, so pressing OK without choosing anything
        // sends 0, the timer-off value.
        var selectedItem = 0

        containerView?.context?.let {
            val builder = AlertDialog.Builder(it, R.style.DialogTheme)
            builder.setTitle(it.getString(R.string.sleep_timer_options))
            builder.setSingleChoiceItems(options, 0) { _, which -> selectedItem = which }
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                listener?.setSleepTimer(getSleepTimeForPosition(selectedItem))
            }
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()
        }
    }

    /**
     * Maps a dialog index to milliseconds. For example, index 3 gives 15 × 60 × 1000 = 900000. Any
     * index outside 0 to 6 gives 0, the same as off.
     */
    private fun getSleepTimeForPosition(position: Int) =
            when (position) {
                0 -> 0L
                1 -> 5 * 60L * 1000L
                2 -> 10 * 60L * 1000L
                3 -> 15 * 60L * 1000L
                4 -> 30 * 60L * 1000L
                5 -> 45 * 60L * 1000L
                6 -> 60 * 60L * 1000L
                else -> 0L
            }
}
