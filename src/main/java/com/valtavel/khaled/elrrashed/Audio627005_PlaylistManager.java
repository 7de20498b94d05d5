/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. Each step sets a PlaylistStatus held both in a field and in private
 * SharedPreferences, so other components can read it through the static readStatus helpers. A
 * loaded or expanded playlist goes into the static currentPlaylist, and EXPAND and SAVE act on
 * whatever it holds. Cancellation comes through onStartCommand and onDestroy on the main thread.
 * Both mark the shared volatile loader and expander, which onHandleIntent checks after loading or
 * expanding.
 */
package com.valtavel.khaled.elrrashed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627005_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also handled at once in onStartCommand.
	 */
	private static final String LOAD = "com.example.audioplayer.Audio627005.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.example.audioplayer.Audio627005.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.example.audioplayer.Audio627005.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.example.audioplayer.Audio627005.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST =
			"com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
			"com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST =
			"com.example.audioplayer.Audio627005.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.example.audioplayer.Audio627005.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status name is kept in the service's SharedPreferences file.
	 */
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio627005_PlaylistManager() {
		super("Audio627005_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio627005_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Passing 0 turns the staleness check off. Without this extra, onHandleIntent falls back
		// to DateUtils.DAY_IN_MILLIS (24 h).
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Opens the preferences file on each call, so any component can ask; with no stored value the
	 * result is UNKNOWN, and valueOf throws IllegalArgumentException if the stored string names no
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audio627005.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The extra keys use "com.example.audioplayer.PlaylistManager." and so do not start with this
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.example.audioplayer.Audio627005.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * maxAgeMillis is compared with an age in milliseconds, and 0 or less accepts any age. Example: a
	 * limit of 86400000 and a file 25 h old give an age of 90000000, so the result is STALE. A
	 * timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		// The loader is stored in the field before load runs, so onStartCommand or onDestroy can
		// mark it CANCELLED during the read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read starts, so a slow load does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load leaves status as the caller set it (LOADING); a failed one ends
				// as ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
					if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						/*
						 * result = null and status has been set
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a load that is neither cancelled, failed nor stale becomes a
						// Playlist, and AudioService is told before onHandleIntent sends the
						// loaded broadcast.
						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				/*
				 * result = null and status has been set
				 */
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * <p> Saves the playlist to the given file </p>
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step of the request
	 * runs.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audio627005.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Updates both the field, which broadcasts and onDestroy read, and the stored copy, which
	 * readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from this status name; filename and playlist id are
		// added only when they are not null.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while an unfinished load is marked CANCELLED and
		// an unfinished expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.LoadState.NOT_STARTED
					|| playlistFile.state == Playlist.PlaylistFile.LoadState.IN_PROGRESS) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED
					|| expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * A cancel request takes effect here at once instead of waiting in the
	 * queue for onHandleIntent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				// cancelled is never cleared, so every later LOAD or EXPAND handled by this same
				// service instance ends as cancelled.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see it even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				if (fileName != null && !"".equals(fileName)) {
					result = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked after loadPlaylist returns, so a cancel during the load replaces
				// whatever status it set, FRESH included, with CANCELLED_LOADING.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so PLAYLIST_LOADED
						// receivers can fetch it with getCurrentPlaylist.
						setCurrentPlaylist(result);
						loadedIntent.putExtra(FILENAME, fileName);
						loadedIntent.putExtra(PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist result = null;
				if (playlist != null) {
					String playlistID = playlist.id;
					// Each array resource id defaults to 0 when its extra is missing, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find,
					// so all four ids must be supplied.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId =
							intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId =
							intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String fileName = intent.getStringExtra(FILENAME);
					// A save needs SAVE_AFTER_EXPANDING set to true and a filename that is not
					// empty; a null filename passes this test and is then turned away by
					// savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs, so a
								// cancel can reach it. It takes the current playlist's id and
								// title and copies its type, options, source and flags.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.type = playlist.type;
									expander.options = playlist.options;
									expander.source = playlist.source;
									expander.flags = playlist.flags;
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the current playlist is replaced
						// only afterwards.
						AudioService.playlistExpanded(result);
						if (result != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							expandedIntent.putExtra(PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(result, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// SAVE acts on whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
}
