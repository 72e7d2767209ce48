/*
 * Robolectric tests of the audio cache service against a local HTTP server. Each test sends the
 * service intents, calls host.run(), and then checks the local broadcasts, the cache map, the
 * downloaded files and the saved cache files. setUp records the last part of each cache broadcast
 * action, in order. The server answers every path with a 20000-byte body: as HTML for paths
 * starting /page, and with a cancel partway through for /slow.
 */
package clar.ghana.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra name the service and the downloader read.
     */
    private static final String EXTRA = "clar.ghana.luna.extra.";
    /**
     * The body the server sends; tests compare saved files with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = Host.install();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction("clar.ghana.luna.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.DOWNLOADED" is recorded
                // as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // "/page" answers HTML; "/slow" has the app cancel the download half way through.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced first, then the body goes out in two writes, 100 bytes
            // and then the rest, so /slow can cancel between them.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            // Flushed so that the first 100 bytes reach the client before the cancel is sent.
            out.flush();
            if (path.startsWith("/slow")) {
                // The system hands the screen's CANCEL to the running downloader.
                host.service(FileDownloader.class).onStartCommand(new Intent("clar.ghana.luna.FileDownloader.action.CANCEL",
                        null, context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url(path)), 0, 0);
            }
            out.write(AUDIO, 100, AUDIO.length - 100);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    // As the screen does on connecting; the first load of the file finds none.
    private void useCacheFile() {
        cache().setCurrentFile("audio_cache.dat", false);
        host.run();
        // Cleared so that a test's broadcast list starts after setup.
        broadcasts.clear();
    }

    private void send(String action, String extra, String value) {
        context.startService(new Intent("clar.ghana.luna.AudioCache.action." + action, null, context,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
        // Each send calls host.run(), and the checks that follow rely on the command's results
        // being in place.
        host.run();
    }

    private void downloaderReports(String action, String uri, String cacheFilename) {
        // Sends the downloader's result broadcast directly, with no real download, so the
        // service's handling of it can be checked on its own; the file path is "/cache/" plus the
        // uri.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("clar.ghana.luna.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", "/cache/" + uri).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFilename));
        host.run();
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheCache() throws Exception {
        useCacheFile();
        String uri = url("/track.mp3");

        send("DOWNLOAD", "FROM_URI", uri);

        // The file must sit in the cache map's directory and hold the whole body.
        File file = new File(cache().getFilePath(uri));
        assertEquals(new File(cache().cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The item is read back from the saved file, which shows the cache was written out and not
        // only updated in memory.
        assertTrue(AudioCacheLoader.read(context, "audio_cache.dat").isCached(uri));

        // A second request for a cached uri is answered with ALREADY_IN_CACHE and no new download.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", broadcasts.toString());
    }

    @Test
    public void downloadAfterAlreadyInCacheLeavesTheForegroundAndSaves() throws Exception {
        useCacheFile();
        send("DOWNLOAD", "FROM_URI", url("/first.mp3"));
        send("DOWNLOAD", "FROM_URI", url("/first.mp3"));

        // Even after an ALREADY_IN_CACHE answer, a new download must still leave the foreground
        // and save the cache.
        send("DOWNLOAD", "FROM_URI", url("/second.mp3"));

        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE, DOWNLOADED]", broadcasts.toString());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(AudioCacheLoader.read(context, "audio_cache.dat").isCached(url("/second.mp3")));
    }

    @Test
    public void tracksWithTheSameFileNameKeepTheirOwnFiles() throws Exception {
        // Answers a one-byte body holding 7, so the two downloads give different files.
        server.createContext("/b/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(7);
            exchange.close();
        });

        send("DOWNLOAD", "FROM_URI", url("/a/track.mp3"));
        send("DOWNLOAD", "FROM_URI", url("/b/track.mp3"));

        // Both stay cached, and each file keeps its own body, so the same file name under
        // different paths does not overwrite the other file.
        assertTrue(cache().isItemCached(url("/a/track.mp3")) && cache().isItemCached(url("/b/track.mp3")));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache().getFilePath(url("/a/track.mp3"))).toPath()));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(cache().getFilePath(url("/b/track.mp3"))).toPath()));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String uri = url("/page.mp3");

        // An HTML Content-Type must fail the download: ERROR is broadcast, the item's status is
        // ERROR, and no file is left.
        send("DOWNLOAD", "FROM_URI", uri);

        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals(CacheItem.Status.ERROR, cache().getItem(uri).status);
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void autoplayIntentIsSentWhenTheFileIsIn() {
        Intent play = new Intent(context, Audio527612.class);
        context.startService(new Intent("clar.ghana.luna.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/autoplay.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(context, 0, play, 0)));
        host.run();

        // The pending intent's activity must be started once the file is in the cache.
        assertEquals(play.getComponent(), shadowOf(context).getNextStartedActivity().getComponent());
        assertTrue(cache().isItemCached(url("/autoplay.mp3")));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("/slow.mp3");

        send("DOWNLOAD", "FROM_URI", uri);

        // The cancel arrives in the middle of the transfer, so the item ends CANCELLED, uncached,
        // with its partial file removed.
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        assertFalse(cache().isItemCached(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/delete.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache().getFilePath(uri));

        send("DELETE", "FROM_URI", uri);

        assertFalse(file.exists());
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
        assertFalse(cache().isItemCached(uri));
        // Deleting returns the item to READY rather than removing it from the map.
        assertEquals(CacheItem.Status.READY, cache().getItem(uri).status);
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() {
        // Item a gets a path, a cached flag, DOWNLOADED status and a progress value, while item b
        // gets only QUEUED status, to check that both kinds survive the round trip.
        cache().cacheMap.setFilePath("a", "/cache/a.mp3");
        cache().setItemFlag("a", true);
        cache().setItemStatus("a", CacheItem.Status.DOWNLOADED);
        cache().updateProgress("a", 1234);
        cache().setItemStatus("b", CacheItem.Status.QUEUED);
        send("SAVE_CACHE", "FILENAME", "saved.dat");

        // As in a new process: the old instance is gone and no map is registered.
        cache().onDestroy();
        // Clearing the static map registry makes LOAD_CACHE read from the file instead of reusing
        // the map held in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = Host.install();
        send("LOAD_CACHE", "FILENAME", "saved.dat");

        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        CacheItem item = loaded.getItem("a");
        // All four fields of item a must survive the save and load.
        assertEquals("/cache/a.mp3 true DOWNLOADED 1234", item.filename + " " + item.cached + " " + item.status + " " + item.progress);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("b"));
        // Loading must not create extra items.
        assertEquals(2, loaded.items.size());
        // Loading also makes the loaded file the service's current one.
        assertEquals("saved.dat", cache().currentFilename);
        assertTrue(cache().isItemCached("a"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception {
        useCacheFile();

        // The report names other.dat rather than the current file, so the item is written there
        // and the current map is left alone.
        downloaderReports("DOWNLOADED", "other", "other.dat");

        AudioCacheMap other = AudioCacheLoader.read(context, "other.dat");
        assertTrue(other.isCached("other"));
        // The stored path is the TO_PATH extra, "/cache/" plus the uri.
        assertEquals("/cache/other", other.getFilePath("other"));
        assertFalse(cache().containsItem("other"));
        assertEquals("[DOWNLOADED]", broadcasts.toString());
    }

    @Test
    public void screenMergesTheOldCacheFileAndSyncsTheFiles() throws Exception {
        String[] tracks = context.getResources().getStringArray(R.array.Audio527612_track_files);
        // A file that really exists, so the second track's old entry points at a real file.
        File kept = new File(context.getFilesDir(), "kept.wav");
        kept.createNewFile();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(tracks[0], "/gone/" + tracks[0]);
        old.setDownloaded(tracks[0], true);
        old.setFilePath(tracks[1], kept.getPath());
        old.setDownloaded(tracks[1], true);
        AudioCacheSaver.write(context, "Audio527612_cache.dat", old);

        // Starting Audio527612 must merge its old cache file into audio_cache.dat and delete the
        // old file. An item whose file is gone stays listed but uncached, and an item whose file
        // exists stays cached.
        Robolectric.buildActivity(Audio527612.class).setup();
        host.run();

        assertEquals("audio_cache.dat", cache().currentFilename);
        assertFalse(context.getFileStreamPath("Audio527612_cache.dat").exists());
        assertTrue(cache().containsItem(tracks[0]));
        assertFalse(cache().isItemCached(tracks[0]));
        assertTrue(cache().isItemCached(tracks[1]));
    }

    @Test
    public void mergeKeepsBothMapsItems() {
        // When both maps hold a key, the receiving map's value wins; keys found only in the other
        // map are added.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("both", "mine");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("both", "theirs");
        other.setFilePath("theirs", "theirs");

        map.merge(other);

        assertEquals("mine", map.getFilePath("both"));
        assertEquals("theirs", map.getFilePath("theirs"));
    }

    @Test
    public void pendingDownloadCountNeverGoesBelowZero() {
        useCacheFile();

        // Three end reports with no download started must leave the private activeDownloads count
        // at 0, not -3.
        downloaderReports("CANCELLED", "x", "audio_cache.dat");
        downloaderReports("ERROR", "x", "audio_cache.dat");
        downloaderReports("DOWNLOADED", "x", "audio_cache.dat");

        assertEquals(0, (int) ReflectionHelpers.getField(cache(), "activeDownloads"));
    }
}
