/*
 * Drives the messaging features end to end under Robolectric against a local station server. It
 * opens the messaging bottom sheet from the toolbar, checks each row's icon and the intent that
 * row fires, then runs the direct, audio and photo message screens and inspects what the server
 * stored. Most tests go through openSheet, which starts the server, points the app at it, launches
 * MainActivity and waits for the messaging menu item. open then clicks a row and builds the screen
 * from the captured intent. The fields s, launched and main are set by openSheet or by a test
 * directly, and stopServer tears everything down after each test.
 */
package com.ixtatia.mobile.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Null until a test starts a server; stopServer checks for null so tests that never start one
     * still tear down.
     */
    private StationServer s;
    /**
     * Kept beside main so a test can recreate the activity and replace main with the new instance.
     */
    private ActivityController<MainActivity> launched;
    private MainActivity main;

    /**
     * Runs after every test, failed ones included, so no server or device state carries into the
     * next test.
     */
    @After
    public void stopServer() {
        Host.endDevice();
        if (s != null) s.stop();
    }

    /** The app started against the station server until radio info shows the messaging item; the sheet's rows. */
    private RecyclerView openSheet() throws Exception {
        // The server's URLs and guid are always read back from s afterwards rather than
        // hard-coded.
        s = StationServer.start(0);
        Host.pointAt(s.stationUrl(), s.apiUrl(), s.guid());
        Host.wifi();
        launched = Host.launch();
        main = launched.get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Both checks are needed because the item can exist in the menu while still hidden; the
        // wait fails the test after its limit.
        assertTrue(Host.runUntil(() -> toolbar.getMenu().findItem(R.id.menu_messaging) != null
                && toolbar.getMenu().findItem(R.id.menu_messaging).isVisible(), 20000));
        // Calls the activity's menu handler directly, as a toolbar tap would, then pumps so the
        // sheet fragment is committed before it is looked up.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_messaging));
        Host.pump();
        // The sheet is found by its "messaging" tag; the cast fails if a different fragment holds
        // that tag.
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("messaging");
        RecyclerView rows = sheet.getDialog().findViewById(R.id.messagingRecyclerView);
        // A RecyclerView creates child views only during layout, so without this measure and
        // layout getChildAt would return null; the height bound of 1920 has to leave room for all
        // seven rows the tests index.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        return rows;
    }

    /** The screen a row opens, started as Android starts it. */
    private <T extends Activity> T open(RecyclerView rows, int row, Class<T> type) {
        // The click only records the intent in the shadow application; getNextStartedActivity
        // removes the oldest recorded intent, so each click must be paired with one read.
        rows.getChildAt(row).performClick();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume with the very intent the app built, so its extras
        // reach the screen as they would on a device.
        T activity = Robolectric.buildActivity(type, started).setup().get();
        Host.pump();
        return activity;
    }

    /**
     * The tests read form validation through this item's enabled state.
     */
    private static MenuItem send(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_send);
    }

    /**
     * Registers a made-up activity for the intent with the shadow package manager, so the intent
     * resolves when the call, email and SMS rows are clicked.
     */
    private static void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.handler";
        info.activityInfo.name = "device.handler.Main";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * filterEquals compares action, data, type, component and categories but not extras, so any
     * extras have to be checked separately.
     */
    private static void assertStarted(Intent expected) {
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(started + " is not " + expected, expected.filterEquals(started));
    }

    @Test
    public void sheetHasOneRowPerInteractionAndEachTypeGoesWhereItsCodeSends() throws Exception {
        RecyclerView rows = openSheet();
        // One row per interaction, in the order text, photo, audio, call, email, SMS, tweet; the
        // indices below rely on this order.
        assertEquals(7, rows.getChildCount());
        int[] icons = {R.drawable.ic_message_gray_24dp, R.drawable.ic_camera_gray_24dp, R.drawable.ic_mic_gray_24dp,
                R.drawable.ic_call_gray_24dp, R.drawable.ic_email_gray_24dp, R.drawable.ic_sms_gray_24dp, R.drawable.ic_twitter_gray_24dp};
        for (int i = 0; i < 7; i++) {
            MessagingItemViewHolder holder = (MessagingItemViewHolder) rows.getChildViewHolder(rows.getChildAt(i));
            // Drawables are compared by the resource id they were created from, because two loads
            // of the same icon are different objects.
            assertEquals(shadowOf(Host.app().getDrawable(icons[i])).getCreatedFromResId(), shadowOf(holder.getIconImage().getDrawable()).getCreatedFromResId());
        }
        assertEquals("Send a photo", ((TextView) rows.getChildAt(1).findViewById(R.id.textMessage)).getText().toString());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+441632960001", null));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "studio@harbour.invalid", null));
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+441632960002", null));
        handles(dial);
        handles(mail);
        handles(sms);

        // Every click is followed at once by its read, so each queued intent is matched to the row
        // that produced it.
        rows.getChildAt(0).performClick();
        Intent text = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(DirectMessageActivity.class.getName(), text.getComponent().getClassName());
        // The direct screen receives the full endpoint, built by appending "messages/direct" to
        // the server's API URL.
        assertEquals(s.apiUrl() + "messages/direct", text.getStringExtra("url"));
        rows.getChildAt(1).performClick();
        // The photo row starts a chooser for a result from main, so its intent is queued on the
        // activity's shadow and not on the application's.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        rows.getChildAt(2).performClick();
        Intent audio = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(AudioMessageActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("Your recording may be played on air.", audio.getStringExtra("consentCopy"));
        rows.getChildAt(3).performClick();
        assertStarted(dial);
        rows.getChildAt(4).performClick();
        // The email intent is read by hand instead of through assertStarted, because the subject
        // is an extra and filterEquals ignores extras.
        Intent mailed = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(mail.filterEquals(mailed));
        assertEquals("Message from the app", mailed.getStringExtra(Intent.EXTRA_SUBJECT));
        rows.getChildAt(5).performClick();
        assertStarted(sms);
        rows.getChildAt(6).performClick();
        assertStarted(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/intent/tweet?url=harbourradio&text=Hello Harbour Radio!")));
    }

    @Test
    public void directMessageSendsOnlyWithNameAndMessageAndClosesOnSuccess() throws Exception {
        // Row 0 is the direct message row.
        DirectMessageActivity screen = open(openSheet(), 0, DirectMessageActivity.class);
        MenuItem send = send(screen);
        // Send starts disabled and stays disabled with only a name; it enables only once both the
        // name and the message are non-empty.
        assertFalse(send.isEnabled());
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
        assertFalse(send.isEnabled());
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Play more sea shanties");
        assertTrue(send.isEnabled());
        screen.onOptionsItemSelected(send);
        // Finishing is the sign that the send succeeded; the toast is checked only after that.
        assertTrue(Host.runUntil(screen::isFinishing, 10000));
        assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
        // Each test starts its own server, so the first stored message is the one this screen
        // sent.
        StationServer.Message kept = s.messages().get(0);
        assertEquals("direct", kept.kind);
        assertEquals("Ann", kept.fields.get("name"));
        assertEquals("Play more sea shanties", kept.fields.get("message"));
        assertEquals(s.guid(), kept.fields.get("station_guid"));
        // Only the presence of the key is checked, not its value.
        assertFalse(kept.fields.get("api_key").isEmpty());
    }

    @Test
    public void directMessageFailureToastsAndKeepsTheForm() throws Exception {
        s = StationServer.start(0);
        Host.pointAt(s.stationUrl(), s.apiUrl(), s.guid());
        String closed;
        // ServerSocket(0) takes a free port and closes it when the try block ends, leaving a URL
        // on which nothing should be listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/messages/direct";
        }
        // Two failures are tried in turn: a connection that fails and a path the server does not
        // serve.
        for (String url : Arrays.asList(closed, s.apiUrl() + "messages/nowhere")) {
            // Clearing toasts each round keeps the null check below from matching the previous
            // round's toast.
            ShadowToast.reset();
            DirectMessageActivity screen = Robolectric.buildActivity(DirectMessageActivity.class,
                    DirectMessageActivity.Companion.newIntent(url, Host.app())).setup().get();
            Host.pump();
            ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
            ((EditText) screen.findViewById(R.id.messageEditText)).setText("Hello");
            screen.onOptionsItemSelected(send(screen));
            // The first toast after sending must be the failure text, and the screen, its send
            // item and its fields must stay usable.
            assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
            assertEquals("Your message could not be sent. Please try again", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            assertTrue(send(screen).isEnabled());
            assertTrue(screen.findViewById(R.id.nameEditText).isEnabled());
        }
        // Neither failed attempt stored anything on the server.
        assertTrue(s.messages().isEmpty());
    }

    @Test
    public void audioMessageRecordsPlaysDeletesAndSendsMultipart() throws Exception {
        // The voice button is exercised as if the user had already granted recording.
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The shadow MIME map starts without this mapping; the "audio/aac" file type checked at
        // the end depends on it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
        RecyclerView rows = openSheet();
        // Only alert dialogs are answered, each with its positive button.
        for (Dialog prompt : ShadowDialog.getShownDialogs()) { // the notifications prompt, then the station plays
            if (prompt instanceof AlertDialog) ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Streamer streamer = Host.service(Streamer.class);
        // The stream has to be playing before recording starts, so that the pause at the first
        // voice click can be seen.
        assertTrue(Host.runUntil(streamer::isPlaying, 30000));
        AudioMessageActivity screen = open(rows, 2, AudioMessageActivity.class);
        MenuItem send = send(screen);
        View voice = screen.findViewById(R.id.voiceButton);
        View play = screen.findViewById(R.id.playButton);
        View delete = screen.findViewById(R.id.deleteButton);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
        assertFalse(send.isEnabled());

        // The fixed seed gives the same 4096 bytes on every run, and they are compared byte for
        // byte with what the server stores.
        byte[] sound = new byte[4096];
        new Random(7).nextBytes(sound);
        // Each voice click toggles recording: the first click starts it and the second stops it.
        voice.performClick();
        assertFalse(streamer.isPlaying()); // the radio pauses while recording
        // The recorder is taken from the voice view itself, so the path and format checked are the
        // ones the app configured.
        MediaRecorder recorder = recorderOf(voice);
        String path = shadowOf(recorder).getOutputPath();
        assertEquals(new File(screen.getExternalCacheDir(), "AudioCache/audio.aac").getAbsolutePath(), path);
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, shadowOf(recorder).getOutputFormat());
        Files.write(new File(path).toPath(), sound); // what the microphone would have written
        voice.performClick();
        // Stopping with a name already entered enables play, delete and send together.
        assertTrue(play.isEnabled() && delete.isEnabled() && send.isEnabled());

        // The shadow media player needs media info registered for the file's data source before it
        // can play it; here 3000 is the duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        // Delete removes the recorded file and returns all three controls to disabled.
        delete.performClick();
        assertFalse(new File(path).exists());
        assertFalse(play.isEnabled() || delete.isEnabled() || send.isEnabled());

        // A second recording goes to the same path and is the one that gets sent.
        voice.performClick();
        Files.write(new File(path).toPath(), sound);
        voice.performClick();
        screen.onOptionsItemSelected(send);
        assertTrue(Host.runUntil(screen::isFinishing, 10000));
        // onStop is called by hand, and only after it the radio is expected to be playing again.
        screen.onStop();
        assertTrue(streamer.isPlaying());
        StationServer.Message kept = s.messages().get(0);
        assertEquals("audio", kept.kind);
        // The multipart file keeps the recorder's file name, and its content type comes from the
        // extension mapping set up at the start.
        assertEquals("audio.aac", kept.fileName);
        assertEquals("audio/aac", kept.fileType);
        assertArrayEquals(sound, kept.file);
        assertEquals("Ann", kept.fields.get("name"));
        assertEquals(s.guid(), kept.fields.get("station_guid"));
        // The client guid is only checked to be non-empty.
        assertFalse(kept.fields.get("submitting_client_guid").isEmpty());
    }

    @Test
    public void audioMessageStillRecordsAfterTheScreenIsRecreated() throws Exception {
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The screen is built straight from newIntent without the sheet, and no send is made, so
        // the URL is never contacted.
        ActivityController<AudioMessageActivity> controller = Robolectric.buildActivity(AudioMessageActivity.class,
                AudioMessageActivity.Companion.newIntent("http://127.0.0.1:9/api/messages/audio", "On air", false, Host.app())).setup();
        // recreate returns the new instance, so every view found after this line belongs to the
        // recreated screen.
        AudioMessageActivity screen = controller.recreate().get(); // the device is rotated
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
        View voice = screen.findViewById(R.id.voiceButton);
        voice.performClick();
        // The recorder read here is the one held by the new voice view, which shows that recording
        // was set up again after recreation.
        Files.write(new File(shadowOf(recorderOf(voice)).getOutputPath()).toPath(), new byte[]{1, 2, 3});
        voice.performClick();
        assertTrue(screen.findViewById(R.id.playButton).isEnabled() && send(screen).isEnabled());
    }

    /**
     * getDeclaredField looks only at the exact runtime class of the view and not at its
     * superclasses, and it throws NoSuchFieldException if the field is renamed.
     */
    private static MediaRecorder recorderOf(View voice) throws Exception {
        java.lang.reflect.Field field = voice.getClass().getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(voice);
    }

    /** A JPEG of the given size with an EXIF orientation; noise (each channel full or off) makes it large. */
    private static File photo(int width, int height, boolean noise) throws Exception {
        // With noise, each pixel is opaque with every channel fully on or fully off, which JPEG
        // compresses poorly; without noise, every pixel has one opaque colour and the file stays
        // small.
        int[] pixels = new int[width * height];
        Random random = new Random(3);
        for (int i = 0; i < pixels.length; i++) pixels[i] = noise ? 0xff000000 | (random.nextBoolean() ? 0xff0000 : 0) | (random.nextBoolean() ? 0xff00 : 0) | (random.nextBoolean() ? 0xff : 0) : 0xff3366cc;
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Bitmap.compress writes no EXIF, so the orientation is added to the saved file
        // afterwards, which lets the test check that resizing keeps it.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoMessageResizesKeepsOrientationAndSendsMultipart() throws Exception {
        // Maps the extension so the photo is sent as image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        RecyclerView rows = openSheet();
        // The content URI is registered with the bytes of a 400 by 300 photo, so the app can read
        // it through the content resolver.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(Host.app().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(photo(400, 300, false).toPath())));
        rows.getChildAt(1).performClick();
        // Feeds the chooser's own intent back to main with the picked URI, as the picker would;
        // main is then expected to start the photo screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        PhotoMessageActivity screen = Robolectric.buildActivity(PhotoMessageActivity.class, started).setup().get();
        Host.pump();

        File resized = new File(screen.getCacheDir(), "image.jpg");
        // inJustDecodeBounds reads the size from the file header without decoding the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getAbsolutePath(), bounds);
        // The 400 by 300 source comes out 3000 wide, and the height is scaled by the same factor
        // of 7.5, giving 2250 and keeping the 4:3 shape.
        assertEquals(3000, bounds.outWidth);
        assertEquals(2250, bounds.outHeight);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(resized.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The resized bytes are taken before sending so they can be compared with the stored file,
        // since the file is gone after a successful send.
        byte[] sent = Files.readAllBytes(resized.toPath());

        MenuItem send = send(screen);
        assertFalse(send.isEnabled());
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Sunset at the pier");
        assertTrue(send.isEnabled());
        screen.onOptionsItemSelected(send);
        assertTrue(Host.runUntil(screen::isFinishing, 15000));
        StationServer.Message kept = s.messages().get(0);
        assertEquals("photo", kept.kind);
        assertEquals("image/jpeg", kept.fileType);
        assertArrayEquals(sent, kept.file);
        assertEquals("Sunset at the pier", kept.fields.get("message"));
        assertEquals(s.guid(), kept.fields.get("station_guid"));
        assertFalse(resized.exists());
    }

    @Test
    public void photoPickedWhileTheAppIsRecreatedStillOpensThePhotoScreen() throws Exception {
        RecyclerView rows = openSheet();
        rows.getChildAt(1).performClick();
        // The chooser intent is captured from the first instance before recreation, and its result
        // is then delivered to the new one.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        main = launched.recreate().get(); // the picker rotated the device
        Uri picked = Uri.parse("content://media/external/images/media/43");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(new ComponentName(Host.app(), PhotoMessageActivity.class), started.getComponent());
        // The result must still reach the new instance and open the photo screen with the photo
        // endpoint.
        assertEquals(s.apiUrl() + "messages/photo", started.getStringExtra("url"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoOfFiveMegabytesOrMoreIsRefused() throws Exception {
        s = StationServer.start(0);
        Host.pointAt(s.stationUrl(), s.apiUrl(), s.guid());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // A 3000 by 2700 noise image; the cached copy must come to at least 5 * 1024 * 1024 =
        // 5,242,880 bytes, which the assertion below checks first.
        Uri picked = Uri.fromFile(photo(3000, 2700, true));
        PhotoMessageActivity screen = Robolectric.buildActivity(PhotoMessageActivity.class,
                PhotoMessageActivity.Companion.newIntent(picked, s.apiUrl() + "messages/photo", Host.app())).setup().get();
        Host.pump();
        long size = new File(screen.getCacheDir(), "image.jpg").length();
        assertTrue(size + " bytes", size >= 5 * 1024 * 1024);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Ann");
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Noise");
        screen.onOptionsItemSelected(send(screen));
        // The condition never holds, so this only pumps for the full limit and gives any upload
        // time to happen; its result is ignored.
        Host.runUntil(() -> false, 500);
        // The refusal shows as a toast, and the screen stays open with nothing stored on the
        // server.
        assertEquals("That image is too big. Please choose one under 5 MB", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(s.messages().isEmpty());
    }
}
