/*
 * Robolectric tests of the Audio627005 screen across two launches. The first test launches once
 * and expects three shipped tracks in the list, a control bar with no track loaded, an empty ad
 * area and a playlist JSON file in the app's files directory. The second test lets a first launch
 * run to destroy, edits that JSON file, then launches again to show that the list is read back
 * from it.
 */
package com.valtavel.khaled.elrrashed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void openingTheScreenExpandsSavesAndShowsTheShippedTracks() {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows RecyclerView has laid out, so this also relies on all
        // three rows fitting on the default test screen.
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Tone", text(list.getChildAt(0), R.id.track_row_title));
        assertEquals("A live stream", text(list.getChildAt(2), R.id.track_row_description));
        assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_total));
        // Play shown and pause gone is the idle state before any track is chosen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio627005_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio627005_playlist.json").exists());
    }

    @Test
    public void aStartWithinADayLoadsTheSavedList() throws Exception {
        Host host = new Host();
        // The first activity is taken through pause, stop and destroy before the file is read, so
        // whatever it writes on teardown has been written.
        host.launch().pause().stop().destroy();
        host.settle();
        File saved = new File(host.app.getFilesDir(), "Audio627005_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only one title changes, so seeing "Saved Tone" after relaunch proves the rows came from
        // the file and not from the shipped tracks, while the count still being 3 shows nothing
        // else was lost.
        Files.write(saved.toPath(), json.replace("Morning Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));

        // A second Host gives a fresh activity; all it shares with the first launch is the files
        // directory holding the edited playlist.
        Audio627005 screen = new Host().launch().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Saved Tone", text(list.getChildAt(0), R.id.track_row_title));
        assertEquals(3, list.getChildCount());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
