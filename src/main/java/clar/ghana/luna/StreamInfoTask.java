/*
 * Reads a track's artist, album and year in the background and hands the resulting TrackInfo to
 * infoCallback.
 */
package clar.ghana.luna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URI.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    Object read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The request is sent with no extra headers; a failure to open the source reaches the
        // listener's onError.
        retriever.setDataSource(uri, new HashMap<String, String>());

        return readTags(retriever);
    }
}
