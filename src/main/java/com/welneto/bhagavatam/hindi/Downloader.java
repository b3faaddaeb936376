/*
 * Downloads one URL into one file and reports progress through a caller-supplied listener. The
 * listener is asked for the total size first, then for progress each time another chunk of bytes
 * has arrived, and once more when the stream ends. Its answer to each progress call decides
 * whether the transfer goes on. Connection, input stream and output file are closed in nested
 * finally blocks, innermost first. The outcome is a complete file, or no file and an exception.
 */
package com.welneto.bhagavatam.hindi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET, telling the listener of the progress every chunk
 * and at the end. A reply that is not 2xx, or whose MIME type is unacceptable, throws an
 * IOException. When the listener asks to stop, or the transfer fails, the partial file is
 * deleted.
 */
public final class Downloader
{
    public interface DownloadListener
    {
        /**
         * Read again after each progress report, so the spacing of reports can change while a
         * download runs.
         */
        int getChunkSize();

        /**
         * Returning true asks the download to stop; the loop ends after the current buffer is
         * written.
         */
        boolean onProgress(long downloadedBytes);

        /**
         * Receives the server's Content-Length, or 0 when the length is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader()
    {
    }

    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Redirects are followed first, so this is the final reply's status; any code outside
            // 200 to 299 aborts before the file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
                // looked up as "audio/mpeg"; the set must hold lowercase types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown, and that is clamped to 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            // This stays false unless the loop and the final progress call both finish without a
            // stop request. The finally below deletes the file in every other case, including when
            // a read or write throws or the file cannot be opened.
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(toFile);
                try {
                    byte[] buffer = new byte[8192];
                    long downloadedBytes = 0;
                    long nextProgress = listener.getChunkSize();
                    boolean stopped = false;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        downloadedBytes += count;
                        // With a chunk size of 65536 and full 8192-byte reads, the first report
                        // comes after 8 reads at 65536 bytes. The next one is due at 131072.
                        if (downloadedBytes >= nextProgress) {
                            stopped = listener.onProgress(downloadedBytes);
                            // The next threshold is counted from the actual byte count, so a read
                            // that overshoots pushes the later reports along with it.
                            nextProgress = downloadedBytes + listener.getChunkSize();
                        }
                    }
                    // The end of the stream always gets one more report, with the full count. A
                    // stop request here also counts as a stop, and the finished file is deleted.
                    complete = !stopped && !listener.onProgress(downloadedBytes);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
