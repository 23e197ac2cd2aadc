/*
 * Handles the result of a vote request by only logging it: failures as errors, and responses at
 * debug level with their HTTP message.
 */
package com.ixtatia.mobile.app.player

import android.util.Log

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VoteCallback : Callback<JSONObject> {
    override fun onFailure(call: Call<JSONObject>, t: Throwable) {
        Log.e("RecentlyPlayedItemVH", t.localizedMessage)
    }

    override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
        Log.d("RecentlyPlayedItemVH", response.message())
    }
}
