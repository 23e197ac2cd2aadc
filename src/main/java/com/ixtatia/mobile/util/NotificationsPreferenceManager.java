/*
 * Stores three notification flags in the app's default SharedPreferences: whether notifications
 * are enabled, whether they were already requested, and whether a token was registered. Every
 * getter returns false until its flag is written. shouldRequestNotifications combines the first
 * two.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationsPreferenceManager {

    /**
     * Uses the default preferences file, which these keys share with any other code that reads it.
     */
    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static public void setNotificationsEnabled(Context context, boolean bEnabled) {
        // apply writes to disk asynchronously, but a following get sees the new value at once.
        getPrefs(context).edit().putBoolean("notifications-enabled", bEnabled).apply();
    }

    static public boolean getNotificationsEnabled(Context context) {
        return getPrefs(context).getBoolean("notifications-enabled", false);
    }

    static public void setNotificationsRequested(Context context, boolean bEnabled) {
        getPrefs(context).edit().putBoolean("notifications-requested", bEnabled).apply();
    }

    static public boolean getNotificationsRequested(Context context) {
       return getPrefs(context).getBoolean("notifications-requested", false);
    }

    static public void setNotificationTokenRegistered(Context context, boolean isRegistered) {
        getPrefs(context).edit().putBoolean("notifications-registered", isRegistered).apply();
    }

    static public boolean getNotificationTokenRegistered(Context context) {
        return getPrefs(context).getBoolean("notifications-registered", false);
    }

    /**
     * Returns true only while both the enabled and the requested flags are false. Example: enabled
     * false and requested true gives false.
     */
    static public boolean shouldRequestNotifications(Context context) {
        if (NotificationsPreferenceManager.getNotificationsEnabled(context)
                || NotificationsPreferenceManager.getNotificationsRequested(context)) {
            return false;
        }
        return true;
    }
}
