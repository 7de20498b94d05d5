/*
 * Saves a registered AudioCacheMap to app-private storage on a worker thread and reports the
 * result by local broadcast. write() builds the whole JSON text before opening the file and is
 * shared with AudioCacheUpdater. Both services also call enterForeground at every start, before
 * the intent is queued for onHandleIntent.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under extra FILENAME (AudioCacheService.getCacheMap) to that private
 * file and answers with broadcast SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME = "org.example.audioapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map's entries as JSON to the app's private file filename.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves any previous file
        // untouched.
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A service started with ContextCompat.startForegroundService must call startForeground on
     * Android O and later; this shows a minimal notification on the "audio_cache" channel.
     */
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            // Both services pass the same notification id, so their foreground notifications share
            // one id.
            service.startForeground(R.id.audio_download_notification, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification shown by enterForeground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "org.example.audioapp.AudioCacheSaver.broadcast.ERROR";
        // A null map means nothing is registered under that name; this is reported as ERROR
        // without touching the file.
        if (map != null) {
            try {
                write(this, filename, map);
                action = "org.example.audioapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed so a receiver can match the answer to its request.
        result.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
