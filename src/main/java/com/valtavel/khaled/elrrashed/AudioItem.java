/*
 * Value object for a playlist track with public, mutable fields. equals and hashCode cover every
 * field, while isSameTrack compares only the trimmed uri, ignoring case; the player uses it to
 * decide whether a paused track can resume. The uri helpers classify a track as remote, asset or
 * neither. writeToParcel writes the fields in a fixed order that the Parcel constructor reads
 * back.
 */
package com.valtavel.khaled.elrrashed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. Parcelable, so the
 * screen can keep it in its saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The track type strings of the resource arrays: "live_stream" (any case) is a live
         * stream, anything else (or null) a file.
         */
        public static Type fromString(String s) {
            return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    /** A uri that starts with a scheme, such as "file:" or "content:". */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    /**
     * One shared, mutable instance: a change to a field of empty() is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    static {
        // These are set here because the constructor leaves artist, album and year null.
        EMPTY.artist = "";
        EMPTY.album = "";
        EMPTY.year = "";
    }

    public String title;
    /** artist, album and year are null unless known. */
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The type travels by name, so a renamed enum constant, or a missing name, makes
        // unparcelling throw.
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The one shared empty item: empty strings, type FILE.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * null gives "", anything else is trimmed.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * Both items exist and their normalized uris are equal, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The uri is an http or https URL.
     */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * The uri names a file in the app's assets: non-empty, not remote, not an absolute path and
     * with no scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/")
                && !SCHEME.matcher(uri).find();
    }

    /**
     * Only a remote uri means something to whoever the track is shared with.
     */
    public boolean isUrlShareable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares field by field, the same fields that hashCode uses, so equal items share a hash
        // code.
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {title, artist, album, year, uri, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // The order must match the Parcel constructor exactly.
        dest.writeString(type.name());
    }
}
