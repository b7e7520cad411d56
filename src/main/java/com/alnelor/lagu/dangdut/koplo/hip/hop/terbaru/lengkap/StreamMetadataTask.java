/*
 * Reads a file's tags with MediaMetadataRetriever in the background and hands them, on the main
 * thread, to whichever receiver the constructor got, through deliverTags. The tags field carries
 * the result between the two phases and stays null when the source cannot be opened or read.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a local file or a remote (not live) file given by its uri or path;
 * {@code execute(uri)}.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    private final TagListener tagListener;
    private final TrackInfoCallback callback;
    private String[] tags;

    public StreamMetadataTask(TagListener tagListener) {
        this.tagListener = tagListener;
        this.callback = null;
    }

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.tagListener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path, a file:// uri or a remote address.
            retriever.setDataSource(uris[0]);
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the retriever is released after failures too.
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        deliverTags(tags, tagListener, callback);
    }
}
