/*
 * Runs a long-lived Android service that owns the current audio cache map and coordinates the
 * helper services around it. Downloads go to FileDownloader, cache saves to AudioCacheSaver, loads
 * and merges to AudioCacheLoader, and downloads finished for a cache that is no longer current go
 * to AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update the map and re-broadcast AudioCache.* actions to clients. State shared across these paths
 * includes the static cacheMaps registry keyed by cache file name, the current map and its name,
 * the in-flight save and load names that block duplicate requests, change and save timestamps that
 * decide whether a save is due, and the download counter that keeps the service in the foreground.
 * onCreate must run before any command, because it creates the broadcast manager and registers the
 * receivers.
 */
package com.welneto.bhagavatam.hindi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service manages the audio cache. It downloads files into the cache, loads and saves the
 * cache maps and broadcasts changes to the status of cached items.
 */

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Return a "binder" instance that gives the activity access to this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service as a CacheController is returned on every bind, and
        // clients call the public CacheController methods below through it.
        return new ServiceBinder<CacheController>(this);
    }

    /**
     * Process-wide registry of cache maps keyed by cache file name, created on first put.
     * startSaver registers a map here before starting the saver with only the file name. The
     * loader-result handlers look maps up here by name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Blank names are ignored. A null map removes the entry rather than storing it, which
     * ConcurrentHashMap requires because it rejects null values. Passing null is therefore the way
     * to unregister a name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0) {

            // If there isn't a current map of cache maps then create one
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            // If there is a current map of cache maps, add this new cache map to it
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name. Callers treat null as "not registered".
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Name of the cache that cacheMap belongs to. An empty value means no cache has been selected
     * yet, and selectCache then carries the current entries over into the first cache chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the save now in progress, or empty when there is none. startSaver refuses a second
     * save for the same name while it is set. The saver receiver acts only on results for this
     * name and clears it when the save finishes, is cancelled or fails.
     */
    private String savingFileName;
    /**
     * Name of the load now in progress. loadCache will not start a second load of the same name
     * while it is set. The loader receiver clears it on LOADED for the current file, and on
     * CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    /**
     * A load deferred until a save finishes. Each saver result loads it if it is non-empty and
     * then clears it. loadCache also clears it when a load for the same name starts.
     */
    private String pendingFileName = "";

    /**
     * Number of downloads handed to FileDownloader that have not yet ended. The service stays in
     * the foreground while this is above zero.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading. The set is null rather than empty when nothing is queued,
     * because downloadEnded drops it once it empties.
     */
    private Set<String> queuedUrls;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastChangeTime is stamped on every status change and after a merge or load. lastSaveTime is
     * the start time of the last save the saver confirmed. saveStartTime is the start time of the
     * save now running. hasUnsavedChanges compares the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Optional extra listener. cacheListener forwards each status change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private CacheController.StatusListener statusListener;

    /**
     * Method to save the current cache if it needs saving
     */
    private void saveIfChanged()
    {
        // A save is started only when some change is newer than the last confirmed save. It always
        // saves the current map under currentFileName.
        if (hasUnsavedChanges()) {
            long time = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records "notfound_<name>" as true in this service's private preferences, and mergeAndDelete
     * skips any name recorded here. This runs both after a cache file has been merged and deleted
     * and when the loader reports the file missing during a merge, so either way the file is not
     * tried again. Blank names are not recorded.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Method to start the saver for the current cache
     */
    private void startSaver(String fileName, final AudioCacheMap cacheMap)
    {
        // Nothing happens without a name and a map, or while a save for the same name is still
        // running. For example, two SAVE_CACHE commands for "a" in quick succession start only one
        // saver until SAVED, CANCELLED or ERROR for "a" arrives.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, because the intent
                // carries only the file name.
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
                savingFileName = fileName;
                // This start time, rather than the completion time, becomes lastSaveTime on SAVED,
                // so changes made while the save runs still count as unsaved.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later, which obliges
                // the started service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Handle a delete action completing
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called back by AudioCacheMap when a delete it performs ends. Success is reported as a
        // DELETED broadcast. Failure becomes an ERROR broadcast whose message names the path.
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Handle changes to the status of a cache item
     */
    private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
        // Attached to every map that becomes current. Each status change therefore marks the cache
        // as changed for hasUnsavedChanges and reaches clients as a STATUS_CHANGE broadcast
        // carrying the enum name and the key.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            // Remember that there have been changes to the cache and broadcast the message
            lastChangeTime = System.currentTimeMillis();
            final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.STATUS_CHANGE";
            Intent broadcast = new Intent();
            broadcast.setAction(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.STATUS", status.name());
            broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            // If a status listener has been set, pass the change on to it too
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; moving this line above it would pass null. onCreate attaches the status listener
     * later.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    @Override
    public void onCreate()
    {
        // onCreate prepares what every other path relies on: the broadcast manager, the
        // notification channel, a usable current map and the four registered receivers.
        super.onCreate();

        // This broadcast manager is used to send/receiver local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update notifications will be displayed by the service when files are downloading
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // If necessary create the notification channel for audio cache notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // The channel id "audio_cache" must match the id given in getNotificationBuilder, or
            // the download notifications have no channel on Android O and later. The channel is
            // created with low importance, hidden on the lock screen, and without a badge, lights
            // or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY sentinel is replaced as well as null, so the current map is always one this
        // service can write to and attach listeners to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attaching the listener here makes changes to the startup map get timestamped and
        // broadcast like changes to any later map.
        cacheMap.statusListener = cacheListener;

        // Each receiver is registered only while its field is null, so the filters are not
        // registered twice. onDestroy unregisters each one and nulls the field again.
        if (downloaderReceiver == null) {

            // These receivers inform us of the progress of downloads

            IntentFilter downloaderFilter = new IntentFilter("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }

        }

        if (saverReceiver == null) {

            // These receivers inform us of the progress of saving cache files

            IntentFilter saverFilter = new IntentFilter("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is considered in flight once the saver receiver is registered, so the
                // first startSaver call is not blocked.
                savingFileName = "";
            }

        }

        if (loaderReceiver == null) {

            // These receivers inform us of the progress of loading files via the Loader

            IntentFilter loaderFilter = new IntentFilter("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is considered in flight, so the first loadCache call is not
                // blocked.
                loadingFileName = "";
            }

        }

        if (updaterReceiver == null) {

            // These receivers inform us of the progress of updating cache files

            IntentFilter updaterFilter = new IntentFilter("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, unless more start intents are pending.
        int result = START_NOT_STICKY;
        String action = intent.getAction();

        // Dispatches on the intent action. START and SET_ITEM only bring the service into
        // existence. The other actions map onto the methods below.
        if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.START")) {

            // The client just wants the service to exist

        } else if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.SAVE_CACHE")) {

            // The client is asking for the cache to be saved
            String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name. When no cache is
            // selected either, the name stays blank and startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                // If we don't specify a file default to the current file
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true;
            // without it the save always runs.
            boolean ifChanged = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                // saveCacheFile always saves the current map, so a name other than the current one
                // stores the current entries under that name.
                saveCacheFile(fileName);
            }

        } else if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.LOAD_CACHE")) {

            // The client is asking for this file cache to be loaded

            String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
            // The same fallback to the current cache name as for SAVE_CACHE applies before
            // loading.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                // If we don't specify a file default to the current file
                fileName = currentFileName;
            }

            loadCache(fileName);

        } else if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.SET_ITEM")) {

            // Not handled

        } else if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD")) {

            // Download the item specified
            String uri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
            // OVERWRITE only bypasses the already-cached shortcut in download. AUTOPLAY_INTENT is
            // a PendingIntent sent once the file is playable.
            boolean force = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT");
            download(uri, force, autoplay, autoplayIntent);

        } else if (action.equals("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE")) {

            // Delete the cached file of the item specified
            String uri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
            // The boolean result is dropped here. Callers of this action learn the outcome from
            // the DELETED or ERROR broadcasts.
            deleteItem(uri);

        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Each receiver is unregistered only if it was registered, and the fields are nulled so
        // that a later onCreate on this instance would register them again.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save runs after the saver receiver has been unregistered, so this instance does not
        // handle its SAVED, CANCELLED or ERROR result.
        saveIfChanged();

        // Detaching both listeners stops a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Methods of Interface CacheController to be used by other components (eg: fragments)
     */

    public final void selectCache(String fileName)
    {
        // If there is no filename then we can't switch caches
        if (fileName.length() > 0) {

            // selectCache keeps the current map when the name is unchanged. With no previous name
            // it adopts the new cache and merges the current entries into it. Otherwise it
            // registers and saves the old map under the old name, then switches without merging.
            // For example, with "a" current, selecting "b" saves "a" and then switches to "b".
            // Without a current map, it goes straight to switchCache with no save.
            if (cacheMap != null) {

                if (fileName.equals(currentFileName)) {

                    // The same cache is selected, do nothing
                    return;

                }

                if (currentFileName == null || currentFileName.length() <= 0) {

                    // No cache was selected before, so carry the current entries over to the new one
                    switchCache(fileName, true);
                    // Returning here skips the save, because there is no old name to save under.
                    return;

                }

                // Save the changes to the old map
                putCacheMap(currentFileName, cacheMap);
                saveCacheFile(currentFileName);

            }

            // Switch to the new map
            switchCache(fileName, false);

        }
    }

    /**
     * If no map is registered under fileName, a fresh one is published and a load is started; its
     * LOADED broadcast later merges the loaded entries in. Otherwise the registered map is used.
     * Either map gets the current entries merged in when mergeWithOld is set, and becomes current.
     */
    private void switchCache(String fileName, boolean mergeWithOld)
    {
        AudioCacheMap temp = getCacheMap(fileName);
        if (temp == null) {
            AudioCacheMap oldMap = cacheMap;
            // The fresh map gets both listeners at once, so status changes made before its load
            // completes are still timestamped and broadcast.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheListener;
            if (mergeWithOld && oldMap != null) {
                cacheMap.mergeFrom(oldMap);
            }
            // The map is registered before the load starts, so the LOADED handler's switchCache
            // call for this name finds a registered map and takes the other branch.
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // A map taken from the registry may have had its listeners cleared by onDestroy, so
            // both are attached again before it becomes current.
            temp.deleteListener = deleteListener;
            temp.statusListener = cacheListener;
            // A map is never merged into itself. This case arises when LOADED arrives for the
            // current file while the registry holds the current map.
            if (mergeWithOld && cacheMap != null && temp != cacheMap) {
                temp.mergeFrom(cacheMap);
            }
            cacheMap = temp;
        }
        // The name is updated last, after cacheMap already refers to the map for that name.
        currentFileName = fileName;
    }

    private void saveCacheFile(String fileName)
    {
        // Always passes the current map, whatever the name, so the name only chooses where the
        // current entries are stored.
        startSaver(fileName, cacheMap);
    }

    /*package*/ final void loadCache(String fileName)
    {
        // Blank names are ignored, and a load already in flight for the same name is not started
        // again.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
                loadingFileName = fileName;
                // A plain startService is used here, unlike the foreground start used for the
                // saver and the updater.
                startService(intent);
                // A deferred load for this name is now under way, so the pending name is cleared
                // and the save handlers will not start it a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Asks the loader to load another cache file so that its entries can be merged and the file
     * then deleted. The work ends in the loader receiver's MERGE_AND_DELETE branches.
     */
    public final void mergeAndDelete(String fileName)
    {
        // If a blank filename has been passed in then just ignore it
        if (fileName.length() > 0) {

            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Don't try to load caches which have previously generated a not found error
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // Don't try to load the cache for this file which we're already using or has already been processed
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
                // The flag is echoed back on the loader's broadcasts, which steers LOADED,
                // FILE_NOT_FOUND and ERROR into their merge-and-delete handling.
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", true);
                // No loadingFileName bookkeeping is done here, so several merge loads can run at
                // once and none of them blocks loadCache.
                startService(intent);
            }

        }
    }

    /*package*/ final void broadcastError()
    {
        // A generic ERROR broadcast with an empty FILE extra and no message. It is used for saver
        // and loader failures and for downloader errors that carry no text.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.ERROR";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final void broadcastErrorMessage(String key, String message)
    {
        // An ERROR broadcast that names the affected key and carries a readable message, as used
        // for failed deletes.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.ERROR";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final void broadcastCancelled(String fileName)
    {
        // Reports a cancelled save or load, keyed by the cache file name.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.CANCELLED";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Reports a finished download with its source URI and local path, for both the current
        // cache and caches finished through the updater.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.DOWNLOADED";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final void broadcastLoaded(String fileName)
    {
        // Sent after the current cache finishes loading or after another cache has been merged
        // into it.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.LOADED";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final void broadcastDeleted(String fromUri, String toPath)
    {
        // Uses the same extras as DOWNLOADED: the URI that was deleted and the path of the removed
        // file.
        final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.DELETED";
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*package*/ final boolean isQueued(String uri)
    {
        // False while the set is null, which is also how downloadEnded represents an empty queue.
        return queuedUrls != null && uri != null && queuedUrls.contains(uri);
    }

    private boolean hasUnsavedChanges()
    {
        // Any status change after the last confirmed save counts as unsaved. For example, a change
        // at 1500 ms with the last confirmed save started at 1200 ms returns true. lastSaveTime is
        // set when the saver confirms, to the time that save was requested, so changes made while
        // it ran still count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Client functions called from the client-side code of the service
     */

    public final boolean hasItem(String key)
    {
        // Without a current map, hasItem, isInCache and getFilePath answer false or "" rather than
        // throwing.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsItem(key);
        }
        return result;
    }

    /**
     * Without a map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getItem(String key)
    {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isInCache(String key)
    {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    public final String getFilePath(String key)
    {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * A plain client download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(final String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * These setters delegate to the current map and do nothing while there is none, for example
     * after onDestroy.
     */
    public final void setItemFlag(final String key, boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemStatus(final String key, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(final String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * A cancel is sent only while the item is QUEUED or DOWNLOADING. Its status and the download
     * count change only when the downloader's CANCELLED broadcast returns. The current cache name
     * is included so that the broadcast matches the main cache.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.welneto.bhagavatam.hindi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);

                }

            }
        }
    }

    public final boolean deleteItem(String uri)
    {
        boolean result = false;
        // A delete goes ahead only for a non-empty URI, with caching enabled, when the current map
        // reports the item as cached.
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isCached(uri)) {
            final String filePath = cacheMap.getFilePath(uri);
            // The result is true once these checks pass, even when the path is empty or the
            // deletion is still running. It reports that the request was accepted, not that the
            // file was deleted.
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                final String key = uri;
                // When the file is already missing, only the entry is reset, and no DELETED
                // broadcast is sent.
                if (file.exists()) {
                    // The delete runs as an asynchronous task. Its callback clears the cached flag
                    // and returns the status to READY before DELETED is broadcast, so listeners
                    // see the reset entry.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success)
                        {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so each progress update replaces the same ongoing notification.
        // Its channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in queuedUrls reports success without sending a second request to the
        // downloader.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If not overwriting and the file exists in the cache and on disk then use that
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // Marking the item READY and broadcasting ALREADY_IN_CACHE stands in for the
                    // DOWNLOADED that a real download would send.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    final String action = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.ALREADY_IN_CACHE";
                    Intent broadcast = new Intent();
                    broadcast.setAction(action);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    // A cached file is played at once when that was asked for
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                            // The autoplay intent was cancelled, so there is nothing to play
                        }
                    }
                    return true;
                }
            }
            // If caching is enabled, queue the download
            if (CacheSettings.isCacheEnabled()) {
                // Disabled caching returns false and nothing is queued.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the path is chosen, so the downloader can
                // write into it.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                final String filePath = cacheMap.getTempPath(fromUri);
                // The temporary path is stored as the entry's file path before the download
                // starts. The next line reads it back as TO_PATH, and the DOWNLOADED handler later
                // marks the entry cached at that path.
                cacheMap.setFilePath(fromUri, filePath);
                // Delegate to the downloader service to do this work
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", fromUri);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                // Only audio is requested, and responses of type text/html are listed as
                // unacceptable to the downloader.
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", autoplay);
                // This tag records the cache that was current at request time. The receivers
                // compare it with currentFileName to decide whether the result belongs to the
                // current map or must go to the updater.
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false. The overwrite parameter here only
                // decides whether the cached shortcut above is skipped.
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.welneto.bhagavatam.hindi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Every download handed to the downloader counts one active download and puts the
                // service in the foreground. The DOWNLOADED, CANCELLED and ERROR handlers count it
                // back down.
                ++activeDownloads;
                // The foreground notification uses the same id that the PROGRESS handler later
                // updates, so progress replaces this notification instead of adding another.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // The URI is queued only after the downloader has been started, so the isQueued
                // check at the top blocks repeats of this request.
                addQueued(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING handler can re-add a URI that is already
     * queued.
     */
    private void addQueued(String uri)
    {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(uri);
    }

    /**
     * A download of uri has ended, so it leaves queuedUrls. A counted one lowers activeDownloads,
     * clamped at zero so extra finish broadcasts cannot drive it negative; when nothing is left,
     * the cache is saved if it changed and the foreground notification is removed.
     */
    private void downloadEnded(String uri, boolean counted)
    {
        // Example: with two active downloads, the first end leaves one and the notification stays.
        // The second drops the count to zero, starts a save if the cache changed, and removes the
        // notification.
        if (queuedUrls != null) {
            queuedUrls.remove(uri);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
        if (counted) {
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Internal classes for simple receivers of messages from the FileDownloader, AudioCacheSaver,
     * AudioCacheLoader and AudioCacheUpdater
     */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A result counts as the current cache's only when it was tagged with the current
            // name. For example, a download started under "a" whose result arrives after a switch
            // to "b" is handled against b's map only if that map already contains the URI.
            String mainFileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.AUDIO_CACHE_FILENAME");
            boolean isForMainCache = mainFileName != null && mainFileName.equals(currentFileName);
            if ("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
                // DOWNLOADING moves the item's status on, re-queues the URI in case it had left
                // the set, and is relayed to clients with its path.
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addQueued(fromUri);
                    final String broadcastAction = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.DOWNLOADING";
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcastAction);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Process for the main cache
                    if (isForMainCache || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH");
                        // The flag and status are set before autoplay and the DOWNLOADED
                        // broadcast, so a player woken by either sees the item as cached.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // The autoplay intent was cancelled, so there is nothing to play
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // Whether this download was counted is read before the URI leaves queuedUrls
                    downloadEnded(fromUri, isForMainCache || isQueued(fromUri));
                    // A download for a cache that is not current is handed to the updater with the
                    // original extras, including the autoplay request, so that the updater can
                    // write it into that cache's file. Autoplay and the client broadcast then
                    // happen in the updater receiver's SAVED handler.
                    if (!isForMainCache) {
                        // Let the audio cache updater service know that the file needs to be merged
                        // into the audio cache map for the cache file specified
                        String toPath = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH");
                        if (mainFileName != null && mainFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUDIO_CACHE_FILENAME", mainFileName);
                            updateIntent.putExtra("com.welneto.bhagavatam.hindi.extra.KEY", fromUri);
                            updateIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PATH", toPath);
                            // The updater is started as a foreground service, the same way as the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }
            }

            if ("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || cacheMap.containsItem(fromUri))) {
                    // Progress is shown for current-cache downloads only. The byte counts default
                    // to zero when they are missing.
                    long progressBytes = intent.getLongExtra("com.welneto.bhagavatam.hindi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.welneto.bhagavatam.hindi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The notification shows just the file name. For example,
                        // "/data/cache/abc.mp3" shows "abc.mp3". A backslash is the fallback
                        // separator, and a path with neither separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        filename = (pos >= 0) ? toPath.substring(pos + 1) : toPath;
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Notifying with the foreground id updates the existing notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || cacheMap.containsItem(fromUri))) {
                    // The status is set only for an item that belongs to the current map, while
                    // the count is lowered for any current-cache or queued URI. The two checks
                    // differ, so an item can be counted down without its status changing.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || isQueued(fromUri))) {
                    downloadEnded(fromUri, true);
                }
            }

            if ("com.welneto.bhagavatam.hindi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || cacheMap.containsItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A result with no message falls back to the generic error. A result with a
                    // message sends it under the FILE extra of the ERROR broadcast.
                    String message = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                    if (message == null || message.length() == 0) {
                        broadcastError();
                    } else {
                        final String messageAction = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.ERROR";
                        Intent broadcast = new Intent();
                        broadcast.setAction(messageAction);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                // As for CANCELLED, the download ends whenever it was current-cache or still
                // queued, whether or not the map held it.
                if (fromUri != null && fromUri.length() > 0 &&
                    (isForMainCache || isQueued(fromUri))) {
                    downloadEnded(fromUri, true);
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Results for any name other than savingFileName are ignored, so a result from an
            // older save cannot clear a newer one.
            if ("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Taking the start time means changes made during this save still compare as
                    // newer. For example, a save started at 1200 ms and a change at 1500 ms leave
                    // hasUnsavedChanges true.
                    lastSaveTime = saveStartTime;
                    final String broadcastAction = "com.welneto.bhagavatam.hindi.AudioCache.broadcast.SAVED";
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcastAction);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing the name lets the next startSaver for this file run.
                    savingFileName = "";
                    // If there is another file waiting to be loaded then kick off that request
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so its changes still count as
            // unsaved and a later saveIfChanged saves them again.
            if ("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // If there is another file waiting to be loaded then kick off that request
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A failed save likewise leaves lastSaveTime as it was. Clients get the generic error,
            // and any pending load still starts.
            if ("com.welneto.bhagavatam.hindi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // If there is another file waiting to be loaded then kick off that request
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE marks a load started by mergeAndDelete. Without it, the
                    // broadcast finishes a normal load of the current cache.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", false);

                    // The loaded cache is another one (not the current one) that has to be merged
                    // into the existing cache and then deleted
                    if (mergeAndDelete) {

                        boolean mergedAndDeleted = false;
                        // A merge load that finishes after its file has become current is not
                        // merged, and no LOADED broadcast is sent.
                        if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {
                            // The loaded map is looked up by name in the registry. When nothing is
                            // registered under it, nothing is merged, the file is kept and
                            // unmarked, and no broadcast is sent.
                            AudioCacheMap temp = getCacheMap(fileName);
                            if (temp != null) {
                                // If this isn't the current cache map, then merge it into the current one and then delete it
                                if (temp != null) {
                                    temp.deleteListener = deleteListener;
                                    temp.statusListener = cacheListener;
                                    if (temp != cacheMap && cacheMap != null) {
                                        // The current entries are merged into the loaded map,
                                        // which then becomes the current map and is registered
                                        // under the current name. The merged file's entries and
                                        // the current ones are combined in the current cache.
                                        temp.mergeFrom(cacheMap);
                                    }
                                    cacheMap = temp;
                                    // Save the cache map for the current file so it's available for the next switch
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // Delete the merged cache file and remove its record
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                            // Nothing to do once the merged cache file has been deleted
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The merged name is recorded as not found and removed from the
                                // registry, so a later mergeAndDelete or switch does not pick it
                                // up again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping a change makes the merged entries count as unsaved, so the
                            // next conditional save writes them to the current cache file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    // The current cache has been loaded, so switch to it keeping the current entries
                    } else {
                        // A normal load is applied only if its file is still the current cache.
                        // The current entries are merged into the loaded map, which becomes
                        // current.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The load itself counts as a change, so the merged result is saved on
                            // the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                // A cancelled load is reported only when it is the load in flight, and the name is
                // cleared so the file can be loaded again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", false);
                // A file missing during a merge is recorded, so mergeAndDelete never asks for it
                // again. A missing file in a normal load is reported as a generic error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.welneto.bhagavatam.hindi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without recording the name, so a later
                // mergeAndDelete retries that file.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Once the updater has saved the downloaded file into its cache, run any autoplay
            // request and report the download
            if ("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports by key and path. The autoplay extras arrive because the
                // DOWNLOADED handler copied the downloader's extras into the update intent.
                String key = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // The autoplay intent was cancelled, so there is nothing to play
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    // downloadEnded runs only while the key is still in queuedUrls, so a download
                    // already ended by the DOWNLOADED handler is not counted down twice.
                    if (isQueued(key)) {
                        downloadEnded(key, true);
                    }
                }
            }

            // An update that is cancelled or fails ends the download only if the key is still
            // queued. Neither sends a broadcast to clients.
            if ("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        downloadEnded(key, true);
                    }
                }
            }

            if ("com.welneto.bhagavatam.hindi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        downloadEnded(key, true);
                    }
                }
            }

        }
    }

}
