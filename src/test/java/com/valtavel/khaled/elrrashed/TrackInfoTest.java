/*
 * Robolectric tests of the "Track info" dialog opened from a row's context menu. Rows 0, 1 and 2
 * are the shipped asset, a remote file and a live stream. Tags are registered with
 * ShadowMediaMetadataRetriever against the matching data source, and live-stream status pages are
 * served by small local HTTP servers. fields() waits for a showing AlertDialog and joins its six
 * views into one string, so each case is a single comparison. close() must run between two
 * openings so the next showDialog prepares the dialog again. StreamMetadata.parse is also checked
 * directly.
 */
package com.valtavel.khaled.elrrashed;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets its own Host and
     * activity.
     */
    private final Host host = new Host();

    @Test
    public void anAssetShowsItsOwnTagsAndOneThatCannotBeOpenedShowsItsTitle() throws IOException {
        // The app reads the asset through a file descriptor, which Robolectric keys by identity:
        // key it by offset and content instead, so the test's own descriptor of tone.wav matches.
        DataSource.setFileDescriptorTransform(TrackInfoTest::contentKey);
        Audio627005 screen = host.launch().get();
        AssetFileDescriptor asset = screen.getAssets().openFd("tone.wav");
        DataSource tone = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2020");

        host.chooseFromContextMenu(screen, 0, "Track info");
        // For a non-stream row the status field is hidden (null), while the description comes from
        // the row itself.
        assertEquals("Dawn|Bells|Tones|2020|null|A short tone shipped with the app", fields());

        close(screen);
        // No asset has this name, so the retriever cannot open it. The dialog then falls back to
        // the row's own title and hides artist, album and year.
        item(screen, 0).uri = "missing.wav";
        host.chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Morning Tone|null|null|null|null|A short tone shipped with the app", fields());
    }

    @Test
    public void aRemoteFileShowsTheTagsOfItsUrlAndTheDialogSurvivesARotation() {
        // Remote tags are keyed by the URL string that row 1 plays, not by a descriptor.
        ShadowMediaMetadataRetriever.addMetadata("http://example.org/audio/evening.mp3", METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata("http://example.org/audio/evening.mp3", METADATA_KEY_ARTIST, "Owls");
        ActivityController<Audio627005> controller = host.launch();

        host.chooseFromContextMenu(controller.get(), 1, "Track info");
        String shown = "Dusk|Owls|null|null|null|A file played from the web";
        assertEquals(shown, fields());

        // ShadowActivity keeps shown dialogs outside the framework's managed-dialog state, so
        // recreate() neither dismisses nor restores them: play Android's part (onDestroy dismisses
        // dialog 2, restoreManagedDialogs builds, prepares and shows it in the new activity).
        Dialog old = ShadowDialog.getLatestDialog();
        controller.recreate();
        old.dismiss();
        controller.get().showDialog(2);
        assertEquals(shown, fields());
        // The text is the same but the dialog object is new, which shows the dialog was built and
        // prepared again for the recreated activity.
        assertNotSame(old, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLiveStreamShowsItsStatusAndOneWithoutStatusIsNotFetchedAgain() throws IOException {
        Audio627005 screen = host.launch().get();
        // The fields are current listeners, status, peak, max, unique listeners, bitrate and
        // title: 12, 1, 30, 100, 9, 128 and "Song, with comma". The comma inside the title
        // survives because everything after the sixth comma is taken as the title.
        String page = "<html><body>12,1,30,100,9,128,Song, with comma</body></html>";
        // The page is served at /7.html, but the row points at /live on the same base, so the app
        // has to reach the status page from the stream's host.
        String base = host.serve("/7.html", 200, "text/html", page.getBytes("UTF-8")).replace("/7.html", "");
        item(screen, 2).uri = base + "/live";

        host.chooseFromContextMenu(screen, 2, "Track info");
        // Status 1 reads as online. The title shows the stream's name, a blank line, then the
        // song, and the listeners line pairs current (12) with unique (9).
        assertEquals("Live Radio\n\nSong, with comma|null|null|null|Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|A live stream", fields());

        close(screen);
        AtomicInteger hits = new AtomicInteger();
        // Every request is counted and answered with 404; a length of -1 tells HttpServer to send
        // no body.
        HttpServer bad = server(exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            item(screen, 2).uri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
            for (int i = 0; i < 2; i++) {
                host.chooseFromContextMenu(screen, 2, "Track info");
                assertEquals("Live Radio|null|null|null|null|A live stream", fields());
                close(screen);
            }
            // The dialog was opened twice but the server was hit once, so a stream whose status
            // could not be read is not fetched again.
            assertEquals(1, hits.get());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        // The latch holds the response back, so the fetch is still running while the progress
        // dialog is showing.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = server(exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared.
                Thread.currentThread().interrupt();
            }
            byte[] body = "1,1,1,1,1,1,Late".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            Audio627005 screen = host.launch().get();
            item(screen, 2).uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/live";
            host.chooseFromContextMenu(screen, 2, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // The task is captured before cancelling, because its state is checked after it ends.
            MetadataTask task = screen.pendingTask;

            progress.cancel();
            host.settle();
            // The server is released only after the cancel, so the background fetch can complete
            // and the task reach FINISHED. until() waits for that, and settle() then runs whatever
            // the task posted back.
            answer.countDown();
            host.until(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
            host.settle();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // The latest dialog is still the progress dialog, so a cancelled task shows no info
            // dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void theStatusPageParsesSevenCommaSeparatedFieldsOrNothing() {
        // Spaces around numbers are trimmed (" 5 " gives 5), the tags and the trailing newline are
        // dropped, and "A, B,C" is kept whole as the title.
        StreamMetadata metadata = StreamMetadata.parse("<p> 5 ,0,7,50,3,64,A, B,C </p>\n");
        assertEquals("5 0 7 50 3 64 A, B,C", metadata.currentListeners + " " + metadata.streamStatus + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
                + metadata.bitrate + " " + metadata.getSongTitle());
        // An empty seventh field is still valid and gives an empty title.
        assertEquals("", StreamMetadata.parse("1,1,1,1,1,1,").getSongTitle());
        // Six fields, a non-numeric bitrate, or text with no commas all give null.
        assertNull(StreamMetadata.parse("5,1,7,50,3,64"));
        assertNull(StreamMetadata.parse("5,1,7,50,3,high,Song"));
        assertNull(StreamMetadata.parse("Not Found"));
    }

    private static AudioItem item(Audio627005 screen, int index) {
        // Tests set uri on the returned item and expect the app to use the new value when the
        // dialog is next opened.
        return ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(index);
    }

    /** The info dialog's title, artist, album, year, stream status and description; null = hidden. */
    private String fields() {
        // Waiting for an AlertDialog skips over a progress dialog shown while a stream status is
        // fetched.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            View view = dialog.findViewById(id);
            text.append(text.length() > 0 ? "|" : "")
                    .append(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() : null);
        }
        return text.toString();
    }

    /**
     * Presses OK. Android calls onPrepareDialog on every showDialog, Robolectric's ShadowActivity
     * only when it creates the dialog: drop the closed dialog so the next show prepares it again.
     */
    private void close(Audio627005 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        host.settle();
    }

    private static String contentKey(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Reads from the offset to the end of the file. The positional read leaves the channel
            // position unchanged, so the app's own use of the descriptor is not disturbed.
            ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
            channel.read(bytes, offset);
            // flip() limits the buffer to the bytes just read, and ByteBuffer.hashCode depends
            // only on the remaining bytes. Two descriptors of the same content at the same offset
            // therefore get the same key.
            return "fd@" + offset + ":" + bytes.flip().hashCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port on the loopback interface, and a backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }
}
