/*
 * Launches MainActivity under three network states and checks the toast each one shows and whether
 * the screen stays open. A closed local port stands for an unreachable station, a null active
 * network for no network, and a disconnected Wi-Fi info for a start while offline.
 */
package com.ixtatia.mobile.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void unreachableStationShowsItsError() throws Exception {
        String closed;
        // Closing the socket at once frees the port, so connections to it are refused and the
        // config request fails fast.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        Host.pointAt(closed + "station.json", closed, "");
        Host.launch();
        // The load runs in the background, so runUntil waits up to 15 seconds for the toast.
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals("Could not load station info, check your connection and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsItsError() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Host.launch().get();
        // The no-network toast is already shown when launch returns, with no looper idling needed.
        assertEquals("Could not connect to network. Check that you are connected and try again.", ShadowToast.getTextOfLatestToast());
        // A full back press, down then up, is what finishes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void networkChangeAfterADisconnectedStartShowsNothing() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = Host.launch().get();
        // A connectivity broadcast while the network is still disconnected must not finish the
        // screen.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump();
        assertFalse(main.isFinishing());
    }
}
