/*
 * Holds what the background metadata tasks share: the two listener shapes, and static helpers that
 * read a retriever's four tags, release the retriever and pass the tags on. readTags expects a
 * retriever whose data source is already set, and deliverTags takes its array, or null when
 * reading failed, and calls whichever listener is present. Params is the task's input type; no
 * progress or result value is used, so a result has to travel through fields to onPostExecute.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's metadata in the background: the status page of a live
 * stream, or the tags of a file. Results reach their listener on the main thread in
 * onPostExecute; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Receives a live stream's status.
     */
    public interface Listener {
        void onMetadataResult(ResolvedTrack info);

        /**
         * The status could not be read. By default the listener gets the empty result, so the
         * caller's progress dialog still closes.
         */
        default void onError(int messageResId) {
            onMetadataResult(ResolvedTrack.empty());
        }
    }

    /**
     * Receives a file's tags; each is null when the file has none or could not be read.
     */
    public interface TagListener {
        void onMetadataResult(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, album, artist, year is the index contract deliverTags relies on: 0
        // title, 1 album, 2 artist, 3 year.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A release failure is only logged, so cleanup never throws into the task.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags of readTags (null when reading failed) to whichever listener is set.
     */
    static void deliverTags(String[] tags, TagListener tagListener, TrackInfoCallback callback) {
        // Both listeners may be set; each non-null one is called, the tag listener first.
        if (tagListener != null) {
            if (tags != null) {
                tagListener.onMetadataResult(tags[0], tags[1], tags[2], tags[3]);
            } else {
                tagListener.onMetadataResult(null, null, null, null);
            }
        }
        if (callback != null) {
            // The callback gets null rather than an empty TrackInfo when reading failed, and the
            // title at index 0 is not copied into it.
            TrackInfo info = null;
            if (tags != null) {
                info = new TrackInfo();
                info.album = tags[1];
                info.artist = tags[2];
                info.year = tags[3];
            }
            callback.onTrackInfo(info);
        }
    }
}
