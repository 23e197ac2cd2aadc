package com.ixtatia.mobile.app;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtatia.mobile.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void unreachableStationShowsItsError() throws Exception {
        String closed = AppRun.closedUrl();
        AppRun.pointAt(closed + "station.json", closed);
        AppRun.launch();
        assertTrue(AppRun.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals("Could not load station info, check your connection and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsItsError() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRun.launch();
        assertEquals("Could not connect to network. Check that you are connected and try again.", ShadowToast.getTextOfLatestToast());
    }
}
