/*
 * Updates a cache file from outside its owner. It uses the live map when one is registered under
 * that name, otherwise loads the file from disk, then changes one entry and writes the whole map
 * back. Intents are handled one at a time on the IntentService thread, and the broadcast copies
 * every extra of the request so the receiver gets its own context back.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. For action
 * SET_DOWNLOADED it takes the map registered under extra AUDIO_CACHE_FILENAME, else reads that
 * file (a new map when there is none), marks extra KEY downloaded with the file name of extra PATH,
 * writes the file and answers with broadcast SAVED or ERROR, carrying the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no broadcast.
        if (!"org.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("org.example.audioapp.extra.KEY");
        String path = intent.getStringExtra("org.example.audioapp.extra.PATH");
        String action = "org.example.audioapp.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first finished download creates
                    // the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the name from extractFileName is stored; getPath later joins it with the shared
            // directory.
            map.setFileName(key, AudioCacheService.extractFileName(path));
            map.setDownloaded(key, true);
            // When the map is a registered one, setStatus may call its statusListener from this
            // worker thread.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            action = "org.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Reported as ERROR.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, not only the listed ones.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
