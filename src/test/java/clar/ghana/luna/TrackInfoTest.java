/*
 * Exercises the Track info dialog opened from a row's context menu. launch saves a two-row list
 * and opens the screen, serve runs a local HTTP server whose body a test can swap, pickTrackInfo
 * selects the menu entry, and shown flattens the dialog into its title and five sections joined by
 * bars. Live streams fetch a status page, logged in requests, and show its listener figures; files
 * show artist, album and year from their tags. After picking, each test calls host.run() before
 * reading the dialog.
 */
package clar.ghana.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Each triple is the heading, line and text of one section, in the order shown() joins them:
     * artist, album, year, shoutcast, description.
     */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * The paths requested from the server, in order; tests count them to see whether a page was
     * fetched.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String page;
    private Host host;
    private ActivityController<Audio527612> controller;

    @After
    public void stopServer() {
        // server stays null when a test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as the status page of a stream on 127.0.0.1 and returns the stream's URI. */
    private String serve(String body) throws Exception {
        page = body;
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The page field is read on every request, so a test can change the body between
            // fetches.
            byte[] bytes = page.getBytes("UTF-8");
            // The declared length is that of the UTF-8 bytes, which are exactly what gets written.
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Launches the screen with a saved list holding a track "Radio" and, below it, the same track as "Other". */
    private void launch(String uri, AudioItem.TrackType type, String description) throws Exception {
        host = Host.install();
        AudioItem item = new AudioItem();
        item.title = "Radio";
        item.uri = uri;
        item.type = type;
        item.description = description;
        AudioItem other = new AudioItem();
        other.title = "Other";
        other.uri = uri;
        other.type = type;
        other.description = "Second";
        host.savePlaylist(item, other);
        controller = Robolectric.buildActivity(Audio527612.class).setup();
        host.run();
    }

    /** Picks "Track info" in the given row's context menu. */
    private void pickTrackInfo(int row) {
        // The row index is the menu item's id; pickTrackInfo(1) showing "Other" confirms that the
        // id selects the row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    /**
     * The showing screen's info dialog: its title and sections, "-" for a hidden one, whose heading and line hide
     * with it. No other dialog shows beside it.
     */
    private String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must belong to the current activity, which after a recreate is the new one.
        assertSame(controller.get(), dialog.getOwnerActivity());
        for (Dialog each : ShadowDialog.getShownDialogs()) {
            // Every dialog shown so far must be closed except the latest, so an earlier progress
            // or info dialog still open fails here.
            assertEquals(each == dialog, each.isShowing());
        }
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int[] section : SECTIONS) {
            TextView view = (TextView) dialog.findViewById(section[2]);
            // A section's heading and line must share its text view's visibility.
            assertEquals(view.getVisibility(), dialog.findViewById(section[0]).getVisibility());
            assertEquals(view.getVisibility(), dialog.findViewById(section[1]).getVisibility());
            text.append('|').append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }

    @Test
    public void liveStreamsShowTheirOwnInfoInTurn() throws Exception {
        // The body's fields are current listeners, status, peak, maximum, unique listeners and
        // bitrate, then the song title, which may itself contain commas.
        launch(serve("<html><body>5,1,9,100,4,128,Band - Song, Live</body></html>"), AudioItem.TrackType.LIVE_STREAM, "");
        pickTrackInfo(0);
        host.run();

        // The status page is requested at /7.html under the stream URI.
        assertEquals("[/7.html]", requests.toString());
        // The song title follows the track title after a blank line, and status 1 reads as online.
        // The figures fill the shoutcast section, while the empty description hides its own
        // section.
        assertEquals("Radio\n\nBand - Song, Live|-|-|-|The stream is online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps|-", shown());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second row has the same URI but is fetched again, this time from a page too short to
        // parse, so only its title and description show.
        page = "<html><body>5,1,9</body></html>";
        pickTrackInfo(1);
        host.run();
        assertEquals("[/7.html, /7.html]", requests.toString());
        assertEquals("Other|-|-|-|-|Second", shown());
    }

    @Test
    public void badStatusPageShowsTitleAndIsNotFetchedAgain() throws Exception {
        launch(serve("<html><body>5,1,9</body></html>"), AudioItem.TrackType.LIVE_STREAM, "On air");
        pickTrackInfo(0);
        host.run();
        assertEquals("Radio|-|-|-|-|On air", shown());

        ShadowDialog.getLatestDialog().dismiss();
        pickTrackInfo(0);
        host.run();
        // A page that failed to parse for a row is not requested again, and the dialog shows the
        // same title and description as before.
        assertEquals(1, requests.size());
        assertEquals("Radio|-|-|-|-|On air", shown());
    }

    @Test
    public void assetTagsShowAndStayAfterRecreate() throws Exception {
        // Any file descriptor given to the metadata retriever is looked up under the key "asset",
        // so the asset opened by descriptor yields the tags added below.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch("track_one.wav", AudioItem.TrackType.AUDIO_FILE, "A tone");
        pickTrackInfo(0);
        host.run();
        assertEquals("Radio|Artist|Album|1999|-|A tone", shown());

        controller.recreate();
        host.run();
        // After recreate, shown() checks that the dialog belongs to the new activity and still has
        // the same texts.
        assertEquals("Radio|Artist|Album|1999|-|A tone", shown());
    }

    @Test
    public void missingTrackShowsTitleAndDescriptionAlone() throws Exception {
        launch("missing.wav", AudioItem.TrackType.AUDIO_FILE, "Gone");
        pickTrackInfo(0);
        host.run();
        // A file that cannot be opened still shows its title and description, with the tag
        // sections hidden.
        assertEquals("Radio|-|-|-|-|Gone", shown());
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        launch(serve("5,1,9,100,4,128,Song"), AudioItem.TrackType.LIVE_STREAM, "");
        pickTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before host.run(), so the fetch never reaches the
        // server.
        progress.cancel();
        host.run();

        assertEquals(0, requests.size());
        // No info dialog follows: the latest dialog is still the cancelled progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusPageParsing() throws Exception {
        // Spaces around the body and the title are trimmed, the title keeps its inner comma, and
        // status 0 is read as a plain number.
        TrackResult result = ShoutcastInfoTask.parse("<html><body> 5,0,9,100,4,64, A, B </body></html>");
        assertEquals("5 0 9 100 4 64 A, B", result.currentListeners + " " + result.status + " "
                + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " "
                + result.bitrate + " " + result.getSongTitle());
        try {
            // A body with no html tags and no song title is rejected with ParseException.
            ShoutcastInfoTask.parse("5,0,9,100,4,64");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void emptySectionsAreHidden() throws Exception {
        launch("file:///sdcard/untagged.mp3", AudioItem.TrackType.AUDIO_FILE, "");
        pickTrackInfo(0);
        host.run();
        // An untagged file with an empty description leaves every section hidden, so only the
        // title shows.
        assertEquals("Radio|-|-|-|-|-", shown());
    }
}
