package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the service's current one: SET_DOWNLOADED
 * marks KEY as cached at PATH in the map of AUDIO_CACHE_FILENAME (the one published in the
 * registry, else the one in the file, else a new one) and saves the file. The SAVED reply carries
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR carries KEY. It is started as
 * a foreground service, so it shows a small notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground promptly
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.KEY");
        String path = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.PATH");
        String action = "com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.ERROR";
        if ("com.welneto.bhagavatam.hindi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
            fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    try {
                        cacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No such cache file yet, so the entry starts a new one
                    }
                }
                cacheMap.setFlag(key, true);
                cacheMap.setFilePath(key, path);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.save(this, fileName);
                action = "com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
