/*
 * Static helpers that open the system share chooser and package the device's location, and its
 * network, app-version, OS and battery details, as JSONObjects. If a put throws JSONException, the
 * stack trace is printed and the object is returned holding only the keys put before the failure.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

    /**
     * Creates intent window (share into)
     * 
     * @param subject
     * @param msg
     */
    public static void shareContent(Context ctx, String subject, String msg, String imgUrl){
        // The type stays text/plain even when an image URI is attached as EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        share.putExtra(Intent.EXTRA_TITLE, subject);
        // imgUrl must be non-null; an empty string means no attachment, which is what the
        // two-argument overload passes.
        if(!imgUrl.isEmpty())
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUrl));

        // The chooser makes the user pick a target app each time, under the fixed title "Share
        // via".
        ctx.startActivity(Intent.createChooser(share, "Share via"));
    }

    public static void shareContent(Context ctx, String subject, String msg){
        shareContent(ctx, subject, msg, "");
    }

    /**
     * Copies the fix into JSON with the Location units: lat and long and bearing in degrees, speed
     * in metres per second, accuracy and altitude in metres, and last_fix as the fix time in UTC
     * milliseconds.
     */
    public static JSONObject getLocation(Location loc) {

        Float speed = loc.getSpeed();
        String provider = loc.getProvider();
        Float bearing = loc.getBearing();
        Float hAccuracy = loc.getAccuracy();
        Long timestamp = loc.getTime();
        double altitude = loc.getAltitude();
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();

        JSONObject loc_json = new JSONObject();

        try {
            loc_json.put("lat", lat);
            loc_json.put("long", lng);
            loc_json.put("speed", speed);
            loc_json.put("accuracy", hAccuracy);
            loc_json.put("provider", provider);
            loc_json.put("bearing", bearing);
            loc_json.put("last_fix", timestamp);
            loc_json.put("altitude", altitude);
        } catch (JSONException e) {
            loc_json.optString("error", e.getMessage());
            e.printStackTrace();
        }

        return loc_json;
    }

    /**
     * Expects an active network: activeNetwork is read for its type and subtype without a null
     * check.
     */
    public static JSONObject getDeviceInfo(Context ctx) {
        //get connectivity status from android connectivity manager
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        String deviceName = Build.DEVICE;
        String manufacturer = Build.MANUFACTURER;

        //get network status
        String network = Connection.getConnectionName(activeNetwork.getType(), activeNetwork.getSubtype());
        Boolean fastNetwork = Connection.isConnectionFast(activeNetwork.getType(), activeNetwork.getSubtype());

        //get app version
        PackageInfo pInfo = null;
        try {
            // Looks up this app's own package to read its versionName.
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //get device basic information
        String version = pInfo.versionName;
        String platform = "android";
        int sdkversion = Build.VERSION.SDK_INT;
        float batLevel = StationHelper.getBatteryLevel(ctx);
        String batState = StationHelper.getBatteryState(ctx);
        int bridgeVersion = 1;

        JSONObject device_json = new JSONObject();
        try {

            device_json.put("fast_connection", fastNetwork);
            device_json.put("network", network);
            device_json.put("app_version", version);
            device_json.put("platform", platform);
            device_json.put("device_version", sdkversion);
            device_json.put("device_model", deviceName);
            device_json.put("device_manufacturer", manufacturer);
            device_json.put("battery_state", batState);
            device_json.put("battery_level", batLevel);
            device_json.put("bridge_version", bridgeVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device_json;

    }
}
