/*
 * Runs playlist work off the main thread as an IntentService: it loads a saved playlist, expands
 * the current playlist from string-array resources, and saves a playlist, handling one queued
 * intent at a time on a worker thread. onHandleIntent picks the branch by action name. Each branch
 * records its progress through setStatus, which keeps the value in a field and in
 * SharedPreferences so the static isLoading, isExpanding and isSaving queries work without a
 * service instance. Results go out as local broadcasts, and the playlist that was loaded or
 * expanded is kept in a static field that other classes share. A CANCEL intent is handled on
 * arrival in onStartCommand; it stops the current loader or expander through flags they check.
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

/**
 * One instance serves every intent queued while it is alive, so the fields below carry over from
 * one queued intent to the next.
 */
public class Audio144453_PlaylistManager extends IntentService {
    /**
     * Holds the latest status for the broadcast extras and for onDestroy; the persisted copy is
     * the one the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing here resets it, so
     * it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared with other classes through the accessors; LOAD and EXPAND replace it on
     * the worker thread, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Only assigned in onCreate, so every broadcast here relies on onCreate having run first,
     * which the service lifecycle guarantees.
     */
    private LocalBroadcastManager broadcastManager;
    public Audio144453_PlaylistManager() {
        super("Audio144453_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service that carries the filename and turns off the
     * age limit, which onHandleIntent would otherwise default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null, context,
                Audio144453_PlaylistManager.class);
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must match on the
     * same combined strings.
     */
    public static String getActionPrefix() {
        return "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance, even one
     * that has already been destroyed.
     */
    static boolean isExpanding(
            ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(
            Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading, so callers see a busy state during an expand as well as during
     * a load.
     */
    static boolean isLoading(
            ContextWrapper contextWrapper) {
        PlaylistStatus status =
                readStatus(contextWrapper);
        return (status
                == PlaylistStatus.LOADING ||
                status
                        == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING, matching the set of states that isLoading reports
     * beside its own.
     */
    static boolean isSaving(
            ContextWrapper contextWrapper) {
        PlaylistStatus status =
                readStatus(contextWrapper);
        return (status
                == PlaylistStatus.SAVING ||
                status
                        == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the preferences are missing or no status has been written yet.
     */
    private static PlaylistStatus readStatus(
            ContextWrapper contextWrapper) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(
                        "STATUS")) {
            // Enum valueOf throws IllegalArgumentException for a string that is not a constant
            // name, so only names written by setStatus may be stored under this key.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled because every broadcast path uses this manager.
        broadcastManager =
                LocalBroadcastManager
                        .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active load as cancelled but leaves a loader alone while status is SAVING, so a
        // save that is still writing is not flagged; an active expander is cancelled in every
        // case.
        if (!(status ==
                PlaylistStatus.SAVING) &&
                loader != null &&
                (loader.isRunning() ||
                        loader.isPending())) {
            loader.state =
                    Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // CANCEL can reach work that is already running instead of waiting behind it.
        if (intent != null) {
            final String action =
                    intent.getAction();
            if ((getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then runs its own cancellation checks on the
                // same loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through the superclass, where onHandleIntent reaches
        // the empty CANCEL branch and does nothing.
        return super.onStartCommand(
                intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load completes, is not cancelled or failed, and passes
     * the age check; every other path returns null, with the reason in the status except when the
     * loader was cancelled or failed, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader =
                new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without changing status;
                // onHandleIntent then tells cancellation apart from failure through the loader and
                // the cancelled flag.
                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    loadedPlaylist = null;
                } else {
                    // The start time was taken before the read, so age is measured from when the
                    // load began. A negative age means the save time lies in the future, and it
                    // counts as stale too. For example, with maxAgeMillis 86,400,000 and
                    // a timestamp 90,000,000 ms before the start, the playlist is stale.
                    long ageMillis = startTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0L &&
                            (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        loadedPlaylist = null;
                        setStatus(
                                PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only after the timestamp check, so a stale
                        // file is never parsed.
                        loadedPlaylist =
                                loader.read(this);
                        setStatus(
                                PlaylistStatus.FRESH);
                        // AudioService is told about the load here, before onHandleIntent stores
                        // currentPlaylist and sends the broadcast.
                        AudioService.onPlaylistLoaded(
                                loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must sit before the IOException one because FileNotFoundException is
                // a subclass; a missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes a playlist to the named file and reports the result by broadcast; a null playlist or
     * a null or empty filename fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so while saving, onDestroy sees SAVING and leaves
            // this loader's state untouched.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is written before this broadcast goes out, so a receiver that calls
                    // isSaving gets false.
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is readable through readStatus as soon as
     * this returns; callers set status before broadcasting because broadcasts copy the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current field, so callers must call setStatus first for the
     * broadcast to carry the right reason; filename and id are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent =
                new Intent();
        intent.setAction(
                getActionPrefix() +
                        "broadcast.ERROR");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action =
                    intent.getAction();
            if ((getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                // LOADING is persisted before the filename is checked, so even an invalid request
                // is briefly reported as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(
                                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
                // An intent without the age extra gets 86,400,000 ms, which is one day;
                // createLoadIntent sends 0 so its loads never go stale.
                long maxAgeMillis =
                        intent.getLongExtra(
                                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty filename skips the loader entirely and reports ERROR_LOADING.
                if (filename == null ||
                        filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist =
                            loadPlaylist(filename,
                                    maxAgeMillis);
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load turns any result into CANCELLED_LOADING, even a playlist that was
                    // read; the expander check can also match from an earlier EXPAND in the same
                    // instance.
                    if (cancelled ||
                            (loader != null &&
                                    loader.isCancelled()) ||
                            (expander != null &&
                                    expander.isCancelled())) {
                        setStatus(
                                PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist ==
                            null) {
                        // The STATUS extra tells why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        final Intent nLIntent =
                                new Intent();
                        nLIntent.setAction(
                                getActionPrefix() +
                                        "broadcast.PLAYLIST_NOT_LOADED");
                        nLIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        nLIntent.putExtra(
                                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS",
                                status.name());
                        nLIntent.putExtra(
                                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(
                                nLIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            final Intent lIntent =
                                    new Intent();
                            lIntent.setAction(
                                    getActionPrefix() +
                                            "broadcast.PLAYLIST_LOADED");
                            lIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist =
                                    loadedPlaylist;
                            lIntent.putExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                    filename);
                            lIntent.putExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                    lIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND")
                    .equals(action)) {
                // Expansion works on whatever currentPlaylist holds when this intent is handled,
                // normally one stored by an earlier LOAD or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand =
                        currentPlaylist;
                // Without a current playlist there is nothing to expand, and the error broadcast
                // carries neither a filename nor an id.
                if (playlistToExpand != null) {
                    String playlistId =
                            playlistToExpand.id;
                    Playlist expandedPlaylist =
                            null;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // callers must supply each of them for getStringArray to succeed.
                    int filesResId =
                            intent.getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId =
                            intent.getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename =
                            intent.getStringExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false));
                    // A cancel received earlier ends the expand before any resources are read;
                    // this path returns without sending any other broadcast.
                    if (cancelled) {
                        setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistToExpand.id);
                        return;
                    } else if (
                            playlistToExpand != null) {
                        Resources resources =
                                getResources();
                        if (resources != null) {
                            // The expander copies author, description, source and category from
                            // the source playlist, then builds the expanded playlist from four
                            // parallel resource arrays.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            playlistToExpand.id,
                                            playlistToExpand.title);
                            if (expander
                                    != null) {
                                String[] files =
                                        resources.getStringArray(
                                                filesResId);
                                String[] titles =
                                        resources.getStringArray(
                                                titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId);
                                expander.author =
                                        playlistToExpand.author;
                                expander.description =
                                        playlistToExpand.description;
                                expander.source =
                                        playlistToExpand.source;
                                expander.category =
                                        playlistToExpand.category;
                                // If the expander is cancelled during expand, the check below
                                // reports CANCELLED_EXPANDING even when a playlist was still
                                // built.
                                expandedPlaylist =
                                        expander.expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Cancellation takes priority over a result, and a null result that was not
                    // cancelled becomes ERROR_EXPANDING.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist !=
                            null) {
                        setStatus(
                                PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, and this call runs before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(
                                playlistToExpand);
                        if (expandedPlaylist !=
                                null) {
                            final Intent eIntent =
                                    new Intent();
                            eIntent.setAction(
                                    getActionPrefix() +
                                            "broadcast.PLAYLIST_EXPANDED");
                            eIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current playlist, which a
                            // later SAVE intent will write.
                            currentPlaylist =
                                    expandedPlaylist;
                            eIntent.putExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                    eIntent);
                        }
                        // Saving runs on the same worker thread right after the EXPANDED
                        // broadcast, so the persisted status moves from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    expandedPlaylist,
                                    filename);
                        }
                    } else {
                        setStatus(
                                PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                } else {
                    // Reached when currentPlaylist was null when the EXPAND intent was handled.
                    setStatus(
                            PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE")
                    .equals(action)) {
                // SAVING is set here and set again inside savePlaylist; a null currentPlaylist or
                // a missing filename still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave =
                        currentPlaylist;
                String filename = intent
                        .getStringExtra(
                                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
                // The playlist saved is the shared currentPlaylist as read when this intent is
                // handled, not a playlist carried in the intent.
                savePlaylist(playlistToSave,
                        filename);
            } else if ((getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
