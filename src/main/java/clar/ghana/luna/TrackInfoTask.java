/*
 * Base class of the background readers. A subclass supplies read(), which runs off the UI thread.
 * doInBackground turns any exception into the result, and onPostExecute sends that result on
 * according to its type.
 */
package clar.ghana.luna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background. On the UI thread a TrackResult goes to the listener's
 * onTrackResult, tags go to infoCallback and a failure goes to the listener's onError; a
 * cancelled task reports nothing.
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, Object> {

    private final ResultListener listener;
    /** Receives the tags read by AssetInfoTask and StreamInfoTask. */
    InfoCallback infoCallback;
    /** The source the task ran on, as text; the listener gets it as the sender. */
    private String sender;

    TrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    /** Returns the info of the source: a TrackResult or a TrackInfo. */
    abstract Object read(Source source) throws Exception;

    @Override
    protected final Object doInBackground(Source... sources) {
        // Set before read, so that a failure still reports which source it came from; only the
        // first source is read.
        sender = String.valueOf(sources[0]);

        try {
            return read(sources[0]);
        } catch (Exception e) {
            // Returning the exception instead of throwing it lets it reach onError on the UI
            // thread.
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (result instanceof TrackResult) {
            listener.onTrackResult(sender, (TrackResult) result);
        } else if (result instanceof TrackInfo) {
            // infoCallback must be set before the task runs whenever read returns a TrackInfo.
            infoCallback.onInfo((TrackInfo) result);
        } else {
            listener.onError(sender, (Exception) result);
        }
    }

    /** Reads the artist, album and year tags of the retriever's data source, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) throws Exception {
        TrackInfo info = new TrackInfo();

        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Released only after all three reads; a retriever cannot be used after release.
        retriever.release();

        return info;
    }
}
