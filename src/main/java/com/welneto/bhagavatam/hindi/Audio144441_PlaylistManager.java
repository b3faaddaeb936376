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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on a worker thread. Status is
 * kept in shared preferences so the static helpers can read it from any context. CANCEL is acted
 * on in onStartCommand instead of waiting in the queue.
 */
public class Audio144441_PlaylistManager extends IntentService {

// Construct owner service
    public Audio144441_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio144441_PlaylistManager");
    }


// Define a playlist loading operation
    static Intent createLoadIntent(final Context cxt, final String filename) {
        final Intent intent = new Intent(
                "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.LOAD",
                null, cxt, Audio144441_PlaylistManager.class);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
        // 0 means no maximum age, so any saved playlist is accepted however old. Leaving the extra
        // out gives the one-day default in onHandleIntent.
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

// Return the created intent
        return intent;
    }


// Load a playlist (just loading, no expanding yet)
// Returns a playlist if found, null if not loaded
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
// Initialize playlist loader
        playlistLoader = new Playlist.PlaylistLoader();

// Load the playlist
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
// Load the playlist
                final long start = System
                        .currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is taken from the start time read before the load, so time spent loading
                    // does not count. Example: with a one-day limit of 86,400,000 ms, a playlist
                    // stamped 2 hours earlier is 7,200,000 ms old and fresh. A negative age, from
                    // a timestamp later than the start, counts as stale unless no limit is set.
                    final long playlistAgeMillis = start
                            - playlistLoader.timestamp;

// See if the playlist is "fresh"; if it's
// not older than the maximum age or no
// maximum age is set, return it.
                    if ((maxAgeMillis <= 0)
                            || (playlistAgeMillis >= 0)
                            && (playlistAgeMillis <= maxAgeMillis)) {
                        // A stale playlist is never read; only a fresh one reaches AudioService.
                        playlist = playlistLoader.read(this);

// Hand the playlist to the audio service
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }else {
// The playlist is stale...
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }catch (final FileNotFoundException ex) {
                // NOT_FOUND reaches receivers through PLAYLIST_NOT_LOADED, not through the error
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

// Return the playlist
        return playlist;
    }


// Prefix shared by this service's actions and broadcasts
    public static String actionPrefix() {
        return "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.";
    }


// Set references to the in-memory copy of the playlist
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio144441_PlaylistManager.currentPlaylist = playlist;
    }


// Save a playlist
    private void savePlaylist(final Playlist playlist, final String filename) {

// Save the playlist
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // No file is written. broadcastError leaves out the FILENAME extra when it is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else {
// Broadcasting saving status
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(
                    playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

// Broadcast playlist "saved" status
                setStatus(PlaylistStatus.SAVED);

// Send a broadcast to any interested receivers
                final Intent intent = new Intent();
                // SAVED is already stored when this goes out, so a receiver calling isSaving sees
                // the save as finished.
                intent.setAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


// Set playlist status and persist it to SharedPreferences
    private void setStatus(final PlaylistStatus newStatus) {
// Set the current status value
        status = newStatus;

// Persist the new status to SharedPreferences
        final SharedPreferences settings = getSharedPreferences(
                "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings
                    .edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a readStatus call right after this, from any
                // thread, sees the new value.
                settingsEditor.commit();
            }
        }
    }


// Broadcast an error
    private void broadcastError(final String filename, final String playlistId) {
// Send a broadcast to any interested receivers
        final Intent intent = new Intent();
        intent.setAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one last set, so setStatus must be called before broadcastError.
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS", status
                .name());
        if (filename != null) {
            intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


// See if there's an expansion operation in process or pending
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


// Get the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


// See if there's a loading or expansion operation in process or pending
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSaving, since an expansion follows a load and may end
        // with a save.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }


// See if there's a saving or expansion operation in process or pending
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }


// Fetch the current playlist status
    private static PlaylistStatus readStatus(final ContextWrapper context) {
// Set default status
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

// Fetch the current status value
        final SharedPreferences settings = context.getSharedPreferences(
                "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager", MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. valueOf throws IllegalArgumentException for
        // a string that is not a PlaylistStatus name.
        if ((settings != null) && settings.contains("STATUS")) {
            resultStatus = PlaylistStatus.valueOf(settings.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

// Return the current status
        return resultStatus;
    }


    @Override
    public void onCreate() {
        super.onCreate();

// Instantiate a LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


// Cancel pending operations if applicable
    @Override
    public void onDestroy() {
// Cancel any pending loads & expansions
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader
                        .isPending())) {
            // The loader also does the saving, so its state is left untouched while status is
            // SAVING.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander
                        .isPending())) {
            playlistExpander.cancel();
        }

// Call superclass onDestroy()
        super.onDestroy();
    }


// Load, expand or save a playlist
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.LOAD".equals(action)) {
// Broadcasting loading status
                setStatus(PlaylistStatus.LOADING);

// The current file to load/expand
                final String filename = intent
                        .getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");

                // The oldest age considered "OK" for
                // avoiding
                // re-expanding an existing playlist;
                // default = 1 day
                final long maxAgeMillis = intent
                        .getLongExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null or empty filename reports ERROR_LOADING without creating a loader.
                if ((filename != null) && !"".equals(filename)) {
                    // The cancel test below comes before the null test, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);

// Check whether the operation was cancelled
                    if (cancelled
                            || (playlistLoader != null)
                            && playlistLoader.isCancelled()
                            || (playlistExpander != null)
                            && playlistExpander.isCancelled()) {
// Broadcast the canceled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Status now holds the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING after a cancelled or failed load.
                    if (playlist == null) {
// The playlist wasn't loaded...
                        final Intent localIntent = new Intent();
                        localIntent
                                .setAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent
                                .putExtra(
                                        "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS",
                                        status.name());
                        localIntent
                                .putExtra(
                                        "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                        filename);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    if (playlist != null) {
                        final Intent localIntent = new Intent();
                        localIntent
                                .setAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

// Set the current in-memory copy of the playlist
                        Audio144441_PlaylistManager.currentPlaylist = playlist;

// Set information to send as extra in the broadcast
                        localIntent
                                .putExtra(
                                        "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                        filename);
                        localIntent
                                .putExtra(
                                        "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

// Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }else {
// The playlist wasn't loaded...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }else if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.EXPAND".equals(action)) {
// Broadcasting expanding status
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the in-memory playlist, so a LOAD must have succeeded first.
                // Otherwise ERROR_EXPANDING is sent with no ids.
                final Playlist sourcePlaylist = Audio144441_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

// Set playlist-related vars from information in
// the extras passed with the intent
                    final int fileResourceId = intent
                            .getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titleResourceId = intent
                            .getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionResourceId = intent
                            .getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypeResourceId = intent
                            .getIntExtra(
                                    "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    final String filename = intent
                            .getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedList = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            "com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

// Expand the playlist
                    Playlist expandedPlaylist = null;
                    // Only a cancel already flagged is seen here. A cancel during expand() is
                    // caught by the isCancelled check below.
                    if (cancelled) {
// Broadcasting cancelled expanding status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
// Initialize playlist expander
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filesArray = resources
                                        .getStringArray(fileResourceId);
                                final String[] titlesArray = resources
                                        .getStringArray(titleResourceId);
                                final String[] descriptionsArray = resources
                                        .getStringArray(descriptionResourceId);
                                final String[] trackTypesArray = resources
                                        .getStringArray(trackTypeResourceId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.info = sourcePlaylist.info;
                                playlistExpander.image = sourcePlaylist.image;
                                expandedPlaylist = playlistExpander
                                        .expand(filesArray, titlesArray,
                                                descriptionsArray,
                                                trackTypesArray).build();
                            }
                        }
                    }

// Check whether the expansion was cancelled
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
// Broadcasting cancelled expanding status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
// Broadcasting expanded status
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService
                                .onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces the source in memory, so a later SAVE
                            // writes the expanded version.
                            final Intent localIntent = new Intent();
                            localIntent
                                    .setAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

// Set the current in-memory copy of the playlist
                            Audio144441_PlaylistManager.currentPlaylist = expandedPlaylist;

// Set information to send as extra in the broadcast
                            localIntent
                                    .putExtra(
                                            "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);

// Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after PLAYLIST_EXPANDED is sent and moves the status from
                        // EXPANDED to SAVING.
                        if (saveExpandedList) {
// Save the expanded list to a file
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }else {
// The playlist wasn't expanded...
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }else {
// There is no playlist to expand...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.SAVE".equals(action)) {
// Broadcasting saving status
                setStatus(PlaylistStatus.SAVING);

// Save the playlist
                final Playlist playlist = Audio144441_PlaylistManager.currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }else if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.CANCEL".equals(action)) {
// Not needed here, since onStartCommand() will do the "work" for
// this operation
            }
        }
    }


// Look for cancel operations
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another intent is still being handled. The CANCEL intent is still passed
        // on, and onHandleIntent ignores it.
        if ((intent != null)
                && "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
// Set cancelled flag and cancel active loader & expander
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

// Return super-class result
        return super.onStartCommand(intent, flags, startId);
    }


// Local broadcast manager
    private LocalBroadcastManager broadcastManager;

// Most recent status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// Flag indicating if process has been cancelled
    private volatile boolean cancelled;

// Playlist loader
    private volatile Playlist.PlaylistLoader playlistLoader;

// Playlist expander
    private volatile Playlist.PlaylistExpander playlistExpander;

// Current playlist in memory
    private static Playlist currentPlaylist;
}
