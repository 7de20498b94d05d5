/*
 * Shows one list of audio tracks with a bar of playback controls, and drives playback through a
 * bound AudioService while AudioCacheService keeps track of downloaded copies. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them
 * again. The playlist field is either built at once from resource arrays or loaded and expanded by
 * Audio627005_PlaylistManager, whose answers arrive through PlaylistManagerReceiver. Previous,
 * next, seeking and the service's broadcasts take effect only when isCurrentPlaylistPlaying finds
 * the service holding this same list; otherwise they touch only the local selection. A per-track
 * context menu leads to a track-info dialog, ringtone and sound settings behind two permission
 * steps, sharing, and cache actions.
 */
package com.valtavel.khaled.elrrashed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio627005 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener
{

    private static boolean debugEnabled = true;
    /**
     * A single helper shared by every instance of the class; here it answers only
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Toolbar colour last reported by onToolbarSwatchReady; a report of -1 leaves the previous
     * value in place.
     */
    private int toolbarColor;
    /**
     * Title text last passed to setTrackTitleText. It is kept even when no view was found, saved
     * under "StatusText", and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy, not on disconnect,
     * so it can outlive a live connection; serviceBound tells whether the connection is live. It
     * is null before the first connection, hence the many null checks.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and set to null in onStop; the null test in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Cache actions test it and, when it is null, send an
     * intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once per cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog,
     * onSaveInstanceState and the dialog helpers at the end of the class.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved across recreation and reset to 0
     * whenever new track info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows. A null or empty value hides that section's
     * heading, rule and text; all six are saved and restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 spins. It is saved under
     * "GettingTrackInfo", so a recreated activity fetches again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared as soon as a result is shown.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose metadata came back null. A later request for the same uri
     * skips the fetch and shows the dialog without stream data. volatile makes a write on one
     * thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the list is loaded and expanded through Audio627005_PlaylistManager rather than
     * built directly from the resource arrays; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both a playlist and the service are present;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built yet or the item was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted but refreshMenuItem does not exist yet; onCreateOptionsMenu
     * then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only where the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. OK and cancel clear it, and it is saved so
     * onPrepareDialog fills the dialog again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. isCurrentPlaylistPlaying compares it with the service's list through
     * isSame; after a match in onServiceConnected both sides may hold the very same object.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheItem;
    /**
     * These views are looked up lazily; onStop nulls trackTitleView and seekBar so the next start
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 when the
     * class is not listed. Share text uses it to look up a fallback title.
     */
    int activityIndex = -1;
    /**
     * Both pending fields hold -1 when no ringtone request is open; otherwise they carry the
     * request code (1 to 3) and the track index across the permission dialogs and their callbacks.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors replaces them; the accent tints active controls and the
     * other colour dims idle mode indicators.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested is set by each bindService call and cleared in onStop, which unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the elapsed-time blink; the next tick sets the view VISIBLE when this is true.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; metadata
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once both
     * a playlist and the service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connect it fills
     * audioService, decides whose playlist both sides use, and runs any autoplay that was waiting
     * for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder is the app's LocalBinder; the service comes from its serviceRef.
            audioService = (AudioService) ((LocalBinder) ibinder).serviceRef.get();
            serviceBound = true;
            // Draws the controls from the service's state before the playlist is reconciled below.
            refreshPlaybackUi();
            // A paused track of this list resumes the elapsed-time blink after reconnecting.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty list keeps it; when that list isSame as
                // ours, this screen adopts the service's object so both share one current index
                // and shuffle order. A service with no list, or an empty one, is given ours
                // without starting playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoplay off keep the handover from resuming or
                        // starting anything.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track from the launching intent wins over the general autoplay flag, and both
                // are cleared so each fires only once. Example: AutoPlayTrack 4 plays index 4 and
                // leaves autoPlayPending false.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from getShuffleMode and getRepeatMode once the
            // list is settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // audioService keeps its last value and serviceBindRequested stays set, so onStop
            // still unbinds.
            serviceBound = false;
        }

    };

    /**
     * Receives the AudioCacheService binding made in each onStart. On connect it points the
     * service's cache map at "audio_cache.dat", hands a further cache file to AudioCacheLoader,
     * and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) ibinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // A map already on "audio_cache.dat" is left alone. A map on another named file is
            // registered and saved under that name before switching with the flag false; a map
            // with no file name switches with the flag true, and a missing map switches with
            // false.
            if ("audio_cache.dat".length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                        {
                            cacheService.switchCacheMap("audio_cache.dat", true);
                        } else
                        {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.switchCacheMap("audio_cache.dat", false);
                        }
                    }
                } else
                {
                    cacheService.switchCacheMap("audio_cache.dat", false);
                }
            }
            // "Audio627005_cache.dat" is sent to AudioCacheLoader with the merge-and-delete extra
            // set, unless the cache service has recorded it as not found or it is already the
            // current file.
            if ("Audio627005_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(cacheService, "Audio627005_cache.dat")
                    && !"Audio627005_cache.dat".equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("org.example.audioapp.extra.FILENAME", "Audio627005_cache.dat");
                intent.putExtra("org.example.audioapp.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A fresh task per connection; it reads the playlist and both services through the
            // activity reference set here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio627005.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // The pending cache request is dropped together with the connection.
            cacheBound = false;
            pendingCacheItem = null;
        }

    };

    // Blinks the elapsed time while playback is paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {

        // Each tick flips the elapsed-time view between VISIBLE and INVISIBLE. INVISIBLE
        // keeps its layout space, so the bar does not shift. textBlinkVisible starts false, so the
        // first tick hides the text.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                if (textBlinkVisible)
                {
                    visibility = View.VISIBLE;
                } else
                {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                textBlinkVisible = !textBlinkVisible;
            }
        }

    });

    /**
     * Polls the service for the playback position once a second and moves the seek bar and elapsed
     * time. It reschedules itself only while the service reports playing, so a pause or stop ends
     * the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the elapsed time then reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // postDelayed on the seek bar runs the next poll on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Builds the share sentence for one track. With a title, any of artist, album and year follow
     * in brackets, comma-separated in that order: title "Song", artist "Band", year "1999" gives
     * "Song (Band, 1999)". Without a title the uri alone is used, and a null item leaves the text
     * empty.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one detail exists, so a lone title stays
                // plain.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable item gets a space and its uri appended. Example: title "Song" with
                // uri u gives "Song u"; an item that is not shareable keeps just the title.
                text = audioitem.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            if (audioitem.uri != null && audioitem.uri.length() > 0)
            {
                text = audioitem.uri;
            }
        }
        // Even an empty text is wrapped, so the result is the listening_to string with an empty
        // argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 or 3 is turned into RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM. Both pending fields are stored first, so the
     * rationale dialog and onRequestPermissionsResult can finish the request. Every path that ends
     * the request resets them to -1.
     */
    private void requestStoragePermissionAndSetRingtone(int requestCode, int index)
    {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog shows only when the system reports an earlier refusal; its OK
            // asks again with the stored code, while the negative button or a cancel abandon the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch (which)
                        {
                        // The positive button: ask again with the stored code and keep the pending
                        // fields for onRequestPermissionsResult.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio627005.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermissionRequestCode);
                            return;

                        // The negative button, or anything else, abandons the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the request goes out directly. The answer arrives in
            // onRequestPermissionsResult with this request code, which finishes the work there.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Permission is already held, so the sound is set now. A code outside 1 to 3 does nothing
        // but still clears the pending fields.
        switch (requestCode)
        {
        case 1:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. maxAge is in milliseconds; callers here pass DAY_IN_MILLIS (one
     * day) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        // The explicit component sends the load to Audio627005_PlaylistManager; the file name is
        // the same one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.example.audioplayer.Audio627005.PlaylistManager.action.LOAD", null, this,
                Audio627005_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio627005_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog-2 fields for a live stream. Metadata counts as present when it is neither
     * null nor the object StreamMetadata.empty() returns, compared by reference. Artist, album and
     * year are cleared because stream metadata supplies none, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // Two separators leave a blank line between station and song. Example: item title
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune"; an empty song
            // title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, where any non-zero streamStatus counts as online,
            // then current and unique listeners, peak, maximum and bitrate, each formatted by its
            // string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Switches from the progress dialog to the info dialog. Pending state is cleared at once, so a
     * late cancel of dialog 3 finds no task, and the dialog work is posted to the handler so it
     * runs on the main thread whatever thread calls in. removeDialog(3) discards the progress
     * dialog so its next showing runs onCreateDialog anew.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // Each new track opens at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }

            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and dims it; SHUFFLE keeps the icon and tints it
     * with the accent. Any other value is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTintColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local list, the service's list, the
     * indicator and the saved preference, then toasts any message. Switching to SHUFFLE reorders
     * the local list first so the service can reuse that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list copies the local order only when that order exists and its size
                // matches the service's item count, or the service list has no items, so both walk
                // the tracks in the same order. Example: a local order of 10 and a service list of
                // 10 items copies; 9 items makes the service shuffle on its own. The copy is a new
                // list, not the local one.
                boolean orderCopied = false;
                if (playlist != null)
                {
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if (!orderCopied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The enum name is stored so getSavedShuffleMode can turn it back with valueOf;
                // commit writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK its own icon. OFF is dimmed and
     * the other two take the accent, which the colour filter after the switch applies last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTintColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows setShuffleMode: service, local list, indicator and the "REPEAT_MODE" preference,
     * then an optional toast. A null or empty message shows nothing, which the options-menu paths
     * rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its "which" argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). The cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; the other is GONE. Pause shows only while
     * playing and while this list is the service's, so a different list playing in the service
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it builds for the
     * name; a null or empty name gives false without touching storage.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or for the uri whose stream metadata last failed, so that stream is not
     * fetched again.
     */
    private boolean isNewTrackInfoHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First gate for sound settings: sends the user to the system screen that lets this package
     * change settings. The pending fields carry the request through; onActivityResult with code 50
     * resumes at the storage step, and a negative answer or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" uri opens the settings screen on this app alone.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                Playlist current = playlist;
                // same stays true when our list is the service's own object or when all ten
                // compared fields match. Only a mismatch leads into the index search below.
                boolean same = true;
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.saveMode, current.saveMode)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    } else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // A differing service list that is not isSame as the new one belongs
                    // elsewhere; the service keeps it and nothing is handed over.
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the playing
                    // item. Otherwise the playing item is searched in the new list, first with
                    // equals and then by uri ignoring case. Example: no current index, playing uri
                    // "a.mp3", and "A.MP3" at position 2 with no equal item: the equals pass ends
                    // at -1 and the uri pass breaks out with index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        if (index == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                foundByItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (currentItem.equals(newPlaylist.items.get(index)))
                                            {
                                                break foundByItem;
                                            }
                                        }
                                    }
                                    // Reached only when the equals loop finds nothing, since a
                                    // match breaks out of the block first.
                                    index = -1;
                                }
                                if (index == -1)
                                {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                                            {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else
                                    {
                                        index = -1;
                                    }
                                }
                            } else
                            {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so its rows can show what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the lists were already the same and after the index was carried
            // over; the early return above is the only way to skip it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one short Toast, so rapid messages replace its text instead of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the accent and dim colours and paints every control with them. A colour of -1 asks for
     * the toolbar theme's text colour; when no toolbar theme resolves, accentColor keeps its
     * earlier value. The dim colour is the theme's secondary text colour derived from the accent.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                accentColor = color;
            }
        } else
        {
            accentColor = color;
        }
        // The dim colour starts as the accent, so without a toolbar theme both are the same.
        inactiveTintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed; their update methods tint them again when a mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for a ringtone. Each failure shows a long toast. The work itself is done by
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        // Each failed check ends with its own long toast, naming the sound type where the message
        // takes one.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                // An out-of-range index, including -1, yields no item and the could-not-get toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony. Notification and alarm sounds work without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the type go to SetRingtoneService;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and keeps it; does nothing when the layout has no total-time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one track. The local selection moves first, even when nothing can play.
     * Play needs an adapter item at the index and a service reference; the service then receives
     * this list with autoplay off and a play action carrying the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // An index with no adapter item starts nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the title view so the next title update looks it up again.
            trackTitleView = null;
            // When the connection is not live, the same intent binds again and onServiceConnected
            // redraws the bar; otherwise the bar is redrawn now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException, for example "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text first, so statusText is current even when no title view exists.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks Audio627005_PlaylistManager to rebuild the list from the four track resource arrays and
     * save it afterwards. The empty descriptor set as the manager's current list carries the id,
     * owner and the current shuffle and repeat modes. PlaylistManagerReceiver stops the spinner
     * started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.audioplayer.Audio627005.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio627005_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio627005/playlist_0";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio627005_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627005_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627005_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627005_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627005_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio627005_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the list view, creating the adapter on first use and swapping its
     * list afterwards, then restores the saved scroll. Once a service is present it carries out
     * any waiting autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll is reapplied on every refresh, so a new list opens at the stored row.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or paused
                // on a different list; a service that is playing, or paused on this same list, is
                // left alone. Either way the requested track is forgotten.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Nothing is waiting, so autoPlayPending stays as it is.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending autoplay is tried at most once after a
            // playlist and the service both exist.
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file under a fixed name rather than per activity; it holds "PLAYLIST_MODE" and
     * "REPEAT_MODE". The list position lives separately in getPreferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode supplies OFF when nothing is saved and gives null
     * only when no preferences object is returned, so the playlist and service fallbacks apply
     * only then.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListState in this activity's own preferences, or to
     * 0 when none is saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. Called from onPause and before a refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets only the bar and the elapsed time; total time and title stay.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service is present and its list isSame as ours, whatever the player's state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M the right to write settings needs no runtime grant.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the first tick one interval ahead; the running flag keeps a second call from
     * scheduling a second chain.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * A read-only mount does not count.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with a spinner. When the menu item does not exist yet,
     * refreshSpinning records the wish for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        } else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal action view and clears any deferred spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the control bar from the service. When this list is the service's, the seek bar is
     * enabled, sized to the track and set to the position, and a user drag seeks; otherwise every
     * control shows the empty state.
     */
    private void refreshPlaybackUi()
    {
        // The view is fetched on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces ours only when the title view has not been
                    // looked up, nothing is shown yet, or it shows no_track, so a newer title from
                    // a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing track starts the once-a-second poll.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    // Track not yet loaded: the bar stays at 0 but is still enabled for drags.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags count. A drag seeks only while this list is the
                        // service's, and the elapsed time follows the thumb in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Empty state: disabled bar, play button, zero times, no_track title, no blink, and a
            // redraw of the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to save under
     * "Audio627005_playlist.json".
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioplayer.Audio627005.PlaylistManager.action.SAVE", null, this,
                Audio627005_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio627005_playlist.json");
        Audio627005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both mode icons from the resolved modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The view is always left VISIBLE, so a stop never leaves the time hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index, such as a row without a position, is ignored; anything else plays and is
     * logged as a Play event.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio627005");
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back. Info (group 6) appears only for a real
     * item, ringtone (1) also needs telephony, and notification (2), alarm (3) and share (4)
     * follow their switches. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio627005_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Answered by the shared navigationHelper for the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is ignored and the
     * right is checked again directly; with it granted and a request pending, the storage step
     * runs next, and without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermissionAndSetRingtone(pendingPermissionRequestCode, pendingRingtoneType);
                }
            } else
            {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Every request code, this one included, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this list and plays its current index, or 0
     * without a list; pause and stop act on whatever the service plays. Previous and next go to
     * the service only when it holds this list, and otherwise just move the local selection and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value onStart and the download-then-play path send.
                intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio627005");
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Acts on a context-menu choice. The item id is the track index; an id of -1 means an item not
     * tied to a track and goes to the superclass, as do unknown groups. Every handled group
     * returns true whether or not it did anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Track info: store the item and show the progress dialog; onPrepareDialog(3) starts the
        // fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
        // Sound settings need two grants in order, writing settings and then storage. Without the
        // first, the write-settings dialog runs and onActivityResult continues from there.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSetRingtone(1, itemId);
                } else
                {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSetRingtone(2, itemId);
                } else
                {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSetRingtone(3, itemId);
                } else
                {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        // Shares the item's sentence, or the title-based sentence when that text is empty.
        case 4:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        String text = buildNowPlayingText(selected);
                        String shareText = text.length() == 0
                                ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                                : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads a remote, non-live track with autoplay requested. The play intent is wrapped
        // in a PendingIntent that goes with the download; it carries a second PendingIntent that
        // reloads this screen's playlist. Each PendingIntent takes its own RequestCodes.next()
        // value.
        case 11:
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    String title = selected.title;
                    Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                    {
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio627005_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.example.audioplayer.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio627005_PlaylistManager.createLoadIntent(this, "Audio627005_playlist.json");
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("org.example.audioapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("org.example.audioapp.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("org.example.audioapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("org.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio627005");
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download only, for a remote non-live track.
        case 12:
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("org.example.audioapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("org.example.audioapp.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("org.example.audioapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.startDownload(selected.uri);
                    }
                }
            }
            break;

        // Cancels a download only while it is QUEUED or DOWNLOADING, sending the uri, the current
        // time and the cache file name to FileDownloader.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    AudioCacheService service = audioCacheService;
                    String uri = selected.uri;
                    if (service.cacheMap != null && uri != null && uri.length() > 0)
                    {
                        CacheItem.Status status = service.cacheMap.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                        {
                            Intent cancelIntent = new Intent("org.example.audioapp.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("org.example.audioapp.extra.FROM_URI", uri);
                            cancelIntent.putExtra("org.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("org.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFilename);
                            service.startService(cancelIntent);
                        }
                    }
                }
            }
            break;

        // Both groups play the track and log it.
        case 14:
        case 15:
            playTrack(itemId);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio627005");
            break;

        // Pause acts only when the service holds this list and this index is its current track.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Restart from the beginning: when this is the service's current track it is also sought
        // to 0, and with the cache service bound the track's saved position is set to 0. Rows
        // redraw only when something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                    }
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached copy, through the bound service or, without it, an intent.
        case 19:
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("org.example.audioapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("org.example.audioapp.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.deleteCachedFile(selected.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The receivers below listen through this process-local broadcaster.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627005_activity_title);
        // The controls are inflated before any button lookup below, which would otherwise find
        // nothing. setInflatedId(View.NO_ID) lets the inflated layout keep its own root id, which
        // onToolbarSwatchReady finds as music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // Fixed-size rows in a vertical linear layout; the adapter is attached later by
        // refreshAdapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Example: for package p, entry "Audio627005" matches when the class name equals
        // "p.Audio627005"; its array position becomes activityIndex, or -1 when no entry matches.
        if (activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (name.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        // restoringTrackInfo is true when restoring an open track-info dialog or a pending info
        // request. The playlist is then loaded with maxAge 0 instead of one day.
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored; a waiting info fetch also counts as restoring
        // track info.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack defaults to -1, meaning nothing to play.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file and a fixed list is
        // built from the resource arrays. When the manager is busy, its broadcast will supply the
        // list and only the refresh state is set here.
        if (!Audio627005_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio627005/playlist_0";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCE_ARRAYS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio627005_track_files),
                        resources.getStringArray(R.array.Audio627005_track_titles),
                        resources.getStringArray(R.array.Audio627005_track_descriptions),
                        resources.getStringArray(R.array.Audio627005_track_types));
                builder.saveMode = Playlist.SaveMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built list is shown straight away; no broadcast is involved.
                playlist = builder.build();
                refreshAdapter();
            }
        } else
        {
            if (bundle == null)
            {
                // Only a fresh start needs these flags; a restored bundle already set them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio627005_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies its own.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the progress shown while info is fetched.
     * Both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            // Clearing the flag keeps onPrepareDialog from refilling the dialog
                            // after recreation.
                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialoginterface)
                        {
                            showingTrackInfo = false;
                        }

                    }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // A cancel after the result arrived finds no task and does nothing.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items, and binds refreshMenuItem so a deferred
     * spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                // Share is an always-visible action.
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The pending fetch is cancelled and the service reference dropped before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; otherwise the superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position, asks for a fresh expand and logs a Refresh event.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio627005");
            handled = true;
            break;

        // Repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // With a loaded track the text is the service's now-playing string, skipped when it is
            // no_track, plus the uri of a shareable item: "Song" and uri u give the listening_to
            // sentence for "Song", a space, then u. Otherwise the local current item is used, and
            // an empty text falls back to the screen title.
            String text = "";
            if (audioService != null && audioService.isTrackLoaded())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlShareable())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Every pause stores the list position.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepares dialog 2 by filling or hiding its sections, and dialog 3 by starting the metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule and text are GONE when its value is empty, so no empty
        // headings appear.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout, hence the post; it is applied
                        // only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == 3)
        {
            // Dialog 3 is prepared on every showing, including its re-showing after recreation, so
            // a restored pendingItem starts a new fetch.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live stream: fetch stream metadata unless this uri failed last time, in which
                // case the dialog opens without stream data.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfoHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {

                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata)
                            {
                                // A null result records the uri so the next request skips the
                                // fetch.
                                if (metadata == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                        });
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // One listener serves both asset and remote fetches; it clears the pending state
                // and posts the dialog switch to the main thread.
                MetadataTask.Listener listener = new MetadataTask.Listener() {

                    @Override
                    public void onMetadataLoaded(final String title, final String album, final String artist,
                            final String year)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // An empty fetched title falls back to the item's own title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    // showDialog(2) runs onPrepareDialog(2), which reads the
                                    // fields just set.
                                    showDialog(2);
                                }

                            });
                        }
                    }

                };
                // Assets are opened from the folder the playlist names. Example: folder "audio"
                // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still leads to the info dialog, filled
                        // from the item's own fields.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                // Anything else is fetched by its uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // No item to fetch for, so the progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    /**
     * Checks the submenu items matching the resolved shuffle and repeat modes; OFF is checked when
     * the repeat mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those sent by requestStoragePermissionAndSetRingtone. A denial, or the
     * empty result of an interrupted request, does nothing; the pending fields are cleared on
     * every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After returning to the screen: EXPANDED status expands again, and SAVED status reloads
        // with a one-day maximum age (DAY_IN_MILLIS).
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio627005_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live view only while
     * dialog 2 is shown; otherwise none is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is live or already requested, binds the cache service,
     * registers the three receivers, and draws the bar, which shows the empty state until a
     * connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBindRequested keeps a bind still in flight from being repeated.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop always unbinds the cache service, so each start binds it anew.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            // The filter lists every service broadcast AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list when the manager is idle, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views and the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio627005_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is requested but not connected, or whose service disconnected, is still
        // held, so it is released too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The elapsed-time blink ends with the binding; onServiceConnected starts it again.
        stopBlinking();
        // onStart binds the cache service each time, so it is unbound whether connected or not.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // Nulling each receiver lets the next onStart register a fresh one.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar colour, so the bar's background is left alone; the text colour goes to
     * applyThemeColors, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Readies dialog 2 for a new track: it opens scrolled to the top.
     */
    void setupTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * While dialog 2 is on screen, shows the current track-info fields in it again (showDialog
     * re-runs onPrepareDialog(2); the dialog stays up).
     */
    void refreshTrackInfoDialog()
    {
        if (trackInfoView != null && trackInfoView.isShown())
        {
            showDialog(2);
        }
    }

    /**
     * Puts dialog 2's one button, once the dialog has been shown, in its only state: an enabled OK.
     */
    void setTrackInfoDialogButtons()
    {
        View okButton = trackInfoView != null ? trackInfoView.getRootView().findViewById(android.R.id.button1) : null;
        if (okButton instanceof TextView)
        {
            ((TextView) okButton).setText(android.R.string.ok);
            okButton.setEnabled(true);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio627005_PlaylistManager's results. LOADED and EXPANDED replace the local list,
     * carry over the saved modes and hand the list to the service; NOT_LOADED falls back to
     * expanding from resources; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local list is replaced: the service is updated unless it is
                // missing or holds a list that is not isSame as the old local one. A service with
                // no list is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    updateService = false;
                }
                // Modes are read before the swap, so the saved choices override whatever the
                // loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627005_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the list, now carrying the saved modes, back to its file.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Same blink resume as onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio627005_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
                return;
            }
            if (!"com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioplayer.Audio627005.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another screen's list are ignored entirely.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button ahead of sound and zeroes the bar; Stopped
                // clears the bar and blanks a real title; Playing redraws everything; Paused shows
                // play and blinks. Rows redraw after every state.
                switch (AudioService.PlayerState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A no_track title is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text shows no_track. A real text is blanked while the service
                // is stopped and a real title is showing.
                String text = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.audioplayer.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title.
                String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Audio627005 activity;

        /**
         * Makes the cache entries agree with storage and playback, and returns whether any entry
         * changed. Read-only storage (MEDIA_MOUNTED_READ_ONLY) counts as available for checking files. Each
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Connectivity decides whether queued downloads are restarted.
                boolean online = ConnectivityChecker.isConnected();
                if (activity.audioService != null)
                {
                    // When the service holds another list, playlistActive is false, and that alone
                    // keeps every track from being handled as current.
                    boolean playlistActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistActive)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem == null)
                        {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean isCurrent;
                        // Uris are compared after normalizeUri, ignoring case.
                        if (currentItem != null && trackItem.uri != null && currentItem.uri != null)
                        {
                            isCurrent = AudioItem.normalizeUri(trackItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else
                        {
                            isCurrent = false;
                        }
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag whose file is gone is cleared. A DOWNLOADED status
                            // without the flag is settled either way: the flag is set when the
                            // file exists, and the status becomes NONE when not.
                            if (cacheItem.downloaded)
                            {
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // A queued remote, non-live track restarts its download when online. A
                            // track marked PLAYING or STREAMING that is not the current track of
                            // an active list becomes STOPPED.
                            if (online && status == CacheItem.Status.QUEUED)
                            {
                                if (trackItem.isRemote() && !trackItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(trackItem.uri);
                                }
                            } else
                            if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playlistActive || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets the live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other state skips to the next track
                        // and leaves the status alone.
                        if (playlistActive && isCurrent)
                        {
                            CacheItem.Status playbackStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playbackStatus = CacheItem.Status.STREAMING;
                                } else
                                {
                                    playbackStatus = CacheItem.Status.PLAYING;
                                }
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playbackStatus = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playbackStatus);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without the service only the file checks run; playback states stay
                    // untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem == null)
                        {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // File still present: nothing changes for this track.
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
