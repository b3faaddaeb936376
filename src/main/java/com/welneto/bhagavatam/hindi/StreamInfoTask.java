/*
 * Fetches a stream server's status page on a background thread, strips its HTML tags and parses
 * the rest into StreamMetadata. doInBackground stores the stream URL and, on failure, an error
 * code in fields. onPostExecute then reads those fields on the main thread and calls onError
 * before onLoaded with the empty metadata.
 */
package com.welneto.bhagavatam.hindi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's server. On failure the listener hears
 * onError(url, code) and then, like on success, exactly one onLoaded.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    public interface DownloadListener
    {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /** The server could not be reached or read. */
    static final int ERROR_IO = -1;
    /** The server did not answer in time. */
    static final int ERROR_TIMEOUT = -2;
    /** The server's reply is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        url = urls[0];
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // Lines are joined without separators and tags removed, e.g.
            // <body>5,1,10,100,4,128,Song</body> gives 5,1,10,100,4,128,Song.
            String text = page.toString().replaceAll("<[^>]*>", "").trim();
            StreamMetadata metadata = StreamMetadata.parse(text);
            if (metadata == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return metadata;
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
        } catch (FileNotFoundException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata == null) {
            listener.onError(url, errorCode);
            // The listener still gets onLoaded, with the shared empty instance, so it never
            // receives null.
            metadata = StreamMetadata.empty();
        }
        listener.onLoaded(metadata);
    }
}
