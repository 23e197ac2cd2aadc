/*
 * Turns schedule settings into display text. A set of weekdays becomes a repetition phrase, and an
 * hour and minute or an epoch time becomes a clock string that follows the device's 24-hour
 * setting. The hour/minute variant with showTomorrow fixes the time to today and delegates to the
 * epoch-millisecond variant. Only the epoch variant can append the tomorrow suffix.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.ixtatia.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeHelper {
	
	/**
	 * weekdays is indexed from Monday at 0 to Sunday at 6 and needs at least seven entries. The
	 * count-based cases come first: 0 gives never, 7 gives every day, and 6 names the missing day.
	 * Five days without Saturday and Sunday gives weekdays, exactly Saturday and Sunday gives
	 * weekends, and a single day gives its full name. Everything else falls through to
	 * three-letter abbreviations, so Monday, Wednesday and Friday give "Mon, Wed, Fri" when the
	 * names are English.
	 */
	public static String getRepetitionString(Context context, boolean[] weekdays){
		CharSequence[] weekDayNames = new CharSequence[7];
		weekDayNames[0] = context.getString(R.string.monday);
		weekDayNames[1] = context.getString(R.string.tuesday);
		weekDayNames[2] = context.getString(R.string.wednesday);
		weekDayNames[3] = context.getString(R.string.thursday);
		weekDayNames[4] = context.getString(R.string.friday);
		weekDayNames[5] = context.getString(R.string.saturday);
		weekDayNames[6] = context.getString(R.string.sunday);
		int numSelected = 0;
		for (boolean rep: weekdays){
			if (rep) numSelected++;
		}
		
		if (numSelected == 0) {
				return context.getString(R.string.never);			
		} 
		if (numSelected == 7) {
			return context.getString(R.string.every_day);			
		}

		if (numSelected == 6){
			//check which day is not selected
			for (int i=0; i<weekDayNames.length; i++){
				if (weekdays[i] == false) return context.getString(R.string.every_day_except) + " " + weekDayNames[i];
			}
			return "";
		}
		
		if (numSelected == 5){
			//Monday to Friday only
			if (!weekdays[5] && !weekdays[6]) return context.getString(R.string.weekdays);
		}
		
		if (numSelected == 2 && weekdays[5] && weekdays[6]){
			return context.getString(R.string.weekends);
			}
		
		if (numSelected == 1){
			String day = new String();
			for (int i=0; i<weekDayNames.length; i++){
				if (weekdays[i] == true) day = weekDayNames[i].toString();
			}
			return day;
		}

		List<String> selectedDays = new ArrayList<String>();
		for (int i=0; i<weekDayNames.length; i++){
			// substring(0, 3) requires each day name to have at least three characters.
			if (weekdays[i] == true) selectedDays.add(weekDayNames[i].toString().substring(0, 3));
		}
		
		return TextUtils.join(", ", selectedDays);
		
	}
	
	public static String getTimeString(int hour, int minute, Context context, boolean showTomorrow){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return getTimeString(calendar.getTimeInMillis(), context, showTomorrow);
	}
	
	public static String getTimeString(int hour, int minute, Context context){
		// Formats like the epoch variant but with no tomorrow check: 18:05 shows as 18:05 in
		// 24-hour mode and as 6:05PM otherwise.
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String dateText = "";
		if (DateFormat.is24HourFormat(context)){
			dateText = DateFormat.format("HH:mm", calendar).toString();
		} else {
			dateText = DateFormat.format("h:mmaa", calendar).toString();
		}
		return dateText;
	}
	
	/**
	 * True when at least one day is set; an empty array gives false.
	 */
	public static boolean isRepeating(boolean[] weekdays){
		int repetitions = 0;
		for (boolean day : weekdays){
			if (day) repetitions++;
		}
		return repetitions > 0;
	}

	public static String getTimeString(long time, Context context, boolean showTomorrow) {
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		// tomorrow's date, taking a change of year into account
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		int tomorrowYear = calendar.get(Calendar.YEAR);
		int tomorrowDay = calendar.get(Calendar.DAY_OF_YEAR);
		// The same calendar now holds the given time, which is compared with tomorrow by year and
		// day of year.
		calendar.setTimeInMillis(time);
		boolean tomorrow = calendar.get(Calendar.YEAR) == tomorrowYear
				&& calendar.get(Calendar.DAY_OF_YEAR) == tomorrowDay;

		String dateText = "";
	    if (DateFormat.is24HourFormat(context)){
	        dateText = DateFormat.format("HH:mm", calendar).toString();
	    } else {
	        dateText = DateFormat.format("h:mmaa", calendar).toString();
	    }
	    // The suffix is added only when the time falls tomorrow and showTomorrow is false.
	    if (tomorrow && !showTomorrow)
	    	dateText += context.getString(R.string.alarm_suffix_tomorrow);
		return dateText;
	}

}
