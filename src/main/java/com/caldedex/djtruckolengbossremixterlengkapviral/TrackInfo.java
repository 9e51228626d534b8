/*
 * A plain, mutable holder of four tag strings; the empty defaults mean an unset tag reads as ""
 * rather than null.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * The tags read from a track; a tag the track lacks is an empty string.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
