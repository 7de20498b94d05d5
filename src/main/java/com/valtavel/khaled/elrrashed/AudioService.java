/*
 * Owns the single MediaPlayer and the playlist being played. Commands arrive through
 * onStartCommand and go through handlePlay and play, which pick the data source (asset, downloaded
 * cache file or URL) and prepare asynchronously; the prepared listener then starts playback.
 * Completion asks the playlist for the next index, and errors end in fail. setState mirrors every
 * state into the playlist and a broadcast. The static instance lets the playlist manager's hooks
 * hand over, on the main thread, the playlist that a deferred PLAY waits for.
 */
package com.valtavel.khaled.elrrashed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it (action START) to read
 * its state and starts it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is
 * told by local broadcasts with category DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.example.audioplayer.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.audioplayer.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.audioplayer.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.audioplayer.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.audioplayer.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.example.audioplayer.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.audioplayer.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.audioplayer.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.audioplayer.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.example.audioplayer.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.audioplayer.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.audioplayer.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.audioplayer.broadcast.ERROR";

    /**
     * Names the registered cache map that tells which remote tracks can be played from disk.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the playlist manager's static hooks. Set in onCreate, cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Where the first playback of a new track starts, in ms. */
    public int startPosition;

    /**
     * Main-looper handler, so playlist hand-overs from worker threads run on the thread that uses
     * the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private boolean autoPlay;

    /** The track in the player (preparing, playing or paused); null when stopped. */
    private AudioItem currentItem;
    /**
     * True from onPrepared until play loads another track or stop runs; position, duration and
     * seeking depend on it.
     */
    private boolean prepared;
    private boolean streaming;

    /**
     * A PLAY request for a playlist the service does not hold: the id it waits for, and the track
     * to play once the manager hands that playlist over.
     */
    private String pendingPlaylistId;
    /**
     * -1 when nothing is deferred.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // startPosition is applied in every onPrepared; a value of 0 or less starts at the
            // beginning.
            if (startPosition > 0) mp.seekTo(startPosition);
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    /** The playlist picks what follows (repeat one/all, shuffle order); -1 ends playback. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Without a playlist, playback ends instead of continuing.
            int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
            if (index >= 0) {
                play(index);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            fail(null, currentItem);
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set after the broadcast manager, so static hooks reach a service that can already
        // broadcast.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause only applies while playing; a request during Preparing is dropped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            int index = playlist.previous();
            // -1 from the playlist means there is no track to move to, and the current one keeps
            // playing.
            if (index >= 0) play(index);
        } else if (ACTION_NEXT.equals(action)) {
            int index = playlist.next(Playlist.AdvanceMode.MANUAL);
            if (index >= 0) play(index);
        }
        // The screen's START action only binds, so it is not handled here.
        return START_NOT_STICKY;
    }

    /**
     * The track index defaults to the playlist's current one; none (-1) means the first track. A
     * PLAYLIST_ID naming another playlist than the service's defers the request: its
     * PLAYLIST_LOAD_INTENT is sent and the track plays once playlistLoaded/playlistExpanded bring
     * that playlist.
     */
    private void handlePlay(Intent intent) {
        // Example: with no TRACK_INDEX and a current index of -1, the -1 is clamped to 0, the
        // first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        if (index < 0) index = 0;
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null PLAYLIST_ID, or the id of the playlist already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request still waits, and it plays if a hook later delivers
            // that playlist.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing will load the playlist, so nothing is waited for.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            }
            // Only one id and index are kept, so a later deferred PLAY replaces an earlier one.
            return;
        }
        play(index);
    }

    /**
     * Makes the track at index the playlist's current one and plays it: a paused player on that same
     * track resumes; otherwise the player is (re)loaded from the asset, the downloaded file or the
     * URL and prepared asynchronously. An index with no track is ignored.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        // Set before the resume check, so a resumed track also becomes the playlist's current one.
        playlist.setCurrentIndex(index);
        // Resuming needs both the Paused state and the same trimmed uri; in every other case the
        // player is reloaded from scratch.
        if (state == PlayerState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            // reset returns the player to its idle state so a new data source can be set; the
            // listeners stay attached.
            player.reset();
        }
        currentItem = item;
        prepared = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder when one is set; for example,
                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                fd.close();
                streaming = false;
            } else {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
                // A downloaded copy in the player's cache map wins over the network; otherwise the
                // URL is streamed.
                if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
                    player.setDataSource(cacheMap.getPath(item.uri));
                    streaming = false;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException e) {
            fail(e.getMessage(), item);
            return;
        }
        // The track and text broadcasts go out before the Preparing state, so listeners know the
        // new track before the state changes.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setState(PlayerState.Preparing);
        // Returns at once; playback continues in preparedListener, or in errorListener on failure.
        player.prepareAsync();
    }

    /** Releases the player; no track is loaded afterwards. */
    private void stop() {
        if (player != null) {
            // Uses release rather than reset, so the next play builds a fresh player and attaches
            // the listeners again.
            player.release();
            player = null;
        }
        currentItem = null;
        prepared = false;
        streaming = false;
        setState(PlayerState.Stopped);
    }

    /** Stops, then broadcasts ERROR with the message, or "Unable to play <title>" without one. */
    private void fail(String message, AudioItem item) {
        stop();
        // Example: an item with title "" and uri "a.mp3" gives "Unable to play a.mp3".
        if (message == null || message.length() == 0) message = "Unable to play " + titleOf(item);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Mirrored into the playlist so that code reading the playlist sees the same state.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The item's title, or its uri when the title is empty. */
    private static String titleOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Adopts a playlist the manager loaded or expanded when a deferred PLAY waits for its id. */
    private void adoptPendingPlaylist(Playlist loaded) {
        // A playlist with another id, or one that arrives when nothing waits, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            // Cleared before play, so a second hook call for the same playlist does not play it
            // again.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loaded);
            play(index);
        }
    }

    /** The manager's hook after loading a playlist; may run on a worker thread. */
    public static void playlistLoaded(Playlist playlist) {
        adoptLater(playlist);
    }

    /** The manager's hook after expanding a playlist; may run on a worker thread. */
    public static void playlistExpanded(Playlist playlist) {
        adoptLater(playlist);
    }

    private static void adoptLater(final Playlist playlist) {
        // Read once into a local because onDestroy may clear the field; when no service is
        // running, the playlist is dropped.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPendingPlaylist(playlist);
                }
            });
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist PLAY, PREVIOUS, NEXT and completion pick tracks from; a loaded track keeps playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Playback position in ms, -1 when no prepared track. */
    public int getPosition() {
        // Guarded by prepared so that no position is asked of a player that is released or not yet
        // prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, -1 when no prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The loaded track plays from a URL, not from an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track has been prepared and not stopped since. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /** The current track's title (its uri when the title is empty), "" with no track. */
    public String getNowPlayingText() {
        return currentItem != null ? titleOf(currentItem) : "";
    }

    /** Seeks a prepared track and broadcasts POSITION_CHANGED; does nothing otherwise. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The track in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is not stored, and getRepeatMode reports OFF.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
