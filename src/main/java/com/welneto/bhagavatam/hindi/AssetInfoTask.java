/*
 * Reads the tags of one asset track with a MediaMetadataRetriever, sharing the tag reading with
 * FileInfoTask.readTags; doInBackground produces a TrackInfo, or null when reading fails, and
 * onPostExecute hands it to the callback.
 */
package com.welneto.bhagavatam.hindi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled as an asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset's descriptor can point into a larger file, so the offset and length keep
            // the retriever to the asset's own bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // The callback then receives null.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
}
