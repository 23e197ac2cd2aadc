package com.ixtatia.mobile.util

import android.annotation.SuppressLint
import android.content.Context

import com.ixtatia.mobile.R

@SuppressLint("ApplySharedPref")
class CurrentBasicStationInfo {
    /**
     * In-memory values take precedence over stored ones. Once set they are never cleared, so later
     * preference edits are not seen through these getters.
     */
    private var currentBaseUrl: String? = null
    private var currentStationGuid: String? = null
    private var currentStationScheduleId: String? = null

    /**
     * Sets the new base url, and also saves the url if [rememberUrl] is true.
     */
    fun setNewBaseUrl(newBaseUrl: String, rememberUrl: Boolean, context: Context) {
        this.currentBaseUrl = newBaseUrl
        // Without rememberUrl the URL lives only in memory, so after a process restart getBaseUrl
        // returns the stored or resource default again.
        if (rememberUrl) {
            context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("stationBaseUrl", newBaseUrl).apply()
        }
    }

    /**
     * Gets the currently playing base url, if not stored looks in shared preferences.
     */
    fun getBaseUrl(context: Context): String? = currentBaseUrl ?: context.getSharedPreferences(
        "stationSettings",
        Context.MODE_PRIVATE
    ).getString("stationBaseUrl", context.getString(R.string.base_url))

    /**
     * Sets the current station Guid, and also remembers the guid if [rememberGuid] is true.
     */
    fun setCurrentStationGuid(newCurrentStationGuid: String, rememberGuid: Boolean, context: Context) {
        this.currentStationGuid = newCurrentStationGuid
        if (rememberGuid) {
            context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("guid", newCurrentStationGuid).apply()
        }
    }

    /**
     * Gets the station guid of the currently playing stream. If not available looks it up in SharedPreferences.
     */
    fun getCurrentStationGuid(context: Context): String? = currentStationGuid ?: context.getSharedPreferences(
        "stationSettings",
        Context.MODE_PRIVATE
    ).getString("guid", context.getString(R.string.guid))


    /**
     * Sets the current station schedule id, and also remembers it if [rememberGuid] is true.
     */
    fun setCurrentStationScheduleId(
        newCurrentStationScheduleId: String,
        rememberGuid: Boolean,
        context: Context
    ) {
        this.currentStationScheduleId = newCurrentStationScheduleId
        // Unlike the URL and guid, the schedule id has no resource default, so its getter returns
        // null until one is set or stored.
        if (rememberGuid) {
            context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("stationScheduleId", newCurrentStationScheduleId).apply()
        }
    }

    /**
     * Gets the current scheduled show id.
     */
    fun getCurrentStationScheduleId(context: Context): String? = currentStationScheduleId ?: context.getSharedPreferences(
        "stationSettings",
        Context.MODE_PRIVATE
    ).getString("stationScheduleId", null)

    companion object {
        // Single shared holder, so values set in memory are seen app-wide.
        val instance = CurrentBasicStationInfo()
    }
}
