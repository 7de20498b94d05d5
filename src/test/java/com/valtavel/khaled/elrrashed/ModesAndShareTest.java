/*
 * Robolectric tests of the screen's shuffle and repeat controls, its options menu and sharing.
 * Each test builds its own Host and launches the screen. serveTracks points chosen playlist rows
 * at the Host's HTTP server so they can play. checked reruns onPrepareOptionsMenu before reading a
 * menu item's checked state. restart destroys the screen and launches a new one under a fresh
 * Host, whose constructor clears the static playlist and cache maps, so a mode seen afterwards
 * must have been kept outside them.
 */
package com.valtavel.khaled.elrrashed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {

    @Test
    public void shuffleSwitchesTintsIsKeptAndOrdersPlay() throws IOException {
        Host host = new Host();
        ActivityController<Audio627005> controller = host.launch();
        Audio627005 screen = controller.get();
        serveTracks(host, 0, 1, 2);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The tint before any click is the off tint that later states are compared with.
        ColorFilter off = shuffle.getColorFilter();
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        // The playlist the service holds, whose shuffleOrder drives Next.
        Playlist list = host.service(AudioService.class).getPlaylist();
        ArrayList<Integer> order = new ArrayList<>(list.shuffleOrder);
        // Sorting a copy checks that the order is a permutation of rows 0, 1 and 2.
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        screen.findViewById(R.id.next).performClick();
        host.settle();
        // Next plays the shuffleOrder entries in turn: first entry, then second.
        assertEquals(list.shuffleOrder.get(0).intValue(), list.getCurrentIndex());
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());

        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());
        // The menu item must give the same mode and tint as the button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);

        // The new screen must still show shuffle on, both in its tint and in the menu.
        screen = restart(controller);
        assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void repeatCyclesOffOneAllAndIsKept() {
        Host host = new Host();
        ActivityController<Audio627005> controller = host.launch();
        Audio627005 screen = controller.get();
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = repeat.getColorFilter();
        // Each click moves one step through off, one, all and back to off, with a toast at every
        // step.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        ColorFilter on = repeat.getColorFilter();
        assertNotEquals(off, on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        assertEquals(on, repeat.getColorFilter());
        assertTrue(checked(screen, R.id.repeat_mode_all));
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Off keeps the repeat-all icon; only the tint shows that repeat is off.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        assertEquals(off, repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).getRepeatMode());

        // Menu choices set the mode directly, and the single-track mode must survive the restart
        // below.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        screen = restart(controller);
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        assertEquals(on, repeat.getColorFilter());
        assertTrue(checked(screen, R.id.repeat_mode_single));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertTrue(checked(screen, R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(off, repeat.getColorFilter());
        assertTrue(checked(screen, R.id.repeat_mode_off));
    }

    @Test
    public void shareSendsThePlayingTrackTheCurrentTrackOrTheScreenTitle() throws IOException {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        serveTracks(host, 1, 2);
        // Row 1's URL after serveTracks, expected at the end of the shared text.
        String url = host.service(AudioService.class).getPlaylist().getItemUri(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing played yet, the text names the screen title and has no URL.
        assertEquals("Listening to Audio", shared(screen));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening Song " + url, shared(screen));
        // A year is added in brackets after the title.
        host.service(AudioService.class).getPlaylist().getItem(1).year = "1999";
        // After stop the track is still the one shared.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening Song (1999) " + url, shared(screen));

        // The context menu shares the row's own track. Row 0 was not served and its text has no
        // URL; row 2's text does.
        host.chooseFromContextMenu(screen, 0, "Share");
        assertEquals("Listening to Morning Tone", shared(screen));
        host.chooseFromContextMenu(screen, 2, "Share");
        assertEquals("Listening to Live Radio " + host.service(AudioService.class).getPlaylist().getItemUri(2),
                shared(screen));
    }

    @Test
    public void theMenuShowsShareAsAnActionRefreshAndGoesToTheCurrentTrack() {
        Audio627005 screen = new Host().launch().get();
        MenuItemImpl share = (MenuItemImpl) shadowOf(screen).getOptionsMenu().findItem(R.id.share);
        // requiresActionButton means the item is always shown as an action button, never in the
        // overflow.
        assertTrue(share.requiresActionButton());
        assertEquals(R.drawable.ic_share_black_24dp, shadowOf(share.getIcon()).getCreatedFromResId());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private static String shared(Audio627005 screen) {
        // Takes the next activity the screen started, so each call consumes one share intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void serveTracks(Host host, int... rows) throws IOException {
        // One context at "/" answers every path, so base + row gives each row its own URL, such as
        // ".../1", with the same 64-byte body.
        String base = host.serve("/", 200, "audio/mpeg", new byte[64]);
        Playlist list = host.service(AudioService.class).getPlaylist();
        for (int row : rows) {
            list.getItem(row).uri = base + row;
        }
    }

    private static boolean checked(Audio627005 screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu sets the checked states, so it runs before each read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private static Audio627005 restart(ActivityController<Audio627005> controller) {
        // The old screen is destroyed before a new Host launches another.
        controller.pause().stop().destroy();
        return new Host().launch().get();
    }
}
