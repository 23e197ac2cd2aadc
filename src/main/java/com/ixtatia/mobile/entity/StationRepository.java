/*
 * Builds the shared Station from a JSON configuration, either fetched over HTTP with OkHttp or
 * passed in as a string, and resolves playlist URLs to a stream URL. httpJSONRequest downloads the
 * body and hands it to loadStationJSON, which fills the static curStation and returns that same
 * object. downloadPlaylist caches the playlist file, then picks an M3U or PLS parser by the same
 * substring test that isPlaylist uses.
 */
package com.ixtatia.mobile.entity;

import android.content.Context;
import android.util.Log;

import com.ixtatia.mobile.util.M3uParser;
import com.ixtatia.mobile.util.PlaylistParser;
import com.ixtatia.mobile.util.PlsParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationRepository {

    /**
     * Single Station shared by all callers, and loadStationJSON changes and returns it on every
     * call. Fields set only conditionally, such as the progress bar colour, custom ads or api-url,
     * keep their values from an earlier load when the new JSON omits them.
     */
    static Station           curStation     = new Station();
    static String            TAG            = "RadioFeed - Station Repository";
    static Boolean           isFirstDivider = true;

    /* --------- Networking functions ---------- */

    public static Station httpJSONRequest(String providedUrl) throws JSONException, IOException
    {
        Response response;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(providedUrl).build();

        // execute() runs the call synchronously on the calling thread, so on Android this must not
        // run on the main thread.
        response = client.newCall(request).execute();

        // The body is read in full whatever the HTTP status; a body that is not a JSON object
        // makes loadStationJSON log and return null.
        String responseStr = response.body().string();

        Log.i(TAG, "Received response: " + responseStr);

        return loadStationJSON(responseStr);
    }

    /**
     * @return true if the given url is a playlist, based on common string patterns.
     */
    public static boolean isPlaylist(String providedUrl) {
        // Matches the substring anywhere in the URL, so for example a path ending in .m3u8 also
        // counts as a playlist.
        return providedUrl.contains("m3u") || providedUrl.contains("pls");
    }

    /**
     * Downloads the playlist at the given url.
     * @param context used for caching the playlist.
     * @param providedUrl location of the playlist.
     * @return first url from the playlist, if one exists.
     */
    public static String downloadPlaylist(Context context, String providedUrl) throws IOException {

        URL url = new URL(providedUrl);

        URLConnection connection = url.openConnection();
        connection.connect();

        InputStream input = connection.getInputStream();

        // The cache file has a fixed name, so each download overwrites the previous playlist.
        File file = new File(context.getCacheDir(), "playlist_data");

        FileOutputStream output = new FileOutputStream(file);

        // Copies in 16 KB chunks until read returns -1 at end of stream; the finally block closes
        // both streams even if a read or write throws.
        byte data[] = new byte[16384];
        int count;
        try {
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
        } finally {
            input.close();
            output.close();
        }

        PlaylistParser parser = null;


        // Checks m3u first, so a URL containing both substrings is parsed as M3U.
        if (providedUrl.contains("m3u"))
            parser = new M3uParser(file);
        else if (providedUrl.contains("pls"))
            parser = new PlsParser(file);

        // Only the first entry is returned; an empty list from the parser makes get(0) throw
        // IndexOutOfBoundsException.
        return parser.getUrls().get(0);
    }

    /*------------- Generic loading functions ----------------------*/

    public static Station loadStationJSON(String inputStr) throws JSONException {

        JSONObject rootObj;
        Log.i(TAG, "About to parse " + inputStr);

        isFirstDivider = true;

        // Malformed input is logged and gives null instead of a JSONException, so callers must
        // check for null. JSONExceptions from missing required keys further down still propagate.
        try {
            rootObj = new JSONObject(inputStr);
        } catch (JSONException ex) {
            Log.i(TAG, "Failed to parse json! " + ex.getMessage());

            return null;
        }

        for (int x = 0; x < rootObj.length(); x++) {

            JSONObject stationObj = rootObj.optJSONObject("station");

            curStation.setName(stationObj.optString("name"));
            // optString converts either a JSON string or a number; a missing id gives an empty
            // string, and parseInt then throws NumberFormatException.
            curStation.setId(Integer.parseInt(stationObj.optString("id")));

            if(stationObj.has("pre-roll")) {
                curStation.setPrerollEnabled(true);

                curStation.setPreroll(stationObj.optJSONObject("pre-roll"));
            } else {
                curStation.setPrerollEnabled(false);
            }

            // bottom-ad is required: when it is absent, optJSONObject returns null and this line
            // throws NullPointerException. getBoolean throws JSONException if enabled is missing.
            if(stationObj.optJSONObject("bottom-ad").getBoolean("enabled")) {
                curStation.setAdsEnabled(true);
                curStation.setAdUrl(stationObj.optJSONObject("bottom-ad").optString("url"));
            } else {
                curStation.setAdsEnabled(false);
            }

            if(stationObj.has("od-bar") && stationObj.optJSONObject("od-bar").optString("progress").length() > 0) {
                curStation.setProgressBarColor(stationObj.optJSONObject("od-bar").optString("progress"));
            }

            if(stationObj.has("custom-ads")) {
                curStation.setCustomAdsEnabled(stationObj.optBoolean("custom-ads", false));
            }

            if(stationObj.has("custom-ads-properties")) {
                curStation.setCustomAdsProperties(stationObj.optJSONObject("custom-ads-properties"));
            }

            if(stationObj.has("google-analytics")) {
                Log.i("Analytics", "Analytics, found preroll object");
                if(stationObj.optJSONObject("google-analytics").has("client")) {
                    Log.i("Analytics", "Analytics, found client object");
                    Log.i("Analytics", "Analytics, Dispatch Period: " + stationObj.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period") + ". Tracking ID: " + stationObj.optJSONObject("google-analytics").optJSONObject("client").optString("id"));
                    // A tracking id is stored only when it is non-empty and the dispatch period is
                    // non-zero. A missing dispatch-period has already thrown JSONException in the
                    // log line above.
                    if(stationObj.optJSONObject("google-analytics").optJSONObject("client").optString("id").length() > 0 && stationObj.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period") != 0) {
                        curStation.setStationGATracking(stationObj.optJSONObject("google-analytics").optJSONObject("client").optString("id"));
                        curStation.setGaClientDispatchPeriod(stationObj.optJSONObject("google-analytics").optJSONObject("client").getInt("dispatch-period"));
                    }
                }

                if(stationObj.optJSONObject("google-analytics").has("development")) {
                    Log.i("Analytics", "Analytics, found development object");
                    Log.i("Analytics", "Analytics, Dispatch Period: " + stationObj.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period") + ". Tracking ID: " + stationObj.optJSONObject("google-analytics").optJSONObject("development").optString("id"));
                    if(stationObj.optJSONObject("google-analytics").optJSONObject("development").optString("id").length() > 0 && stationObj.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period") != 0) {
                        curStation.setDebugGATracking(stationObj.optJSONObject("google-analytics").optJSONObject("development").optString("id"));
                        curStation.setGaDevelopmentDispatchPeriod(stationObj.optJSONObject("google-analytics").optJSONObject("development").getInt("dispatch-period"));
                    }
                }
            } else {
                // make sure all tracking stuff is blank, just in case of repeated loads
                curStation.setStationGATracking("");
                curStation.setGaClientDispatchPeriod(0);
                curStation.setDebugGATracking("");
                curStation.setGaDevelopmentDispatchPeriod(0);
            }

            curStation.setDescription(stationObj.optString("description"));


            if (stationObj.has("top-bar")) {
                curStation.setRadioAccentColour(stationObj.getJSONObject("top-bar").optString("background"));
                curStation.setNavTitleColour(stationObj.getJSONObject("top-bar").optString("text"));
            }

            // nav is required here and again below, because getJSONObject throws if it is missing.
            // An empty selected-background keeps the previous colour.
            if (stationObj.getJSONObject("nav").optString("selected-background").length() > 0)
                curStation.setNavSelectedColour(stationObj.getJSONObject("nav").optString("selected-background"));

            if(stationObj.has("station-select-url")) {
                curStation.setStationPromptEnabled(true);

                curStation.setStationPromptUrl(stationObj.optString("station-select-url"));
            } else {
                curStation.setStationPromptEnabled(false);
            }

            // Entries with class "top" are collected into a fresh array, and a "lockscreen" entry
            // sets the lock-screen image instead, so the last one wins. The logos array and each
            // entry's class are required.
            JSONArray logos       = stationObj.optJSONArray("logos");
            JSONArray getlogos    = new JSONArray();

            for (int i = 0; i < logos.length(); i++) {
                if (logos.getJSONObject(i).getString("class").equals("top")) {
                    getlogos.put(logos.getJSONObject(i));
                } else if (logos.getJSONObject(i).getString("class").equals("lockscreen")) {
                    // lockscreen images special case (same as standard logos but marked differently)
                    curStation.setLockScreenImage(logos.getJSONObject(i).getString("url"));
                }
            }

            curStation.setLogoArray(getlogos);

            curStation.setStationRemembered(stationObj.optBoolean("remember-station"));

            JSONArray stream = stationObj.getJSONArray("stream");
            curStation.setStreams(stream);

            for (int i = 0, length = stationObj.getJSONArray("stream").length(); i < length; i++) {
                Log.i(TAG, "stream number " + (i + 1) + " is: " + stream.getJSONObject(i).optString("url"));
            }

            // The first stream becomes the default stream URL; an empty stream array makes
            // getJSONObject(0) throw JSONException.
            curStation.setStreamURL(stream.getJSONObject(0).optString("url"));

            JSONObject nav    = stationObj.getJSONObject("nav");
            curStation.setNavColour(nav.optString("background"));
            JSONArray menu    = nav.getJSONArray("groups");
            curStation.setNavigation(menu);
            // The homepage is groups[0].items[0].url; an empty group or item list throws
            // JSONException.
            curStation.setHomepageURL(menu.getJSONObject(0).getJSONArray("items").getJSONObject(0).optString("url"));

            if(stationObj.has("api-url")) {
                curStation.setApiUrl(stationObj.getString("api-url"));
            }
        }
        return curStation;
    }
}
