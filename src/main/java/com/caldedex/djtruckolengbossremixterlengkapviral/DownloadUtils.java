/*
 * Streams one HTTP response body to a file and reports progress to a Listener, which can stop the
 * transfer. download checks the status and content type, sends the length to setTotalBytes, copies
 * the body in 8192-byte reads into a ".part" file and calls onProgress every getProgressStep
 * bytes. It then makes a final onProgress call and renames the part file over the target only if
 * neither that call nor an earlier one asked to stop. Failures surface as IOException, and the
 * connection is always disconnected.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {

    /**
     * setTotalBytes is called once before any body byte is read, with 0 when the length is
     * unknown. getProgressStep is asked again after every report, so the step can change during a
     * transfer.
     */
    public interface Listener {
        int getProgressStep();

        // Returns true to stop the transfer
        boolean onProgress(long savedBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches url into toFile. The body goes to a ".part" file that replaces toFile only once it
     * is complete, so a rejected, failed or stopped transfer leaves no file behind (and an older
     * toFile untouched).
     */
    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            // Any status outside 200–299 fails before a file is opened.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }

            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case before comparing; for example "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". Without a listed type, or without a Content-Type header,
                // the check is skipped.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }

            long totalBytes = 0;
            try {
                // A missing header reaches parseLong as null, which throws NumberFormatException,
                // so the total stays 0, meaning unknown; a negative length is also clamped to 0.
                totalBytes = Math.max(0, Long.parseLong(connection.getHeaderField("Content-Length")));
            } catch (NumberFormatException e) {
                // Unknown length
            }
            listener.setTotalBytes(totalBytes);

            // getAbsoluteFile gives a bare relative name a parent directory to create.
            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File partFile = new File(toFile.getPath() + ".part");
            boolean saved = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long savedBytes = 0;
                // Clamped to at least 1 so a step of 0 or less still reports. With a step of
                // 100000 and full 8192-byte reads, the first report comes after 13 reads, at
                // 106496 bytes.
                long nextReport = Math.max(1, listener.getProgressStep());
                boolean stopped = false;
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    savedBytes += count;
                    if (savedBytes >= nextReport) {
                        // The next threshold counts from the bytes actually saved, not from the
                        // old threshold, so reports never bunch up after a large read.
                        nextReport = savedBytes + Math.max(1, listener.getProgressStep());
                        stopped = listener.onProgress(savedBytes);
                    }
                }
                // Closed and nulled before the rename so every byte is flushed and the finally
                // block does not close it a second time.
                out.close();
                out = null;
                // This last call always happens, even when the last periodic report already
                // covered every byte, so the listener can see the same count twice. Returning true
                // here also discards the file.
                if (!stopped && !listener.onProgress(savedBytes)) {
                    // renameTo reports failure by returning false rather than by throwing, so the
                    // failure is turned into an IOException here.
                    if (!partFile.renameTo(toFile)) {
                        throw new IOException("Unable to save " + toFile);
                    }
                    saved = true;
                }
            } finally {
                try {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    // Runs on every path where the rename did not succeed, including exceptions
                    // thrown by the close calls above.
                    if (!saved) {
                        partFile.delete();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
