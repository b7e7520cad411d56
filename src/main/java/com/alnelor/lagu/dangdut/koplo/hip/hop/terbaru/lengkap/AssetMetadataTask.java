/*
 * Reads the tags of one packaged asset on a background thread and hands them to the main thread.
 * The descriptor's start offset and length limit the read to the asset's bytes inside the package
 * file. When the read ends, successful or not, the retriever and the descriptor are both released.
 * onPostExecute then passes the result to whichever listener the constructor was given.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset stored uncompressed in the package; {@code execute(openFd(path))}.
 * The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TagListener tagListener;
    private final TrackInfoCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute. It stays null when the data source or
     * tag read fails.
     */
    private String[] tags;

    public AssetMetadataTask(TagListener tagListener) {
        this.tagListener = tagListener;
        this.callback = null;
    }

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.tagListener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor asset = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Exactly one of tagListener and callback is non-null, depending on the constructor used.
        deliverTags(tags, tagListener, callback);
    }
}
