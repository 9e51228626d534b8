package com.caldedex.djtruckolengbossremixterlengkapviral;

import java.util.ArrayList;

/**
 * A list of tracks with its playing state (track index, shuffle, repeat) and the settings that
 * are applied when tracks are added to it.
 */
public class Playlist {
    public String id;
    public String name;
    public ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    public boolean shuffle;
    public int trackIndex;
    public boolean repeat;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String basePath;
    public String descriptionPrefix;
    public String titlePrefix;
    public String defaultTrackType;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
