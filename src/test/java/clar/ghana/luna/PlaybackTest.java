/*
 * Tests playback from the user's side: taps, clicks and menu picks on the Audio527612 screen,
 * checked against both the views and the AudioService behind them. Each helper that acts on the UI
 * ends with host.run(), so every intent, binder call and task the action triggered has finished
 * before the next assertion. Time-driven behaviour, such as the position readout and the paused
 * display, moves forward only through idle, which advances the main looper's clock. The shadow
 * player reports every track as 10000 ms long, and that sets the expected seek bar maximum and
 * times.
 */
package clar.ghana.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audio527612> controller;
    private Audio527612 activity;
    private AudioService service;

    /**
     * Host.install must come before buildActivity so the bindings exist when the activity binds.
     * host.run() then finishes the first playlist work before the service is fetched. A test can
     * call this again to act as a new process.
     */
    @Before
    public void launch() {
        host = Host.install();
        controller = Robolectric.buildActivity(Audio527612.class).setup();
        activity = controller.get();
        host.run();
        // This returns the instance the activity bound to, because bindable created and stored it
        // during install.
        service = host.service(AudioService.class);
    }

    private View row(int position) {
        // getChildAt indexes the attached child views, not adapter positions.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private Playlist shownPlaylist() {
        // This reads the adapter's own playlist object, which next and previous change, so indices
        // read from it follow those moves.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void pickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Only the main looper's clock moves, and no host.run follows, so started services are not
     * delivered during the wait.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void completeTrack() {
        // Fires the completion listener that the service set on its player, as if the track had
        // reached its end.
        shadowOf(service.player).invokeCompletionListener();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText() {
        // Takes the oldest started activity not yet read, so each share must be read once and in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-press menu of a row, then its share entry (group 4). */
    private String shareRow(int position) {
        // Builds the row's context menu the way a long press would and hands every item in group 4
        // to the activity. The share intent that results is then read back.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 4) {
                activity.onContextItemSelected(item);
            }
        }
        return sharedText();
    }

    @Test
    public void tappedRowPlays() {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The maximum equals the 10000 ms duration set in Host.install, which the total shows as
        // 0:10.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        // After 2500 ms the readout shows whole seconds, so 0:02.
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopGoesIdle() {
        tapRow(0);
        // Three seconds of play come before the pause, so the position after resuming must be at
        // least 3000.
        idle(3000);
        click(R.id.pause);

        assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
        // While paused, the current-time view is invisible 600 ms later.
        idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying() && shows(R.id.pause));
        assertTrue(service.getPosition() >= 3000);

        // Unlike pause, stop resets both the seek bar and the readout to zero.
        pickMenu(R.id.stop);
        assertTrue(service.isStopped() && shows(R.id.play) && !shows(R.id.pause));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playResumesAfterLeavingTheScreen() {
        tapRow(0);
        idle(3000);
        click(R.id.pause);
        // The screen is left without being destroyed. After restart, play must still reach the
        // same paused service and resume at the position it kept.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();

        click(R.id.play);
        assertTrue(service.isPlaying() && service.getPosition() >= 3000);
    }

    @Test
    public void playOnAFreshLaunchPlaysTheMarkedFirstTrack() {
        // On a fresh launch the current row is bold, and play starts that track without any row
        // being tapped.
        assertEquals(Typeface.BOLD, ((TextView) row(0)).getTypeface().getStyle());
        click(R.id.play);

        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeTrackOrMoveMarker() {
        Playlist playlist = shownPlaylist();
        // Captured before the click. While stopped, next only moves the bold marker and does not
        // start playback.
        int next = playlist.getCurrentIndex() + 1;
        click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) row(next)).getTypeface().getStyle());

        // Once a track plays, next switches the playing track and prev goes back to the earlier
        // one.
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", service.getCurrentItem().title);
    }

    @Test
    public void seekBarDragMovesPosition() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would. Progress 4000 becomes
        // the player position and shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();

        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        // One tap on the repeat indicator selects ONE_TRACK, shows its toast and swaps the
        // indicator to the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        pickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new process: the modes come back from the preferences
        controller.pause().stop().destroy();
        host.run();
        // launch installs a new Host, which clears the statics and builds a new activity and
        // service.
        launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void eachRepeatModeAtTheEndOfTheList() {
        // Row 2 is the last of the three tracks. With repeat off, its end stops playback and
        // leaves the index on it.
        tapRow(2);
        completeTrack();
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // With ONE_TRACK, the end of the last track replays that same track, the live stream.
        pickMenu(R.id.repeat_mode_single);
        tapRow(2);
        completeTrack();
        assertTrue(service.isPlaying());
        assertEquals("Live Stream", service.getCurrentItem().title);

        // With ALL_TRACKS, the end of the last track wraps to the first.
        pickMenu(R.id.repeat_mode_all);
        completeTrack();
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
    }

    @Test
    public void shareFromMenuWhilePlaying() {
        tapRow(0);
        pickMenu(R.id.share);

        assertEquals("Listening to Track One", sharedText());
    }

    @Test
    public void shareTextForms() {
        // The items are changed in place on the shown list, so the next context menu reads the new
        // fields.
        Playlist playlist = shownPlaylist();
        AudioItem item = playlist.get(1);
        item.artist = "Ann";
        item.album = "Live";
        item.year = "1999";
        playlist.get(0).title = null;

        // Artist, album and year are joined in parentheses. Without a title the file name is used.
        // A live stream appends its address.
        assertEquals("Listening to Track Two (Ann, Live, 1999)", shareRow(1));
        assertEquals("Listening to track_one.wav", shareRow(0));
        assertEquals("Listening to Live Stream http://stream.example.com:8000/", shareRow(2));
    }

    @Test
    public void playerErrorShowsInTitle() {
        // The shadow player throws this IOException when given the stream's source, so tapping
        // that row fails as playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example.com:8000/"),
                new IOException("refused"));
        tapRow(2);

        assertEquals("Unable to play Live Stream", text(R.id.track_title));
        assertEquals(1, service.errorCount);
        assertTrue(service.isStopped());

        tapRow(1);
        // An error the player reports while playing leads to the same title text as a failure to
        // start.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertEquals("Unable to play Track Two", text(R.id.track_title));
    }
}
