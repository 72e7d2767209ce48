/*
 * Drives the audio screen and its helpers under Robolectric. Each screen test calls Host.install()
 * first, builds and sets up the activity, and calls host.run() after every action before any
 * assertion reads views, menus or toasts. One screen test launches with the three rows shown when
 * nothing is saved, and another with a saved forty-row list. The remaining tests call TimeFormat,
 * Blinker, ThemeUtils and ActivityTitles directly, with no activity.
 */
package clar.ghana.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(Audio527612 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A row counts as bold only when its typeface is non-null and its style equals BOLD exactly,
     * so BOLD_ITALIC also gives false.
     */
    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void launchShowsRowsIdleControlsAndKeepsTitleOnRecreate() {
        Host host = Host.install();
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so the same screen can be recreated later.
        ActivityController<Audio527612> controller = Robolectric.buildActivity(Audio527612.class).setup();
        host.run();
        Audio527612 activity = controller.get();

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // With no saved playlist the list holds these three rows. The count is of attached child
        // views, so it also needs all three to fit on screen.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Track One", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals("Track Two", ((TextView) recycler.getChildAt(1)).getText().toString());
        assertEquals("Live Stream", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // With nothing playing, the go-to-current menu item only shows this toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // A tapped row plays, stands out, and its title stays through a recreate.
        recycler.getChildAt(0).performClick();
        host.run();
        assertEquals("Track One", text(activity, R.id.track_title));
        assertTrue(bold(recycler.getChildAt(0)));
        // Only the tapped row is bold; checking row 1 shows the highlight is not applied to every
        // row.
        assertFalse(bold(recycler.getChildAt(1)));

        controller.recreate();
        host.run();
        // After recreate, controller.get() returns the new activity, so this title is read from
        // the rebuilt views.
        assertEquals("Track One", text(controller.get(), R.id.track_title));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        Host host = Host.install();
        // Forty rows is more than fit on screen, so scrolling to the last one moves row 0 out of
        // view. All rows share one asset, so any of them can play.
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem();
            items[i].title = "Track " + i;
            items[i].uri = "track_one.wav";
            items[i].type = AudioItem.TrackType.AUDIO_FILE;
        }
        host.savePlaylist(items);
        Audio527612 activity = Robolectric.buildActivity(Audio527612.class).setup().get();
        host.run();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The scroll comes after the tap, so the playing row is off screen when the menu item is
        // picked.
        activity.layoutManager.scrollToPosition(39);
        host.run();
        assertTrue(activity.layoutManager.findFirstVisibleItemPosition() > 0);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.run();
        assertEquals(0, activity.layoutManager.findFirstVisibleItemPosition());
    }

    @Test
    public void timeFormatShowsMinutesAndSeconds() {
        // Milliseconds are truncated to whole seconds: 999 gives 0:00 and 59999 gives 0:59. 65000
        // is 65 s, which is 1:05 with the seconds padded, and 3725000 is 3725 s, which is 62:05
        // because minutes are never carried into hours.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("62:05", TimeFormat.format(3725000));
    }

    @Test
    public void blinkerRepeatsWhileRunningAndStops() {
        final int[] runs = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });

        // Started as the screen's startBlink does; clearing running ends the chain after the tick
        // already posted.
        blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
        blinker.running = true;
        // Idling three intervals runs the ticks due at one, two and three intervals, each posting
        // the next while running is true, which gives three runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(blinker.intervalMillis * 3));
        assertEquals(3, runs[0]);

        blinker.running = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(blinker.intervalMillis * 3));
        // The tick due at four intervals fires once and posts no more, so three more intervals add
        // only one run.
        assertEquals(4, runs[0]);
    }

    @Test
    public void themeUtilsFallsBackWhenTheThemeLacksTheAttribute() {
        Context context = RuntimeEnvironment.getApplication();
        // A theme fresh from newTheme() has no style applied, so none of the attributes asked for
        // below resolve.
        final Resources.Theme emptyTheme = context.getResources().newTheme();
        Context bare = new ContextWrapper(context) {
            @Override
            public Resources.Theme getTheme() {
                return emptyTheme;
            }
        };

        // An unresolved attribute comes back as 0, and getSecondaryTextColor returns the fallback
        // passed in unchanged.
        assertEquals(0, ThemeUtils.resolveResourceId(bare, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtils.resolveColor(bare, R.attr.colorPrimary));
        assertEquals(0x12345678, ThemeUtils.getSecondaryTextColor(bare, 0x12345678));

        Context app = new ContextThemeWrapper(context, R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        // AppTheme names the dark action bar overlay as its toolbar theme. In the context built on
        // that overlay the secondary text color resolves, so it differs from the fallback.
        Context toolbar = ThemeUtils.createThemedContext(app, toolbarTheme);
        assertEquals(0xffffffff, ThemeUtils.getPrimaryTextColor(toolbar));
        assertNotEquals(0x12345678, ThemeUtils.getSecondaryTextColor(toolbar, 0x12345678));
    }

    @Test
    public void activityTitlesGiveTheAppLabelForIndexMinusOne() {
        Context context = RuntimeEnvironment.getApplication();

        // Both index -1 and index 0 give the app label.
        assertEquals("Audio", ActivityTitles.get(context, -1));
        assertEquals("Audio", ActivityTitles.get(context, 0));
    }
}
