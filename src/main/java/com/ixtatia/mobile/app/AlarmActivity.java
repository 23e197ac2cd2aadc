/*
 * Binds to the Streamer on creation and starts the alarm from onServiceConnected at most once.
 * alarmStarted is saved in onSaveInstanceState and restored in onCreate, so a recreated activity
 * rebinds without calling startAlarm again. The stop button and back both go through stopAlarm,
 * which stops the fallback tone and playback when a Streamer is connected and then finishes.
 * onDestroy unbinds only if bindService succeeded.
 */
package com.ixtatia.mobile.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.service.Streamer;

import java.util.Date;

/**
 * Started by the Streamer when an alarm fires. Plays the station stream given in
 * "alarm-stream-url" as an alarm (the Streamer falls back to the alarm tone if the stream does not
 * start), shows the alarm's label and time, and stops everything on the stop button or back.
 */
public class AlarmActivity extends AppCompatActivity {

    private static final String STATE_ALARM_STARTED = "alarm-started";

    private Streamer streamer;
    private boolean isBound = false;
    // Kept across recreation, so turning the device does not restart the alarm.
    private boolean alarmStarted = false;
    private String streamUrl;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            streamer = ((Streamer.LocalBinder) service).getService();
            // Binding completes asynchronously, so the alarm starts here and not in onCreate. The
            // flag is set before the call, so a later reconnection of the same activity does not
            // start a second alarm.
            if (!alarmStarted) {
                alarmStarted = true;
                streamer.startAlarm(streamUrl);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays; with the reference cleared, stopAlarm skips both stop
            // calls until the service connects again.
            streamer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm shows over the lock screen and keeps the screen on until it is stopped.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_alarm);

        // A fresh launch has no saved state and starts with false.
        alarmStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ALARM_STARTED, false);

        Intent intent = getIntent();
        streamUrl = intent.getStringExtra("alarm-stream-url");
        // startAlarm therefore never receives null; a missing extra reaches it as an empty string.
        if (streamUrl == null) {
            streamUrl = "";
        }
        // Without an "alarm-time" extra the screen shows the current time.
        long alarmTime = intent.getLongExtra("alarm-time", System.currentTimeMillis());

        ((TextView) findViewById(R.id.alarmLabel)).setText(intent.getStringExtra("alarm-label"));
        ((TextView) findViewById(R.id.alarmTime)).setText(DateFormat.getTimeFormat(this).format(new Date(alarmTime)));

        findViewById(R.id.stopAlarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm();
            }
        });

        isBound = bindService(new Intent(this, Streamer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ALARM_STARTED, alarmStarted);
    }

    @Override
    public void onBackPressed() {
        stopAlarm();
    }

    private void stopAlarm() {
        if (streamer != null) {
            // Both sources are stopped, since the alarm may be sounding through the stream or
            // through the fallback tone.
            streamer.stopFallbackAlarm();
            streamer.stopPlaying();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        super.onDestroy();
    }
}
