/*
 * A plain holder with public, mutable fields and no checks, so any field may be null. It defines
 * no equals, so lists find items by identity.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * One track of a playlist: its file, title, description and track type.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
