/*
 * Sends the current Firebase instance token, the current station GUID and the platform name to the
 * server through the Retrofit client, asynchronously via enqueue.
 */
package com.ixtatia.mobile.notification;

import android.content.Context;
import android.util.Log;

import com.ixtatia.mobile.retrofit.AiirRetrofitClient;
import com.ixtatia.mobile.util.CurrentBasicStationInfo;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFirebaseTokenUtil {

	public static final String PLATFORM = "android";
	public static final String TAG = "RegisterFirebaseTokenUtil";

	public static void registerNewToken(Context context) {
		// Tell the server about the new token
		AiirRetrofitClient
				.getClient(context)
				.postNotificationToken(
						FirebaseInstanceId.getInstance().getToken(),
						CurrentBasicStationInfo.Companion.getInstance().getCurrentStationGuid(context), PLATFORM)
				.enqueue(new Callback<Boolean>() {

					@Override
					public void onResponse(Call<Boolean> call,
							Response<Boolean> response) {
						// Only a 2xx response marks the token registered. An error response or a
						// network failure, which onFailure only logs, leaves the registered flag
						// as it was.
						if (response.isSuccessful()) {
							// mark registered so we won't re-register
							NotificationsPreferenceManager.setNotificationTokenRegistered(context, true);
						}
					}

					@Override
					public void onFailure(Call<Boolean> call, Throwable t) {
						Log.e(TAG, "Token registration failed", t);
					}
				});
	}
}
