/*
 * Playlist holds a track list with its playing state and the settings used to build tracks.
 * PlaylistStorage stores one playlist as JSON in an app-private file under the key "playlist",
 * next to "savedTimeMillis"; loadMode tracks the load or save, and a CANCELLED set from another
 * thread is never overwritten by a later step. PlaylistExpander is a Playlist whose fields are set
 * first; expand then appends tracks built from parallel resource arrays, and build copies the
 * result into a plain Playlist unless it was cancelled.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name, together
     * with the time it was saved. Setting loadMode to CANCELLED from another thread stops a load
     * in progress.
     */
    public static class PlaylistStorage {
        public enum LoadMode { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the next check in openFile
         * or setModeUnlessCancelled.
         */
        public volatile LoadMode loadMode = LoadMode.IDLE;
        /** When the playlist was saved, as read by openFile or written by writePlaylist. */
        public volatile long savedTimeMillis;
        private Playlist playlist;

        /** A storage for loading a playlist with openFile. */
        public PlaylistStorage() {
        }

        /** A storage for saving the given playlist with writePlaylist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loadMode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return loadMode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        public boolean hasError() {
            return loadMode == LoadMode.FAILED;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves this storage FAILED; a
         * cancel stops the read and leaves it CANCELLED. Either way no playlist is read.
         *
         * @throws FileNotFoundException when there is no such file (this storage is then FAILED).
         */
        public void openFile(Context context, String filename) throws IOException {
            // Goes through setModeUnlessCancelled, so a cancel made before the load began is kept
            // and the read stops at the first check.
            setModeUnlessCancelled(LoadMode.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after every read; returning here leaves the mode CANCELLED and the
                    // playlist field unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also ends here, marks
                // the storage FAILED and is rethrown.
                setModeUnlessCancelled(LoadMode.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 first, so one parse error, missing key or
                // wrong type rejects the whole file.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                long savedTime = json.getLong("savedTimeMillis");
                Playlist read = fromJson(json.getJSONObject("playlist"));
                // Assigned only after both values parsed, so a bad file leaves the earlier
                // savedTimeMillis and playlist in place.
                savedTimeMillis = savedTime;
                playlist = read;
                setModeUnlessCancelled(LoadMode.LOADED);
            } catch (JSONException e) {
                // Unlike writePlaylist, a JSON error is not rethrown; the caller learns of it only
                // through hasError.
                setModeUnlessCancelled(LoadMode.FAILED);
            }
        }

        /** Returns the playlist read by openFile (null when none was read) or given to save. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist and the current time to the app's private file of that name. */
        public void writePlaylist(Context context, String filename) throws IOException {
            // Set directly rather than through setModeUnlessCancelled, so a storage left CANCELLED
            // becomes SAVING again.
            loadMode = LoadMode.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", now);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Updated only after the bytes are written and the stream closed, so a failed
                // write keeps the previous time.
                savedTimeMillis = now;
                setModeUnlessCancelled(LoadMode.SAVED);
            } catch (JSONException e) {
                setModeUnlessCancelled(LoadMode.FAILED);
                // A JSON error is wrapped, so callers only have to handle IOException.
                throw new IOException(e);
            } catch (IOException e) {
                setModeUnlessCancelled(LoadMode.FAILED);
                throw e;
            }
        }

        private void setModeUnlessCancelled(LoadMode mode) {
            // Once CANCELLED, only writePlaylist's direct assignment can move the mode away from
            // it.
            if (loadMode != LoadMode.CANCELLED) {
                loadMode = mode;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // put with a null value stores no key, so null fields are simply missing from the
                // file.
                tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
            }
            // Writes every Playlist field, matching what fromJson reads back.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("tracks", tracks).put("shuffle", playlist.shuffle)
                    .put("trackIndex", playlist.trackIndex).put("repeat", playlist.repeat)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("basePath", playlist.basePath)
                    .put("descriptionPrefix", playlist.descriptionPrefix)
                    .put("titlePrefix", playlist.titlePrefix)
                    .put("defaultTrackType", playlist.defaultTrackType);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
            // getJSONArray, getBoolean and getInt throw when their key is missing, so "tracks",
            // "shuffle", "trackIndex" and "repeat" are required, and openFile then marks the
            // storage FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject item = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(string(item, "file"), string(item, "title"),
                        string(item, "description"), string(item, "trackType")));
            }
            playlist.shuffle = json.getBoolean("shuffle");
            playlist.trackIndex = json.getInt("trackIndex");
            playlist.repeat = json.getBoolean("repeat");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.basePath = string(json, "basePath");
            playlist.descriptionPrefix = string(json, "descriptionPrefix");
            playlist.titlePrefix = string(json, "titlePrefix");
            playlist.defaultTrackType = string(json, "defaultTrackType");
            return playlist;
        }

        /** A null field is written as no key, so a missing key reads back as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // reads as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist with tracks added from parallel arrays of files, titles, descriptions and
     * track types. It carries the same fields as a Playlist, set before calling expand. It is
     * pending until expand starts, running while expand works, and cancel() stops it.
     */
    public static class PlaylistExpander extends Playlist {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        /**
         * Volatile, like cancelled, so other threads can poll isPending, isRunning and isCancelled
         * while expand runs.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds one track per file after any tracks already set, taking the title, description and
         * track type at the same index. basePath goes before a relative file, titlePrefix and
         * descriptionPrefix before the title and description, and defaultTrackType is used where
         * a track has none. The tracks set before are not changed; a new list is made.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = RUNNING;
            // Copies the existing list, so a caller holding the old tracks list sees no change.
            ArrayList<AudioItem> expanded = new ArrayList<AudioItem>(tracks);
            // cancel is checked before each file, so a cancel stops the loop early; build then
            // returns null in place of the partial list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A titles, descriptions or trackTypes array that is null or shorter than files
                // gives null for the missing entries.
                String title = at(titles, i);
                String description = at(descriptions, i);
                String trackType = at(trackTypes, i);
                expanded.add(new AudioItem(
                        resolve(files[i]),
                        titlePrefix != null && title != null ? titlePrefix + title : title,
                        descriptionPrefix != null && description != null
                                ? descriptionPrefix + description : description,
                        trackType == null || trackType.isEmpty() ? defaultTrackType : trackType));
            }
            // Reached even after a cancel, so state ends FINISHED and tracks holds the partial
            // list.
            tracks = expanded;
            state = FINISHED;
            return this;
        }

        /** Returns a new Playlist with every field of this expander, or null once cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            // A new list is made, but the AudioItem objects in it are the same ones the expander
            // holds.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            playlist.shuffle = shuffle;
            playlist.trackIndex = trackIndex;
            playlist.repeat = repeat;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.basePath = basePath;
            playlist.descriptionPrefix = descriptionPrefix;
            playlist.titlePrefix = titlePrefix;
            playlist.defaultTrackType = defaultTrackType;
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** A file with a scheme (such as http:) or starting with / is not relative. */
        private String resolve(String file) {
            // The regex matches a letter, then scheme characters, then a colon, so "http:…" or
            // "content:…" is kept as it is. With basePath "/music" (or "/music/"), "a.mp3" becomes
            // "/music/a.mp3".
            if (basePath == null || file == null || file.startsWith("/")
                    || file.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                return file;
            }
            return basePath.endsWith("/") ? basePath + file : basePath + "/" + file;
        }

        private static String at(String[] values, int index) {
            // Returns null instead of throwing on a null array or an index past its end.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
