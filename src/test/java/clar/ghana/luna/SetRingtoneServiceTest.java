/*
 * Starts SetRingtoneService with an audio item, then checks what it reports and what it changes. A
 * content provider registered under the media store authority takes the service's insert, and a
 * local receiver records the action of each broadcast. The asset case expects RINGTONE_SET, a
 * media-store row for a copy under Notifications, and a copy whose bytes match the asset. The
 * missing-file case expects only ERROR and no default sound.
 */
package clar.ghana.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store: keeps the inserted row; its files are audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * This field is static so a test can read what the service inserted after the call
         * returns. Nothing clears it, so it keeps the last insert across tests.
         */
        static ContentValues row;

        @Override public boolean onCreate() { return true; }
        /**
         * The new row is always id 1 under whatever URI was inserted into, which is how the test
         * predicts the default sound URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return Uri.withAppendedPath(uri, "1"); }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private void setAsNotificationSound(String uri) {
        Host host = Host.install();
        // Registering under MediaStore.AUTHORITY routes the service's resolver calls for
        // media-store URIs to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("clar.ghana.luna.SetRingtoneService.RINGTONE_SET");
        filter.addAction("clar.ghana.luna.SetRingtoneService.ERROR");
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        AudioItem audioItem = AudioItem.empty();
        audioItem.title = "Track one";
        audioItem.uri = uri;
        audioItem.type = AudioItem.TrackType.AUDIO_FILE;
        Intent serviceIntent = new Intent(app, SetRingtoneService.class);
        serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.AUDIO_ITEM", audioItem);
        // The asset test compares the copy with Audio527612/track_one.wav, which is this folder
        // joined with the item's uri.
        serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.AUDIO_FOLDER", "Audio527612");
        serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(serviceIntent);
        host.run();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        setAsNotificationSound("track_one.wav");

        assertEquals("[clar.ghana.luna.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
        // The service must have inserted under EXTERNAL_CONTENT_URI, and the row URI returned for
        // that insert becomes the default notification sound.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        String copy = MediaStoreProvider.row.getAsString(MediaStore.MediaColumns.DATA);
        // Only the tail from Notifications/ onward is compared; the path before it is not checked.
        assertEquals("Notifications/track_one.wav", copy.substring(copy.indexOf("Notifications/")));
        assertEquals(true, MediaStoreProvider.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        try (InputStream asset = app.getAssets().open("Audio527612/track_one.wav")) {
            // The DATA column is a file path readable here, and its bytes must equal the asset's
            // byte for byte.
            assertArrayEquals(readAll(asset), Files.readAllBytes(Paths.get(copy)));
        }
    }

    @Test
    public void missingTrackIsAnErrorAndKeepsTheDefault() {
        setAsNotificationSound("missing.wav");

        assertEquals("[clar.ghana.luna.SetRingtoneService.ERROR]", broadcasts.toString());
        // Robolectric starts with no default notification sound, so null shows the failed run set
        // none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in chunks of up to 8192 bytes until read returns -1, writing only the count
        // actually read each time.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
