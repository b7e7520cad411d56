/*
 * Holds one track's text fields, uri and TrackType, and carries them across processes as a Parcel.
 * Identity is by uri alone: isSameAs and areSame return false when either uri is null, so the
 * shared empty item and items without a uri never match anything. The type decides how the track
 * is treated: only URL tracks are cacheable, URL tracks and live streams have shareable uris, and
 * asset tracks are opened from the app's assets by AudioService.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file, a remote file, a live stream or a remote list
 * still to be expanded. Two items are the same track when their uris are equal.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. Parsed from the track_types strings "asset", "file", "url",
     * "stream" and "playlist".
     */
    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track_types string to its type; an unknown or null string gives ASSET.
         */
        static TrackType parse(String s) {
            if ("file".equals(s)) return FILE;
            if ("url".equals(s)) return URL;
            if ("stream".equals(s)) return LIVE_STREAM;
            if ("playlist".equals(s)) return PLAYLIST;
            // Matching is exact and case-sensitive, so "URL" or "File" also give ASSET.
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem() {
    }

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * A shared item without uri, so it is never the same as a real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null first item gives false without a call.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // An item with a null uri is not the same as anything, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean hasShareableUri() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // so a new field has to be added to both.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // A name that is not one of the constants makes valueOf throw
            // IllegalArgumentException.
            item.type = typeName != null ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
