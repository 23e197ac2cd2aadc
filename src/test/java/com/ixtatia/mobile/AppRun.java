package com.ixtatia.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixtatia.mobile.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app the way the launcher does and runs its main looper while its background work goes on. */
public final class AppRun {
    private AppRun() {}

    /** Points the app at a station through its own settings, read before the resource defaults. */
    public static void pointAt(String stationUrl, String baseUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("stationUrl", stationUrl).putString("stationBaseUrl", baseUrl).commit();
    }

    /** An address on this machine where nothing listens. */
    public static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
