/*
 * Models one screen's playlist: its tracks, the current track index, and the shuffle, repeat and
 * save modes. next and previous convert between a track index and its place in the play order
 * through positionOf and indexAt. playOrder rebuilds shuffleOrder whenever it is missing or its
 * size no longer matches the items. Builder makes a new playlist from parallel string arrays, and
 * PlaylistExpander does the same track by track so that another thread can cancel it. PlaylistFile
 * copies the fields to and from a JSON file.
 */
package com.valtavel.khaled.elrrashed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one audio screen, the current track and the play modes. next and previous walk
 * the play order: 0..size-1, or shuffleOrder in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SaveMode { AUTOMATIC, MANUAL }

    /** MANUAL is the user's next/previous; AUTOMATIC is a track that ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Together with ownerClassName, identifies the list for isSame.
     */
    public String id;
    public String title;
    /** Asset folder of the files; "" or null is the assets root. */
    public String folder;
    public String ownerClassName;
    public SaveMode saveMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Milliseconds since the epoch; build sets it to the current time.
     */
    public long lastUpdated;
    public ArrayList<AudioItem> items;
    /** A permutation of 0..size-1, null until shuffled. */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String type;
    public String options;
    public String source;
    public int flags;

    /**
     * -1 means no current track. Any value outside 0..size-1 acts the same way, because getItem
     * and positionOf check the range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        id = file.id;
        title = file.title;
        folder = file.folder;
        ownerClassName = file.ownerClassName;
        saveMode = file.saveMode;
        shuffleMode = file.shuffleMode;
        repeatMode = file.repeatMode;
        lastUpdated = file.lastUpdated;
        // The file's lists are taken as they are, not copied, so later changes to the file's items
        // or shuffleOrder show in this playlist.
        items = file.items;
        shuffleOrder = file.shuffleOrder;
        // A loaded index is not checked against the items; an out-of-range one acts as no current
        // track.
        currentIndex = file.currentIndex;
        type = file.type;
        options = file.options;
        source = file.source;
        flags = file.flags;
    }

    /**
     * Nothing to prepare here.
     */
    public static void prepare() {
        // Playlists need no shared set-up before one is handed to the service.
    }

    /**
     * The list goes through the playlist manager (expanded, then saved to the app's files) when
     * the app has a files directory.
     */
    public static boolean isExpandable(Context context) {
        // Only whether a files directory exists decides this; PlaylistFile reads and writes its
        // JSON there through openFileInput and openFileOutput.
        return context.getFilesDir() != null;
    }

    /**
     * The same list: the same id and the same owner screen. The tracks may differ.
     */
    public boolean isSame(Playlist other) {
        // Null ids or owners compare equal to null through ObjectUtils.equal, so two unnamed lists
        // with the same owner count as the same.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    public int size() {
        // items must not be null; every index check goes through this.
        return items.size();
    }

    /**
     * A new random shuffleOrder over all the items.
     */
    public void shuffle() {
        // Example: 3 items give a random arrangement of [0, 1, 2], such as [2, 0, 1]; an empty
        // list gives an empty order.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses Collections' default source of randomness, so each call gives a fresh order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: any int is stored, and an invalid one reads back as no current
        // item.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** null when the index is not valid. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** null when there is no current track. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves back one place in the play order. At the start it wraps to the last place unless
     * repeat is OFF, in which case it stays on the first. With no current track it goes to the
     * first. Returns the new current index, -1 for an empty list.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // -1 when there is no valid current track; that falls through to the last branch and
        // starts at place 0.
        int position = positionOf(currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode != RepeatMode.OFF) {
            position = size() - 1;
        } else {
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves forward in the play order. A track that ended (AUTOMATIC) repeats under ONE_TRACK;
     * past the end of the order the list wraps to the first place unless repeat is OFF, when -1
     * is returned and the current index stays. With no current track it goes to the first.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // Example: in SHUFFLE with shuffleOrder [2, 0, 1], current index 0 is at place 1, so a
        // MANUAL next moves to place 2 and returns track 1.
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (position + 1 < size()) {
            // A MANUAL next under ONE_TRACK moves on just as ALL_TRACKS does, including the wrap
            // from the last place to the first.
            position++;
        } else if (repeatMode != RepeatMode.OFF) {
            position = 0;
        } else {
            return -1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The place of a track index in the play order, -1 when it is not a valid index.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SEQUENTIAL mode the place equals the index. In SHUFFLE it is searched for in the
        // order, linearly in the list size, after playOrder may have rebuilt that order.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    /**
     * The track index at a place of the play order.
     */
    private int indexAt(int position) {
        // position must lie within 0..size-1; previous and next only pass places derived from
        // size().
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /**
     * The shuffle order, made anew when there is none or it does not fit the items.
     */
    private ArrayList<Integer> playOrder() {
        // A stale order is replaced by a fresh shuffle, for example one with 3 entries after the
        // items grew to 4. The new order also changes the place of the current track.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Makes a playlist from track arrays. The modes default to AUTOMATIC, SEQUENTIAL and OFF.
     */
    public static class Builder {

        public enum SourceType { RESOURCE_ARRAYS }

        public String id;
        public String ownerClassName;
        public SaveMode saveMode = SaveMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Where the tracks came from; only stored. */
        public SourceType sourceType;

        /** Carried onto the playlist by PlaylistExpander. */
        String title;
        String type;
        String options;
        String source;
        int flags;

        /**
         * Private, but PlaylistExpander, nested in the same outer class, adds tracks to it
         * directly.
         */
        private ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * The context is not needed to build; it may be null.
         */
        public Builder(Context context) {
        }

        /**
         * Replaces the tracks: one per file. A missing title or description is "", a missing
         * type is FILE.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A new list on each call, so tracks from an earlier setTracks are dropped.
            items = new ArrayList<>();
            // files sets the count, and the other arrays may be shorter or null. Example: 3 files
            // with titles {"A"} give the titles "A", "", "".
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * A playlist updated now, with no current track, its player state Stopped and, in
         * SHUFFLE mode, a fresh shuffle order.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.saveMode = saveMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastUpdated = System.currentTimeMillis();
            // A copy, so later changes to this Builder's tracks do not reach the built playlist.
            playlist.items = new ArrayList<>(items);
            playlist.type = type;
            playlist.options = options;
            playlist.source = source;
            playlist.flags = flags;
            // Only SHUFFLE gets an order here; in SEQUENTIAL mode shuffleOrder stays null until a
            // later shuffle.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types,
                int i) {
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Type.fromString(entry(types, i)));
        }

        private static String entry(String[] array, int i) {
            // A null array, an index past its end or a null element all give "".
            return array != null && i < array.length && array[i] != null ? array[i] : "";
        }
    }

    /**
     * A playlist as JSON in the app's private files. load and save run on the playlist manager's
     * worker thread; state may be set to CANCELLED from another thread, which stops a load.
     */
    public static class PlaylistFile {

        public enum LoadState { NOT_STARTED, IN_PROGRESS, LOADED, FAILED, CANCELLED }

        /**
         * volatile, because a cancel is written on another thread while load checks it on the
         * worker thread.
         */
        public volatile LoadState state = LoadState.NOT_STARTED;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        /**
         * Package-private fields, copied to and from Playlist by the two constructors.
         */
        String id;
        String title;
        String folder;
        String ownerClassName;
        SaveMode saveMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        long lastUpdated;
        ArrayList<AudioItem> items;
        ArrayList<Integer> shuffleOrder;
        /**
         * -1 until the fields are loaded or copied.
         */
        int currentIndex = -1;
        String type;
        String options;
        String source;
        int flags;

        public PlaylistFile() {
        }

        /**
         * A snapshot of the playlist, to save.
         */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            folder = playlist.folder;
            ownerClassName = playlist.ownerClassName;
            saveMode = playlist.saveMode;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            lastUpdated = playlist.lastUpdated;
            // The lists are copied, so the snapshot does not change while the playlist does. The
            // AudioItem objects themselves are shared.
            items = new ArrayList<>(playlist.items);
            shuffleOrder = playlist.shuffleOrder != null ? new ArrayList<>(playlist.shuffleOrder) : null;
            currentIndex = playlist.currentIndex;
            type = playlist.type;
            options = playlist.options;
            source = playlist.source;
            flags = playlist.flags;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file. Throws FileNotFoundException when there is none and IOException
         * when it cannot be read or is not a playlist (state FAILED). A cancel stops the read
         * between tracks and leaves the state CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel made before load starts leaves every field untouched and reads no file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.IN_PROGRESS;
            try {
                // read throws FileNotFoundException for a missing file, and the IOException catch
                // handles it.
                JSONObject json = new JSONObject(read(context, name));
                id = string(json, "id");
                title = string(json, "title");
                folder = string(json, "folder");
                ownerClassName = string(json, "ownerClassName");
                // getString throws JSONException for an absent key, and valueOf throws
                // IllegalArgumentException for an unknown name; both mean the file is not a
                // playlist.
                saveMode = SaveMode.valueOf(json.getString("saveMode"));
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                lastUpdated = json.getLong("lastUpdated");
                currentIndex = json.getInt("currentIndex");
                type = string(json, "type");
                options = string(json, "options");
                source = string(json, "source");
                flags = json.getInt("flags");
                timestamp = json.getLong("timestamp");
                // Reset first, so an absent or null shuffleOrder leaves no order from an earlier
                // load.
                shuffleOrder = null;
                if (!json.isNull("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray tracks = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track: a cancelled load returns with items holding only
                    // the tracks read so far.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // The state becomes FAILED only when no cancel has come in, so a cancel set during
                // the read is never overwritten.
                failUnlessCancelled();
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            // A cancel that arrives after the last track still wins over LOADED.
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Writes the playlist to the named file, stamped with the time of saving.
         */
        public void save(Context context, String name) throws IOException {
            long now = System.currentTimeMillis();
            // All the JSON is built before the file is opened, so a JSON failure leaves any
            // existing file as it was.
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null strings are absent
                // from the file, and string() reads them back as null.
                json.put("id", id);
                json.put("title", title);
                json.put("folder", folder);
                json.put("ownerClassName", ownerClassName);
                json.put("saveMode", saveMode.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("lastUpdated", lastUpdated);
                json.put("currentIndex", currentIndex);
                json.put("type", type);
                json.put("options", options);
                json.put("source", source);
                json.put("flags", flags);
                json.put("timestamp", now);
                // A null order writes no shuffleOrder key, and load then leaves the order null.
                if (shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int index : shuffleOrder) {
                        order.put(index);
                    }
                    json.put("shuffleOrder", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file: " + name, e);
            }
            // MODE_PRIVATE replaces the file's contents and keeps the file readable by this app
            // only.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            // Set only after the write succeeds; a failed write leaves the old timestamp.
            timestamp = now;
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = LoadState.FAILED;
            }
        }

        private static String read(Context context, String name) throws IOException {
            // Reads the whole file into memory and decodes it as UTF-8, the charset that save
            // writes with.
            try (FileInputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /** A string value, null when the key is absent (a null is left out when saving). */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Turns track arrays into a Builder for the playlist with this id and title; type, options,
     * source and flags are copied in by the caller and carried onto the built playlist.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NOT_STARTED, IN_PROGRESS, EXPANDED, CANCELLED }

        /**
         * volatile, so a cancel written by another thread is seen by a running expand loop.
         */
        public volatile ExpandState state = ExpandState.NOT_STARTED;
        /**
         * Set these before expand; they are copied into the Builder once, at its start.
         */
        public String type;
        public String options;
        public String source;
        public int flags;

        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per file, as Builder.setTracks makes them. A cancel stops the loop; the
         * Builder then holds the tracks made so far and the state stays CANCELLED.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The fields are copied before the cancel check, so even a cancelled expand returns a
            // Builder carrying the id, title, type, options, source and flags.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = title;
            builder.type = type;
            builder.options = options;
            builder.source = source;
            builder.flags = flags;
            // Cancelled before starting: the Builder has no tracks and the state stays CANCELLED.
            if (isCancelled()) {
                return builder;
            }
            state = ExpandState.IN_PROGRESS;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return builder;
                }
                // Uses the same Builder.track as setTracks, so a finished expand matches setTracks
                // called with the same arrays.
                builder.items.add(Builder.track(files, titles, descriptions, types, i));
            }
            // A cancel after the last track keeps the state CANCELLED even though every track was
            // made.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return builder;
        }

        public void cancel() {
            // Stops nothing by itself; expand sees it at its next check.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
