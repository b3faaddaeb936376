/*
 * Reads title, artist, album and year from a track file on a background thread and hands the
 * result to the callback on the main thread. doInBackground picks the data-source call by URI
 * scheme, reads the tags and always releases the retriever. readTags is a package-level static, so
 * other code holding a retriever can use the same fallback rules.
 */
package com.welneto.bhagavatam.hindi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, given as a local path or an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Remote sources go through the overload that takes request headers, here an empty
            // map; any other string is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // An exception from release is swallowed so it cannot replace the result already
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * The tags of the retriever's source, or null when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Tries artist, then album artist, then author. With artist missing, album artist "" and
        // author "X", the result is "X".
        String artist = firstOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = firstOf(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_DATE);
        // Title and album are taken as extracted, so an empty string counts as present here. Only
        // null in all four fields gives null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    private static String firstOf(MediaMetadataRetriever retriever, int... keys)
    {
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            // Empty values are skipped as well as missing ones, so the next key gets its turn.
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }
}
