/*
 * Reads the tags of a track packed in the app's assets by handing its descriptor to a
 * MediaMetadataRetriever, then passing the retriever to the inherited readTags.
 */
package clar.ghana.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track that the app ships as an asset.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    Object read(AssetFileDescriptor file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The offset and length are needed because an asset descriptor points at a region inside
        // the packed app file rather than at a file of its own. The descriptor is closed once the
        // retriever has its source.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();

        return readTags(retriever);
    }
}
