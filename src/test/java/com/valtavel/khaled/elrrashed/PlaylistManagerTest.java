/*
 * Tests for Audio627005_PlaylistManager: refreshing, loading, saving and cancelling a list, and
 * the status it keeps in shared preferences and reports in local broadcasts. The saved list lives
 * in the app's files directory as Audio627005_playlist.json. Tests delete, edit or corrupt that
 * file between activity lifecycle steps to steer what the manager does next. The statuses helper
 * collects broadcast STATUS extras in order, and the last test checks that Playlist.PlaylistFile
 * writes and reads back every compared field.
 */
package com.valtavel.khaled.elrrashed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String NAME = "Audio627005_playlist.json";
    /**
     * PREFIX starts the action and broadcast names; without its trailing dot it is also the name
     * of the manager's preferences file, as setStatus uses it.
     */
    private static final String PREFIX = "com.example.audioplayer.Audio627005.PlaylistManager.";
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";

    @Test
    public void refreshExpandsAgainSavesAndKeepsModesAndTheServiceTrack() throws Exception {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        // One click on each indicator turns shuffle on and repeat-one on, and the refreshed list
        // must keep both modes.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        AudioService service = host.service(AudioService.class);
        Playlist before = service.getPlaylist();
        // Row 1 gets a served 16-byte audio URL so that tapping it plays.
        before.items.get(1).uri = host.serve("/evening.mp3", 200, "audio/mpeg", new byte[16]);
        list(screen).getChildAt(1).performClick();
        host.settle();
        File file = new File(screen.getFilesDir(), NAME);
        // Deleting the saved file means only the refresh can bring it back.
        assertTrue(file.delete());

        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows a ProgressBar as its action view while the work runs and goes
        // back to none once it is done.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio627005_PlaylistManager.readStatus(screen));
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
        Playlist after = service.getPlaylist();
        // The refresh swaps in a new Playlist object, yet the service keeps index 1 playing.
        assertNotSame(before, after);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
        assertEquals(1, after.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Morning Tone", title(screen, 0));
    }

    @Test
    public void aPlayForAListTheServiceLacksPlaysItsTrackOnceTheListIsExpanded() throws Exception {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        AudioService service = host.service(AudioService.class);
        Playlist.Builder other = new Playlist.Builder(null);
        other.id = "other";
        service.setPlaylist(other.setTracks(new String[] {"tone.wav"}, null, null, null).build());
        // The served URL is put on the manager's current list, which is the one that is expanded
        // once the play request is handled.
        Audio627005_PlaylistManager.getCurrentPlaylist().items.get(1).uri =
                host.serve("/evening.mp3", 200, "audio/mpeg", new byte[16]);
        // No saved list: the play request's load ends NOT_FOUND and the screen expands the list.
        assertTrue(new File(screen.getFilesDir(), NAME).delete());
        host.selectTrackAction(screen, 11, 1);
        // Waits until the play has gone through, since it runs only after the list has been
        // expanded.
        host.until(service::isPlaying);
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void staleOrCorruptSavedListIsNotLoadedAndAFreshOneIsExpanded() throws Exception {
        Host host = new Host();
        // Registered before the first launch, so that launch's NOT_FOUND is recorded too.
        List<String> notLoaded = statuses(host, "PLAYLIST_NOT_LOADED");
        ActivityController<Audio627005> controller = host.launch();
        File file = new File(controller.get().getFilesDir(), NAME);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        long day = 86400000L;
        // One stamp is a day and a minute old and the other is a minute in the future. Both are
        // reported STALE, so "Old Tone" never shows and the first row stays "Morning Tone".
        for (long stamp : new long[] {System.currentTimeMillis() - day - 60000, System.currentTimeMillis() + 60000}) {
            controller.pause().stop().destroy();
            host.settle();
            edit(file, stamp, "Old Tone");
            controller = host.launch();
            assertEquals("Morning Tone", title(controller.get(), 0));
        }
        controller.pause().stop().destroy();
        host.settle();
        // Invalid JSON is reported ERROR_LOADING; a fresh three-row list is expanded and then
        // saved.
        Files.write(file.toPath(), "{not a playlist".getBytes(UTF_8));
        controller = host.launch();
        assertEquals(3, list(controller.get()).getChildCount());
        assertEquals("Morning Tone", title(controller.get(), 0));
        assertEquals(Arrays.asList("NOT_FOUND", "STALE", "STALE", "ERROR_LOADING"), notLoaded);
        assertEquals(PlaylistStatus.SAVED, Audio627005_PlaylistManager.readStatus(controller.get()));
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrExpandsByTheManagersStatus() throws Exception {
        Host host = new Host();
        ActivityController<Audio627005> controller = host.launch();
        Audio627005 screen = controller.get();
        File file = new File(screen.getFilesDir(), NAME);
        // Deleting first shows that pausing and stopping the activity is what writes the file.
        assertTrue(file.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(file.exists());

        // A timestamp of 0 keeps the saved one, so only the title changes; seeing "Saved Tone"
        // proves the list was reloaded from the file.
        edit(file, 0, "Saved Tone");
        controller.restart().start().resume();
        host.settle();
        assertEquals("Saved Tone", title(screen, 0));

        controller.pause().stop();
        host.settle();
        // With the status set to EXPANDED, coming back expands afresh and ignores the edited file.
        setStatus(host, PlaylistStatus.EXPANDED);
        controller.restart().start().resume();
        host.settle();
        assertEquals("Morning Tone", title(screen, 0));

        assertTrue(file.delete());
        // With the status set to SAVING, leaving writes no file.
        setStatus(host, PlaylistStatus.SAVING);
        controller.pause().stop();
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansionAndASaveWithoutListOrNameFails() throws Exception {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        List<String> errors = statuses(host, "ERROR");
        File saved = new File(screen.getFilesDir(), NAME);
        File pipe = new File(screen.getFilesDir(), "pipe.json");
        // The load blocks reading the pipe until the test writes a good list into it; the
        // refresh's expansion waits behind it when the CANCEL comes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(Audio627005_PlaylistManager.createLoadIntent(host.app, pipe.getName()));
        host.until(() -> Audio627005_PlaylistManager.readStatus(screen) == PlaylistStatus.LOADING);
        screen.onOptionsItemSelected(refreshItem(screen));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio627005_PlaylistManager.class));
        host.settle();
        // Writing the good saved list into the pipe unblocks the load, so the cancelled work can
        // finish and report.
        Files.write(pipe.toPath(), Files.readAllBytes(saved.toPath()));
        host.until(() -> errors.contains("CANCELLED_EXPANDING"));
        host.settle();
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);

        // Counts the errors seen so far, so that each of the two saves can be waited on as exactly
        // one more broadcast.
        int before = errors.size();
        long modified = saved.lastModified();
        assertNotNull(Audio627005_PlaylistManager.getCurrentPlaylist());
        // This save has no file name extra, and the next one names the file but has no current
        // list; both fail, and the file's modification time stays the same.
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio627005_PlaylistManager.class));
        host.until(() -> errors.size() == before + 1);
        Audio627005_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio627005_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", NAME));
        host.until(() -> errors.size() == before + 2);
        assertEquals(Arrays.asList("ERROR_SAVING", "ERROR_SAVING"), errors.subList(before, before + 2));
        assertEquals(modified, saved.lastModified());
    }

    @Test
    public void aSavedFileLoadsBackEveryComparedField() throws Exception {
        Context context = new Host().app;
        // Every field is set to a non-default value, including an empty middle description and a
        // "live_stream" kind, so that a field lost on saving would show.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio627005/playlist_0";
        builder.ownerClassName = Audio627005.class.getName();
        builder.saveMode = Playlist.SaveMode.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(new String[] {"a.mp3", "http://127.0.0.1/b", "http://127.0.0.1/live"},
                new String[] {"A", "B", "C"}, new String[] {"one", "", "three"},
                new String[] {"file", "file", "live_stream"});
        Playlist playlist = builder.build();
        playlist.title = "Evening";
        playlist.folder = "music";
        playlist.lastUpdated = 1234567890123L;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.items.get(1).artist = "Artist";
        playlist.items.get(1).album = "Album";
        playlist.items.get(1).year = "1999";
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistFile(playlist).save(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        Playlist loaded = new Playlist(file, context);
        // Both sides are compared as one list, so a failure prints every field at once.
        assertEquals(Arrays.asList(playlist.saveMode, playlist.id, playlist.ownerClassName, playlist.folder,
                playlist.shuffleMode, playlist.title, playlist.repeatMode, playlist.lastUpdated, playlist.items,
                playlist.shuffleOrder, playlist.getCurrentIndex()),
                Arrays.asList(loaded.saveMode, loaded.id, loaded.ownerClassName, loaded.folder,
                loaded.shuffleMode, loaded.title, loaded.repeatMode, loaded.lastUpdated, loaded.items,
                loaded.shuffleOrder, loaded.getCurrentIndex()));
    }

    /** The refresh item of the screen's real options menu. */
    private static MenuItem refreshItem(Audio627005 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static RecyclerView list(Audio627005 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String title(Audio627005 screen, int row) {
        // Reads the title view inside the row's laid-out child.
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
    }

    /** Rewrites the saved list's first title, and its timestamp unless 0. */
    private static void edit(File file, long timestamp, String title) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        if (timestamp != 0)
            json.put("timestamp", timestamp);
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    private static void setStatus(Host host, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the next lifecycle step
        // reads it.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", status.name()).commit();
    }

    /** The STATUS extras of the manager's broadcasts of that kind, in order. */
    private static List<String> statuses(Host host, String broadcast) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered and keeps appending to the list it returned, so a
        // caller sees every later broadcast in the order it arrived.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        return seen;
    }
}
