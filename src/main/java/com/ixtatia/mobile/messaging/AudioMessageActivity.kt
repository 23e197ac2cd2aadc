/*
 * Records a voice message of up to 30 seconds with a ripple record button, lets the user play it
 * back or delete it, and uploads it with the user's name as a multipart request. The intent built
 * by newIntent supplies the upload URL, the consent text and whether radio was playing. When radio
 * was playing, the activity binds to the streaming service so it can pause radio during recording
 * or playback and resume it in onStop. The recording always goes to one fixed file in the external
 * cache, and validateForm enables Send only once a name is typed and that file exists.
 */
package com.ixtatia.mobile.messaging

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.Toast

import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.AiirRetrofitClient
import com.ixtatia.mobile.retrofit.ResultBoolean
import com.ixtatia.mobile.service.Streamer
import com.ixtatia.mobile.util.CurrentBasicStationInfo
import com.ixtatia.mobile.util.Identifier
import com.ixtatia.mobile.util.dismissKeyboard

import info.veltero.ripplelibrary.Rate
import info.veltero.ripplelibrary.listener.RecordingListener
import info.veltero.ripplelibrary.renderer.TimerCircleRippleRenderer

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_audio_message.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AudioMessageActivity : AppCompatActivity() {

    private lateinit var url: String
    private var sendButton: MenuItem? = null
    private var mediaPlayer: MediaPlayer? = null
    private var streamingService: Streamer? = null
    /**
     * Incremented once per second on the Timer's background thread and reset to 0 when recording
     * stops; it feeds the "0:ss / 0:30" label.
     */
    var currentRecordedSeconds = 0
    /**
     * A new Timer is created for each recording, because a cancelled java.util.Timer cannot
     * schedule tasks again.
     */
    private var audioTimer = Timer()
    /**
     * Set as soon as a bind is requested, not when the connection arrives; it only guards
     * unbindService so it is not called twice.
     */
    private var isServiceConnected = false
    private var redColor = 0
    private var redLightColor = 0
    private lateinit var stationSettings: SharedPreferences
    /**
     * Decides whether to bind to the streaming service on create and whether to resume radio in
     * onStop.
     */
    private var wasPlayingRadioWhenOpened = false
    private var consentCopy = ""
    private var audioFile: File? = null
    private var directory: File? = null


    /**
     * Only afterTextChanged matters: every edit to the name re-runs validateForm so Send follows
     * whether the field is empty.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            validateForm()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is cast to Streamer.LocalBinder to reach the service instance; while it
            // stays null, the pause and resume calls elsewhere are skipped through safe calls.
            if (service != null && service.isBinderAlive) {
                streamingService = (service as Streamer.LocalBinder).service
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            streamingService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startUpIntent = intent
        // All three extras written by newIntent must be present; a launch without them reaches the
        // IllegalStateException in the else branch.
        if (startUpIntent.extras.containsKey(ExtraUrl)
                && startUpIntent.extras.containsKey(ExtraConcentCopy)
                && startUpIntent.extras.containsKey(ExtraIsAudioPlaying)) {

            url = startUpIntent.getStringExtra(ExtraUrl)
            consentCopy = startUpIntent.getStringExtra(ExtraConcentCopy)
            wasPlayingRadioWhenOpened = startUpIntent.getBooleanExtra(ExtraIsAudioPlaying, false)
            redColor = ContextCompat.getColor(this, R.color.red_light)
            redLightColor = ContextCompat.getColor(this, R.color.red_light_70)

            // The station's primary colour may be stored here; when it is absent, the toolbar uses
            // the app's primary colour resource.
            stationSettings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE)
            // The binding is made only when radio was playing, since its sole use is to pause and
            // later resume that playback.
            if (wasPlayingRadioWhenOpened) {
                bindStreamerService()
            }

            setContentView(R.layout.activity_audio_message)

            val primaryColor = if (stationSettings.contains("primary-colour")) {
                Color.parseColor(stationSettings.getString("primary-colour", ""))
            } else {
                ContextCompat.getColor(this, R.color.primary)
            }

            toolbar.setBackgroundColor(primaryColor)
            toolbar.setTitleTextColor(Color.WHITE)
            toolbar.title = ""
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            consentText.text = consentCopy

            nameEditText.addTextChangedListener(textWatcher)

            // This also runs on recreation, as the new views need the recorder and the listeners;
            // a recording made before it is deleted.
            setupVoiceView()
            // Seeds the label as "0:00 / 0:30" before any tick from the timer.
            audioTimerText.text = String.format(AudioTimerText, "00")
            // Run after setupVoiceView has assigned audioFile, so it removes any file at that
            // path, disables play and delete, and re-validates Send.
            deleteAudio()

            playButton.setOnClickListener {
                playAudio()
            }

            deleteButton.setOnClickListener {
                deleteAudio()
            }

            playButton.isEnabled = false
            deleteButton.isEnabled = false

            // Without the record permission, input stays disabled until onRequestPermissionsResult
            // re-checks the grant.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), RequestRecordAudioPermission)
                nameEditText.isEnabled = false
                sendButton?.isEnabled = false
                voiceButton.isEnabled = false
                playButton.isEnabled = false
                deleteButton.isEnabled = false
            }

        } else {
            throw IllegalStateException("Please use the newIntent method when starting this activity")
        }
    }

    override fun onDestroy() {
        nameEditText.removeTextChangedListener(textWatcher)
        voiceButton.onDestroy()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Radio is resumed only if it was playing when the screen opened and is now paused, for
        // example by playAudio or by a recording; the binding is then released.
        if (wasPlayingRadioWhenOpened && isServiceConnected) {
            if (streamingService != null && streamingService?.isPlaying == false) {
                streamingService?.resumePlaying()
            }
            unbindSteamerService()
        }
        try {
            // An active recording is stopped when the screen leaves view; an IllegalStateException
            // raised by the recorder here is logged rather than thrown.
            if (voiceButton.isRecording()) {
                voiceButton.stopRecording()
            }
            voiceButton.onStop()
        } catch (e: IllegalStateException) {
            Log.e(Tag, "onStop(): ", e)
        }
        // The player is released and nulled so that playAudio builds a fresh one next time.
        if (mediaPlayer != null) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }


    override fun onBackPressed() {
        // While recording, Back stops the recording instead of leaving; a second Back then closes
        // the screen.
        if (voiceButton.isRecording()) {
            voiceButton.stopRecording()
        } else {
            super.onBackPressed()
        }
    }

    private fun bindStreamerService() {
        val intent = Intent(this, Streamer::class.java)
        // With flags 0 rather than BIND_AUTO_CREATE, the binding does not create the service
        // itself.
        bindService(intent, serviceConnection, 0)
        isServiceConnected = true
    }

    private fun unbindSteamerService() {
        if (isServiceConnected) {
            unbindService(serviceConnection)
            isServiceConnected = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RequestRecordAudioPermission -> {
                // The permission state is read again instead of from grantResults; a grant
                // re-enables only the name field and the record button, while play and delete wait
                // for a finished recording.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    nameEditText.isEnabled = true
                    voiceButton.isEnabled = true
                } else {
                    Toast.makeText(this, "To send a voice message, please enable the record audio permission.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        // sendButton exists only from this point on, so validateForm calls made before the menu is
        // inflated leave Send untouched; this call sets its first state.
        sendButton = menu?.findItem(R.id.menu_send)
        validateForm()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {

            R.id.menu_send -> {
                sendMessage()
                true
            }

            // The toolbar's up arrow goes through onBackPressed, so it also stops an active
            // recording before leaving.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * Send is enabled only when both the name is non-empty and the recording file exists on disk;
     * with a name typed but the file deleted, it stays disabled.
     */
    private fun validateForm() {
        if (sendButton != null) {
            sendButton!!.isEnabled = !(nameEditText.text.isEmpty()
                    || audioFile == null
                    || audioFile?.isFile != true)
        }
    }

    private fun sendMessage() {
        dismissKeyboard()

        if (audioFile != null) {
            // The MIME type comes from the file extension, which is "aac" for the fixed recording
            // file.
            val fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(audioFile!!.extension)
            val mediaType = MediaType.parse(fileType)
            val requestBody = RequestBody.create(mediaType, audioFile)
            // The audio goes in a form part named "file", and the other three values are sent as
            // plain form bodies.
            val body = MultipartBody.Part.createFormData("file", audioFile!!.name, requestBody)

            val submittingClientGuid = RequestBody.create(MultipartBody.FORM, Identifier(this@AudioMessageActivity).identifier)
            // When no current station GUID is known, an empty string is sent instead.
            val stationGuid = RequestBody.create(MultipartBody.FORM, CurrentBasicStationInfo.instance.getCurrentStationGuid(this@AudioMessageActivity) ?: "")
            val yourName = RequestBody.create(MultipartBody.FORM, nameEditText.text.toString())

            val call = AiirRetrofitClient.getClient(this@AudioMessageActivity).postAudioMessage(url, body, submittingClientGuid, stationGuid, yourName)

            // Controls are locked before the request is queued; both callbacks unlock them again.
            showSending(true)
            call.enqueue(object : Callback<ResultBoolean> {
                // On a network failure the screen stays open with the recording intact, so the
                // user can press Send again.
                override fun onFailure(call: Call<ResultBoolean>?, t: Throwable?) {
                    showSending(false)
                    Toast.makeText(this@AudioMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<ResultBoolean>?, response: Response<ResultBoolean>?) {
                    showSending(false)
                    // Only an HTTP success closes the screen; the returned ResultBoolean body is
                    // not inspected.
                    if (response != null && response.isSuccessful) {
                        Toast.makeText(this@AudioMessageActivity, getString(R.string.message_sent), Toast.LENGTH_SHORT).show()
                        this@AudioMessageActivity.finish()
                    } else {
                        Toast.makeText(this@AudioMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Locks or unlocks every input together and, while sending, replaces the Send icon with a
     * spinner through the menu item's action view.
     */
    private fun showSending(isSending: Boolean) {
        sendButton?.isEnabled = !isSending
        nameEditText?.isEnabled = !isSending
        voiceButton?.isEnabled = !isSending
        playButton?.isEnabled = !isSending
        deleteButton?.isEnabled = !isSending
        if (isSending) {
            val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyle)
            sendButton?.actionView = progressBar
        } else {
            sendButton?.actionView = null
        }

    }

    private fun updateAudioTimer(hasStartedRecording: Boolean) {
        if (hasStartedRecording) {
            audioTimer = Timer()
            // The first tick fires one second after recording starts and then every second, so
            // after five ticks the label reads "0:05 / 0:30" through the "#00" format.
            audioTimer.scheduleAtFixedRate(object : TimerTask() {
                val decimalFormat = DecimalFormat("#00")
                override fun run() {
                    currentRecordedSeconds += 1
                    // TimerTask runs on the Timer's own thread, so the text update is posted to
                    // the view's UI thread.
                    audioTimerText.post {
                        audioTimerText.text = String.format(AudioTimerText, decimalFormat.format(currentRecordedSeconds))
                    }
                }
            }, 1000, 1000)
        } else {
            // Stopping cancels the current Timer and zeroes the count; the label keeps its last
            // value until the next recording ticks.
            audioTimer.cancel()
            currentRecordedSeconds = 0
        }
    }

    private fun playAudio() {
        // Radio is paused first so it does not play over the message.
        streamingService?.pausePlaying()
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            // An existing player is reset rather than recreated, which returns it to the idle
            // state that setDataSource requires.
            mediaPlayer?.reset()
        }
        if (audioFile != null) {
            try {
                mediaPlayer?.setDataSource(audioFile?.absolutePath)
                mediaPlayer?.prepare()
            } catch (e: IOException) {
                Log.e(Tag, "onPrepare failed")
            }

            mediaPlayer?.start()
        }
    }

    private fun deleteAudio() {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer?.stop()
        }
        // Removing the file makes audioFile.isFile false, so the following validateForm disables
        // Send.
        audioFile?.delete()
        playButton.isEnabled = false
        deleteButton.isEnabled = false
        validateForm()
    }

    /**
     * Configures the record button's drawables, ripple and recorder settings, clears the cache
     * directory and wires the listeners that link recording state to the rest of the screen.
     */
    private fun setupVoiceView() {
        voiceButton.setRecordDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_red_24dp), ContextCompat.getDrawable(this, R.drawable.ic_mic_white_24dp))
        voiceButton.setIconSize(40)
        updateVoiceRenderer()
        voiceButton.setBackgroundRippleRatio(1.47)
        voiceButton.setRippleSampleRate(Rate.LOW)
        voiceButton.setRippleDecayRate(Rate.LOW)
        voiceButton.setMediaRecorder(MediaRecorder())
        directory = File(externalCacheDir!!.absolutePath, DirectoryName)
        if (directory != null) {
            if (directory!!.exists()) {
                // Existing directory contents are cleared; deleteFilesInDir removes files but not
                // subdirectories.
                deleteFilesInDir(directory!!)
            } else {
                directory!!.mkdirs()
            }
        }

        // Every recording writes to this one path, so a new recording replaces the previous one.
        audioFile = File("$directory/audio.aac")

        val mediaRecorder = MediaRecorder() //AAC
        mediaRecorder.setAudioSamplingRate(44100)
        // 16 × 44100 gives an encoding bit rate of 705,600 bits per second at a sampling rate of
        // 44,100 Hz.
        mediaRecorder.setAudioEncodingBitRate(16 * 44100)
        voiceButton.setMediaRecorder(mediaRecorder)
        voiceButton.setOutputFile(audioFile?.absolutePath)
        voiceButton.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        voiceButton.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        voiceButton.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        // A tap toggles recording; starting a recording also pauses radio when the service is
        // bound.
        voiceButton.setOnClickListener {
            dismissKeyboard()
            if (voiceButton.isRecording()) {
                voiceButton.stopRecording()
            } else {
                streamingService?.pausePlaying()
                voiceButton.startRecording()
            }
        }

        voiceButton.setRecordingListener(object : RecordingListener {
            override fun onRecordingStarted() {
                updateVoiceRenderer()
                playButton.isEnabled = false
                deleteButton.isEnabled = false
                updateAudioTimer(true)
            }

            // When a recording stops, the timer halts, the renderer is rebuilt, play and delete
            // are enabled, and Send is re-validated now that the file exists.
            override fun onRecordingStopped() {
                updateAudioTimer(false)
                updateVoiceRenderer()
                playButton.isEnabled = true
                deleteButton.isEnabled = true
                voiceButton.reset()
                validateForm()
            }
        })
    }


    /**
     * The paints read isRecording() when they are built, so the renderer is rebuilt on each
     * recording state change to switch between the red and white styles.
     */
    private fun updateVoiceRenderer() {
        voiceButton.setRenderer(getVoiceButtonRenderer())
    }

    private fun getVoiceButtonRenderer(): TimerCircleRippleRenderer {
        // The 30000.0 ms maximum duration matches the "0:30" limit shown in the timer label.
        val timerCircleRippleRenderer = TimerCircleRippleRenderer(getRipplePaint(), getRippleBackgroundPaint(), getButtonPaint(), getArcPaint(), MaxAudioDurationMiliseconds, 0.0)
        // The renderer's timer background paint is private, so it is styled via reflection
        val declaredField = timerCircleRippleRenderer.javaClass.getDeclaredField("timerBackgroundPaint")
        declaredField.isAccessible = true
        val timerBackgroundPaint = declaredField.get(timerCircleRippleRenderer) as Paint
        timerBackgroundPaint.strokeWidth = 4F
        timerBackgroundPaint.color = redColor
        timerCircleRippleRenderer.setStrokeWidth(4)
        return timerCircleRippleRenderer
    }

    private fun getArcPaint(): Paint {
        // A transparent, zero-width paint keeps the renderer's arc invisible.
        val strokePaint = Paint()
        strokePaint.color = Color.TRANSPARENT
        strokePaint.strokeWidth = 0F
        return strokePaint

    }

    private fun getRipplePaint(): Paint {
        // Ripple and ripple background use the 70% light red while recording and white otherwise;
        // the button body uses the full red.
        val paintColor = if (voiceButton.isRecording()) redLightColor else Color.WHITE
        val back = Paint()
        back.style = Paint.Style.FILL
        back.color = paintColor
        back.isAntiAlias = true
        return back
    }

    private fun getRippleBackgroundPaint(): Paint {
        val backgroundPaintColor = if (voiceButton.isRecording()) redLightColor else Color.WHITE
        val back = Paint()
        back.style = Paint.Style.FILL
        back.color = backgroundPaintColor
        back.isAntiAlias = true
        return back
    }

    private fun getButtonPaint(): Paint {
        val paintColor = if (voiceButton.isRecording()) redColor else Color.WHITE
        val back = Paint()
        back.isAntiAlias = true
        back.color = paintColor
        back.style = Paint.Style.FILL
        return back
    }

    companion object {
        private val Tag = AudioMessageActivity::class.java.simpleName
        private val ExtraUrl = "url"
        private val ExtraConcentCopy = "consentCopy"
        private val ExtraIsAudioPlaying = "isAudioPlayer"
        private val MaxAudioDurationMiliseconds = 30000.0
        /**
         * The request code ties the permission request in onCreate to its handler in
         * onRequestPermissionsResult.
         */
        private val RequestRecordAudioPermission = 200
        private val DirectoryName = "AudioCache"
        /**
         * Formatted with a two-digit seconds string, as in "0:07 / 0:30".
         */
        internal val AudioTimerText = "0:%s / 0:30"

        /**
         * Builds the only launch intent onCreate accepts, carrying the upload URL, the consent
         * text shown under the form, and whether radio is currently playing.
         */
        fun newIntent(url: String, consentCopy: String, isAudioPlaying: Boolean, context: Context): Intent {
            val intent = Intent(context, AudioMessageActivity::class.java)
            intent.putExtra(ExtraUrl, url)
            intent.putExtra(ExtraConcentCopy, consentCopy)
            intent.putExtra(ExtraIsAudioPlaying, isAudioPlaying)
            return intent
        }
    }

    /**
     * Deletes only plain files directly inside the directory; it returns true on every path,
     * including when listFiles returns null.
     */
    private fun deleteFilesInDir(path: File): Boolean {
        if (path.exists()) {
            val files = path.listFiles() ?: return true
            for (i in files.indices) {
                if (files[i].isFile) {
                    files[i].delete()
                }
            }
        }
        return true
    }

}
