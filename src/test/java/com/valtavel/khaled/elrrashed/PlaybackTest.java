/*
 * Robolectric tests that drive the Audio627005 screen and its bound AudioService through the track
 * rows, the control bar, the options menu and the seek bar, then check both the service's state
 * and the views. Each test calls launch first, which fills the controller, screen and service
 * fields that every helper reads. Each helper performs one action and then calls host.settle, and
 * advance moves the main looper's clock so that timed work runs. The last test calls Playlist.next
 * and previous directly, with no screen.
 */
package com.valtavel.khaled.elrrashed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();
    private ActivityController<Audio627005> controller;
    private Audio627005 screen;
    private AudioService service;

    /**
     * Must run before any helper, since they all dereference screen; the service is looked up only
     * after the activity has been launched.
     */
    private void launch(Intent intent) {
        controller = host.launch(intent);
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    private void launch() {
        // The plain launch intent has no extras, so nothing plays until a row is tapped.
        launch(new Intent(host.app, Audio627005.class));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollowsEachSecond() {
        launch();
        // Row 1 holds "Evening Song", so the playlist cursor moves to index 1 and the control bar
        // switches from play to pause.
        tapRow(1);
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The total shows the track's three minutes, while the elapsed time starts at zero.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // After 1.5 s the label reads 0:01 and after 2.5 s it reads 0:02, so elapsed time is shown
        // in whole seconds with the fraction dropped.
        advance(1500);
        assertEquals("0:01", text(R.id.time_current));
        advance(1000);
        assertEquals("0:02", text(R.id.time_current));
        // The seek bar's progress is in milliseconds: 2500 ms of play divided by 1000 gives 2.
        assertEquals(2, seekBar().getProgress() / 1000);
    }

    @Test
    public void controlBarPausesResumesSkipsStopsAndSeeks() {
        launch();
        tapRow(1);
        advance(2500);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed label blinks: it is hidden 600 ms after the pause and shown
        // again 500 ms later.
        advance(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Leaving the screen ends the blink; coming back to the paused track starts it again.
        controller.pause().stop();
        // Two 500 ms steps with the activity stopped leave the label visible both times, so no
        // blink runs off screen.
        advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        controller.restart().start().resume();
        host.settle();
        advance(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming shows 0:02 again, so the time spent paused and stopped did not move the
        // position.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The listener is called directly with fromUser true and 61000 ms, which the service turns
        // into 61 s and the label shows as 1:01.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 61000, true);
        host.settle();
        assertEquals(61, service.getPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));
        // Next from row 1 reaches "Live Radio", and previous goes back to index 1.
        click(R.id.next);
        assertEquals("Live Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Stop from the options menu resets the position label and the seek bar to zero and brings
        // back the play button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextOnlyMoveTheCursorWhenTheServiceHoldsAnotherList() {
        launch();
        // Keeps the screen's list so its cursor can be checked after the service has been given a
        // different one-track list with id "other".
        Playlist ours = service.getPlaylist();
        ours.setCurrentIndex(0);
        Playlist.Builder other = new Playlist.Builder(null);
        other.id = "other";
        service.setPlaylist(other.setTracks(new String[] {"tone.wav"}, null, null, null).build());
        // With the service holding the other list, next and previous only move the screen's cursor
        // from 0 to 1 and back, and nothing starts to play.
        click(R.id.next);
        assertEquals(1, ours.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, ours.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() throws IOException {
        launch();
        // Repeat-one: letting row 1 run one second past the track length leaves the cursor on 1
        // and playback restarted, which is why the position is under 5 s.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(1);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getPosition() < 5000);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Repeat-all: row 2 is the last of the three rows, so its end wraps to row 0, "Morning
        // Tone".
        tapRow(2);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals("Morning Tone", text(R.id.track_title));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // Repeat-off: the end of the last row stops playback and resets the control bar.
        tapRow(2);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // With shuffle on, the track after the one played is the next entry of shuffleOrder, not
        // the next row.
        int first = service.getPlaylist().shuffleOrder.get(0);
        tapRow(first);
        advance(Host.TRACK_MILLIS + 1000);
        assertEquals(service.getPlaylist().shuffleOrder.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void theLaunchingIntentsAutoPlayTrackStartsOnceBound() {
        // The AutoPlayTrack extra with value 1 starts "Evening Song" once the screen is bound to
        // the service, with no tap.
        launch(new Intent(host.app, Audio627005.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Song", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening Song", text(R.id.track_title));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        // After a stop, stopping and restarting the activity leaves the player stopped, so the
        // extra is used only once.
        controller.stop().start();
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aFailureToPlayShowsTheServicesErrorMessage() throws IOException {
        launch();
        // Item 1 is pointed at a URL that answers 404, and the media player is set to throw an
        // IOException with a message for that data source.
        String url = host.serve("/missing.mp3", 404, "text/plain", new byte[0]);
        service.getPlaylist().items.get(1).uri = url;
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Cannot open " + url));
        tapRow(1);
        // The exception's message takes the place of the track title, and the player ends up
        // stopped.
        assertEquals("Cannot open " + url, text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The "?again" suffix makes a separate data source, so a second exception without a
        // message can be registered; the title then falls back to "Unable to play" followed by the
        // track's title.
        String silent = url + "?again";
        service.getPlaylist().items.get(1).uri = silent;
        ShadowMediaPlayer.addException(DataSource.toDataSource(silent), new IOException());
        tapRow(1);
        assertEquals("Unable to play Evening Song", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndShuffleFollowThePlaylistRules() {
        // Sequential order with repeat off over the three tracks "a", "b" and "c".
        Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.next(Playlist.AdvanceMode.AUTOMATIC));
        // Manual next past the last track returns -1 and leaves the cursor at 2; previous then
        // steps back to 0 and stays there.
        assertEquals(-1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(1, list.previous());
        assertEquals(0, list.previous());
        assertEquals(0, list.previous());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat-one, automatic next replays track 0 and manual next still moves on. Previous
        // from 0 wraps to 2, and manual next from 2 wraps to 0.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));

        list = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // The order is fixed to 2, 0, 1 so the steps are known: next walks 2, 0, 1 and wraps to 2,
        // and previous then gives 1, the index before 2 in the wrapped order.
        list.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.previous());
        // After an item is removed, the next call rebuilds shuffleOrder over the two indexes left;
        // it is sorted because only its contents are checked.
        list.items.remove(2);
        list.next(Playlist.AdvanceMode.MANUAL);
        java.util.Collections.sort(list.shuffleOrder);
        assertEquals(Arrays.asList(0, 1), list.shuffleOrder);

        // On an empty list, next and previous both return -1.
        list.items.clear();
        assertEquals(-1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, list.previous());
    }

    /**
     * Builds a three-track list without a context; the titles and the other per-track arrays are
     * left null.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
    }

    /**
     * Picks a row by its child index among the views the RecyclerView has laid out.
     */
    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * idleFor runs every main-looper task due within ms, which includes the once-a-second updates
     * and the blink.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
