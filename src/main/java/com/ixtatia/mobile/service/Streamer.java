/*
 * Plays a radio stream or on-demand audio through an AudioController and keeps a set of playing,
 * paused and buffering flags that every other part reads. Commands arrive either as an int
 * "action" extra handled in onStartCommand or as direct calls from clients bound through
 * LocalBinder. Each state change is pushed out by sendBroadcastIntent, which fills a
 * ".playstatechanged" broadcast, the lock-screen RemoteControlClient and the home-screen widget
 * from the same flags. Audio focus, phone calls, headset unplugging and connectivity changes stop
 * playback and use isSupposedToBePlaying to decide whether to restart it later. An alarm path
 * plays the stream on the alarm channel and switches to the default alarm ringtone when the stream
 * has not started within eight seconds, and a countdown sleep timer stops playback when it ends.
 */
package com.ixtatia.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.AlarmClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AlarmActivity;
import com.ixtatia.mobile.receiver.RemoteReceiver;
import com.ixtatia.mobile.receiver.TimerReceiver;
import com.ixtatia.mobile.retrofit.AiirRetrofitClient;
import com.ixtatia.mobile.retrofit.model.OnAirItem;
import com.ixtatia.mobile.util.Connection;
import com.ixtatia.mobile.util.CurrentBasicStationInfo;
import com.ixtatia.mobile.widget.Widget;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started and bound at once: onStartCommand returns START_STICKY, while onBind hands out
 * LocalBinder so an activity can call the public methods directly.
 */
public class Streamer extends Service {

    // Intent extras
    public static final String EXTRA_IS_PLAYING = "isPlaying";
    public static final String EXTRA_IS_BUFFERING = "isBuffering";
    public static final String EXTRA_CURRENT_POSITION = "current-position";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_CURRENT_STREAM = "currentStream";
    public static final String EXTRA_IS_PAUSED = "isPaused";
    public static final String EXTRA_IS_SEEKING = "isSeeking";
    public static final String EXTRA_IS_ON_DEMAND = "isOnDemand";
    /**
     * Added only for the controller's prepared and stream-error events, so most state broadcasts
     * carry no event.
     */
    public static final String EXTRA_EVENT = "event";
    /**
     * Added only by notifyAppWithOnAirItem after a successful on-air response.
     */
    public static final String EXTRA_ON_AIR_ITEM = "onAirItem";

    // Placeholders substituted in stream URLs
    private static final String REPLACE_KEY = "{skey}";
    /**
     * Both placeholders get the same value, the current time in whole seconds, in startPlaying and
     * startAlarm.
     */
    private static final String REPLACE_TIMESTAMP = "{timestamp}";

    // Custom Actions
    public class Actions {
        /**
         * Values of the int "action" extra read by onStartCommand; a missing extra reads as 0,
         * which matches none of them and reaches the default branch.
         */
        public static final int PLAY_PAUSE = 17;
        public static final int STOP = 11;
        public static final int START_ALARM = 18;
        public static final int PAUSE = 12;
        public static final int RESUME = 13;
        public static final int SLEEP = 19;
        public static final int REMINDER = 14;
        public static final int PLAY = 10;
        public static final int SWITCH_TO_LIVE = 16;
        public static final int STOP_REMINDER = 15;
    }

    public static final String TAG = "Streamer";
    private AudioController audioController;
    /**
     * Returned from onBind for every binding; LocalBinder just exposes this service instance.
     */
    private final IBinder binder = new LocalBinder();

    // TODO: refactor to enum state.
    private boolean isPlaying = false;
    /**
     * isSeeking is set by seekTo and travels in every state broadcast as EXTRA_IS_SEEKING.
     */
    private boolean isSeeking = false;
    private boolean isPaused = false;
    private boolean isBuffering = false;
    private boolean isOnDemand = false;

    /**
     * Records that playback is wanted even while an interruption has stopped it; the focus, call
     * and network handlers restart only when it is set, and stopPlaying clears it once a
     * controller exists.
     */
    private boolean isSupposedToBePlaying = false;
    /**
     * Starts false, so a disconnect event that arrives before any connect event leaves playback
     * alone.
     */
    private boolean isHeadsetConnected = false;
    // set once the alarm has been dismissed.
    private boolean isAlarmDismissed = false;

    /**
     * Holds the URL after placeholder substitution; focus, call, network and play/pause restarts
     * replay it as is, and it starts empty until the first play.
     */
    private String currentStream = "";

    /**
     * Non-null while an on-air request is in flight; getInfo uses this to skip new requests, and
     * both callbacks reset it to null.
     */
    private Call<OnAirItem[]> onAir = null;

    // values used in onDemand mode
    private long pausedCurrentPosition;
    /**
     * Snapshots taken by pausePlaying, so getPosition and getDuration answer from them while
     * paused instead of asking the controller.
     */
    private long pausedDuration;

    /**
     * First item of the last successful on-air response; showNotification falls back to its title
     * and caption.
     */
    private OnAirItem currentOnAirItem;

    // audio manager
    private AudioManager myAudioManager;
    /**
     * Registered through requestAudioFocus in the controller's started callback, so it only hears
     * focus changes after a stream has begun.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both transient and permanent focus loss stop playback. A transient loss keeps
            // isSupposedToBePlaying set, so the gain restarts playback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isPlaying) {
                    stopPlaying();
                    isSupposedToBePlaying = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (isSupposedToBePlaying) {
                    // currentStream already has its placeholders filled in, so the restart reuses
                    // the same URL and does not insert a new timestamp.
                    startPlaying(currentStream, isOnDemand);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (isPlaying) {
                    stopPlaying();
                }
            }
        }
    };

    // phone listener
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Ringing and off-hook both count as a call; playback stops and isSupposedToBePlaying is
        // set again so the return to idle restarts it, and the idle branch also checks !isPlaying
        // so a running stream is not restarted.
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (isPlaying) {
                    stopPlaying();
                    isSupposedToBePlaying = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (isSupposedToBePlaying && !isPlaying) {
                    startPlaying(currentStream, isOnDemand);
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    // broadcast receivers
    private HeadSetBroadCastReceiver headsetReceiver;
    /**
     * Listens for AlarmClock.ACTION_SET_ALARM; like the other two receivers it is unregistered in
     * onDestroy.
     */
    private TimerReceiver timerReceiver;
    private NetworkStateReceiver networkReceiver;

    // widget
    private RemoteViews views;
    /**
     * One RemoteViews is reused for every widget update; only the visibility of the play, stop and
     * progress views changes.
     */
    private ComponentName widget;
    private AppWidgetManager awm;

    // remote control client
    private RemoteControlClient rc;

    //Shared Preferences
    private SharedPreferences stationSettings;

    /**
     * Built in onCreate with the notification id derived from the stored station id; every
     * notification call goes through it.
     */
    private StreamingNotificationManager streamingNotificationManager;

    /**
     * Order matters here: stationSettings must be loaded before the notification id and the
     * lock-screen metadata are read, and rc and views must exist before sendBroadcastIntent, which
     * updates both.
     */
    @Override
    public void onCreate() {
        Fabric.with(this, new Crashlytics());
        stationSettings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        // The id is the stored station id plus a fixed offset, e.g. station 5 gives 12348, and
        // station 0 or a missing value gives 12343.
        int stationId = stationSettings.getInt("stationId", 0) + 12343;

        // get the notification manager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // init the manager object.
        this.streamingNotificationManager = new StreamingNotificationManager(mNotificationManager, stationId);

        // Needed before the first sendBroadcastIntent below, which writes the widget visibilities
        // into views.
        views = new RemoteViews(getPackageName(), R.layout.widget);
        widget = new ComponentName(this, Widget.class);
        awm = AppWidgetManager.getInstance(this);

        myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // setup broadcast receivers
        registerReceivers();

        setUpRemoteController();

        // notify the activity that service was restarted with no selected program.
        sendBroadcastIntent(new Intent(".playstatechanged"));
        // initiate a default notification for the foreground.
        showNotification(null, null);
    }

    /**
     * Each receiver registered here is unregistered in onDestroy, and the phone listener is
     * detached there with LISTEN_NONE, so both methods must be kept in step.
     */
    private void registerReceivers() {
        headsetReceiver = new HeadSetBroadCastReceiver();
        registerReceiver(
                headsetReceiver,
                new IntentFilter(AudioManager.ACTION_HEADSET_PLUG)
        );
        timerReceiver = new TimerReceiver();
        registerReceiver(
                timerReceiver,
                new IntentFilter(AlarmClock.ACTION_SET_ALARM)
        );

        networkReceiver = new NetworkStateReceiver();
        registerReceiver(
                networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
        // getSystemService can return null where there is no telephony service; then call-state
        // monitoring is simply skipped.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        // release audio
        if (audioController != null) {
            // The flag is cleared here only because the controller existed; with no controller the
            // flags are left as they were.
            audioController.stop();
            isPlaying = false;
        }
        if (fallbackPlayer != null) {
            fallbackPlayer.release();
        }
        // A running sleep timer would otherwise go on and stop the destroyed service.
        if (timer != null) {
            timer.cancel();
        }

        // Drops foreground status and clears every notification before the widget is switched back
        // to its idle look.
        this.stopForeground(true);
        streamingNotificationManager.removeAllNotifications();

        // Shows the play button and hides stop, so the widget does not keep a stop button for a
        // service that no longer exists.
        views.setViewVisibility(R.id.widget_play, View.VISIBLE);
        views.setViewVisibility(R.id.widget_stop, View.GONE);
        awm.updateAppWidget(widget, views);

        unregisterReceiver(timerReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(networkReceiver);

        // Abandoning focus here means afChangeListener can no longer restart playback after the
        // service is gone.
        myAudioManager.abandonAudioFocus(afChangeListener);
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Binding does not start playback; the same binder instance is returned to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Routes media-button events to RemoteReceiver and creates the lock-screen RemoteControlClient
     * that sendBroadcastIntent and the play methods update with playback states.
     */
    private void setUpRemoteController() {
        ComponentName myEventReceiver = new ComponentName(getPackageName(), RemoteReceiver.class.getName());
        myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(myEventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, mediaButtonIntent, 0);
        rc = new RemoteControlClient(mediaPendingIntent);

        // Android RemoteControlClient.MetadataEditor only accepts bitmaps.
        // We use glide to decode a complicated image into bitmap to be used in the lock screen.
        Glide.with(this).load(R.drawable.splash).asBitmap().into(new SimpleTarget<Bitmap>(900, 900) {
            // Glide calls this once the bitmap is decoded; editMetadata(false) keeps the existing
            // keys and only adds the artwork.
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Set the lock screen artwork
                RemoteControlClient.MetadataEditor edit = rc.editMetadata(false);

                edit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, resource);
                edit.apply();
            }
        });

        // editMetadata(true) starts from empty metadata, then sets artist, title and album from
        // the stored station settings, with empty strings when they are missing.
        RemoteControlClient.MetadataEditor edit = rc.editMetadata(true);
        // display the station name as artist and title
        edit.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, stationSettings.getString("stationName", ""));
        edit.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, stationSettings.getString("stationName", ""));
        // display the station description as album
        edit.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, stationSettings.getString("station-description", ""));
        edit.apply();

        // These flags decide which transport buttons the lock screen shows: play, pause and stop.
        rc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        myAudioManager.registerRemoteControlClient(rc);
    }

    /**
     * A null intent, as when the system restarts the sticky service, runs no action but still
     * sends a state broadcast below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras;

            // Selects one of the Actions values; any other number, including a missing extra,
            // reaches the default branch and only logs a warning.
            int action = intent.getIntExtra("action", 0);
            switch (action) {
                case Actions.START_ALARM:
                    // Handle intent for Alarm
                    Crashlytics.log("Received alarm intent");
                    Log.i("Streamer", "Received alarm intent");
                    boolean[] alarmRep;

                    // Without a usable repetition array every day reads false, so the alarm fires
                    // below only when the checked-day count is 0.
                    if (intent.hasExtra("alarm-repetition") && intent.getBooleanArrayExtra("alarm-repetition") != null) {
                        alarmRep = intent.getBooleanArrayExtra("alarm-repetition");
                    } else {
                        alarmRep = new boolean[]{false, false, false, false, false, false, false};
                    }

                    // The repetition array is indexed Monday first, so DAY_OF_WEEK is mapped: e.g.
                    // Wednesday, DAY_OF_WEEK 4, gives pos 2 and alarmRep[2] is checked.
                    Calendar c = Calendar.getInstance();
                    int pos = 0;
                    Log.i("Streamer", "Current day " + c.get(Calendar.DAY_OF_WEEK));
                    Crashlytics.log("Current day " + c.get(Calendar.DAY_OF_WEEK));
                    switch (c.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.MONDAY:
                            pos = 0;
                            break;
                        case Calendar.TUESDAY:
                            pos = 1;
                            break;
                        case Calendar.WEDNESDAY:
                            pos = 2;
                            break;
                        case Calendar.THURSDAY:
                            pos = 3;
                            break;
                        case Calendar.FRIDAY:
                            pos = 4;
                            break;
                        case Calendar.SATURDAY:
                            pos = 5;
                            break;
                        case Calendar.SUNDAY:
                            pos = 6;
                            break;
                    }
                    Log.i("Steamer", "Repetition: " + alarmRep[pos]);
                    Log.i("Steamer", "Num Checked Days: " + intent.getIntExtra("alarm-num-checked-days", 0));
                    Crashlytics.log("Repetition: " + alarmRep[pos]);
                    // Fires when the checked-day count is 0 or missing, or when today's day is
                    // checked; e.g. count 2 with only Monday and Friday set does nothing on a
                    // Wednesday.
                    if (intent.getIntExtra("alarm-num-checked-days", 0) == 0 || alarmRep[pos]) {
                        Log.i(TAG, "Alarm should trigger today: " + intent.getExtras().toString());
                        Crashlytics.log("Alarm should trigger today.");
                        Intent alarmActivityIntent = new Intent(this, AlarmActivity.class);
                        // The alarm extras are copied through so AlarmActivity receives the same
                        // data as this service.
                        extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
                        alarmActivityIntent.putExtras(extras);
                        // The activity gets the stored "current-stream" URL, not currentStream, so
                        // it works even if nothing has played in this service yet.
                        alarmActivityIntent.putExtra("alarm-stream-url", stationSettings.getString("current-stream", ""));
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context.
                        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        Crashlytics.log("Starting activity");
                        Log.i(TAG, "Starting activity");
                        startActivity(alarmActivityIntent);
                    } else {
                        Crashlytics.log("Alarm should not trigger today");
                        Log.i("Streamer", "Do not trigger today");
                    }
                    break;
                case Actions.REMINDER:
                    showReminder(intent);
                    break;
                // Plays the stored "current-stream" URL while keeping the present isOnDemand
                // value; an already playing stream is left running.
                case Actions.PLAY:
                    if (!isPlaying) {
                        startPlaying(stationSettings.getString("current-stream", ""), isOnDemand);
                    }
                    break;
                case Actions.SWITCH_TO_LIVE:
                    if (isPlaying) {
                        stopPlaying();
                    }
                    // Falls back to currentStream when no "live-stream" value is stored, and
                    // always plays it as live.
                    startPlaying(stationSettings.getString("live-stream", currentStream), false);
                    break;
                case Actions.STOP:
                    stopPlaying();
                    break;
                // On-demand audio continues the paused controller from its position; a live stream
                // is started again from the stored URL.
                case Actions.RESUME:
                    if (isOnDemand) {
                        resumePlaying();
                    } else {
                        startPlaying(stationSettings.getString("current-stream", ""), isOnDemand);
                    }
                    break;
                case Actions.PAUSE:
                    pausePlaying();
                    break;
                // No work is done for this action beyond the state broadcast every command ends
                // with.
                case Actions.STOP_REMINDER:

                    break;
                case Actions.PLAY_PAUSE:
                    Log.i(TAG, "streamer, action play/pause. Is playing: " + isPlaying + " Demand: " + isOnDemand);
                    // Live streams are stopped rather than paused. Only on-demand audio pauses,
                    // keeping its position, and resumes from it.
                    if (isPlaying) {
                        if (isOnDemand) {
                            pausePlaying();
                        } else {
                            stopPlaying();
                        }
                    } else if (isPaused) {
                        resumePlaying();
                    } else {
                        startPlaying(currentStream, isOnDemand);
                    }
                    break;
                // The toast appears before stopping, whether or not anything was playing.
                case Actions.SLEEP:
                    Toast.makeText(this, "Sleep Timer Active", Toast.LENGTH_LONG).show();
                    stopPlaying();
                    break;
                default:
                    Log.w(TAG, "Action not recognised onStartCommand");
                    break;
            }
        }

        // Every command, including a null intent and an unknown action, ends with a fresh state
        // broadcast.
        sendBroadcastIntent(new Intent(".playstatechanged"));

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Single place where state leaves the service: the flags go into the broadcast extras, the
     * lock-screen playback state and the widget, so callers only need to set the flags first.
     */
    private void sendBroadcastIntent(Intent intent) {
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying);
        intent.putExtra(EXTRA_IS_BUFFERING, isBuffering);
        intent.putExtra(EXTRA_IS_PAUSED, isPaused);
        intent.putExtra(EXTRA_IS_ON_DEMAND, isOnDemand);
        intent.putExtra(EXTRA_IS_SEEKING, isSeeking);
        intent.putExtra(EXTRA_CURRENT_STREAM, currentStream);

        if (isPlaying) {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (isPaused) {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        // Reading position or duration can throw IllegalStateException in some player states; the
        // broadcast is still sent, just without those two extras.
        if (audioController != null) {
            try {
                intent.putExtra(EXTRA_DURATION, audioController.getDuration());
                intent.putExtra(EXTRA_CURRENT_POSITION, audioController.getCurrentPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        sendBroadcast(intent);
        // Buffering shows only the progress view, playing shows stop, and anything else shows
        // play; e.g. paused gives play visible with stop and progress hidden.
        views.setViewVisibility(R.id.widget_play, isPlaying || isBuffering ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_stop, isPlaying ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_progress, isBuffering ? View.VISIBLE : View.GONE);
        awm.updateAppWidget(widget, views);
    }

    /**
     * Lets bound clients reach this instance; the methods they call act on the shared flags
     * directly.
     */
    public class LocalBinder extends Binder {
        public Streamer getService() {
            return Streamer.this;
        }
    }

    /**
     * Substitutes both placeholders with the current time in seconds, e.g.
     * "…?k={skey}&t={timestamp}" at 1234567890 becomes "…?k=1234567890&t=1234567890", then builds
     * a new controller and requests on-air info.
     */
    public void startPlaying(String url, boolean onDemand) {
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String currentStreamURL = url.replace(REPLACE_KEY, String.valueOf(timestamp));
        currentStreamURL = currentStreamURL.replace(REPLACE_TIMESTAMP, String.valueOf(timestamp));

        isBuffering = true;
        isPlaying = false;
        isPaused = false;
        isOnDemand = onDemand;
        isSupposedToBePlaying = true;
        currentStream = currentStreamURL;

        // Buffering is announced before the new controller exists, so the broadcast may still
        // carry the old controller's position and duration.
        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
        sendBroadcastIntent(new Intent(".playstatechanged"));

        // isPaused was cleared just above, so an existing controller is stopped here and the else
        // branch below builds a fresh one.
        if (audioController != null && !isPaused) {
            audioController.stop();
        }
        if (audioController != null && isPaused) {
            audioController.play();
        } else {
            // A new controller is created for each play, and its listener callbacks drive the
            // later state changes.
            setUpAudioController();
            audioController.setUrl(currentStreamURL);
            audioController.play();

            views.setViewVisibility(R.id.widget_play, View.GONE);
            views.setViewVisibility(R.id.widget_stop, View.GONE);
            views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
            awm.updateAppWidget(widget, views);
            updateNotification();

            Log.i(TAG, "Request on air info from startPlaying");
            // Looks up the current station's schedule id so the notification and app can show the
            // programme on air.
            getInfo(CurrentBasicStationInfo.Companion.getInstance().getCurrentStationScheduleId(this));
        }
    }

    /**
     * Only one request runs at a time; a call made while one is pending is dropped, not queued,
     * and onAir is cleared in both callbacks so the next call can go out.
     */
    public void getInfo(String scheduleId) {
        if (onAir == null) {
            onAir = AiirRetrofitClient.getClient(this).getOnAir(scheduleId);
            Log.i(TAG, "Requested on air info");
            onAir.enqueue(new Callback<OnAirItem[]>() {
                @Override
                public void onResponse(Call<OnAirItem[]> call, Response<OnAirItem[]> response) {
                    // Only the first element of a non-empty successful body is used; an empty
                    // array counts as a failure and shows the toast.
                    if (response.isSuccessful() && response.body() != null && response.body().length > 0) {
                        currentOnAirItem = response.body()[0];
                        notifyAppWithOnAirItem(currentOnAirItem);
                    } else {
                        Toast.makeText(Streamer.this, R.string.something_went_wrong_current_show, Toast.LENGTH_SHORT).show();
                    }
                    onAir = null;
                }

                @Override
                public void onFailure(Call<OnAirItem[]> call, Throwable t) {
                    Toast.makeText(Streamer.this, R.string.something_went_wrong_current_show, Toast.LENGTH_SHORT).show();
                    onAir = null;
                }
            });
        }
    }

    /**
     * Sends the item with the usual state extras; it is not added to the notification here.
     */
    private void notifyAppWithOnAirItem(OnAirItem onAirItem) {
        Intent intent = new Intent(".playstatechanged");
        intent.putExtra(EXTRA_ON_AIR_ITEM, onAirItem);
        sendBroadcastIntent(intent);
    }

    /**
     * Replaces the field on every call; the listener turns controller events into flag changes,
     * lock-screen states, broadcasts and notification updates.
     */
    private void setUpAudioController() {
        audioController = new AudioController(this, new AudioController.AudioControllerListener() {
            @Override
            public void finished() {

            }

            @Override
            public void started() {
                Crashlytics.setBool("playing", true);
                isBuffering = false;
                isPlaying = true;
                rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                // Focus is requested only once audio has actually started, not while buffering.
                myAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                Intent i = new Intent(".playstatechanged");
                i.putExtra(EXTRA_EVENT, StreamerConstants.EVENT_PREPARED);
                sendBroadcastIntent(i);

                updateNotification();
            }

            @Override
            public void stopped() {
                hideNotification();
            }

            @Override
            public void paused() {
                updateNotification();
            }

            // Marks playback as wanted while buffering, so a network drop and return restarts it.
            @Override
            public void buffering() {
                isBuffering = true;
                isPlaying = false;
                isPaused = false;
                isSupposedToBePlaying = true;
                rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                sendBroadcastIntent(new Intent(".playstatechanged"));
            }

            // Reports the error to the app with EXTRA_EVENT and the cause text in "what", then
            // stops playback.
            @Override
            public void error(Exception e) {
                String what = e.getCause().getLocalizedMessage();
                String extra = e.getMessage();
                Intent intent = new Intent(".playstatechanged");
                intent.putExtra(EXTRA_EVENT, StreamerConstants.EVENT_STREAM_ERROR);
                intent.putExtra("what", what);
                sendBroadcastIntent(intent);

                Crashlytics.log("Stream Error: Stream: " + currentStream + ". What: " + what + ". Extra: " + extra);
                Log.i(TAG, "Stream error: Stream: " + currentStream + ". What: " + what + ". Extra: " + extra);

                stopPlaying();
                hideNotification();
            }
        });
    }

    /**
     * Also returns true while the fallback ringtone is sounding, so callers such as showReminder
     * treat an alarm ringtone as playing.
     */
    public boolean isPlaying() {
        boolean fallbackAlarmRunning = false;
        if (!isPlaying && fallbackPlayer != null && fallbackPlayer.isPlaying()) {
            fallbackAlarmRunning = true;
        }
        return isPlaying || fallbackAlarmRunning;
    }

    /**
     * Mirrors startPlaying but forces live mode and switches the controller to the alarm stream
     * before setting the URL and playing.
     */
    public void startAlarm(String url) {
        isAlarmDismissed = false;
        if (isPlaying) {
            stopPlaying();
        }
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String currentStreamURL = url.replace(REPLACE_KEY, String.valueOf(timestamp));
        currentStreamURL = currentStreamURL.replace(REPLACE_TIMESTAMP, String.valueOf(timestamp));

        isBuffering = true;
        isPlaying = false;
        isPaused = false;
        isOnDemand = false;
        isSupposedToBePlaying = true;
        currentStream = currentStreamURL;

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
        sendBroadcastIntent(new Intent(".playstatechanged"));

        setUpAudioController();
        audioController.setStreamToAlarm();
        audioController.setUrl(currentStreamURL);
        audioController.play();

        // This local Handler is separate from the sleep-timer field of the same name, so
        // cancelling the sleep timer does not cancel this check.
        Handler timer = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!isPlaying && !isAlarmDismissed) {
                    audioController.stop();
                    playFallbackAlarm();
                }
            }
        };
        // After 8000 ms, if the stream has not reported started and the alarm was not dismissed,
        // the stream is stopped and the default alarm ringtone plays instead.
        timer.postDelayed(task, 8 * 1000);

    }

    /**
     * Reads the reminder from extras, with id defaulting to 999, and colours it with the stored
     * "radiocolour", white when unset; a stored value that is not a valid colour string makes
     * parseColor throw.
     */
    public void showReminder(Intent data) {
        String title = data.getStringExtra("reminder-title");
        String description = data.getStringExtra("reminder-description");
        String stationName = data.getStringExtra("reminder-station-name");
        long id = data.getLongExtra("reminder-id", 999);
        String imageUrl = data.getStringExtra("reminder-image");
        int color = Color.parseColor(stationSettings.getString("radiocolour", "#FFFFFF"));

        streamingNotificationManager.showReminderNotification(this, title, stationName, description,
                color, isPlaying(), imageUrl, id);
    }

    /**
     * With no controller the flags are left untouched, but the lock screen, notification and
     * broadcast are still updated.
     */
    public void stopPlaying() {
        if (audioController != null) {
            audioController.stop();
            isSupposedToBePlaying = false;
            isPlaying = false;
            isPaused = false;
            isBuffering = false;
        }

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        // Removing the notification also drops foreground status.
        hideNotification();
        sendBroadcastIntent(new Intent(".playstatechanged"));
    }

    /**
     * Sets the playing flag at once rather than waiting for the started callback; it needs an
     * existing controller, and only IllegalStateException from play is caught.
     */
    public void resumePlaying() {
        isPlaying = true;
        isPaused = false;
        isSupposedToBePlaying = true;
        try {
            audioController.play();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
        sendBroadcastIntent(new Intent(".playstatechanged"));
    }

    /**
     * Position and duration are captured before pausing so later reads answer from the snapshot.
     */
    public void pausePlaying() {
        if (audioController != null) {
            pausedCurrentPosition = audioController.getCurrentPosition();
            pausedDuration = audioController.getDuration();
            audioController.pause();
        }
        isPaused = true;
        isPlaying = false;
        isBuffering = false;
        // A paused player is not wanted playing, so network and focus handlers leave it paused.
        isSupposedToBePlaying = false;
        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        sendBroadcastIntent(new Intent(".playstatechanged"));
        updateNotification();
    }

    /**
     * If nothing was playing, playback is resumed first and then moved; e.g. seekTo(30000) on a
     * paused item resumes it and seeks to 30 seconds, reporting buffering until the controller
     * says otherwise.
     */
    public void seekTo(long time) {
        Boolean wasPlaying = isPlaying;
        isSeeking = true;
        isPlaying = false;
        isBuffering = true;

        if (!wasPlaying)
            resumePlaying();

        audioController.seekTo(time);
    }

    /**
     * Returns the paused snapshot while paused, otherwise the live controller value, and 0 when no
     * controller exists.
     */
    public long getPosition() {
        long time = 0;
        if (isPaused) {
            time = pausedCurrentPosition;
        } else if (audioController != null) {
            time = audioController.getCurrentPosition();
        }
        return time;
    }

    /**
     * Same source rules as getPosition, so a paused item keeps reporting the duration captured at
     * pause time.
     */
    public long getDuration() {
        long time = 0;
        if (isPaused) {
            time = pausedDuration;
        } else if (audioController != null) {
            time = audioController.getDuration();
        }
        return time;
    }

    /**
     * After this, afChangeListener receives no further focus changes until started requests focus
     * again.
     */
    public void loseFocus() {
        myAudioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * The headset plug broadcast is sticky, so registration delivers the current state and seeds
     * isHeadsetConnected; state 0 means unplugged.
     */
    public class HeadSetBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Only a change from connected to disconnected stops playback; repeated events
                // with the same state change nothing.
                if (isHeadsetConnected && intent.getIntExtra("state", 0) == 0) {
                    Log.i(TAG, "Headset has been disconnected, stop audio");
                    isHeadsetConnected = false;
                    stopPlaying();
                } else if (!isHeadsetConnected && intent.getIntExtra("state", 0) != 0) {
                    isHeadsetConnected = true;
                }
            }
        }
    }

    /**
     * Plays the default alarm ringtone when the alarm stream fails; it is created by
     * playFallbackAlarm and released there or in onDestroy.
     */
    private MediaPlayer fallbackPlayer;

    /**
     * Any earlier player is stopped, reset and released before a new one is built, so only one
     * ringtone player exists at a time.
     */
    public void playFallbackAlarm() {
        if (audioController != null) {
            audioController.stop();
        }
        Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (fallbackPlayer != null) {
            fallbackPlayer.stop();
            fallbackPlayer.reset();
            fallbackPlayer.release();
        }
        fallbackPlayer = new MediaPlayer();
        try {
            fallbackPlayer.setDataSource(getApplicationContext(), alarmTone);
            // The stream type is set before prepareAsync, which MediaPlayer requires for it to
            // take effect, and playback begins in onPrepared.
            fallbackPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            fallbackPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            fallbackPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Removes the streaming notification because the ringtone, not the stream, is now
        // sounding.
        hideNotification();
    }

    public void stopFallbackAlarm() {
        // Setting this first also stops the eight-second check in startAlarm from starting the
        // ringtone if it has not fired yet.
        isAlarmDismissed = true;
        if (fallbackPlayer != null) {
            Log.d(TAG, "Fallback player is playing. Stopping it.");
            // The player is paused, not released. It is released when playFallbackAlarm runs
            // again or the service is destroyed.
            fallbackPlayer.pause();
        } else {
            Log.d(TAG, "Fallback player is not playing. No need to stop it");
        }
    }

    /**
     * On reconnect it restarts wanted playback that is not running; on disconnect it stops
     * playback but keeps the wish to play so the next reconnect can restart.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore the sticky broadcast delivered on registration.
            if (isInitialStickyBroadcast()) {
                return;
            }

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (Connection.isNetworkConnected(cm.getActiveNetworkInfo())) {
                    Log.d(TAG, "Network state changed, is connected");
                    if (isSupposedToBePlaying && !isPlaying) {
                        // The position is read before startPlaying, which builds a new controller;
                        // e.g. an item at 90000 ms is restarted and then moved back to 90000.
                        if (isOnDemand && getPosition() != 0) {
                            long pos = getPosition();
                            startPlaying(currentStream, isOnDemand);
                            seekTo(pos);
                        } else {
                            startPlaying(currentStream, isOnDemand);
                        }
                    }
                } else {
                    // stopPlaying clears isSupposedToBePlaying, so the earlier value is saved and
                    // put back afterwards.
                    boolean wasPlaying = isSupposedToBePlaying;
                    stopPlaying();
                    if (wasPlaying) {
                        isSupposedToBePlaying = true;
                    }
                }
            }
        }
    }

    /**
     * Last title and content shown; updateNotification redraws them with the current playback
     * state.
     */
    private String currentNotificationTitle = null;
    private String currentNotificationContent = null;

    // COMMON NOTIFICATION CALL
    public void updateNotification() {
        showNotification(currentNotificationTitle, currentNotificationContent);
    }

    /**
     * Each text falls back from the argument, to the current on-air item, to stored station
     * settings, and the chosen values are kept for updateNotification.
     */
    public void showNotification(String title, String content) {
        String notificationTitle = title != null ? title : currentOnAirItem != null ?
                currentOnAirItem.title :
                stationSettings.getString("stationName", this.getResources().getString(R.string.app_name));
        String notificationContent = content != null ? content : currentOnAirItem != null ?
                currentOnAirItem.caption :
                stationSettings.getString("station-description", "");

        currentNotificationTitle = notificationTitle;
        currentNotificationContent = notificationContent;

        // Build a notification
        StreamingNotificationManager.NotificationActionState actionState;

        // Buffering offers cancel, live playing offers stop, on-demand offers its own controls,
        // and anything else offers play.
        if (isBuffering) {
            actionState = StreamingNotificationManager.NotificationActionState.CANCEL;
        } else if (isPlaying && !isOnDemand) {
            actionState = StreamingNotificationManager.NotificationActionState.STOP;
        } else {
            actionState = StreamingNotificationManager.NotificationActionState.PLAY;
            if (isOnDemand) actionState = StreamingNotificationManager.NotificationActionState.ON_DEMAND;
        }


        Notification notification = streamingNotificationManager.showNotification(this, notificationTitle, notificationContent,
                getDuration(), getPosition(), actionState);

        if (notification != null) {
            // Any state but PLAY keeps the service in the foreground; PLAY, e.g. a stopped live
            // stream, drops foreground status and asks the service to stop itself.
            if (actionState != StreamingNotificationManager.NotificationActionState.PLAY) {
                this.startForeground(streamingNotificationManager.getNotificationId(), notification);
            } else {
                this.stopForeground(true);
                stopSelf();// to force calling onDestroy
            }
        } else {
            Log.w(TAG, "Notification was requested, but refusing to show it!");
        }

    }

    /**
     * Used by stop, error and fallback paths; leaves foreground status and clears every
     * notification from the manager.
     */
    public void hideNotification() {
        this.stopForeground(true);
        streamingNotificationManager.removeAllNotifications();
    }

    /**
     * Closing the app's task dismisses the main notification while the service itself keeps
     * running.
     */
    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
        // dismiss the main notification.
        streamingNotificationManager.dismissMainNotification();
    }

    /**
     * Current sleep timer, replaced by setSleepTimer and cancelled in onDestroy.
     */
    CountDownTimer timer;

    public void setSleepTimer(Long millisInFuture) {
        // A new value replaces any running timer; zero leaves none and reports it finished.
        // millisInFuture must not be null, because it is unboxed here.
        if (timer != null) {
            timer.cancel();
        }
        if (millisInFuture == 0) {
            sendSleepTimerBroadcast(0l, true);
        } else {
            // Ticks every 1000 ms; e.g. 60000 sends about sixty updates with the remaining time,
            // then a finished update and stopPlaying.
            timer = new CountDownTimer(millisInFuture, 1000) {
                public void onTick(long millisUntilFinished) {
                    sendSleepTimerBroadcast(millisUntilFinished, false);
                }

                public void onFinish() {
                    sendSleepTimerBroadcast(0l, true);
                    stopPlaying();
                }
            };
            timer.start();
        }
    }

    /**
     * Goes through sendBroadcastIntent, so sleep-timer updates also carry the playback state and
     * refresh the widget and lock screen.
     */
    private void sendSleepTimerBroadcast(Long remaining, boolean finished) {
        Intent i = new Intent(".sleeptimerupdate");
        i.putExtra("remaining", remaining);
        i.putExtra("finished", finished);
        sendBroadcastIntent(i);
    }
}
