/*
 * Stores reminders through the Reminder entity and schedules each one as an AlarmManager alarm.
 * The alarm starts the Streamer service with a reminder action and the reminder's fields as
 * extras. The saved record's id also serves as the alarm's request code. Scheduling and cancelling
 * both rebuild the same PendingIntent from a Reminder through createRemindersIntent.
 */
package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.service.Streamer;

public class RemindersManager {
	private Context ctx;
	private AlarmManager am;

	public Reminder setReminder(String title, String description, String image, long startTime)
	{
		Reminder r = new Reminder();
		r.setTitle(title);
		r.setDescription(description);
		r.setImage(image);
		r.setStartTime(startTime);
		// Saving comes first because createRemindersIntent reads getId() for the request code.
		r.save();
		
		PendingIntent pintent = createRemindersIntent(r);

		// RTC uses wall-clock time and does not wake a sleeping device.
		am.set(AlarmManager.RTC, r.getStartTime(),pintent);
		
		return r;
	}
	public PendingIntent createRemindersIntent(Reminder r)
	{
		Intent intent = new Intent(ctx, Streamer.class).setAction("reminder").putExtra("action", Streamer.Actions.REMINDER);
		intent.putExtra("reminder-title", r.getTitle());
		intent.putExtra("reminder-description", r.getDescription());
		intent.putExtra("reminder-start-time", r.getStartTime());
		intent.putExtra("reminder-image", r.getImage());
		intent.putExtra("reminder-id", r.getId());

		// The long id is narrowed to an int for the request code.
		return PendingIntent.getService(ctx, r.getId().intValue(), intent, 1);
	} 
	public void unscheduleReminder(long rid)
	{
		Reminder rim = Reminder.findById(Reminder.class, rid);
		if(rim!=null)
			unscheduleReminder(rim);
		
	}
	public void unscheduleReminder(Reminder r)
	{
		if(r!=null)
		{
			// Rebuilding the intent with the same request code, component and action lets cancel
			// match the alarm set earlier.
			PendingIntent pintent = createRemindersIntent(r);
			am.cancel(pintent);
			r.delete();
		}
	}
	public void triggerReminder(Reminder r)
	{
		
	}
	
	/**
	 * Builds and saves a new Reminder from r's fields; r itself is neither saved nor scheduled.
	 */
	public void setReminder(Reminder r)
	{
		setReminder(r.getTitle(), r.getDescription(), r.getImage(), r.getStartTime());
	}
	public RemindersManager(Context context) {
		ctx = context;
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

}
