/*
 * Turns one intent into a default sound of the requested type and answers with exactly one
 * broadcast. onHandleIntent picks the path by platform level. From Android 10, store() writes the
 * audio through a new media store entry. Below that, copyToSharedStorage() writes a file that
 * register() then enters in the store. Both paths share openAudio, copy, describe and
 * directoryFor. The copy's file name is always the last segment of the item's uri, so setting the
 * same track again replaces the earlier copy.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio to the
 * shared folder of that kind, registers the copy with the media store and sets it as the default
 * of that type. Answers with a local RINGTONE_SET or ERROR broadcast (category DEFAULT).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Carries the AudioItem. Its uri is either an asset path or a remote URL, and its last segment
     * names the copy.
     */
    public static final String AUDIO_ITEM = "com.example.audioplayer.SetRingtoneService.AUDIO_ITEM";
    /** Asset folder of the track's file; "" or null for the assets root. */
    public static final String AUDIO_FOLDER = "com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.example.audioplayer.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.example.audioplayer.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra leaves item null; the NullPointerException that follows is a
        // RuntimeException, so it is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            // From Android 10 on, an app may not name the file of a media store entry (_data): the
            // entry is made for a folder and file name, and the audio is written through it.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? store(item, folder, type)
                    : register(copyToSharedStorage(item, folder, type), item.title, type);
            // A null uri means the media store refused the entry.
            if (uri != null) {
                // If the system refuses to change the setting, it throws a SecurityException,
                // which lands in the catch below as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            } else {
                action = ERROR;
            }
        } catch (IOException | RuntimeException e) {
            action = ERROR;
        }
        // Reached on every outcome, so each intent gets exactly one answer.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track's audio (the asset, or the remote file over HTTP) into the public folder
     * for the type, under the file name of its uri.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // When the folder cannot be made, the FileOutputStream below throws, and the caller
        // reports ERROR.
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        directory.mkdirs();
        // For a uri of "sounds/bell.mp3", the copy is named "bell.mp3". An existing file of that
        // name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed even when the copy throws.
        try (InputStream input = openAudio(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
        return file;
    }

    /**
     * From Android 10 on: enters the track in the media store under the public folder for the
     * type, replacing an earlier entry of the same folder and name, and writes its audio there.
     * Returns the new entry's uri, null when the store refused it.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The trailing slash matches the form in which the store keeps RELATIVE_PATH, so the query
        // below can find earlier entries, for example "Ringtones/".
        String directory = directoryFor(type) + "/";
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // The audio is opened before anything is deleted, so a failed download or a missing asset
        // leaves the earlier entry in place.
        try (InputStream input = openAudio(item, folder)) {
            try (Cursor earlier = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] { directory, name }, null)) {
                // A null cursor deletes nothing. Every row with the same folder and name is
                // removed, so duplicates do not pile up.
                while (earlier != null && earlier.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, earlier.getLong(0)), null, null);
                }
            }
            ContentValues values = describe(name, item.title, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Writing happens only after the insert succeeds. An IOException while writing
            // propagates, and the caller reports ERROR.
            Uri uri = resolver.insert(contentUri, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(input, out);
                }
            }
            return uri;
        }
    }

    /**
     * The track's audio: the asset, or the remote file over HTTP.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // Any status other than 200 closes the connection and throws. The stream returned on
            // success is closed by the caller's try-with-resources.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // A folder of "tones" and a uri of "bell.mp3" open "tones/bell.mp3". A null or empty
        // folder opens "bell.mp3".
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    /**
     * Copies until end of stream and closes neither stream; the callers own both.
     */
    private static void copy(InputStream input, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Enters the file in the media store as a sound of the type, replacing an earlier entry for
     * the same path. Returns the new entry's uri, null when the store refused it.
     */
    private Uri register(File file, String title, int type) {
        // The old row for the same DATA path is deleted first, so setting the same file twice
        // leaves one entry.
        String path = file.getAbsolutePath();
        ContentValues values = describe(file.getName(), title, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // The path decides whether the internal or the external audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * The media store columns of a sound of the type: its title, MIME type and kind.
     */
    private static ContentValues describe(String name, String title, int type) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept. "bell.MP3" becomes "mp3".
        // An unknown extension gives a null MIME type.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one flag is true for the three known types. Any other value leaves all three
        // false, while directoryFor still files it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * The default branch covers TYPE_RINGTONE and any unknown type.
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
