/*
 * Has a single value, STREAM, so any choice made on this type has only one case.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
