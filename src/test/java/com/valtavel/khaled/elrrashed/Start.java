/*
 * Launches the screen in a fixed 360 by 640 dp xhdpi configuration (720 by 1280 px), dumps its
 * visible text to standard output, then draws the whole window into a bitmap. NATIVE graphics mode
 * is what makes draw() put real pixels into that bitmap rather than an empty image.
 */
package com.valtavel.khaled.elrrashed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (README): opens the screen in Robolectric, its host, prints what it shows
 * and writes a picture of it to target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio627005 screen = host.launch().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.track_row_title) + " | "
                    + text(row, R.id.track_row_description));
        }
        // The control bar fields are looked up from the window's decor view, so they are found
        // wherever they sit in the layout. A missing id prints as an empty string rather than
        // failing.
        System.out.println("Control bar: " + text(screen.getWindow().getDecorView(), R.id.track_title) + " | "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " | "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + " | play "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        View root = screen.getWindow().getDecorView();
        // The decor view has been measured and laid out by the launch; if it were still 0 by 0,
        // createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven. If
        // target does not exist, the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Null-safe, unlike ScreenTest's helper, so a layout without one of the ids still prints a
        // line instead of stopping the run.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
