/*
 * Hosts the bottom-sheet player for live radio and on-demand items, and keeps a compact bar, the
 * expandable play bar list and the service notification in line with what the bound Streamer
 * service reports. Control runs from the play buttons and broadcast actions into startPlaying,
 * pausePlaying, resumePlaying and stopPlaying, which drive the service. State comes back through
 * the playstate broadcast, the Aiir websocket and the service listener callbacks, which update the
 * shared flags (isPlaying, isBuffering, onDemand, shouldBePlaying) and then redraw. Live mode
 * keeps the websocket connected and runs two timers: one moves the seek bar and one asks for fresh
 * show info after the current on-air item overruns. Calls made before the service binds are parked
 * in waitingStreamType and replayed in onServiceConnected.
 */
package com.ixtatia.mobile.app.player

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.ixtatia.mobile.R
import com.ixtatia.mobile.app.AlarmsListActivity
import com.ixtatia.mobile.entity.Station
import com.ixtatia.mobile.retrofit.AiirRetrofitClient
import com.ixtatia.mobile.retrofit.model.AiirWebsocketItem
import com.ixtatia.mobile.retrofit.model.OnAirItem
import com.ixtatia.mobile.retrofit.model.OnDemandItem
import com.ixtatia.mobile.retrofit.model.RadioInfo
import com.ixtatia.mobile.retrofit.model.RecentlyPlayedItem
import com.ixtatia.mobile.retrofit.model.toRecentlyPlayedItem
import com.ixtatia.mobile.service.Streamer
import com.ixtatia.mobile.service.StreamingNotificationManager
import com.ixtatia.mobile.util.CurrentBasicStationInfo
import com.ixtatia.mobile.util.StationHelper
import com.ixtatia.mobile.util.requireView
import com.ixtatia.mobile.websocket.AiirWebSocket

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_player.view.*

import org.json.JSONException

import retrofit2.Callback
import retrofit2.Response

/**
 * Listens to three sources at once: playstate broadcasts, the Aiir websocket (song and show items)
 * and the play bar header (button, seek, share, alarm and sleep-timer actions).
 */
class PlayerFragment : Fragment(),
        PlaystateChangedReceiver.PlaystateChangedReceiverListener,
        AiirWebSocket.AiirWebSocketListener, PlaybarHeaderListener {

    /**
     * Shared player settings; Tag also labels every log line written here.
     */
    companion object {
        var Tag = "PlayerFragment"
        /**
         * Upper bound on rows kept in the recently played list, used both when a fetched list is
         * loaded and when websocket songs are pushed on top.
         */
        var RecentlyPlayItemsMaxLengh = 10
        /**
         * Creates the fragment with an empty arguments bundle; nothing is read back from it.
         */
        fun newInstance(): PlayerFragment {
            val fragment = PlayerFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    //region Variable Declaration
    private var recentlyPlayedItemList: ArrayList<RecentlyPlayedItem>? = null
        set(value) {
            // Each new list is handed straight to the adapter and redrawn, so callers only need to
            // assign the field.
            field = value
            playBarAdapter?.items = recentlyPlayedItemList
            playBarAdapter?.notifyDataSetChanged()
        }
    /**
     * Starts with the null list; the list and header listener are wired to it later in
     * onViewCreated and the recently-played fetch.
     */
    var playBarAdapter: PlaybarAdapter? = PlaybarAdapter(recentlyPlayedItemList)

    /**
     * Switching to a different station info reconnects the websocket to that station's URL and
     * channel, closing any open socket first; assigning an equal value does nothing, so repeated
     * loads of the same info cause no reconnect.
     */
    var radioInfo: RadioInfo? = null
        set(value) {
            when {
                field != value -> {
                    field = value
                    if (radioInfo != null) {
                        if (websocket.status != AiirWebSocket.Status.CLOSED) websocket.disconnect()
                        websocket.connect(radioInfo!!.config.websocketUrl, radioInfo!!.config.websocketChannel)
                    }
                }
            }
        }
    private var stationSettings: SharedPreferences? = null

    /**
     * True from the moment a bind is requested, not only once onServiceConnected fires;
     * doUnbindService checks it so unbindService is called at most once.
     */
    private var isServiceConnected: Boolean = false
    var websocket = AiirWebSocket(this)
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use goes
     * through a null check.
     */
    internal var boundService: Streamer? = null

    /**
     * Mirrors of the latest station, websocket item and on-air item; compact view, notification,
     * header and share text are all picked from these.
     */
    var currentStation: Station? = null
    var currentAiirWebsocketItem: AiirWebsocketItem? = null
    var currentOnAirItem: OnAirItem? = null
    var recentlyPlayedCall: retrofit2.Call<Array<RecentlyPlayedItem>>? = null

    /**
     * Runs every second while live, moving the seek bar to the elapsed time of the on-air item.
     */
    private var livePlaybackProgressTimer: Timer? = null
    /**
     * Runs every 15 seconds while live and asks the service for new show info once the current
     * item is past its end.
     */
    private var showUpdateTimer: Timer? = null
    /**
     * Counts info requests made after the on-air item overran; capped by maxShowUpdateAttemptCount
     * and reset when the item is in range again, when playback restarts or when the sheet leaves
     * the collapsed state.
     */
    private var showUpdateAttemptCount = 0
    private val maxShowUpdateAttemptCount = 6

    /**
     * 0 means nothing is waiting, 1 means a live stream was asked for before the service bound, 2
     * means a preroll was not ready; onServiceConnected reads it to resume the right step.
     */
    private var waitingStreamType: Int = 0

    /**
     * True while an on-demand item is loaded rather than the live stream; it picks the button
     * icon, the seek range, the notification text and whether timers and the websocket run.
     */
    @JvmField
    var onDemand: Boolean = false
    @JvmField
    internal var onDemandProgress: Timer? = null
    internal var onDemandItem: OnDemandItem? = null

    /**
     * The user's intent to hear audio, set before the service confirms anything; isPlaying only
     * changes when the service reports back, so the two can differ for a moment.
     */
    private var shouldBePlaying = false

    /**
     * Mirrors the bottom sheet: collapsed is Compact, every other state is Expanded.
     */
    private var currentPlayerSize = PlayerSize.Expanded

    //region Receiver Variables
    private var playstateChangedReceiver: PlaystateChangedReceiver? = null
    private var audioControlsReceiver: AudioControlsReceiver? = null
    private var sleepTimerReceiver: SleepTimerReceiver? = null
    //endregion

    //Streamer Service
    private var currentStream: String? = null
    /**
     * Written only from inside this class, mostly from the playstate broadcast; other classes can
     * read it.
     */
    var isPlaying: Boolean = false
        private set
    private var isPaused: Boolean = false
    var isBuffering: Boolean = false
        private set
    private var isSeeking: Boolean = false
    private var currentPosition: Long = 0

    var playerFragmentListener: PlayerFragmentListener? = null

    /**
     * The silent-device dialog; isShowingSilentMessage blocks new play requests while it is up,
     * and hasShownSilentMessage limits it to one showing per fragment instance.
     */
    private var silentMessageDialog: AlertDialog? = null
    private var isShowingSilentMessage = false
    private var hasShownSilentMessage = false

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Receivers and the service bind are set up here, before any view exists, so service
        // events can arrive while the view is null.
        super.onCreate(savedInstanceState)
        stationSettings = context?.getSharedPreferences("stationSettings", Context.MODE_PRIVATE)
        registerBroadcastReceiver()
        val serviceExtras = Bundle()
        doBindService(serviceExtras)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    /**
     * The parent of this fragment's view must carry a BottomSheetBehavior; both sheet setup and
     * onBackPressed look it up there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpAsBottomSheet()
        requireView().playbarRecycler.layoutManager = LinearLayoutManager(context)
        requireView().playbarRecycler.adapter = playBarAdapter
        playBarAdapter?.headerListener = this
        playBarAdapter?.notifyDataSetChanged()

        // One toggle shared with the play bar header: paused resumes, stopped starts the saved
        // live URL, playing on-demand pauses and playing live stops, matching the icons chosen in
        // updatePlayButtonState.
        requireView().compactPlayButton.setOnClickListener {
            when {
                isPaused -> resumePlaying()
                // The saved URL goes straight to the private startPlaying, so this path does not
                // pass the silent-device dialog.
                !isPlaying -> stationSettings?.getString("current-stream", "")?.let { startPlaying(it) }
                onDemand -> pausePlaying()
                else -> stopPlaying()
            }
        }
        requireView().closeButton.setOnClickListener(CloseClickListener(view))
        requireView().backToLiveButton.setOnClickListener {
            backToLive()
        }
        requireView().compactView.setOnClickListener(CompactViewClickListener(view))
    }

    /**
     * Reconnects the live feed on return only when live audio is playing or buffering and station
     * info is known.
     */
    override fun onResume() {
        super.onResume()
        radioInfo?.let {
            if (!onDemand && (isPlaying || isBuffering)) {
                websocket.connect(it.config.websocketUrl, it.config.websocketChannel)
            }
        }
    }

    /**
     * Receivers are unregistered and the service unbound before the socket and timers are stopped;
     * the fragment stays at most as long as any of them.
     */
    override fun onDestroy() {
        unregisterBroadcastReceiver()
        doUnbindService()
        // The live feed and the progress timers would otherwise go on holding this fragment.
        websocket.disconnect()
        livePlaybackProgressTimer?.cancel()
        showUpdateTimer?.cancel()
        onDemandProgress?.cancel()
        super.onDestroy()
    }

    /**
     * Returns true when the back press was used to collapse an expanded sheet, so the caller can
     * skip its own back handling; any other sheet state returns false.
     */
    fun onBackPressed(): Boolean {
        var handled = false
        (view?.parent as? View)?.let {
            val bottomSheetBehavior = BottomSheetBehavior.from(it)
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                handled = true
            }
        }
        return handled
    }

    //endregion

    //region Player UI
    private fun setUpAsBottomSheet() {
        (view?.parent as? View)?.let {
            // The callback is also invoked once by hand with the current state so the compact bar
            // and back-to-live button match the sheet before any user drag.
            val bottomSheetBehavior = BottomSheetBehavior.from(it)
            val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    currentPlayerSize = when (newState) {
                        BottomSheetBehavior.STATE_COLLAPSED -> PlayerSize.Compact
                        else -> {
                            // Opening the sheet lets the show-update timer try again, because its
                            // checks only run while expanded.
                            showUpdateAttemptCount = 0
                            PlayerSize.Expanded
                        }
                    }
                    hasChangedSize()
                    updateOnDemandUI()
                }
            }
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback)
            bottomSheetCallback.onStateChanged(it, bottomSheetBehavior.state)
        }
    }

    /**
     * The compact bar is only shown when the sheet is collapsed; the expanded play bar covers the
     * same information.
     */
    fun hasChangedSize() {
        requireView().compactView.visibility = when (currentPlayerSize) {
            PlayerSize.Expanded -> View.GONE
            PlayerSize.Compact -> View.VISIBLE
        }
    }

    enum class PlayerSize {
        Compact,
        Expanded
    }
    //endregion

    //region Receivers
    private fun registerBroadcastReceiver() {
        // The three receivers are kept in fields so unregisterBroadcastReceiver can remove exactly
        // these instances in onDestroy.
        playstateChangedReceiver = PlaystateChangedReceiver()
        playstateChangedReceiver!!.listener = this@PlayerFragment
        // Action strings here must match what the sending side puts on its intents, or nothing
        // arrives.
        registerAppReceiver(playstateChangedReceiver!!, IntentFilter(".playstatechanged"))
        audioControlsReceiver = AudioControlsReceiver()
        val audioFilter = IntentFilter()
        audioFilter.addAction("stop")
        audioFilter.addAction("play")
        audioFilter.addAction("live")
        audioFilter.addAction("pause")
        audioFilter.addAction("alarm")
        audioFilter.addAction("resume")
        registerAppReceiver(audioControlsReceiver!!, audioFilter)
        sleepTimerReceiver = SleepTimerReceiver()
        registerAppReceiver(sleepTimerReceiver!!, IntentFilter(".sleeptimerupdate"))
    }

    /**
     * The API level check decides between the three-argument registerReceiver with
     * RECEIVER_NOT_EXPORTED and the plain two-argument form for older releases.
     */
    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only broadcasts from this app are delivered
            context?.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(receiver, filter)
        }
    }

    /**
     * Each receiver is unregistered only if it was created, so an early failure in registration
     * does not make this throw on a null field.
     */
    private fun unregisterBroadcastReceiver() {
        if (playstateChangedReceiver != null) {
            context?.unregisterReceiver(playstateChangedReceiver)
        }
        if (audioControlsReceiver != null) {
            context?.unregisterReceiver(audioControlsReceiver)
        }
        if (sleepTimerReceiver != null) {
            context?.unregisterReceiver(sleepTimerReceiver)
        }
    }
    //endregion

    //region Service
    private val serviceConnection = object : ServiceConnection {
        // Once bound, any play request made while the service was missing is replayed, but only if
        // the user still wants audio.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Crashlytics.log("Streamer service has connected")
            Log.i(Tag, "Streamer service has connected")
            boundService = (service as Streamer.LocalBinder).service
            if (shouldBePlaying) {
                // Case 1 plays the stored live URL, falling back to currentStream when the
                // preference is missing.
                if (waitingStreamType == 1) {
                    boundService?.startPlaying(stationSettings?.getString("current-stream", currentStream), false)
                } else if (waitingStreamType == 2) {
                    // Case 2 hands the station preroll to the host as an interstitial; a
                    // JSONException skips the preroll and starts the live stream directly.
                    try {
                        currentStation?.let {
                            playerFragmentListener?.showInterstitial(it.preroll)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        boundService?.startPlaying(stationSettings?.getString("current-stream", currentStream), false)
                    }
                }
                showNotification()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            boundService = null
            Crashlytics.log("Streamer service has disconnected")
        }
    }

    /**
     * The service is started before it is bound (as a foreground service from Android O), so it
     * keeps running after this fragment unbinds.
     */
    private fun doBindService(serviceExtras: Bundle) {
        val i = Intent(context, Streamer::class.java)
        i.putExtras(serviceExtras)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(i)
        } else {
            context?.startService(i)
        }
        context?.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceConnected = true
    }

    /**
     * Guarded by the flag so a second call, or a call without a prior bind, does not reach
     * unbindService.
     */
    private fun doUnbindService() {
        if (isServiceConnected) {
            context?.unbindService(serviceConnection)
            isServiceConnected = false
        }
    }

    /**
     * Public entry point: the mode is set first so the silent check and the later private
     * startPlaying see the right value.
     */
    fun startPlaying(url: String, onDemand: Boolean) {
        this.onDemand = onDemand
        playOrShowSilentDialog(url)
        updateOnDemandUI()
    }

    /**
     * The back-to-live button shows only in on-demand mode with the sheet expanded.
     */
    private fun updateOnDemandUI() {
        requireView().backToLiveButton.visibility = if (onDemand && currentPlayerSize == PlayerSize.Expanded) View.VISIBLE else View.GONE
        playBarAdapter?.showOnDemand = onDemand
        playBarAdapter?.playbarUpdateListener?.get()?.showOnDemandUI(onDemand)
        playBarAdapter?.notifyDataSetChanged()
        // Compact bar content is chosen in order: on-demand item, then the live websocket item,
        // then the newest recently played song, and finally the station's default info; the live
        // choices need isPlaying to be true.
        if (onDemand) {
            updateCompactView(onDemandItem?.title, onDemandItem?.subtitle, onDemandItem?.image)
        } else if (currentAiirWebsocketItem != null && isPlaying) {
            updateCompactView(currentAiirWebsocketItem?.primaryText, currentAiirWebsocketItem?.secondaryText, currentAiirWebsocketItem?.imageUrl)
        } else if ((if (recentlyPlayedItemList != null) recentlyPlayedItemList!!.size else 0) > 0 && isPlaying) {
            recentlyPlayedItemList?.first()?.let { firstItem ->
                updateCompactView(firstItem.artist, firstItem.title, firstItem.image)
            }
        } else {
            showDefaultStationInfo()
        }
    }

    /**
     * Core start path shared by every play action; it records the intent, hands the URL to the
     * service or parks it, then sets up live or on-demand support.
     */
    private fun startPlaying(url: String) {
        // Only live URLs are saved as "current-stream", so the compact play button and a late
        // service bind always return to live, never to an old on-demand item.
        if (!onDemand) stationSettings?.edit()?.putString("current-stream", url)?.apply()
        waitingStreamType = 0
        currentStream = url
        shouldBePlaying = true
        showUpdateAttemptCount = 0
        // Without a bound service the request is marked with waitingStreamType 1 and
        // shouldBePlaying stays true, so onServiceConnected starts it.
        if (boundService != null) {
            boundService!!.startPlaying(url, onDemand)
        } else {
            val serviceMissingMessage = "Service isn't ready, storing settings, ready for when service has connected - Live"
            Log.w(Tag, serviceMissingMessage)
            Crashlytics.log(serviceMissingMessage)
            waitingStreamType = 1
        }
        // On-demand needs no live metadata, so the socket closes; live stops any on-demand
        // progress timer, opens the socket if closed, restarts the live timers and reloads the
        // recently played list.
        if (onDemand) {
            websocket.disconnect()
        } else {
            onDemandProgress?.cancel()
            onDemandProgress?.purge()
            if (websocket.status == AiirWebSocket.Status.CLOSED) radioInfo?.config?.let { websocket.connect(it.websocketUrl, it.websocketChannel) }
            liveTimer()
            updateRecentlyPlayed()
        }
    }

    /**
     * Replaces both live timers each time, so calls from startPlaying and newOnAirItem never leave
     * two copies ticking; does nothing in on-demand mode.
     */
    private fun liveTimer() {
        if (!onDemand) {
            livePlaybackProgressTimer?.cancel()
            livePlaybackProgressTimer?.purge()
            livePlaybackProgressTimer = Timer()
            livePlaybackProgressTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The seek position is the milliseconds since the on-air item started; if the
                    // mode has switched to on-demand, the timer cancels itself instead.
                    currentOnAirItem?.let { item ->
                        val diff = (Date().time - Date(item.start).time).toInt()
                        if (!onDemand) {
                            playBarAdapter?.playbarUpdateListener?.get()?.setSeekBarPosition(diff)
                        } else livePlaybackProgressTimer?.cancel()
                    }
                }
            }, 0, 1000)
            // First run is immediate, then every 15 seconds; the checks only act while the
            // fragment is attached and the sheet is expanded.
            showUpdateTimer?.cancel()
            showUpdateTimer?.purge()
            showUpdateTimer = Timer()
            Log.d(Tag, "New showUpdateTimer created")
            showUpdateTimer?.schedule(object : TimerTask() {
                override fun run() {
                    currentOnAirItem?.let { item ->
                        if (isAdded && currentPlayerSize == PlayerSize.Expanded) {
                            val diff = (Date().time - Date(item.start).time).toInt()
                            // For a one-hour item (3,600,000 ms) an elapsed 3,615,000 ms counts as
                            // overrun, so up to six info requests go out, one per tick; once a new
                            // item arrives and elapsed falls within its length the count returns
                            // to 0.
                            if (diff > Date(item.end).time - Date(item.start).time && showUpdateAttemptCount < maxShowUpdateAttemptCount) {
                                showUpdateAttemptCount += 1
                                boundService?.let {
                                    Log.d(Tag, "Requested info update | Attempt = $showUpdateAttemptCount) | time: ${Date().time/1000}")
                                    it.getInfo(CurrentBasicStationInfo.instance.getCurrentStationScheduleId(it))
                                }
                            } else if (diff <= Date(item.end).time - Date(item.start).time) showUpdateAttemptCount = 0
                        }
                    }
                }
            }, 0, 15000)
        }
    }

    /**
     * Stops the service and both live timers and closes the websocket; shouldBePlaying is cleared
     * first so showNotification falls back to station name and description once isPlaying is also
     * false.
     */
    fun stopPlaying() {
        boundService?.stopPlaying()
        shouldBePlaying = false
        System.currentTimeMillis()
        Crashlytics.setBool("playing", isPlaying)
        showNotification()
        showDefaultStationInfo()
        websocket.disconnect()
        livePlaybackProgressTimer?.cancel()
        livePlaybackProgressTimer?.purge()
        showUpdateTimer?.cancel()
        showUpdateTimer?.purge()
    }

    /**
     * Uses the station theme's default live image, or an empty string when the theme has none;
     * nothing happens until radioInfo is set.
     */
    private fun showDefaultStationInfo() {
        radioInfo?.let {
            val defaultImage = it.theme?.getDefaultLiveImage() ?: ""
            playBarAdapter?.playbarUpdateListener?.get()?.updateBasicInfo(defaultImage, it.name, it.description, null, null)
            updateCompactView(it.name, it.description, defaultImage)
        }
    }

    /**
     * Acts only when paused and when the host does not report an interstitial playing; a missing
     * listener counts as no interstitial.
     */
    internal fun resumePlaying() {
        // Ignore resume while an interstitial is playing
        if (playerFragmentListener?.isInterstitialPlaying() != true) if (isPaused) {
            // The flags are set before the service call; an IllegalStateException from the service
            // is logged and the timers are left untouched.
            isPaused = false
            isPlaying = true
            shouldBePlaying = true
            try {
                boundService?.resumePlaying()
            } catch (e: IllegalStateException) {
                Crashlytics.logException(e)
                return
            }
            livePlaybackProgressTimer?.cancel()
            livePlaybackProgressTimer?.purge()
            showUpdateTimer?.cancel()
            showUpdateTimer?.purge()
            onDemandProgress?.cancel()
            onDemandProgress?.purge()
            // The live timers are stopped and the on-demand progress timer restarted, ticking
            // every second with ResumePlayingTimerTask.
            onDemandProgress = Timer()
            onDemandProgress!!.schedule(ResumePlayingTimerTask(this), 0, 1000)
            showNotification()
        }
    }

    /**
     * Sets the paused flags first so the compact button and resumePlaying see the paused state,
     * then pauses the service and stops the progress timer.
     */
    private fun pausePlaying() {
        this.isPaused = true
        this.isPlaying = false
        this.shouldBePlaying = false
        boundService?.pausePlaying()
        System.currentTimeMillis()
        onDemandProgress?.cancel()
        onDemandProgress?.purge()
        showNotification()
    }

    /**
     * Gate in front of the private startPlaying: returns without action for a null URL, while the
     * silent dialog is open, or when already playing.
     */
    private fun playOrShowSilentDialog(streamUrl: String?) {
        context?.let {
            if (streamUrl == null || isShowingSilentMessage || isPlaying) return@let

            // On a silent device the dialog appears once per fragment instance and only for
            // stations without a preroll; with a preroll, or after it has been shown, playback
            // starts directly.
            if (StationHelper.isDeviceSilent(it) && !hasShownSilentMessage) {
                val shouldShowSilentMessage = currentStation?.preroll == null
                if (shouldShowSilentMessage) {
                    // OK starts the stream and Cancel stops playback; dismissing clears the dialog
                    // fields so the block is no longer up.
                    if (silentMessageDialog == null) {
                        silentMessageDialog = AlertDialog.Builder(it)
                                .setTitle(currentStation?.name ?: "")
                                .setMessage(R.string.silent_play_stream)
                                .setOnDismissListener {
                                    isShowingSilentMessage = false
                                    silentMessageDialog = null
                                }
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    startPlaying(streamUrl)
                                }
                                .setNegativeButton(android.R.string.cancel) { _, _ ->
                                    stopPlaying()
                                }
                                .create()
                        silentMessageDialog?.show()
                        // Keep track of silent message state varible to prevent multiple silent ringtone messages from showing
                        isShowingSilentMessage = true
                        hasShownSilentMessage = true
                    }
                    return@let
                }
            }
            startPlaying(streamUrl)
        }
    }

    internal fun showNotification() {
        // Notification text is picked in order: on-demand item, then station info when not playing
        // or meant to play, then the live websocket item, and otherwise no text.
        val title: String?
        val description: String?

        if (onDemand) {
            title = onDemandItem?.title
            description = onDemandItem?.subtitle
        } else if (!(isPlaying || shouldBePlaying)) {
            title =  radioInfo?.name
            description = radioInfo?.description
        } else if (currentAiirWebsocketItem != null) {
            title = currentAiirWebsocketItem?.primaryText
            description = currentAiirWebsocketItem?.secondaryText
        } else {
            title = null
            description = title
        }
        boundService?.showNotification(title, description)
    }

    private fun hideNotification() {
        boundService?.hideNotification()
    }

    private fun showAlarmNotification(reminderTitle: String?, reminderText: String?) {
        val context = context ?: return
        // The notification manager is built with an id taken from the hash of the jsonurl string,
        // and the station accent colour is parsed from its stored string.
        StreamingNotificationManager(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, getString(R.string.jsonurl).hashCode()).showAlarmNotification(context,
        currentStation?.name,
        currentStation?.logoBitmap,
        Color.parseColor(currentStation?.radioAccentColour), reminderTitle, reminderText)
    }

    /**
     * While buffering, the compact spinner replaces the play button, which goes INVISIBLE rather
     * than GONE so the bar layout keeps its width.
     */
    private fun updatePlayButtonState() {
        playBarAdapter?.playbarUpdateListener?.get()?.showBuffering(isBuffering)
        requireView().compactBufferPlaySpinner.visibility = if (isBuffering) View.VISIBLE else View.GONE
        requireView().compactPlayButton.visibility = if (isBuffering) View.INVISIBLE else View.VISIBLE

        // Icon rule: playing on-demand shows pause, playing live shows stop, anything else shows
        // play.
        val imageResource = if (isPlaying) {
            if (onDemand) R.drawable.ic_round_pause_circle_filled_white_24px else R.drawable.ic_round_stop_circle_filled_white_24px
        } else {
            R.drawable.ic_round_play_circle_filled_white_24px
        }
        playBarAdapter?.playbarUpdateListener?.get()?.setPlayButtonDrawable(imageResource)
        requireView().compactPlayButton.setImageResource(imageResource)
    }

    /**
     * Does nothing if the station has no stream URL; otherwise leaves on-demand mode, stops the
     * service and starts the live URL without the silent check.
     */
    private fun backToLive() {
        currentStation?.getStreamURL()?.let {
            // onDemand is cleared before startPlaying so the URL is saved as the live stream and
            // the live branch runs.
            onDemand = false
            onDemandProgress?.cancel()
            stopPlaying()
            startPlaying(it)
            updateOnDemandUI()
        }
    }

    /**
     * Skips 30 seconds ahead, clamped to the duration: at position 100,000 ms of 120,000 ms,
     * 130,000 becomes 120,000.
     */
    private fun fastForwardOnDemand() {
        boundService?.let {
            val thirtySeconds = 30000L
            var fastForwardPosition = it.position + thirtySeconds
            if (fastForwardPosition > it.duration) fastForwardPosition = it.duration
            boundService!!.seekTo(fastForwardPosition)
        }
    }

    /**
     * Steps 30 seconds back, clamped at the start: at 20,000 ms the target of -10,000 becomes 0.
     */
    private fun rewindOnDemand() {
        boundService?.let {
            val thirtySeconds = 30000L
            var rewindPosition = it.position - thirtySeconds
            if (rewindPosition < 0) rewindPosition = 0L
            boundService!!.seekTo(rewindPosition)
        }
    }

    //endregion

    //region Recently Played
    private fun updateRecentlyPlayed() {
        // Any earlier request still in flight is cancelled first, so only the newest schedule's
        // reply is meant to fill the list.
        radioInfo?.let {
            recentlyPlayedCall?.cancel()
            recentlyPlayedCall = AiirRetrofitClient.getClient(context).getRecentlyPlayed(it.scheduleId)
            recentlyPlayedCall?.enqueue(object : Callback<Array<RecentlyPlayedItem>> {
                override fun onResponse(call: retrofit2.Call<Array<RecentlyPlayedItem>>, response: Response<Array<RecentlyPlayedItem>>) {
                    val recentlyPlayed = response.body()
                    when (recentlyPlayed) {
                        null -> return
                        else -> {
                            recentlyPlayedItemList = ArrayList()
                            if (recentlyPlayed.isNotEmpty()) {
                                // A reply of up to 9 items is kept whole and anything larger is
                                // cut to 10: 9 gives 9, 10 gives 10, 15 gives 10.
                                val maximumItemSize = if (recentlyPlayed.size <= RecentlyPlayItemsMaxLengh - 1) recentlyPlayed.size else RecentlyPlayItemsMaxLengh
                                for (position in 0 until maximumItemSize) {
                                    recentlyPlayedItemList?.add(recentlyPlayed[position])
                                }
                            }
                            // The filled list is assigned and redrawn again, because the setter
                            // above ran while the new list was still empty.
                            playBarAdapter?.items = recentlyPlayedItemList
                            playBarAdapter?.notifyDataSetChanged()
                        }
                    }
                }

                // On failure the list is replaced with an empty one, so old rows from another
                // station do not stay on screen.
                override fun onFailure(call: retrofit2.Call<Array<RecentlyPlayedItem>>, t: Throwable) {
                    Log.e(Tag, t.localizedMessage)
                    recentlyPlayedItemList = ArrayList<RecentlyPlayedItem>()
                    playBarAdapter?.items = recentlyPlayedItemList
                    playBarAdapter?.notifyDataSetChanged()
                }
            })
        }
    }
    //endregion

    //region Update Information
    fun playOnDemand(id: String) {
        // PlayOnDemandCallback receives the context, this fragment and the id, and does nothing
        // here until the response returns.
        context?.let {
            // Current playback is paused before the on-demand item is fetched.
            // PlayOnDemandCallback handles the result.
            this@PlayerFragment.pausePlaying()
            AiirRetrofitClient.getClient(it).getOnDemandItem(id).enqueue(PlayOnDemandCallback(it, this, id))
        }
    }
    //endregion

    //region Play Bar Listener

    override fun playButtonPressed() {
        // Routes the header button through the compact button so both share one toggle.
        requireView().compactPlayButton.callOnClick()
    }

    /**
     * Marks the player as buffering and not playing until seekComplete puts the flags back.
     */
    override fun seekTo(position: Int) {
        isBuffering = true
        isPlaying = false
        boundService?.seekTo(position.toLong())
    }

    /**
     * Skipping only applies to on-demand items; in live mode both buttons do nothing.
     */
    override fun fastForward() {
        if(onDemand) fastForwardOnDemand()
    }

    override fun rewind() {
        if(onDemand) rewindOnDemand()
    }

    /**
     * Builds the whole header from current state: progress colour (station value, or the accent
     * colour resource when blank), image, texts, seek range and schedule times.
     */
    @SuppressLint("ResourceType")
    override fun requestHeaderInfo() {
        var progressBarColour = currentStation?.progressBarColor
        progressBarColour = if (progressBarColour != null && !progressBarColour.contentEquals("")) progressBarColour else context?.getString(R.color.accent)

        var primaryText = ""
        var secondaryText= ""
        var onDemandSeekBarMax: Int? = null
        var image = ""
        var scheduleStartTime: String? = null
        var scheduleEndTime: String? = null
        // On-demand uses the service duration (0 when unbound) as the seek range; live uses the
        // on-air item length in milliseconds only while playing, else station info and a range of
        // 0.
        if (onDemand) {
            onDemandSeekBarMax = if (boundService != null) boundService!!.duration.toInt() else 0
            image = onDemandItem?.image ?: ""
            primaryText = onDemandItem?.title ?: ""
            secondaryText = onDemandItem?.subtitle ?: ""
        } else {
            if (currentOnAirItem != null && isPlaying) {
                onDemandSeekBarMax = (currentOnAirItem!!.end - currentOnAirItem!!.start).toInt()
                image = currentOnAirItem!!.image ?: ""
                primaryText = currentOnAirItem!!.title ?: getString(R.string.app_name)
                secondaryText = currentOnAirItem!!.caption ?: ""
            } else {
                image = radioInfo?.theme?.getDefaultLiveImage() ?: ""
                primaryText = radioInfo?.name ?: getString(R.string.app_name)
                secondaryText = radioInfo?.description ?: ""
                onDemandSeekBarMax = 0
            }
            // Schedule times come from the on-air item's start and end pair, with empty strings
            // for missing parts, even when station info is shown.
            currentOnAirItem?.let {
                val startEndTime = it.startEndTime
                scheduleStartTime = startEndTime.first ?: ""
                scheduleEndTime = startEndTime.second ?: ""
            }
        }

        // The header is only updated while its listener is still held, which also gates the play
        // button refresh.
        playBarAdapter?.playbarUpdateListener?.get()?.let {
            it.updateBasicInfo(image, primaryText, secondaryText, scheduleStartTime, scheduleEndTime)
            it.setUpSeekBar(progressBarColour, onDemandSeekBarMax, onDemand)
            updatePlayButtonState()
            it.showBuffering(isBuffering)
        }
    }

    /**
     * Passes the duration to the service, which runs the timer and reports back through
     * SleepTimerReceiver.
     */
    override fun setSleepTimer(duration: Long) {
        boundService?.setSleepTimer(duration)
    }

    override fun setAlarm() {
        activity?.let {
            it.startActivity(Intent(it, AlarmsListActivity::class.java))
            it.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out)
        }
    }

    /**
     * The title is the on-demand or on-air item title, else the station name; it fills the
     * {{item}} placeholder, so a body "Listening to {{item}}" becomes "Listening to" plus that
     * title, followed by a blank line and the share URL.
     */
    override fun share() {
        radioInfo?.let {
            val onAirItemTitle = if (onDemand) onDemandItem?.title else currentOnAirItem?.title
            val title = onAirItemTitle ?: it.name ?: ""
            val body = it.share.body + "\n\n" + it.share.url
            val bodyWithMeta = body.replace("{{item}}", title)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyWithMeta)
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        }

    }
    //endregion

    //region Streamer Listener
    override fun newWebSocketItem(aiirWebsocketItem: AiirWebsocketItem) {
        // Stored first so the compact view, notification and updateOnDemandUI can use it even for
        // non-song items.
        currentAiirWebsocketItem = aiirWebsocketItem
        // Only song items join the list, and only when a list has been loaded; a song whose title
        // equals the current top row is treated as a repeat and skipped.
        if (aiirWebsocketItem.type == "song") {
            val songItem = aiirWebsocketItem.toRecentlyPlayedItem()
            recentlyPlayedItemList?.let {
                if (songItem.title != it.firstOrNull()?.title) {
                    it.add(0, aiirWebsocketItem.toRecentlyPlayedItem())
                    // The cap is checked after the insert. From 10 items the insert gives 11 and
                    // one is dropped, leaving 10. From 9 items the insert gives 10, all kept.
                    val dropped = it.size > RecentlyPlayItemsMaxLengh
                    if (dropped) it.removeAt(it.lastIndex)
                    if (!onDemand) {
                        // List index 0 is reported as adapter position 1, so adapter positions run
                        // one ahead of list indices here. The old first item (now position 2) is
                        // refreshed as well, and a dropped last item was at position it.size + 1.
                        playBarAdapter?.notifyItemInserted(1)
                        playBarAdapter?.notifyItemChanged(2)
                        if (dropped) playBarAdapter?.notifyItemRemoved(it.size + 1)
                    }
                }

            }
        }
        // In on-demand mode the live item is still recorded and listed, but the compact bar and
        // notification keep showing the on-demand item.
        if (!onDemand) {
            updateCompactView(aiirWebsocketItem.primaryText, aiirWebsocketItem.secondaryText, aiirWebsocketItem.imageUrl)
            showNotification()
        }
    }

    /**
     * Needs an attached context; null texts become empty strings.
     */
    private fun updateCompactView(primaryText: String?, secondaryText: String?, imageUrl: String?) {
        context?.let {
            if (requireView().compactProgramNameTextView != null) {
                requireView().compactProgramNameTextView.text = primaryText ?: ""
                requireView().compactTitleArtistTextView.text = secondaryText ?: ""
            }

            // A null image URL shows the launcher icon instead of loading anything.
            if (imageUrl == null) {
                requireView().compactStreamArtworkImageView.setImageResource(R.drawable.ic_launcher)
            } else {
                val artworkRequest = Glide.with(it)
                        .load(imageUrl)
                // The placeholder is only applied when the image view is empty, so the previous
                // artwork stays visible while the new one loads.
                if (requireView().compactStreamArtworkImageView.drawable == null) artworkRequest.placeholder(R.drawable.ic_launcher)
                artworkRequest.into(requireView().compactStreamArtworkImageView)
            }
        }
    }

    /**
     * Copies the service's reported state into this fragment's flags; these values override any
     * local guesses made by seekTo or resumePlaying.
     */
    override fun updatedPlaystate(isPlaying: Boolean, isPaused: Boolean, isBuffering: Boolean, onDemand: Boolean, isSeeking: Boolean, currentStream: String, currentPosition: Long) {
        this@PlayerFragment.isPlaying = isPlaying
        this@PlayerFragment.isPaused = isPaused
        this@PlayerFragment.isBuffering = isBuffering
        this@PlayerFragment.onDemand = onDemand
        this@PlayerFragment.isSeeking = isSeeking
        this@PlayerFragment.currentStream = currentStream
        this@PlayerFragment.currentPosition = currentPosition
        // The receiver lives until onDestroy, after the view is gone; onViewCreated shows the
        // state again on a new view.
        if (view != null) updatePlayButtonState()
        // The notification is refreshed whether or not a view exists, because it belongs to the
        // service.
        showNotification()
        if (view != null) updateOnDemandUI()
    }

    /**
     * Called when a stream is ready; it sets the seek bar range and, for on-demand, starts the
     * progress timer ticking every second with PreparedTimerTask.
     */
    @SuppressLint("ResourceType")
    override fun prepared() {
        var progressBarColor = currentStation?.progressBarColor
        progressBarColor = if (progressBarColor != null && !progressBarColor.contentEquals("")) {
            progressBarColor
        } else context?.getString(R.color.accent)
        var maxSeekValue: Int? = null
        if (onDemand) {
            maxSeekValue = if (boundService != null) boundService!!.duration.toInt() else 0
            onDemandProgress?.cancel()
            onDemandProgress?.purge()
            onDemandProgress = Timer()
            onDemandProgress!!.schedule(PreparedTimerTask(this), 0, 1000)
        } else {
            // Live range is the on-air item length in milliseconds and stays null when no item is
            // known.
            currentOnAirItem?.let {
                maxSeekValue = (currentOnAirItem!!.end - currentOnAirItem!!.start).toInt()
            }
        }
        playBarAdapter?.playbarUpdateListener?.get()?.setUpSeekBar(progressBarColor, maxSeekValue, onDemand)
        if (!onDemand) {
            // The live position is the milliseconds since the on-air item started, the same value
            // the live timer sets each second.
            val differenceInSeconds = (Date().time - Date(currentOnAirItem?.start ?: 0L).time).toInt()
            playBarAdapter?.playbarUpdateListener?.get()?.setSeekBarPosition(differenceInSeconds)
        }
    }

    /**
     * Progress updates stop while the user drags so the timer does not move the thumb under their
     * finger.
     */
    override fun seekTouchStarted() {
        onDemandProgress?.cancel()
        onDemandProgress?.purge()
    }

    /**
     * Ends the buffering started in seekTo, re-enables seeking and restarts the progress timer
     * with SeekCompleteTimerTask.
     */
    override fun seekComplete() {
        isBuffering = false
        // isPlaying comes back only if the user still wants audio, so a seek made while paused
        // stays paused.
        if (shouldBePlaying) isPlaying = true
        Crashlytics.log("Seek: Media player on seek complete")
        playBarAdapter?.playbarUpdateListener?.get()?.enableSeeking(true)

        onDemandProgress?.cancel()
        onDemandProgress?.purge()
        onDemandProgress = Timer()
        onDemandProgress!!.schedule(SeekCompleteTimerTask(this), 0, 1000)
    }

    /**
     * Any stream error shows a message (when a view exists) and falls back to the live stream of
     * the current station.
     */
    override fun streamError() {
        Crashlytics.log("Event Server Died / Stream Error")
        view?.let { Snackbar.make(it, it.context.getString(R.string.error_playing_stream), Snackbar.LENGTH_LONG).show() }
        backToLive()
    }

    /**
     * Resets to the not-playing live state and removes the service notification.
     */
    override fun streamEnd() {
        onDemand = false
        isPlaying = false
        isBuffering = false
        hideNotification()
    }

    /**
     * Parks the preroll request with waitingStreamType 2 so onServiceConnected shows the
     * interstitial once bound.
     */
    override fun prerollNotReady() {
        waitingStreamType = 2
        shouldBePlaying = true
    }

    /**
     * Live playback stops while the preroll plays.
     */
    override fun prerollStarted(prerollUrl: String) {
        this@PlayerFragment.stopPlaying()
    }

    /**
     * After the preroll the station stream goes through the silent check, using an empty URL when
     * there is no station.
     */
    override fun prerollComplete(prerollUrl: String) {
        val url = currentStation?.getStreamURL() ?: ""
        playOrShowSilentDialog(url)
    }

    /**
     * An item with the same title as the current one is ignored; a new one updates the header and
     * restarts both live timers for its times.
     */
    override fun newOnAirItem(onAirItem: OnAirItem) {
        if (onAirItem.title != currentOnAirItem?.title) {
            currentOnAirItem = onAirItem
            playBarAdapter?.playbarUpdateListener?.get()?.newOnAirItem(onAirItem)
            liveTimer()
        }
    }
    //endregion

    //region Broadcast Receivers Listener
    inner class MusicControlsReceiver : BroadcastReceiver() {
        /**
         * Toggles: playing stops, otherwise the current station's stream starts; the action extra
         * is only logged.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            Log.w(Tag, "Received music control broadcast. Action: $action${intent.flags}${intent.action}")
            when {
                isPlaying -> stopPlaying()
                else -> currentStation?.let { startPlaying(it.getStreamURL()) }
            }
        }
    }

    inner class AudioControlsReceiver : BroadcastReceiver() {
        /**
         * Maps app action strings to player calls; "live" stops first so the stream restarts from
         * the live URL.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "stop" -> stopPlaying()
                "play" -> startPlaying(currentStation?.getStreamURL() ?: "")
                "live" -> {
                    stopPlaying()
                    startPlaying(currentStation?.getStreamURL() ?: "")
                }
                "pause" -> pausePlaying()
                "play_pause", "resume" -> resumePlaying()
                "alarm" -> {
                    // The alarm action needs extras; without them no notification is shown.
                    intent.extras?.let { extras ->
                        showAlarmNotification(extras.getString("reminderTitle"), extras.getString("reminderText"))
                    }
                }
            }
        }
    }

    inner class SleepTimerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only intents that carry "remaining" update the play bar; "finished" defaults to
            // false when absent.
            if (intent != null && intent.hasExtra("remaining")) {
                val remaining = intent.getLongExtra("remaining", 0L)
                val finished = intent.getBooleanExtra("finished", false)
                playBarAdapter?.playbarUpdateListener?.get()?.updateSleepTimer(remaining, finished)
            }
        }
    }
    //endregion
}
