/*
 * Checks TimeHelper's display text for alarm repeat days and alarm times against the app's
 * strings. The repeats helper turns a seven-character mask into the boolean array that
 * getRepetitionString takes, with Monday first.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    /**
     * Index 0 is Monday and 6 is Sunday; any character other than '1' leaves the day unchecked,
     * and a mask shorter than seven characters throws.
     */
    private static String repeats(String mondayFirst) {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) days[i] = mondayFirst.charAt(i) == '1';
        return TimeHelper.getRepetitionString(Host.app(), days);
    }

    @Test
    public void repeatTextNamesTheCheckedDays() {
        assertEquals("Never", repeats("0000000"));
        assertEquals("Every day", repeats("1111111"));
        assertEquals("Every day except Wednesday", repeats("1101111"));
        assertEquals("Weekdays", repeats("1111100"));
        assertEquals("Weekends", repeats("0000011"));
        assertEquals("Tuesday", repeats("0100000"));
        // Days that match no named group are listed in short form in week order, Monday first.
        assertEquals("Mon, Wed, Fri", repeats("1010100"));
        assertEquals("Mon, Tue, Wed, Thu, Sat", repeats("1111010"));
    }

    @Test
    public void timeTextFollowsTheClockSettingAndMarksOneOffsTomorrow() {
        Context context = Host.app();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 19);
        tomorrow.set(Calendar.MINUTE, 5);
        // With false the time is tomorrow, so "tomorrow" is added; with true the bare time is
        // returned, in 12-hour form by default.
        assertEquals("7:05PM tomorrow", TimeHelper.getTimeString(tomorrow.getTimeInMillis(), context, false));
        assertEquals("7:05PM", TimeHelper.getTimeString(tomorrow.getTimeInMillis(), context, true));
        // Setting TIME_12_24 to "24" switches the hour/minute overload to 24-hour form, so 19 and
        // 5 give "19:05".
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("19:05", TimeHelper.getTimeString(19, 5, context));
    }
}
