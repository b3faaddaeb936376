/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome through app-local broadcasts and mirrors its progress into a private SharedPreferences
 * status string. Load reads a file through a PlaylistLoader, may reject it as stale, and publishes
 * the result as the shared static current playlist. Expand builds a new playlist from that current
 * one using string-array resources named by the intent, and may then save it. Save writes the
 * current playlist to a file. A cancel request is caught on the main thread in onStartCommand,
 * which flags the loader or expander while the worker is still busy with it.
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

public class Audio144449_PlaylistManager extends IntentService {
  /**
   * Last status set by this instance; volatile because onDestroy on the main thread reads it while
   * the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Replaced on each request; volatile so that cancellation from onStartCommand or onDestroy on
   * the main thread reaches the object the worker is actually using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches on the
   * worker thread.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives this service instance, which stops itself once its queue is empty; LOAD
   * and EXPAND replace it and the static accessors read and set it.
   */
  private static Playlist currentPlaylist = null;

  public Audio144449_PlaylistManager() {
    super("Audio144449_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent aimed at this service; it has no effect until it is passed to
   * startService.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD",
                                      null, context, Audio144449_PlaylistManager.class);
    serviceIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", fileName);
    // a max age of 0 disables the staleness check
    serviceIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return serviceIntent;
  }

  /**
   * Returns the parsed playlist only when the load finished, was not cancelled, did not fail and
   * was not stale; every other path returns null and leaves the reason in status. Age is measured
   * from the time just before loading: with start 10000, timestamp 4000 and maxAgeMillis 5000, age
   * 6000 exceeds the limit and gives STALE. A negative age, meaning the saved timestamp is later
   * than start, is also stale, and maxAgeMillis of 0 or less skips the check.
   */
  private Playlist loadPlaylist(final String fromFileName, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long start = System.currentTimeMillis();
        loader.load(this, fromFileName);
        // A cancelled or failed load skips both branches, so playlist stays null and status keeps
        // the LOADING value set by onHandleIntent.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = start - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent stores the playlist as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException x) {
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // gets NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException x) {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  public static String getActionPrefix() {
    return "com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING without writing
   * anything. On success PLAYLIST_SAVED carries the file name; on an IOException an ERROR
   * broadcast carries ERROR_SAVING and the file name.
   */
  private void savePlaylist(Playlist playlist, final String toFileName) {
    if ((playlist == null) || (toFileName == null) || ("".equals(toFileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(toFileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, toFileName);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", toFileName);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException x) {
          x.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(toFileName, null);
        }
      }
    }
  }

  /**
   * Stores the status in the field and in preferences. commit writes synchronously, so once this
   * returns the static isLoading, isSaving and isExpanding checks see the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        "com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Every ERROR broadcast carries the current status name, so callers set status first; the file
   * name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * These checks read the persisted status, so they reflect the last status written, possibly by
   * an earlier service instance, and not whether a request is running now.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for a
   * stored string that is not a PlaylistStatus constant name.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained in onCreate because the service Context is ready only from this point; every
    // broadcast in this class goes through this app-local manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel loading, but let a running save finish
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is, unlike the loader above.
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Intent broadcast;
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        Playlist loadedPlaylist = null;
        setStatus(PlaylistStatus.LOADING);
        final String fromFileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, which is one day; createLoadIntent passes 0
        // instead, which turns the staleness check off.
        long maxMillis = intent.getLongExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fromFileName != null) && !"".equals(fromFileName)) {
          loadedPlaylist = loadPlaylist(fromFileName, maxMillis);
          // Cancellation is checked only after loading returns, so a cancel that arrives mid-load
          // ends in CANCELLED_LOADING and an ERROR broadcast instead of a loaded or not-loaded
          // broadcast.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fromFileName, null);
          } else {
            if (loadedPlaylist != null) {
              currentPlaylist = loadedPlaylist;
              broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", fromFileName);
              broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              // Reached for stale, not found, load error or a failed loader; the status name in
              // the broadcast tells receivers which case applied.
              broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", fromFileName);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fromFileName, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist oldPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        String oldPlaylistId = null;
        if (oldPlaylist != null) {
          oldPlaylistId = oldPlaylist.id;
          // Each id comes from the intent and defaults to 0 when it is absent; getStringArray
          // rejects an id of 0 with Resources.NotFoundException.
          int[] filesResId = new int[] {
              intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID", 0)
          };
          int[] titlesResId = new int[] {
              intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID", 0)
          };
          int[] descriptionsResId = new int[] {
              intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0)
          };
          int[] trackTypesResId = new int[] {
              intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0)
          };
          String mergedFileName = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
          // Saving follows only when the intent asks for it and the name is not empty; a null name
          // still passes this test, and savePlaylist then rejects it as ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(mergedFileName) &&
              intent.getBooleanExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            if (oldPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander starts from the old playlist's id and title and copies its
                // description, category, author and image, so the built playlist keeps those while
                // expand works from the four resource arrays.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                if (expander != null) {
                  String[] archives            = res.getStringArray(filesResId[0]);
                  String[] archiveTitles       = res.getStringArray(titlesResId[0]);
                  String[] archiveDescriptions = res.getStringArray(descriptionsResId[0]);
                  String[] archiveTrackTypes   = res.getStringArray(trackTypesResId[0]);
                  expander.description = oldPlaylist.description;
                  expander.category = oldPlaylist.category;
                  expander.author = oldPlaylist.author;
                  expander.image = oldPlaylist.image;
                  newPlaylist = expander.expand(archives, archiveTitles, archiveDescriptions, archiveTrackTypes).build();
                }
              }
            }
          }
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the old playlist before currentPlaylist is swapped, and the
            // broadcast then carries the new playlist's id.
            AudioService.onPlaylistExpanded(oldPlaylist);
            currentPlaylist = newPlaylist;
            broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, mergedFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds when this request is handled, which may differ from
        // what it held when the request was queued.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME"));
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
