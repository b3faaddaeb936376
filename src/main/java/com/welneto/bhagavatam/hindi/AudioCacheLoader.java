package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a map and publishes the map in AudioCacheService's registry under the
 * file's name before it reports LOADED, so that the service finds it there. A missing file is
 * reported as FILE_NOT_FOUND and a file that cannot be read as ERROR. Every reply carries the
 * file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", false);
        String action = "com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.load(this, fileName);
                AudioCacheService.putCacheMap(fileName, cacheMap);
                action = "com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
