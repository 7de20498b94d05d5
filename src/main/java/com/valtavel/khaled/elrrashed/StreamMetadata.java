/*
 * Holds the six numbers and the song title from a stream server's status page. parse builds one
 * from the page text, and empty() returns one shared instance that is all zeros. Every field is
 * final, so instances never change once built.
 */
package com.valtavel.khaled.elrrashed;

/**
 * What a stream server's status page says about a live stream.
 */
public class StreamMetadata {

    /**
     * All counts are zero and the title is "", so streamStatus reads as offline.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare against it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the stream server's 7.html page, whose text (once the HTML tags are stripped) is
     * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
     * title". Everything after the sixth comma is the song title. Returns null when there are
     * fewer than seven fields or one of the first six is not a number.
     */
    public static StreamMetadata parse(String html) {
        // Tracing "<body>3,1,10,100,5,128,Artist - Song, Live</body>": the tags are stripped, and
        // the split limit of 7 keeps "Artist - Song, Live" whole, comma included.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Empty input splits to a single "" field, so it returns null here.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around each number are allowed, as in " 128 ". The title is not trimmed
                // on its own, so ",128, Song" keeps the leading space in " Song".
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6]);
    }
}
