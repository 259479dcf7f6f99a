/*
 * Checks that choosing the ringtone, notification or alarm entry of a track's context menu ends
 * with that track's bytes inserted into the media store and named in the matching system setting.
 * A local HttpServer on a free port serves the bytes of remote tracks, and external storage is
 * mounted and storage permission granted before each test so the plain path works. setsSound
 * follows one choice from the screen through SetRingtoneService, reading back the insert, the
 * bytes written to it, the setting and the broadcast. The other tests take away one condition at a
 * time, such as write-settings access, storage permission, storage, telephony or a readable track,
 * and check that the screen or the service refuses.
 */
package com.valdedor.bara;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification sound or alarm from each screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Indexed by context menu group: group 1 is the ringtone, 2 the notification, 3 the alarm;
     * index 0 only pads the array.
     */
    static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Indexed by RingtoneManager type constant rather than by group: TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so index 3 is unused and the alarm maps to ALARM_ALERT
     * at index 4.
     */
    static final String[] SETTING = {null, Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, null, Settings.System.ALARM_ALERT};

    HttpServer server;
    /**
     * Body the server returns; set to null it makes every request answer 404 with no body.
     */
    byte[] remote = "RIFF remote episode".getBytes();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer there is no body, which the 404 case needs;
            // otherwise the length must equal the bytes written.
            exchange.sendResponseHeaders(remote == null ? 404 : 200, remote == null ? -1 : remote.length);
            if (remote != null) exchange.getResponseBody().write(remote);
            exchange.close();
        });
        server.start();
        // Storage mounted and permission granted are the defaults that individual tests then take
        // away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Activity open(Class<? extends Activity> cls) throws Exception {
        Device.bindServices();
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        // Runs the services the screen started, so the list is filled before the rows are laid
        // out.
        Device.runServices();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Laying out the recycler creates its row views, which entry reaches with getChildAt.
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    /** The entry of group (1 ringtone, 2 notification, 3 alarm) in the row's context menu. */
    static MenuItem entry(Activity screen, int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Builds the row's real context menu, so an entry the screen leaves out, like the ringtone
        // entry without telephony, is absent and entry returns null.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static AudioItem track(Activity screen, int row) {
        // The adapter's own item, so changing its uri or type changes what the screen acts on.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** A menu item of group for position, as the code handles it (for entries the menu hides). */
    static MenuItem item(Activity screen, int position, int group) {
        // The item id carries the position and the group the sound, so a choice can be made for a
        // row that has no such entry or does not exist.
        return new ContextMenuBuilder(screen).add(group, position, 0, "x");
    }

    static byte[] asset(String name) throws Exception {
        try (InputStream in = Device.app().getAssets().open(name)) {
            // The whole asset, the bytes the service is expected to copy for an asset track.
            return in.readAllBytes();
        }
    }

    /** Chooses the entry and checks that the track's bytes became the media store's sound of type. */
    void setsSound(Activity screen, int row, int group, int type, byte[] expected) throws Exception {
        ContentResolver resolver = Device.app().getContentResolver();
        ShadowContentResolver shadow = shadowOf(resolver);
        // The media store numbers the service's inserts 1, 2, ...; output streams are shared.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (shadow.getInsertStatements().size() + 1));
        // Clearing the setting first means the last check can only pass if this run wrote it.
        Settings.System.putString(resolver, SETTING[type], null);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the service writes to the new row's URI are captured in written.
        shadow.registerOutputStream(uri, written);
        // Cleared so that get(0) below is this choice's broadcast.
        shadowOf(Device.app()).clearBroadcastIntents();
        assertTrue(screen.onContextItemSelected(entry(screen, row, group)));
        // Exactly one service must run, the one the entry started.
        assertEquals(1, Device.runServices());
        // The insert id minus one indexes the recorded inserts: id 3 is the third insert, at index
        // 2.
        ContentValues values = shadow.getInsertStatements().get((int) ContentUris.parseId(uri) - 1).getContentValues();
        // Only the flag of the chosen type may be true; the other two must be present and false,
        // since a missing flag reads as null and fails.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertArrayEquals(expected, written.toByteArray());
        assertEquals(uri.toString(), Settings.System.getString(resolver, SETTING[type]));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
    }

    /** Each screen sets each of the three sounds: asset tracks, and a podcast fetched from its link. */
    @Test
    public void setsEachSoundFromEachScreen() throws Exception {
        Activity bundled = open(Audio281976.class);
        // Asset screen: row 1 as ringtone, row 0 as notification, row 2 as alarm, each checked
        // against its bundled file.
        setsSound(bundled, 1, 1, RingtoneManager.TYPE_RINGTONE, asset("river.wav"));
        setsSound(bundled, 0, 2, RingtoneManager.TYPE_NOTIFICATION, asset("morning.wav"));
        setsSound(bundled, 2, 3, RingtoneManager.TYPE_ALARM, asset("evening.wav"));

        Activity podcasts = open(Audio281978.class);
        // Points the second podcast at the local server, so all three sounds must equal the served
        // bytes.
        track(podcasts, 1).uri = url("/episode2.wav");
        setsSound(podcasts, 1, 1, RingtoneManager.TYPE_RINGTONE, remote);
        setsSound(podcasts, 1, 2, RingtoneManager.TYPE_NOTIFICATION, remote);
        setsSound(podcasts, 1, 3, RingtoneManager.TYPE_ALARM, remote);

        Activity radio = open(Audio288385.class);
        // Row 2 of this screen is the jingle asset for all three types.
        setsSound(radio, 2, 1, RingtoneManager.TYPE_RINGTONE, asset("jingle.wav"));
        setsSound(radio, 2, 2, RingtoneManager.TYPE_NOTIFICATION, asset("jingle.wav"));
        setsSound(radio, 2, 3, RingtoneManager.TYPE_ALARM, asset("jingle.wav"));
    }

    /**
     * Sets the write-settings app op for this app's uid: MODE_ALLOWED grants it, MODE_ERRORED
     * refuses it.
     */
    static void canWriteSettings(boolean allowed) {
        AppOpsManager ops = Device.app().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Device.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the storage request, delivered as the platform delivers it. */
    static void answer(Activity screen, int code, int result) {
        // Shaped like the platform's permission result: the names asked and one result per name,
        // here granted or denied.
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Dispatched under the who string the platform uses for permission requests, so the
        // activity takes it as the answer to request code rather than as an ordinary activity
        // result.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click left queued on the main thread before the test reads its effects.
        Device.idle();
    }

    static String dialogText() {
        // The message view of the newest dialog, to check which request it explains.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Without the write-settings grant the entry asks for it (request 50); refused, the request is
     * dropped; granted, the storage permission is asked with the sound's code, and its answer sets
     * the sound or drops it. With a rationale due, a dialog comes first.
     */
    @Test
    public void asksForBothPermissionsInTurn() throws Exception {
        shadowOf(Device.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> cls : new Class[]{Audio281976.class, Audio281978.class, Audio288385.class}) {
            Activity screen = open(cls);
            ShadowActivity shadow = shadowOf(screen);
            // Row 2 on Audio288385, row 1 elsewhere, the rows setsEachSoundFromEachScreen sets.
            int row = cls == Audio288385.class ? 2 : 1;
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            canWriteSettings(false);
            // Refused in the system's settings screen: the request is dropped.
            screen.onContextItemSelected(entry(screen, row, 1));
            assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText());
            click(DialogInterface.BUTTON_POSITIVE);
            // The dialog's positive button opens the system's write-settings screen for this
            // package, expecting a result.
            Intent settings = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.valdedor.bara", settings.getDataString());
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            canWriteSettings(true);
            // A later result for request 50, even with access now on, must not revive the dropped
            // request.
            shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
            assertNull(shadow.getLastRequestedPermission());
            for (int group = 1; group <= 3; group++) {
                // Granted: the storage permission is asked, and granted it sets the sound.
                canWriteSettings(false);
                screen.onContextItemSelected(entry(screen, row, group));
                click(DialogInterface.BUTTON_POSITIVE);
                settings = shadow.getNextStartedActivityForResult().intent;
                canWriteSettings(true);
                shadow.receiveResult(settings, Activity.RESULT_OK, null);
                // The storage request uses the group as its request code, so its answer tells the
                // screen which sound to set.
                assertEquals(group, shadow.getLastRequestedPermission().requestCode);
                assertArrayEquals(storage, shadow.getLastRequestedPermission().requestedPermissions);
                answer(screen, group, PackageManager.PERMISSION_GRANTED);
                Intent started = shadowOf(Device.app()).getNextStartedService();
                // The started service gets the type matching the group and the row's track.
                assertEquals(TYPES[group], started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
                AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
                assertEquals(track(screen, row).uri, item.uri);
            }
            canWriteSettings(true);
            // Storage refused, directly or in the rationale dialog: nothing is set.
            screen.onContextItemSelected(entry(screen, row, 2));
            // Storage denied with no rationale due: nothing is started.
            answer(screen, 2, PackageManager.PERMISSION_DENIED);
            // With a rationale due the screen explains first; refused there, even a later granted
            // answer for code 3 starts nothing.
            shadowOf(Device.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            screen.onContextItemSelected(entry(screen, row, 3));
            assertEquals(screen.getString(R.string.file_save_permission_request), dialogText());
            click(DialogInterface.BUTTON_NEGATIVE);
            answer(screen, 3, PackageManager.PERMISSION_GRANTED);
            assertNull(shadowOf(Device.app()).getNextStartedService());
            // Confirmed in the rationale dialog: the storage permission is asked.
            screen.onContextItemSelected(entry(screen, row, 3));
            click(DialogInterface.BUTTON_POSITIVE);
            // Confirmed, the storage request goes out with code 3.
            assertEquals(3, shadow.getLastRequestedPermission().requestCode);
            // Reset so the next screen class starts with no rationale due.
            shadowOf(Device.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        }
    }

    /**
     * The screen refuses before starting the service: no external storage, a live stream, a
     * ringtone without telephony (whose entry is not offered), no item, and no playlist yet.
     */
    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        for (Class<? extends Activity> cls : new Class[]{Audio281976.class, Audio281978.class, Audio288385.class}) {
            if (cls != Audio281976.class) {
                // Until the playlist manager has loaded its list (Audio281976 builds its own at once).
                Device.bindServices();
                Activity loading = Robolectric.buildActivity(cls).setup().get();
                // A notification choice for position 0 before any playlist exists is answered with
                // the error_no_playlist toast.
                loading.onContextItemSelected(item(loading, 0, 2));
                assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
                // Drops the manager intents this screen started, so later getNextStartedService
                // checks see only what follows.
                shadowOf(Device.app()).clearStartedServices();
            }

            Activity screen = open(cls);
            int row = cls == Audio288385.class ? 2 : 1;
            // With storage removed the toast names the sound that could not be set.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            screen.onContextItemSelected(entry(screen, row, 2));
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Turning the adapter's first item into a live stream makes the alarm choice on row 0
            // refuse.
            track(screen, 0).type = AudioItem.Type.LIVE_STREAM;
            screen.onContextItemSelected(entry(screen, 0, 3));
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());

            // Position 99 is beyond every row, so no item is found.
            screen.onContextItemSelected(item(screen, 99, 3));
            assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

            // With no phone type the ringtone entry is left out of the menu, and a choice made
            // through item is refused with a toast and starts no service.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(screen, row, 1));
            screen.onContextItemSelected(item(screen, row, 1));
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(Device.app()).getNextStartedService());
            // Other sounds are still set without telephony.
            screen.onContextItemSelected(entry(screen, row, 2));
            // The notification choice still starts SetRingtoneService.
            assertEquals(SetRingtoneService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
            // Resetting toasts keeps the next screen's checks from seeing this one's last toast.
            ShadowToast.reset();
        }
    }

    /** A track the service cannot read (an asset outside the playlist folder, a missing link) broadcasts ERROR. */
    @Test
    public void broadcastsErrorWhenTheTrackCannotBeRead() throws Exception {
        // The server now answers 404, so the remote case cannot be downloaded.
        remote = null;
        // Each case pairs a track with the folder passed as EXTRA_AUDIO_FOLDER: the jingle asset
        // looked up under "tracks", and the missing link with no folder.
        Object[][] cases = {{new AudioItem("jingle.wav", "Jingle", null, AudioItem.Type.ASSET), "tracks"},
                {new AudioItem(url("/gone.wav"), "Gone", null, AudioItem.Type.REMOTE), null}};
        for (Object[] c : cases) {
            shadowOf(Device.app()).clearBroadcastIntents();
            // The service is started directly, with no screen, for the alarm type.
            Device.run(new Intent(Device.app(), SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, (AudioItem) c[0])
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) c[1])
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
            assertEquals(SetRingtoneService.BROADCAST_ERROR, shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
            // ERROR is the first broadcast, and the alarm setting stays unset.
            assertNull(Settings.System.getString(Device.app().getContentResolver(), Settings.System.ALARM_ALERT));
        }
    }
}
