/*
 * Schedules one stop action for the Streamer service at a chosen time and tracks whether that
 * timer is pending. setSleepTimer cancels any earlier timer, records the end time and sets the
 * alarm. isTimerActive reports the flag, but clears it once the recorded end time has passed.
 * Every instance uses the same fixed request code, so each new timer replaces the previous one.
 */
package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtatia.mobile.service.Streamer;

import java.util.ArrayList;
import java.util.Iterator;

public class SleepTimerManager {
	long activeTimerTime = 0;
	
	Context ctx ;
	AlarmManager am;
	final static int SLEEP_REQUEST_CODE = 121290;
	ArrayList<PendingIntent> timerIntents;
	
	/**
	 * This flag is static, so every instance shares it, while activeTimerTime belongs to each
	 * instance. A fresh instance has time 0, so its first isTimerActive call clears the shared
	 * flag.
	 */
	static Boolean timerActive = false;
	public SleepTimerManager(Context context) {
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		ctx = context;
		timerIntents = new ArrayList<PendingIntent>();
	}
	public boolean isTimerActive() {
		if(activeTimerTime<System.currentTimeMillis()) {
			activeTimerTime = 0;
			timerActive = false;
		}
		return timerActive;
	}
	public long getTimerTime() {
		return activeTimerTime;
	}
	/**
	 * ms is relative: 1800000 ends the timer 30 minutes from now. RTC_WAKEUP fires even if the
	 * device is asleep.
	 */
	public void setSleepTimer(long ms) {
		long expectedEnd = System.currentTimeMillis()+ms;
		
		cancelAllTimers();
		Intent nextIntent = new Intent("sleep_timer");
		nextIntent.putExtra("source", "sleep");
		nextIntent.setAction("sleep_timer");
		final Intent iserv = new Intent(ctx, Streamer.class).setAction("stop").putExtra("action", Streamer.Actions.SLEEP);
		PendingIntent pendingNextIntent = PendingIntent.getService(ctx, SLEEP_REQUEST_CODE, iserv, 1);
        timerIntents.add(pendingNextIntent);
        timerActive = true;
        activeTimerTime = expectedEnd;
        am.set(AlarmManager.RTC_WAKEUP, expectedEnd, pendingNextIntent);
	}
	/**
	 * Cancels the intents this instance has recorded and, by the fixed request code, a stop
	 * scheduled by another instance.
	 */
	public void cancelAllTimers() {
		timerActive =false;
		am.cancel(PendingIntent.getService(ctx, SLEEP_REQUEST_CODE, new Intent(ctx, Streamer.class).setAction("stop").putExtra("action", Streamer.Actions.SLEEP), 1));
		// Removing through the iterator avoids a ConcurrentModificationException. activeTimerTime
		// is not reset here, so getTimerTime keeps the last end time until isTimerActive clears
		// it.
		for(Iterator<PendingIntent> it = timerIntents.iterator(); it.hasNext();) {
			PendingIntent pi = it.next();
			if(pi!=null) {
				am.cancel(pi);
				it.remove();
			}
		} 
	}
}
