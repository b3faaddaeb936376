package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds the copy to the
 * MediaStore and makes it the default sound of that type. The track is taken from the playlist's
 * asset folder, from the audio cache, or else downloaded. Reports RINGTONE_SET, or ERROR with the
 * message.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent broadcast = new Intent("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IllegalArgumentException(getString(R.string.error_could_not_get_selected_item));
            }
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // Copy the track from the assets, from the cache, or else from the web
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (item.isAsset() || (cacheMap != null && cacheMap.isCached(item.uri))) {
                InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                        : new FileInputStream(cacheMap.getFilePath(item.uri));
                try {
                    OutputStream out = new FileOutputStream(copy);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } else {
                Downloader.download(item.uri, copy, "audio/*", Collections.singletonList("text/html"), new Downloader.DownloadListener() {
                    @Override
                    public int getChunkSize()
                    {
                        return Integer.MAX_VALUE;
                    }

                    @Override
                    public boolean onProgress(long downloadedBytes)
                    {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes)
                    {
                    }
                });
            }

            // Add the copy to the media store as a sound of this type and make it the default
            String path = copy.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(copy.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            try {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            } catch (IllegalArgumentException e) {
                // The MediaStore of Android 10 and later refuses a file path that it did not make
            }
            if (uri == null) {
                // Without a MediaStore row the copy itself is set
                uri = Uri.fromFile(copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast.setAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
