/*
 * Plain mutable record of one cached URL's download state, with a copy method for snapshots.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

// One entry of the audio cache: the state of one URL's download and its file
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean downloaded;
    // Extension of the cached file (".mp3"), "" when the URL has none
    public String extension = "";
    public int attribute;
    public int statusCode;

    // A new item each time, standing for "no such item"
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so the caller holds a snapshot that later changes to this item do not
     * affect.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.extension = extension;
        item.attribute = attribute;
        item.statusCode = statusCode;
        return item;
    }
}
