package com.ixtatia.mobile.notification;

import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AiirFirebaseInstanceIdService extends FirebaseInstanceIdService {

    public static final String TAG = "AiirFirebaseInstanceIdService";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // mark not registered so we attempt to register now
        NotificationsPreferenceManager.setNotificationTokenRegistered(this,
                false);

        if (NotificationsPreferenceManager.getNotificationsEnabled(this)) {
            // If notifications are enabled when we get a new token, register it
            // now.
            RegisterFirebaseTokenUtil.registerNewToken(this);
        }
    }
}
