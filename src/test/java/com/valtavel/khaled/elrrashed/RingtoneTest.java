/*
 * Tests for the context-menu entries that make a track the ringtone, notification or alarm sound
 * through SetRingtoneService. Before each test, shared storage is mounted, a receiver records the
 * service's RINGTONE_SET and ERROR broadcasts in order, and the screen is launched; tests wait on
 * the count of those broadcasts. Permissions are granted in two stages: first the WRITE_SETTINGS
 * app-op, through a dialog and the system settings screen, then the storage permission, with its
 * rationale dialog. Refusals such as live streams, no storage or no phone show a toast and change
 * no default.
 */
package com.valtavel.khaled.elrrashed;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store is Robolectric's FakeMediaProvider (authority "media"); the
 * write-settings grant is the WRITE_SETTINGS app-op, as the system settings screen sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    /**
     * Filled by the receiver registered in launch; a service answer is detected when this list
     * grows.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio627005 screen;

    @Before
    public void launch() {
        // Storage is mounted before launch, so tests that need it unmounted change it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        screen = host.launch().get();
    }

    @Test
    public void eachEntryStoresTheTrackAndMakesItTheDefaultAndAFailureBroadcastsError() throws Exception {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The asset's bytes are the expected content of row 0's stored copy, and row 1 is served
        // as one byte, 7.
        byte[] tone = read(host.app.getAssets().open("tone.wav"));
        remote("/evening.mp3", 200);
        set(0, "Set as ringtone", TYPE_RINGTONE, "Ringtones/", "tone.wav", tone);
        set(1, "Set as notification sound", TYPE_NOTIFICATION, "Notifications/", "evening.mp3", new byte[] { 7 });
        set(0, "Set as alarm sound", TYPE_ALARM, "Alarms/", "tone.wav", tone);
        // Setting tone.wav as the ringtone a second time keeps one ringtone row, so the alarm and
        // the ringtone make two rows.
        Uri ringtone = set(0, "Set as ringtone", TYPE_RINGTONE, "Ringtones/", "tone.wav", tone);
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + "='tone.wav'", null, null)) {
            assertEquals("the alarm and one ringtone: setting it again replaced it", 2, rows.getCount());
        }

        // A 404 for row 1 makes the fifth answer an ERROR, and the earlier ringtone stays the
        // default.
        remote("/gone.mp3", 404);
        host.chooseFromContextMenu(screen, 1, "Set as ringtone");
        host.until(() -> broadcasts.size() == 5);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(4));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void eachPermissionIsAskedForAndTheRequestGoesOnOnlyWhenGranted() {
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        ShadowActivity shadow = shadowOf(screen);
        // With neither grant, the first dialog asks about system sounds; answering no starts no
        // settings screen.
        host.chooseFromContextMenu(screen, 0, "Set as ringtone");
        assertEquals("Allow changing the system sounds?", message());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());

        host.chooseFromContextMenu(screen, 0, "Set as ringtone");
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        // The settings screen returns OK while the app-op is still denied, so no storage
        // permission is requested.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());

        host.chooseFromContextMenu(screen, 0, "Set as alarm sound");
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, forResult.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), forResult.intent.getDataString());
        // The settings screen is opened with request code 50 for this app's package. Granting the
        // app-op before its result arrives is what lets the flow continue to the storage request.
        assertEquals(50, forResult.requestCode);
        canWriteSettings(true);
        shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
        host.settle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, so the pending alarm request goes on and its
        // default resolves to one media row.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        host.until(() -> broadcasts.size() == 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        assertEquals(1, count(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM)));

        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the storage dialog is shown instead of a permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.chooseFromContextMenu(screen, 0, "Set as notification sound");
        assertEquals("Allow saving the sound to shared storage?", message());
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // Cancelling that dialog leaves the earlier request as the last one, and no notification
        // sound is set.
        assertSame(request, shadow.getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamNoSharedStorageOrNoPhoneShowsWhyAndSetsNothing() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 2 is a live stream, so it is refused with a toast before any permission or service
        // step.
        host.chooseFromContextMenu(screen, 2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(screen, 0, "Set as alarm sound");
        assertEquals("No shared storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone case is refused because there is no phone; across all three refusals, no
        // broadcast arrives and every default stays null.
        host.selectTrackAction(screen, 1, 0);
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        assertEquals(0, broadcasts.size());
        for (int type : new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM })
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    /**
     * Picks the entry, waits for the service's answer and checks the default sound: its media
     * store entry (folder, name, kind) and the audio behind it.
     */
    private Uri set(int row, String entry, int type, String folder, String name, byte[] audio) throws Exception {
        // Waits for the first broadcast after the current count and requires it to be RINGTONE_SET
        // before the default is checked.
        int before = broadcasts.size();
        host.chooseFromContextMenu(screen, row, entry);
        host.until(() -> broadcasts.size() > before);
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(before));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(name, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // Exactly one of the three kind flags is 1, the one that matches the requested type.
            assertEquals(type == TYPE_RINGTONE, c.getInt(c.getColumnIndexOrThrow("is_ringtone")) == 1);
            assertEquals(type == TYPE_NOTIFICATION, c.getInt(c.getColumnIndexOrThrow("is_notification")) == 1);
            assertEquals(type == TYPE_ALARM, c.getInt(c.getColumnIndexOrThrow("is_alarm")) == 1);
        }
        // The stored audio must equal the source bytes, and the URI is returned so a later step
        // can compare it.
        assertArrayEquals(audio, read(host.app.getContentResolver().openInputStream(uri)));
        return uri;
    }

    private void remote(String path, int status) throws Exception {
        // Row 1 gets a fresh served URL with a one-byte body for status 200 and an empty body
        // otherwise.
        Audio627005_PlaylistManager.getCurrentPlaylist().getItem(1).uri =
                host.serve(path, status, "audio/mpeg", status == 200 ? new byte[] { 7 } : new byte[0]);
    }

    private int count(Uri uri) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            // The try block closes the stream after it has been read in full.
            return input.readAllBytes();
        }
    }

    private void canWriteSettings(boolean granted) {
        // A denied grant is set as MODE_ERRORED on this app's own uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
