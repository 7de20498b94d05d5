/*
 * Keeps an in-memory audio cache map keyed by URL and drives separate downloader, saver, loader
 * and updater services through intents, listening for their local broadcasts to update item status
 * and re-broadcast events to the app. The active map and its file name (cacheMap, currentFilename)
 * are shared by every method and receiver. A static registry lets a map be handed to another
 * component by file name. Pending URLs and an active-download counter decide when the foreground
 * notification is stopped. lastChangeTime and lastSaveTime decide whether a save is needed.
 * Switching to an unloaded file installs an empty map first, then adopts the loaded one when
 * LOADED arrives.
 */
package com.valtavel.khaled.elrrashed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so they rely
     * on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Registered once in onCreate and unregistered in onDestroy, like the other three receivers.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver service is writing; saveCache skips a second request for the same
     * name while it is set, and the saver receiver resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the loader service is reading; loadCache skips a repeat request for it, and
     * the loader receiver resets it to "" when that load finishes, is cancelled or fails.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so the map registered under a name stays reachable through getCacheMap by code that
     * has only the file name. It is created lazily on first registration and is a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file backing cacheMap; it is passed with each download so result broadcasts can
     * be matched to the current cache.
     */
    String currentFilename = "";
    /**
     * Both times come from System.currentTimeMillis(); hasChangedSinceSave compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * A file to load once the running save ends; each saver outcome loads it and clears it, and
     * loadCache clears it when it starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Created lazily and reset to null whenever it becomes empty, so isPending treats null as
     * "nothing pending".
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per foreground notification shown by download and lowered when a pending or
     * current-cache download finishes, is cancelled or fails. When it reaches zero or below it is
     * clamped to 0, the cache is saved if changed and the foreground state is dropped.
     */
    private int activeDownloads;

    private StatusListener statusListener;

    /**
     * Turns a deletion reported by the map into a DELETED broadcast, or into an ERROR broadcast
     * whose message is formatted from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * This initializer runs before onCreate; onCreate replaces the map only if it is null or
     * AudioCacheMap.EMPTY, and attaches mapStatusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to whichever map is active. Each status change stamps lastChangeTime, so the next
     * saveIfChanged writes the map, sends a STATUS_CHANGE broadcast with the status name and key,
     * then forwards to the optional statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("org.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("org.example.audioapp.extra.STATUS", status.name());
            intent.putExtra("org.example.audioapp.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A null or empty filename is ignored; a null map removes the entry instead of storing it.
     * saveCache registers the map here before starting the saver, which receives only the file
     * name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the per-file flag written by markNotFound and returns false if it was never set.
     * Unlike markNotFound it calls length() without a null check, so callers pass a non-null name.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
                result = sp.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply() writes asynchronously. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save is started only when none is already running for the same name.
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and later and
     * startService before that.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                saverIntent.putExtra("org.example.audioapp.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Saves to the current file only when a status change or load happened after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save at 900 give true; after SAVED is received at 1200 it is
     * false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The result arrives later through AudioCacheLoaderReceiver. A queued request for the same
     * file is cleared because it is now being loaded.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("org.example.audioapp.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Returns null when the name is null or empty, no map has ever been registered, or none is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);
        return result;
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active and is registered,
     * and a load is started. When the loader's LOADED broadcast calls this again with mergeCurrent
     * true, the map registered under the name at that time is adopted. If it is a different
     * object, entries recorded in the interim map are merged into it. Listeners are rewired so the
     * adopted map reports to this service. currentFilename is set last in both paths.
     */
    final void switchCacheMap(String filename, boolean mergeCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            registerCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.mapStatusListener;
            if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Folds another file's map into the active one and removes that file. Returns false if the
     * name is empty, equals the current file, or has no registered map. Example: current "a",
     * merging "b": b's map receives a's entries, becomes active and is registered as "a". Then b's
     * file under the app's files dir is deleted, b is flagged not found, and "b" is dropped from
     * the registry.
     */
    boolean mergeCache(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = this.deleteListener;
                    cacheMap.statusListener = this.mapStatusListener;
                    if (cacheMap != this.cacheMap && this.cacheMap != null)
                        cacheMap.merge(this.cacheMap);
                    this.cacheMap = cacheMap;
                    registerCacheMap(this.currentFilename, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same kind of bare name the loader is given.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // The result of deleting the merged cache file is ignored.
                        }
                    });
                    deleter.execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                result = true;
            }
        }
        return result;
    }

    /**
     * This and the broadcast helpers below send local broadcasts only, so they reach receivers in
     * this app process.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void save(String filename) {
        if (filename != null && filename.length() > 0)
            saveCache(filename, cacheMap);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("org.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("org.example.audioapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the accessors below delegate to the active map. When it is null, as after
     * onDestroy, they do nothing or return "", false or, for getItem, CacheItem.empty().
     */
    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(url, downloaded);
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getDirectory();
        return result;
    }

    public final String getFileName(String url) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getFileName(url);
        return result;
    }

    public final boolean isDownloaded(String url) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isDownloaded(url);
        return result;
    }

    public final boolean hasItem(String url) {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.contains(url);
        return result;
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(url, progress, status);
    }

    public final String getPath(String url) {
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getPath(url);
        return result;
    }

    public final CacheItem getItem(String url) {
        CacheItem result = null;
        if (cacheMap != null)
            result = cacheMap.getItem(url);
        else
            result = CacheItem.empty();
        return result;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * With no active map the directory is "", so "x.mp3" gives "/x.mp3".
     */
    public final String getCachedFilePath(String fileName) {
        return getCacheDirectory() + "/" + fileName;
    }

    public final void setPlaybackPosition(String uri, int ms) {
        if (cacheMap != null)
            cacheMap.setPosition(uri, ms);
    }

    /**
     * Built once and reused, so setContentText and setProgress calls change the shared builder for
     * later notifications. The "audio_cache" channel it names is created in onCreate on API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call counts one active download; startForeground with the same id replaces the
        // notification that is already shown.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A backslash is looked for only when there is no slash. For example "a/b/c.mp3" gives "c.mp3",
     * "C:\\x\\y.ogg" gives "y.ogg", a name with no separator is returned whole, and null gives "".
     */
    static String extractFileName(String path) {
        String result = "";
        if (path != null) {
            int pos = path.lastIndexOf('/');
            if (pos < 0) pos = path.lastIndexOf('\\');
            result = path;
            if (pos >= 0) {
                pos++;
                result = path.substring(pos);
            }
        }
        return result;
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was started. Returns false for a null map, an empty URL or no connectivity. The
     * pending check runs first so a repeated request does not show the notification again or count
     * twice.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            // An item marked downloaded whose file no longer exists falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Offline requests change no state and return false.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // A new file name is stored before getPath is read, so TO_PATH points at that new
                // name.
                String fileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("org.example.audioapp.extra.FROM_URI", url);
                downloadIntent.putExtra("org.example.audioapp.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("org.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("org.example.audioapp.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back; FileDownloaderReceiver
                // compares it with currentFilename to tell results for the current cache from
                // those for another file.
                downloadIntent.putExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("org.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("org.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("org.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("org.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification and counter are raised before the downloader starts, and the
                // URL is marked pending afterwards.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * A URL already present is not added twice because this is a set.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        boolean result = false;
        if (this.pendingUrls != null && url != null)
            result = this.pendingUrls.contains(url);
        return result;
    }

    /**
     * Returns true once the URL is found downloaded while connected, even when its path is empty
     * and nothing is done. An existing file is deleted asynchronously; the callback resets the
     * item and broadcasts DELETED, or broadcasts an error. A file that is already gone is reset at
     * once with no broadcast.
     */
    public final boolean deleteCachedFile(String url) {
        boolean result = false;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isDownloaded(url)) {
                    final String path = cacheMap.getPath(url);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            deleter.execute(path);
                        } else {
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned on each bind, so bound clients call
        // its methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before the first startForeground in download; IMPORTANCE_LOW and
        // the flags below keep it quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        File filesDir = getExternalFilesDir(null);
        // Uses "audio_cache" under the external files dir, or under the internal files dir when
        // getExternalFilesDir returns null. The path is stored in a static field shared by all
        // maps.
        AudioCacheMap.directory = new File(filesDir != null ? filesDir : getFilesDir(), "audio_cache").getPath();
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only if it is not already set, and onDestroy
        // undoes each one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("org.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("org.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("org.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("org.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, then the listeners are detached. A map
        // still held in the static registry therefore stops calling into this destroyed service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START only gets the service running, and SET_ITEM is
        // accepted but does nothing.
        String action = intent.getAction();
        if (action.equals("org.example.audioapp.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("org.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. ONLY_IF_CHANGED skips
            // the save when nothing changed since the last one.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("org.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) save(filename);
        } else if (action.equals("org.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals("org.example.audioapp.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("org.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("org.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("org.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audioapp.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("org.example.audioapp.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each downloader broadcast is acted on only when it names the current cache file or when the
     * URL is already in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // A null filename means the result is not treated as belonging to the current cache.
            boolean currentCache = filename != null && filename.equals(currentFilename);
            if ("org.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.contains(url))) {
                    String path = intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adding the URL here also covers downloads this service did not start itself,
                    // such as ones reported for the current file.
                    addPendingUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("org.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("org.example.audioapp.extra.FROM_URI", url);
                    downloadingIntent.putExtra("org.example.audioapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("org.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("org.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingUrls, because isPending
                        // would be false afterwards and the counter would not be lowered.
                        boolean managePendingUrl = currentCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        // Only downloads this service counted lower the counter; at zero the cache
                        // is saved if changed and the notification removed.
                        if (managePendingUrl) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Store downloads to other cache maps.
                    if (!currentCache) {
                        String path = intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("org.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("org.example.audioapp.extra.KEY", url);
                            updaterIntent.putExtra("org.example.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("org.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.contains(url))) {
                    long progress = intent.getLongExtra("org.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("org.example.audioapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("org.example.audioapp.extra.TO_PATH");
                    // Only the last path segment is shown, e.g. "/dir/audio_cache/x.mp3" becomes
                    // "x.mp3".
                    if (path != null) path = extractFileName(path);
                    else path = "";
                    // The long byte counts are cast to int for setProgress, so sizes beyond
                    // Integer.MAX_VALUE bytes do not fit.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The counter is lowered only for current-cache or pending URLs, matching the
            // increments made by download.
            if ("org.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (currentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("org.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("org.example.audioapp.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URL; without one a bare
                    // broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("org.example.audioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("org.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("org.example.audioapp.extra.FILE", url);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();
                    if (currentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes; apart from merge requests, only the file being loaded or the
     * current file is acted on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("org.example.audioapp.extra.MERGE_AND_DELETE", false);
                    // With MERGE_AND_DELETE the loaded file is merged into the current cache
                    // rather than replacing it, and LOADED is re-broadcast only if the merge
                    // happened.
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCacheMap(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("org.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("org.example.audioapp.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged, so wasNotFound returns true for it later; no
                // error is broadcast in that case.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("org.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("org.example.audioapp.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are not broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("org.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each saver outcome counts only for the file this service is saving; it frees the save slot
     * and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed SAVED updates lastSaveTime, so after a cancelled or failed
                    // save hasChangedSinceSave stays true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("org.example.audioapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("org.example.audioapp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("org.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("org.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("org.example.audioapp.extra.PATH");
                    // Autoplay runs here for those downloads because FileDownloaderReceiver only
                    // sends it for URLs in the active map.
                    if (intent.getBooleanExtra("org.example.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    // Only a pending URL lowers the counter; DOWNLOADED is broadcast in either
                    // case.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(url, path);
                }
            } else if ("org.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.KEY");
                // Cancellation and errors change nothing for URLs this service is not tracking.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("org.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("org.example.audioapp.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
