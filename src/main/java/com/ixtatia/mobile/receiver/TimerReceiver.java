/*
 * Reads the time and message from the intent, then has one AlarmsManager create the alarm and
 * schedule the returned object, in that order.
 */
package com.ixtatia.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.util.Log;

import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;

/**
 * Receives AlarmClock.ACTION_SET_ALARM broadcasts and sets a one-off app alarm at the given hour
 * and minutes, labelled with the message. A broadcast without an hour is ignored.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmClock.ACTION_SET_ALARM.equals(intent.getAction()) || !intent.hasExtra(AlarmClock.EXTRA_HOUR)) {
            return;
        }
        int hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0);
        // Minutes default to 0, so an intent with only hour 7 sets 7:00. The hour's default is
        // never used, because its presence was checked above.
        int minutes = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0);
        String message = intent.getStringExtra(AlarmClock.EXTRA_MESSAGE);

        AlarmsManager alarmsManager = new AlarmsManager(context);
        // new boolean[7] holds seven false values, so no weekday is selected; a missing message
        // becomes an empty label.
        Alarm alarm = alarmsManager.createAlarm(hour, minutes, new boolean[7], message != null ? message : "");
        alarmsManager.scheduleAlarm(alarm);
        Log.i("TimerReceiver", "Alarm set for " + hour + ":" + minutes);
    }
}
