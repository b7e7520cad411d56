/*
 * A mutable holder of three public tag fields; a new instance has all three null.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Tags read from an audio file: artist, album and year (each null when the file has none).
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
