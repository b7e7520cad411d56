/*
 * Holds one reading of a stream's status page: the title is fixed at construction and never null,
 * while RemoteMetadataTask fills the public counts afterwards.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * The status of a live stream as its server's status page reports it: online flag, listener
 * counts, bitrate and the song now playing.
 */
public class ResolvedTrack {

    /**
     * Built with an empty title and zero counts; its fields are public, so a write to it would
     * change what every caller of empty() sees.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack("");

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String title;

    ResolvedTrack(String title) {
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /**
     * The one shared "nothing known" instance; callers compare it with ==.
     */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The song title of the stream, "" when none. */
    public String getTitle() {
        return title;
    }
}
