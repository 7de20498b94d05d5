/*
 * Loads the cache files written by AudioCacheSaver in the background. read() pulls the whole file
 * into memory, decodes it as UTF-8 JSON and fills a fresh map, and onHandleIntent registers that
 * map and reports the outcome as a local broadcast. AudioCacheUpdater also calls read() directly,
 * so the file format must stay in step with AudioCacheMap.toJson and putJson.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the private cache file named by extra FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and answers with broadcast LOADED, FILE_NOT_FOUND or ERROR.
 * Each answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    static final String FILENAME = "org.example.audioapp.extra.FILENAME";
    static final String MERGE_AND_DELETE = "org.example.audioapp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map of the default size holding the entries AudioCacheSaver.write put in the file.
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until read returns -1; the whole file is held in memory
            // before parsing.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // The map has no delete listener, so files dropped while trimming to the default size are
        // still deleted, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.putJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        String action;
        try {
            // Registration happens only after a full parse, so a file that fails to read or parse
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "org.example.audioapp.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this app does not know.
            action = "org.example.audioapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, filename);
        // The flag is only echoed back, defaulting to false, for the receiver of the broadcast to
        // act on.
        result.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
