/*
 * Runs downloads one at a time on the IntentService worker thread and reports each step by local
 * broadcast. onStartCommand records CANCEL URLs on the main thread before the intent is queued.
 * onHandleIntent then takes requests in order, and download streams the body into a .part file and
 * renames it. cancelledUrls is the only state shared between the main and worker threads, which is
 * why it is backed by a ConcurrentHashMap.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request, in order, over HTTP: FROM_URI into a temporary file beside
 * TO_PATH, renamed to TO_PATH once complete. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR; each broadcast carries the request's extras back. A CANCEL request for a
 * URL stops it at once, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * For an intent with this action only FROM_URI is read.
     */
    static final String CANCEL = "org.example.audioapp.FileDownloader.action.CANCEL";

    private static final String FROM_URI = "org.example.audioapp.extra.FROM_URI";
    private static final String TO_PATH = "org.example.audioapp.extra.TO_PATH";
    private static final String ACCEPT_HEADER = "org.example.audioapp.extra.ACCEPT_HEADER";
    private static final String OVERWRITE = "org.example.audioapp.extra.OVERWRITE";
    private static final String UNACCEPTABLE_MIME_TYPES = "org.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String DOWNLOADING = "org.example.audioapp.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "org.example.audioapp.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = "org.example.audioapp.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "org.example.audioapp.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "org.example.audioapp.FileDownloader.broadcast.ERROR";

    /**
     * URLs to stop. onStartCommand adds a CANCEL's URL at once; the CANCEL itself is queued and
     * removes it when reached, after every earlier request for that URL has ended.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so the URL is marked before any queued
        // request for it is reached, and a running download sees it after its next read.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelledUrls.add(intent.getStringExtra(FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(FROM_URI);
        // Reaching the CANCEL ends its effect: a request for the same URL queued after it
        // downloads normally.
        if (CANCEL.equals(intent.getAction()))
            cancelledUrls.remove(url);
        else if (cancelledUrls.contains(url))
            broadcast(CANCELLED, intent);
        else
            download(intent, url);
    }

    /**
     * Without OVERWRITE an existing TO_PATH (only ever written whole) is kept and reported
     * DOWNLOADED. An HTTP status of 400 or more, or a Content-Type listed in
     * UNACCEPTABLE_MIME_TYPES, ends in ERROR. The temporary file never outlives the request.
     */
    private void download(Intent request, String url) {
        File target = new File(request.getStringExtra(TO_PATH));
        // An existing file counts as done with no network use, and no DOWNLOADING is sent for it.
        if (target.exists() && !request.getBooleanExtra(OVERWRITE, false)) {
            broadcast(DOWNLOADED, request);
            return;
        }
        // Writes go to a sibling file, such as track.mp3.part for track.mp3, which is moved into
        // place only when the read finishes without a cancel.
        File temp = new File(target.getPath() + ".part");
        broadcast(DOWNLOADING, request);
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws an IOException, which ends
            // as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a connection failure here is caught below and
            // reported as ERROR.
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
            if (mimeType != null)
                mimeType = mimeType.split(";")[0].trim();
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(mimeType, request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES))) {
                error = "Unacceptable content type " + mimeType;
            } else {
                // getContentLength gives -1 when the length is unknown; clamping it to 0 selects
                // the 64 KiB progress steps below.
                long total = Math.max(connection.getContentLength(), 0);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // -1 matches no step, so the first chunk always sends a PROGRESS.
                    long lastStep = -1;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so the chunk just read is
                        // dropped and the loop ends within one read of a cancel.
                        if (cancelledUrls.contains(url)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // One PROGRESS per percent of the total, or per 64 KiB when the total
                        // is unknown.
                        long step = total > 0 ? done * 100 / total : done >> 16;
                        if (step != lastStep) {
                            lastStep = step;
                            Intent progress = new Intent(PROGRESS);
                            progress.putExtra("org.example.audioapp.extra.PROGRESS_BYTES", done);
                            progress.putExtra("org.example.audioapp.extra.TOTAL_BYTES", total);
                            broadcast(progress, request);
                        }
                    }
                } finally {
                    // Both streams are closed even when a read or write throws, before the
                    // exception reaches the catch below.
                    out.close();
                    in.close();
                }
                // A cancelled download is not renamed; its .part file is removed below.
                if (!cancelled && !temp.renameTo(target))
                    error = "Unable to rename " + temp + " to " + target;
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL, becomes the text of the ERROR message.
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // After a successful rename no file is left to delete; otherwise this removes the partial
        // data of an error or cancel.
        temp.delete();
        if (cancelled) {
            broadcast(CANCELLED, request);
        } else if (error != null) {
            Intent errorIntent = new Intent(ERROR);
            errorIntent.putExtra("org.example.audioapp.extra.ERROR_MESSAGE", error);
            broadcast(errorIntent, request);
        } else {
            broadcast(DOWNLOADED, request);
        }
    }

    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptableMimeTypes) {
        // A null type or a missing list counts as acceptable; matching ignores case, so
        // "Audio/MPEG" matches "audio/mpeg".
        if (mimeType != null && unacceptableMimeTypes != null) {
            for (String unacceptable : unacceptableMimeTypes) {
                if (unacceptable.equalsIgnoreCase(mimeType))
                    return true;
            }
        }
        return false;
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    /**
     * Sends intent locally with category DEFAULT and the request's extras (FROM_URI, TO_PATH,
     * AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, ...).
     */
    private void broadcast(Intent intent, Intent request) {
        // Only receivers whose filter lists CATEGORY_DEFAULT match, since every category of an
        // intent must appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver match the broadcast to its request by FROM_URI or
        // TO_PATH.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
