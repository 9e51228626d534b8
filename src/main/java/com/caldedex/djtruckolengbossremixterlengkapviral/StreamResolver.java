/*
 * Maps an AudioItem to a playable URI synchronously. The item's file string is parsed, and for
 * android.resource URIs any extension is cut from the last path segment so the path names a raw
 * resource. resolve calls the callback before it returns. Callers therefore see either a message
 * followed by onResolved(null), or a single onResolved with a StreamInfo.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns a playlist track into the stream to play. A track it cannot play is reported to the
 * callback with a message and code -1, followed by onResolved(null).
 */
public class StreamResolver {

    /**
     * Receives the outcome of a resolve: messages first, then the stream (null when there is none).
     */
    public interface Callback {
        void onResolved(StreamInfo streamInfo);

        void onMessage(String message, int code);
    }

    // The track has no file to play
    static final int NO_STREAM = -1;

    private final Context context;

    public StreamResolver(Context context) {
        this.context = context;
    }

    public void resolve(AudioItem item, Callback callback) {
        Uri uri = uriOf(item);
        if (uri == null) {
            // The message comes before onResolved(null), so a listener can show the title-bearing
            // text before it reacts to the missing stream.
            callback.onMessage(context.getString(R.string.track_has_no_file, item.title), NO_STREAM);
            callback.onResolved(null);
        } else {
            callback.onResolved(new StreamInfo(uri));
        }
    }

    /**
     * The track's file as a URI; null when the track has no file. A raw resource is named without
     * its file's extension, so android.resource://…/raw/track1.wav is the resource raw/track1.
     */
    static Uri uriOf(AudioItem item) {
        // A null file string and an empty one both count as no file.
        if (TextUtils.isEmpty(item.file)) return null;
        Uri uri = Uri.parse(item.file);
        String path = uri.getPath();
        // The dot must come after the last slash, so in raw.d/track the dot in the directory is
        // left alone; only an extension in the final segment, as in raw/track1.wav, is cut.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) && path != null
                && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            uri = uri.buildUpon().path(path.substring(0, path.lastIndexOf('.'))).build();
        }
        return uri;
    }
}
