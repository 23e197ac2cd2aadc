/*
 * Where a user would choose, it always accepts the latest alert with its positive button. It draws
 * the screen at a fixed 1080 by 1920 pixels rather than at a device's own size. A wait that times
 * out counts as no failure, so the report prints whatever has loaded by then.
 */
package host;

import android.app.NotificationManager;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.entity.Station;
import com.ixtatia.mobile.service.Streamer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: what a phone's launcher does when the user taps the app. It points the app at the station
 * given by the system properties "station" and "guid" (through the app's own settings), starts MainActivity, runs the
 * device until the station has loaded and the stream plays, then prints what the screen shows and saves a
 * screenshot. Run with: java ... host.Launcher (see stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station");
        Host.pointAt(station + "station.json", station + "api/", System.getProperty("guid", ""));
        Host.wifi();
        MainActivity activity = Host.launch().get();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || stationOf(activity) != null, 15000);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + shadowOf(prompt).getTitle() + " - " + shadowOf(prompt).getMessage() + " [OK]");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                || (stationOf(activity) != null && Host.service(Streamer.class).isPlaying()), 30000);
        Host.runUntil(() -> false, 2000);

        Station loaded = stationOf(activity);
        System.out.println("Station: " + (loaded == null ? "(none)" : loaded.getName()));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        if (drawer != null && drawer.getAdapter() != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                Object item = drawer.getAdapter().getItem(i);
                if (item instanceof NavItem && ((NavItem) item).getName() != null) items.append(" | ").append(((NavItem) item).getName());
            }
            System.out.println("Drawer:" + items);
        }
        WebView web = activity.findViewById(R.id.webView);
        if (web != null) System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Player: " + text(activity, R.id.compactProgramNameTextView) + " - " + text(activity, R.id.compactTitleArtistTextView));
        System.out.println("Playing: " + Host.service(Streamer.class).isPlaying());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            System.out.println("Notification: " + n.getNotification().extras.getCharSequence("android.title")
                    + " - " + n.getNotification().extras.getCharSequence("android.text"));
        }

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "screenshots/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Station stationOf(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("currentStation");
            field.setAccessible(true);
            return (Station) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
