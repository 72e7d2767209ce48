/*
 * IntentService handles requests one at a time on a worker thread. onHandleIntent reads the track,
 * folder and sound type from the extras, and copyTrack writes the file. A media store row then
 * marks the file as that sound type, and RingtoneManager makes it the default. A local broadcast
 * goes out on every path, success or failure.
 */
package clar.ghana.luna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared folder of a sound type, adds the copy to the media store and
 * makes it the default sound of that type. The result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("clar.ghana.luna.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("clar.ghana.luna.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int ringtoneType = intent.getIntExtra("clar.ghana.luna.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // ERROR is the default and changes only when the insert returns a uri. So a missing item,
        // a live stream, a failed copy or a refused insert all report ERROR.
        String action = "clar.ghana.luna.SetRingtoneService.ERROR";

        if (audioItem != null && !audioItem.type.isLiveStream()) {
            try {
                File soundFile = copyTrack(audioItem, folder, ringtoneType);

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
                // Exactly one flag is true for the three known types. Any other type value sets
                // all three to false, and copyTrack then uses the ringtone folder.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

                Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                    action = "clar.ghana.luna.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                // The broadcast below reports the error.
            }
        }

        Intent resultIntent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent matches only
        // filters that hold all of its categories.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Copies the track (an asset of the playlist folder, or a file or content uri) into the shared
     * folder of the sound type and returns the copy.
     */
    private File copyTrack(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;

        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; a folder that could not be made makes FileOutputStream
        // throw, which ends as ERROR.
        soundFolder.mkdirs();
        // The copy keeps only the last path segment of the uri, so "songs/intro.mp3" becomes
        // "intro.mp3" and overwrites any file of that name already in the folder.
        File soundFile = new File(soundFolder, new File(audioItem.uri).getName());

        // Asset tracks are opened relative to the playlist's folder in the assets. Both streams
        // close on leaving the block, even after an error.
        try (InputStream in = audioItem.isAsset()
                ? getAssets().open(folder + "/" + audioItem.uri)
                : getContentResolver().openInputStream(Uri.parse(audioItem.uri));
                OutputStream out = new FileOutputStream(soundFile)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        return soundFile;
    }
}
