/*
 * Tests Audio527612_PlaylistManager and Playlist: how the saved list file is loaded, found stale
 * or broken, expanded from resources and saved, and how a playlist moves, shuffles and parcels.
 * Manager tests start the service with intents, let Host.run deliver them, and compare the
 * broadcasts recorded by listen, in order, with the expected sequence. The file on disk carries
 * over between steps in a test, and stamp rewrites its timestamp to steer the age check. The pure
 * Playlist tests build lists with playlist() and do not need a Host.
 */
package clar.ghana.luna;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Same file name that Host.savePlaylist writes and that createLoadIntent is given here.
     */
    private static final String FILE = "Audio527612_playlist.json";
    private static final String PREFIX = "clar.ghana.luna.Audio527612.PlaylistManager.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the manager's file ends up, under the app's files directory that openFileOutput writes
     * to.
     */
    private final File file = new File(app.getFilesDir(), FILE);

    /** Screens left running by earlier tests stay registered in the static LocalBroadcastManager; a new one drops them. */
    /** Records each broadcast of the manager as its last name part, followed by its STATUS extra if any. */
    private List<String> listen() {
        // Call this before launching or starting the service, since a broadcast sent earlier is
        // not recorded.
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches only if every category of the intent is in the filter, so broadcasts
        // that carry DEFAULT need it added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio527612_PlaylistManager.EXTRA_STATUS);
                // Strips PREFIX and the 10 characters of "broadcast.". For example, PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        return events;
    }

    private Intent intent(String action) {
        // The intent names the manager's class explicitly, so Host.deliver can resolve it.
        return new Intent(PREFIX + "action." + action, null, app, Audio527612_PlaylistManager.class);
    }

    /** Launches the screen and lets the manager's work finish. */
    private static ActivityController<Audio527612> launch(Host host) {
        // setup runs the activity through create, start and resume, and host.run then finishes the
        // manager work those steps started.
        ActivityController<Audio527612> controller = Robolectric.buildActivity(Audio527612.class).setup();
        host.run();
        return controller;
    }

    private static String rows(ActivityController<Audio527612> controller) {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        String rows = "";
        // Joins each attached row's text with a trailing semicolon, e.g. "Track One;Track Two;Live
        // Stream;".
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows += ((TextView) recycler.getChildAt(i)).getText() + ";";
        }
        return rows;
    }

    private void stamp(long timestampMillis) throws Exception {
        // Only timestampMillis is replaced, so the age check sees a chosen save time while the
        // saved tracks stay as they were.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.put("timestampMillis", timestampMillis);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    private Playlist playlist(int size) {
        // The same names array fills three of the four setTracks arrays, and every type is
        // AUDIO_FILE; size 2 gives track0.wav and track1.wav.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio527612/test";
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "AUDIO_FILE";
        }
        expander.setTracks(files, files, files, types);
        return expander.build();
    }

    @Test
    public void firstLaunchExpandsShowsRowsAndSaves() throws Exception {
        Host host = Host.install();
        List<String> events = listen();
        ActivityController<Audio527612> controller = launch(host);

        // With no file yet, the load fails with NOT_FOUND, so the manager expands from resources
        // and then saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(LoadStatus.SAVED, Audio527612_PlaylistManager.getStatus(app));
        assertEquals("Track One;Track Two;Live Stream;", rows(controller));

        // The file reads back to the list that the screen shows.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.loadFrom(app, FILE);
        Playlist saved = new Playlist(loader, app);
        Playlist shown = Audio527612_PlaylistManager.getCurrentPlaylist();
        assertEquals(shown.items, saved.items);
        assertEquals(shown.shuffleOrder, saved.shuffleOrder);
        assertEquals(Arrays.asList(shown.name, shown.folder, shown.source, shown.expanderState, shown.shuffleMode, shown.repeatMode),
                Arrays.asList(saved.name, saved.folder, saved.source, saved.expanderState, saved.shuffleMode, saved.repeatMode));
        assertEquals("Audio527612", saved.folder);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, saved.get(2).type);
        assertTrue(saved.isSameAs(shown));
    }

    @Test
    public void laterLaunchLoadsAFreshFileAndExpandsAStaleOrDamagedOne() throws Exception {
        Host host = Host.install();
        // The first launch writes the file. Destroying it makes the next launch a new screen that
        // must load from disk.
        launch(host).pause().stop().destroy();
        host.run();

        List<String> events = listen();
        ActivityController<Audio527612> controller = launch(host);
        // A fresh file loads without expanding, and the manager still saves afterwards.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals("Track One;Track Two;Live Stream;", rows(controller));
        controller.pause().stop().destroy();
        host.run();

        // Backdated by one day and one minute, which the launch's load reports as STALE.
        stamp(System.currentTimeMillis() - DAY - 60000);
        events.clear();
        controller = launch(host);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Track One;Track Two;Live Stream;", rows(controller));
        controller.pause().stop().destroy();
        host.run();

        // Truncated JSON that cannot be parsed gives ERROR_LOADING rather than STALE or NOT_FOUND,
        // and the screen still ends up with all three rows.
        Files.write(file.toPath(), "{\"timestampMillis\":".getBytes(UTF_8));
        events.clear();
        controller = launch(host);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Track One;Track Two;Live Stream;", rows(controller));
    }

    @Test
    public void refreshShowsProgressExpandsAndHidesIt() {
        Host host = Host.install();
        ActivityController<Audio527612> controller = launch(host);
        // Registered after launch, so only the refresh's own broadcasts are recorded.
        List<String> events = listen();

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // Before host.run the expansion has not run, so the progress view is still expanded. It
        // collapses once the expansion finishes.
        assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();

        assertFalse(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Track One;Track Two;Live Stream;", rows(controller));
    }

    @Test
    public void expansionReachesThePlaybackServiceHoldingTheList() {
        Host host = Host.install();
        AudioService service = host.service(AudioService.class);
        Playlist playlist = playlist(2);
        // The service and the manager hold the same two-track list. After expansion from the
        // three-entry resource arrays, the service's list has three entries.
        service.setPlaylist(playlist);
        Audio527612_PlaylistManager.setCurrentPlaylist(playlist);

        app.startService(intent("EXPAND")
                .putExtra(Audio527612_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio527612_track_files)
                .putExtra(Audio527612_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio527612_track_titles)
                .putExtra(Audio527612_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio527612_track_descriptions)
                .putExtra(Audio527612_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio527612_track_types));
        host.run();

        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void cancelWhileALoadRunsCancelsItAndTheQueuedExpansion() throws Exception {
        Host host = Host.install();
        List<String> events = listen();
        final Audio527612_PlaylistManager manager = host.service(Audio527612_PlaylistManager.class);
        Audio527612_PlaylistManager.setCurrentPlaylist(playlist(2));

        // The playlist file is a pipe, so the worker waits in the load until the test writes to it.
        file.getParentFile().mkdirs();
        // Exit code 0 confirms the pipe was made before the load is started on it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        // Opening a pipe for writing blocks until the load opens it for reading. So EXPAND and
        // CANCEL arrive while the load waits in its read, and the write then releases it.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                manager.onStartCommand(intent("EXPAND"), 0, 100);
                manager.onStartCommand(intent("CANCEL"), 0, 101);
                out.write("{\"timestampMillis\":1}".getBytes(UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.start();
        app.startService(Audio527612_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        // Waits for the writer to finish its starts and its write before the events are checked.
        writer.join();

        // A cancelled expansion is reported, then ends as a failed one, which also ends the screen's refresh.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), events);
    }

    @Test
    public void saveWithoutPlaylistOrFileNameFails() {
        Host host = Host.install();
        List<String> events = listen();

        // First no current playlist, then an empty file name. Each save broadcasts ERROR_SAVING,
        // the stored status is the last error, and no file is written.
        Audio527612_PlaylistManager.setCurrentPlaylist(null);
        app.startService(intent("SAVE").putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, FILE));
        host.run();
        Audio527612_PlaylistManager.setCurrentPlaylist(playlist(2));
        app.startService(intent("SAVE").putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, ""));
        host.run();

        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), events);
        assertEquals(LoadStatus.ERROR_SAVING, Audio527612_PlaylistManager.getStatus(app));
        assertFalse(file.exists());
    }

    @Test
    public void aFileIsStaleOnlyPastTheMaxAgeOrFromTheFuture() throws Exception {
        Host host = Host.install();
        Audio527612_PlaylistManager.setCurrentPlaylist(playlist(2));
        app.startService(intent("SAVE").putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, FILE));
        host.run();
        List<String> events = listen();

        long now = System.currentTimeMillis();
        // now − DAY + 60000 is a minute inside the one-day maximum and loads. now − DAY − 60000 is
        // a minute past it, and now + 60000 is a minute in the future; both are STALE.
        for (long timestamp : new long[] {now - DAY + 60000, now - DAY - 60000, now + 60000}) {
            stamp(timestamp);
            app.startService(intent("LOAD").putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, FILE)
                    .putExtra("clar.ghana.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY));
            host.run();
        }
        // A max age of 0 accepts any age.
        stamp(0);
        // Timestamp 0 is far older than a day, yet this load succeeds.
        app.startService(Audio527612_PlaylistManager.createLoadIntent(app, FILE));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), events);
    }

    @Test
    public void aShuffleOrderCoversEveryTrackOnce() {
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Starting at the first shuffled index makes the moveToNext loop walk shuffleOrder from
        // its start. The loop stops when moveToNext returns false.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        List<Integer> sequential = new ArrayList<>(Arrays.asList(0));
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
            sequential.add(sequential.size());
        }

        assertEquals(playlist.shuffleOrder, played);
        // The walk must differ from plain order 0 to 19, and sorted it must give 0 to 19 exactly,
        // so every index appears once.
        assertNotEquals(sequential, played);
        Collections.sort(played);
        assertEquals(sequential, played);
        assertEquals(20, played.size());
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // For each mode: next from the last track, previous from the first, next after the last track ended.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, false, 2, false, 0, false, 2},
            {Playlist.RepeatMode.ONE_TRACK, true, 0, true, 2, true, 2},
            {Playlist.RepeatMode.ALL_TRACKS, true, 0, true, 2, true, 0},
        };
        for (Object[] c : cases) {
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            // The index is set again before each move, because the previous move changed it.
            playlist.setCurrentIndex(2);
            assertEquals(c[1], playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertEquals(c[2], playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            assertEquals(c[3], playlist.moveToPrevious());
            assertEquals(c[4], playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            assertEquals(c[5], playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
            assertEquals(c[6], playlist.getCurrentIndex());
        }
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = playlist(1).get(0);
        // Artist and year are set, so those optional fields are written and read back too.
        item.artist = "Ann";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);

        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
    }
}
