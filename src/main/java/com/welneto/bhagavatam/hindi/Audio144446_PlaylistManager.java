/*
 * Runs playlist jobs (load from a file, expand from resource string arrays, save to a file) one at
 * a time on the IntentService worker thread, driven by the action of each incoming intent. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so other
 * components can poll progress through the static isLoading, isExpanding and isSaving queries.
 * Results go out as local broadcasts whose actions start with ACTION_PREFIX. The last loaded or
 * expanded playlist is kept in a static field that outlives the service instance. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander.
 */
package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144446_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built as this prefix plus "broadcast.PLAYLIST_LOADED",
     * "broadcast.ERROR" and so on, so receivers can rebuild the same names from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.";
    private static final String ACTION_LOAD = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; it is only ever set to true, so once set it affects every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the job
     * running on the worker thread and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives this service being destroyed between intents and can be
     * read by other classes through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio144446_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio144446_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would fall back to its larger default.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio144446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null for every outcome except a fresh, successfully read playlist. When the loader
     * is cancelled or fails, no status is set here, so it stays LOADING and the caller decides
     * what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent loading does not add to the age.
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long age = time - loader.timestamp;
            // A timestamp in the future (negative age) also counts as stale. Example: maxAgeMillis
            // 1000, time 5000, timestamp 3500 gives age 1500 > 1000, so STALE and null.
            if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a loader built around the playlist and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is already updated when a broadcast sent
     * right afterwards is received.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus before this method for the
     * broadcast to carry the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading, and in isSaving as saving too, since an expand job can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && (prefs.contains(STATUS_PREFS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, status.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left alone, so a save in progress is not cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the intent carries no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                // through broadcastError rather than PLAYLIST_NOT_LOADED.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getLoadedPlaylist sees this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load; with none, the job ends
                // in ERROR_EXPANDING with no filename or id.
                Playlist expandingPlaylist = loadedPlaylist;
                if (expandingPlaylist != null) {
                    String playlistId = expandingPlaylist.id;
                    // Missing extras default to resource id 0, which is passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if the flag is set,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        if (expandingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Metadata is copied from the source playlist so the expanded one
                                // keeps the same id, title, author, category, album and year.
                                expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = expandingPlaylist.author;
                                    expander.category = expandingPlaylist.category;
                                    expander.album = expandingPlaylist.album;
                                    expander.year = expandingPlaylist.year;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // onStartCommand can cancel the expander while expand runs, so this is checked
                    // after the call before any result is used.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, while the broadcast and
                        // loadedPlaylist below use the expanded one.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers see the expansion
                            // before the save finishes and the status moves on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if nothing is loaded or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    /**
     * IntentService queues intents and handles them one at a time, so a CANCEL would wait behind
     * the running job in onHandleIntent; catching it here, on the main thread, lets it reach the
     * job that is running. It is still passed to super, so it is also queued and ignored later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                // The loader state is set directly, while the expander has its own cancel method;
                // loadPlaylist and onHandleIntent check both afterwards.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a running loader or expander again unless
            // a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
