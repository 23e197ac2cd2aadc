/*
 * Static helpers with no shared state. They pick a stream or image from JSON arrays, read and set
 * the music volume, report battery and ringer state, download images and save them to private
 * storage, tint and rasterise drawables, and judge how bright a colour is. Each takes a Context or
 * plain data and returns a result. downloadRemoteImage hands its bitmap to saveToStorage, which is
 * the only call between these methods.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationHelper {
    /**
     * Tracks the lowest and highest bitrate in one pass with strict comparisons, so ties keep the
     * earlier entry. For bitrates 64, 128 and 32 it returns the 128 URL when highestQuality is
     * true, and the 32 URL otherwise. An empty array returns null, and because highest starts at
     * 0, a best stream needs a positive bitrate.
     */
    public static String getBestStream(JSONArray streams, Boolean highestQuality) throws JSONException
    {
        int lowest = Integer.MAX_VALUE;
        int highest = 0;
        String bestStream = null, worstStream = null;
        for (int i = 0; i < streams.length(); i++) {
            //check if it is lower than previous detections
            if (streams.getJSONObject(i).getInt("bitrate") < lowest) {
                lowest = streams.getJSONObject(i).getInt("bitrate");
                worstStream = streams.getJSONObject(i).getString("url");
            }
            //check if it is higher than previous detections
            if (streams.getJSONObject(i).getInt("bitrate") > highest) {
                highest = streams.getJSONObject(i).getInt("bitrate");
                bestStream = streams.getJSONObject(i).getString("url");
            }
        }
        return (highestQuality) ?bestStream:worstStream;
    }

    /**
     * Up to 1200 the offset is 20% of the width (1000 gives 200). Above that it is width minus 500
     * (1500 gives 1000), so the offset jumps from 240 at 1200 to 701 at 1201.
     */
    public static int getMenuOffset(int width){
        int menuOffset;

        if (width<=1200) {
            menuOffset = (int) Math.round(((double)width) * 0.2);
        } else {
            menuOffset = width - 500;
        }
        return menuOffset;
    }

    /**
     * Returns "value" and "max" for the music stream, for example 7 and 15.
     */
    public static JSONObject getMediaVolume(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        JSONObject vol = new JSONObject();
        try{
            vol.put("value", am.getStreamVolume(AudioManager.STREAM_MUSIC));
            vol.put("max", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } catch (JSONException e){
            vol.optString("error", e.getMessage());
            e.printStackTrace();
        }
        return vol;
    }

    public static String downloadRemoteImage(Context ctx, String url, String outputFilename) throws IOException {
        Bitmap bitmap = null;
        Log.i(StationHelper.class.getSimpleName(), "Downloading remote image: " + url);
        // Glide fits the image into a 500x500 target. get() blocks the calling thread until
        // loading ends, and either failure is rethrown as an IOException.
        FutureTarget<Bitmap> futureTarget = Glide.with(ctx)
                .load(url)
                .asBitmap()
                .into(500, 500);
        try {
            bitmap = futureTarget.get();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted downloading " + url, e);
        } catch (ExecutionException e) {
            throw new IOException("Could not download " + url, e);
        }

        return saveToStorage(ctx, bitmap, outputFilename, Bitmap.CompressFormat.JPEG);
    }

    public static void setMediaVolume(Context ctx, double newVolume) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // newVolume is a fraction of the maximum: with max 15, 0.5 gives round(7.5) = 8.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)Math.round((newVolume/1.0)*max), AudioManager.FLAG_PLAY_SOUND);
    }

    public static float getBatteryLevel(Context ctx) {
        // Passing a null receiver returns the sticky battery intent once without registering
        // anything.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level is unavailable.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // A level of 45 on a scale of 100 gives 45.0, so the result is a percentage, not a
        // fraction.
        return ((float) level / (float) scale) * 100.0f;
    }

    public static Boolean isDeviceSilent(Context ctx){
        AudioManager mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        Boolean isSilent = false;
        // Vibrate counts as silent; any other mode leaves the result false.
        switch( mAudioManager.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                isSilent = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isSilent = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                isSilent = false;
                break;
        }

        return isSilent;
    }

    public static String getBatteryState(Context ctx){
        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        String state = "unknown";
        // NOT_CHARGING is reported as discharging. Statuses not listed here, including the -1
        // default, stay unknown.
        switch (status)
        {
        case BatteryManager.BATTERY_STATUS_UNKNOWN:
            state = "unknown";
            break;
        case BatteryManager.BATTERY_STATUS_CHARGING:
            state = "charging";
            break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            state = "discharging";
            break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            state = "discharging";
            break;
        case BatteryManager.BATTERY_STATUS_FULL:
            state = "full";
            break;
        }
        return state;
    }
    /**
     * Scales are strings parsed as floats. An exact match returns at once; otherwise the smallest
     * absolute difference wins, and ties keep the earlier entry. For example, ideal 2 with scales
     * 1.5 and 3 picks 1.5. An empty array leaves currentScale at -1, so the last lookup throws a
     * JSONException.
     */
    public static String getSuitableImageUrl(float ideal, JSONArray images) throws JSONException {
        int currentScale = -1;
        float currentDiff = Float.MAX_VALUE;
        for (int i = 0; i < images.length(); i++) {
            if (Float.parseFloat(images.getJSONObject(i).getString("scale")) == ideal){
                //we've found the perfect image
                return images.getJSONObject(i).getString("url");
            }
            else {
                //find out if it's a better match
                if (Math.abs(ideal - Float.parseFloat(images.getJSONObject(i).getString("scale"))) < currentDiff) {
                    currentScale = i;
                    currentDiff = Math.abs(ideal - Float.parseFloat(images.getJSONObject(i).getString("scale")));
                }
            }
        }
        return images.getJSONObject(currentScale).getString("url");
    }
    public static String saveToStorage(Context ctx, Bitmap bmp, String fileName, Bitmap.CompressFormat format) throws IOException {
        // Writes into the app's private files directory, and the returned file URI points at that
        // same path. Closing the buffered stream also closes fos.
        FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            // Quality is fixed at 100; lossless PNG ignores the quality value.
            bmp.compress(format, 100, bos);
            bos.flush();
        } finally {
            bos.close();
        }

        return Uri.fromFile(new File(ctx.getFilesDir() + "/" + fileName)).toString();
    }
    public static Drawable tintDrawable(Drawable drawable, String colour) {
        if(drawable != null) {
            // SRC_ATOP paints the colour only over the drawable's opaque pixels, so its shape is
            // kept. The filter is set on the drawable passed in. A null drawable is returned
            // unchanged.
            drawable.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    //Utility method to convert a drawable to bitmap
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the bitmap the drawable already holds, without any drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = null;
        // Other drawables are drawn at their intrinsic size into a new ARGB_8888 bitmap, so they
        // need a positive intrinsic width and height.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    public static Boolean isColourLightEnough(String rgb) {
        double threshold = 60;
        //check luminance - if it's too dark, return false.
        //0.2126 * R + 0.7152 * G + 0.0722 * B
        int rgbColour = Color.parseColor(rgb);
        int red = Color.red(rgbColour);
        int green = Color.green(rgbColour);
        int blue = Color.blue(rgbColour);
        // Channels run from 0 to 255 and the weights sum to 1, so luminance also runs from 0 to
        // 255. #808080 gives 128, which is light enough, while #000080 gives about 9.2, which is
        // not.
        double luminance = (0.2126 * red + 0.7152 * green + 0.0722 * blue);
        Log.i("Luminance", "Luminance of " + rgb + " is " + luminance);
        if (luminance > threshold)
            return true;
        else
            return false;


    }
}
