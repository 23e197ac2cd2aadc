package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.service.Streamer;

import java.util.Calendar;

/**
 * This class provides alarms management abstraction (create, schedule, fire or delete).
 */
public class AlarmsManager {

    private Context ctx;

    private SharedPreferences.Editor prefEditor;
    private AlarmManager alarmManager;

    /**
     * Keeps only hour and minute of the timestamp, in the default time zone; the date is dropped.
     */
    public Alarm createAlarm(long alarmTimestamp, boolean[] repeat, String label) {
        Calendar alarmTimestampCalendar = Calendar.getInstance();
        alarmTimestampCalendar.setTimeInMillis(alarmTimestamp);

        return createAlarm(alarmTimestampCalendar.get(Calendar.HOUR_OF_DAY),
                alarmTimestampCalendar.get(Calendar.MINUTE),
                repeat,
                label);
    }

    /**
     * Saves an alarm at the next occurrence of hour:minute. If that time today is not strictly
     * after now, it moves to tomorrow. For example, at 08:30:12 a request for 08:30 lands on
     * tomorrow 08:30:00.000. The caller still has to schedule it.
     */
    public Alarm createAlarm(int hour, int minute, boolean[] repeat, String label) {
        Calendar now = Calendar.getInstance();
        Calendar future = Calendar.getInstance();
        future.set(Calendar.HOUR_OF_DAY, hour);
        future.set(Calendar.MINUTE, minute);
        future.set(Calendar.SECOND, 0);
        future.set(Calendar.MILLISECOND, 0);

        if(future.after(now)){
            now = future;
        } else {
            // The date is advanced first and the fields reset after, so month and year ends roll
            // over correctly.
            now.add(Calendar.DATE, 1);
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
        }

        Alarm alarm = new Alarm(now.getTime().getTime());
        alarm.setRepetition(repeat);
        alarm.setLabel(label);
        alarm.save();

        return alarm;
    }

    /**
     * repeatDays must have at least seven entries, with index 0 for Monday through index 6 for
     * Sunday. A null array throws.
     */
    public Alarm scheduleAlarm(Alarm alarm) {
        Calendar alarmTimestampCalendar = Calendar.getInstance();
        alarmTimestampCalendar.setTimeInMillis(alarm.getTime());

        long hours = alarmTimestampCalendar.get(Calendar.HOUR_OF_DAY);
        long minutes = alarmTimestampCalendar.get(Calendar.MINUTE);
        boolean[] repeatDays = alarm.getRepetition();

        Intent intent = createAlarmIntent(repeatDays, alarm.getTime(), alarm.getLabel(), alarm.getId());

        PendingIntent alarmIntent = PendingIntent.getService(ctx, alarm.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int numCheckedDays = 0;
        for (boolean b : repeatDays)
            if (b) numCheckedDays++;

        // Mirrors the last scheduled alarm into the "stationSettings" preferences. There is only
        // one set of keys; each alarm has its own PendingIntent, its request code from its id.
        prefEditor.putBoolean("alarm-active", true);
        prefEditor.putLong("alarm-hours", hours);
        prefEditor.putLong("alarm-minutes", minutes);
        prefEditor.putBoolean("alarm-repeat-mon", repeatDays[0]);
        prefEditor.putBoolean("alarm-repeat-tue", repeatDays[1]);
        prefEditor.putBoolean("alarm-repeat-wed", repeatDays[2]);
        prefEditor.putBoolean("alarm-repeat-thu", repeatDays[3]);
        prefEditor.putBoolean("alarm-repeat-fri", repeatDays[4]);
        prefEditor.putBoolean("alarm-repeat-sat", repeatDays[5]);
        prefEditor.putBoolean("alarm-repeat-sun", repeatDays[6]);
        prefEditor.apply();

        if(numCheckedDays == 0) {
            /* No days are checked, it's a one off
             * Always set alarm to activate on today's day, if today is passed at activation's time, it
             * starts one day ahead (24h).
             */
            Log.i("GMAlarmManager", "Setting one off alarm");
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), alarmIntent);
        } else {
            // Set the alarm to repeat everyday.
            Log.i("GMAlarmManager", "Setting repeating alarm");
            // Fires every 24 hours from the alarm time whichever days are checked. The chosen days
            // travel only in the intent extras and the preferences.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm.getTime(),
                    AlarmManager.INTERVAL_DAY, alarmIntent);
        }
        return alarm;
    }

    public void unscheduleAlarm(long time, boolean[] repeatDays, String label, long id) {
        Intent intent = createAlarmIntent(repeatDays, time, label, id); // To cancel alarm, the intent must equal to the one we are cancelling, so we pass the same info.
        PendingIntent alarmIntent = PendingIntent.getService(ctx, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Alarm is deleted (if present).
     * @param alarmId
     */
    public void deleteAlarm(long alarmId) {
        // An unknown id is ignored.
        Alarm alarm = Alarm.findById(Alarm.class, alarmId);
        if (alarm != null) {
            alarm.delete();
        }
    }

    /**
     * New alarm time is set.
     * @param alarmId
     * @param hour   new time
     * @param minute new time
     * @return updated alarm
     */
    public Alarm updateAlarm(long alarmId, int hour, int minute, boolean[] repeats, String label) {
        // Unscheduling reads the stored alarm, so it must come before the delete. An unknown id
        // throws here. The new alarm gets a new id.
        unscheduleAlarm(Alarm.findById(Alarm.class, alarmId));
        deleteAlarm(alarmId);

        Alarm mAlarm = createAlarm(hour, minute, repeats, label);
        scheduleAlarm(mAlarm);

        return mAlarm;
    }

    /**
     * The extras carry the full alarm, including the checked-day count derived from repeatDays.
     */
    private Intent createAlarmIntent(boolean[] repeatDays, long alarmTimestamp, String label, long alarmId) {
        int numCheckedDays = 0;
        for (boolean b : repeatDays)
            if (b) numCheckedDays++;

        Intent intent = new Intent(ctx, Streamer.class).setAction("alarm").putExtra("action", Streamer.Actions.START_ALARM);
        intent.putExtra("alarm-repetition", repeatDays);
        intent.putExtra("alarm-num-checked-days", numCheckedDays);
        intent.putExtra("alarm-time", alarmTimestamp);
        intent.putExtra("alarm-label", label);
        intent.putExtra("alarm-id", alarmId);
        return intent;
    }

    public void unscheduleAlarm(Alarm alarm) {
        unscheduleAlarm(alarm.getTime(), alarm.getRepetition(), alarm.getLabel(), alarm.getId());
    }

    /**
     * context must be non-null, because getSystemService is called on it first.
     */
    public AlarmsManager(Context context) {
        this.ctx = context;
        this.alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences alarmSettings = this.ctx != null ? this.ctx.getSharedPreferences("stationSettings", Context.MODE_PRIVATE) : null;

        if (alarmSettings != null) {
            prefEditor = alarmSettings.edit();
        }
    }

    /**
     * Starts the service right away, bypassing AlarmManager.
     */
    public void triggerAlarm(Alarm alarm) {
        Intent intent = createAlarmIntent(alarm.getRepetition(), alarm.getTime(), alarm.getLabel(), alarm.getId());
        // The intent targets the Streamer service
        ctx.startService(intent);
    }
}
