/*
 * Keeps one instance of each service class in a map until endDevice stops Streamer and clears the
 * map. A device delivers start requests to services on its own, but here they wait until pump
 * hands them over. runUntil repeatedly pumps, checks its condition and sleeps 20 ms, measured
 * against the wall clock.
 */
package host;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.CurrentBasicStationInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: the parts of an Android device that Robolectric leaves to the caller. It launches the app
 * as the launcher does, creates, binds and starts the app's services as the system would, and runs the
 * main looper while the app's background work goes on.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter is shared by all services, whereas Android numbers start requests separately for
     * each service.
     */
    private static int startId;
    private static Application servicesApp;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app at a station through its own settings, read before the resource defaults. */
    public static void pointAt(String stationUrl, String baseUrl, String guid) {
        app().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("stationUrl", stationUrl).putString("stationBaseUrl", baseUrl).putString("guid", guid).commit();
        // a new process starts from the settings: the app's in-memory station of an earlier run is gone
        CurrentBasicStationInfo.Companion.getInstance().setNewBaseUrl(baseUrl, false, app());
        CurrentBasicStationInfo.Companion.getInstance().setCurrentStationGuid(guid, false, app());
    }

    /** A Wi-Fi connection, which the app counts as fast. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static ActivityController<MainActivity> launch() {
        endDevice(); // a new start: the app's last process, and the stream it played, are gone
        bindable(Streamer.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The running instance of a service, created as the system creates it on the first start or bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        if (servicesApp != app()) { // a new device: its services start afresh
            endDevice();
            servicesApp = app();
            // the device's alarm tone, a minute long
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * The device goes away: its stream stops, so its player's late events (posted to the one main looper) and
     * the broadcasts they make (sent to whichever device is current) cannot reach the next test. Each test that
     * starts a station server calls this before the server stops, as a lost server fails the loading player;
     * a new start of the app, or a new device, ends the last one too.
     */
    public static void endDevice() {
        ServiceController<? extends Service> streamer = services.get(Streamer.class.getName());
        if (streamer != null) ((Streamer) streamer.get()).stopPlaying();
        services.clear();
    }

    /** Lets bindService reach the service's own binder. */
    public static void bindable(Class<? extends Service> type) {
        Service service = service(type);
        Intent intent = new Intent(app(), type);
        // onBind runs here, at launch and with a plain intent, before any client binds; a device
        // calls it only when the first client binds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type), service.onBind(intent));
    }

    /** Runs what is due on the main looper and hands started services their intents. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            if (component == null) continue;
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                service(type);
                ((ServiceController<Service>) (ServiceController<?>) services.get(type.getName()))
                        .withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + component, e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fires the next alarm the app set in AlarmManager, as the system does when it is due. */
    public static void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        pump();
    }

    /** Runs the device until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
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
