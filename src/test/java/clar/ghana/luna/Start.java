/*
 * Launches the screen under Robolectric with native graphics and lays its whole window out at 480
 * by 800 pixels. It prints the title, rows, track title, times and which of play and pause shows,
 * then draws that same laid-out view into a bitmap of the same size. texts() gathers each row's
 * text by walking the row's view tree.
 */
package clar.ghana.luna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the screen under the Robolectric host, prints what it shows and writes it as a PNG.
 * Run with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = Host.install();
        Audio527612 activity = Robolectric.buildActivity(Audio527612.class).setup().get();
        host.run();

        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at the bitmap's exact size, so the drawn
        // screen fills the 480 by 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i)).trim());
        }
        System.out.println("Track title: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Play shows: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
                + ", pause shows: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing the decor view draws the whole window, including the action bar, not just the
        // content.
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        // mkdirs creates target/ when it does not exist yet; without it, opening the stream below
        // would fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    private static String text(Audio527612 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth-first. A TextView yields its text plus a space, a ViewGroup yields
     * its children's texts in order, and any other view yields an empty string. A row holding
     * texts A and B gives "A B ", which the caller trims.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String result = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return result;
    }
}
