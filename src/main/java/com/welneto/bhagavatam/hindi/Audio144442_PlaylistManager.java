/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job takes its action and
 * extras from an Intent and reports its result as a local broadcast. The loaded or expanded
 * playlist is kept in a static field that other classes read through getCurrentPlaylist. Every
 * status change is also written to SharedPreferences, so the static isLoadingOrExpanding-style
 * checks can see progress from other components. CANCEL is handled in onStartCommand on the
 * caller's thread, so it can stop a job that is already running.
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

public class Audio144442_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the whole process and replaced only after a successful load or expansion; EXPAND
	 * and SAVE both work from this value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent may still be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio144442_PlaylistManager() {
		super("Audio144442_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio144442_PlaylistManager.class);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
		// A zero max age turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use a one-day default.
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Returns null if the load is cancelled or fails, if the file is stale, or on any I/O error.
	 * In those cases the status explains why; a cancelled or failed load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) return null;
			
				// If the timestamp is later than the load start, the age is negative and the file
				// counts as stale. Example: with a max of 86400000 and a file written 90000000 ms
				// before loadStart, the age exceeds the limit and STALE is returned.
				final long fileAge = loadStart - loader.timestamp;
				if (maxAgeMillisecs > 0l && (fileAge < 0l || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist source, String filename) {
		// An empty or missing name or playlist is reported as ERROR_SAVING without touching
		// storage.
		if (source == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a loader built around the source playlist, and it replaces the
		// loader field. A later CANCEL or onDestroy therefore acts on this save.
		loader = new Playlist.PlaylistLoader(source);
		if (loader == null) return;
		try {
			loader.save(this, filename);				
			setStatus(PlaylistStatus.SAVED);
			// send message that playlist saved
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// The preferences file name is the action prefix with its trailing dot removed, and
		// readStatus must use the same name. commit writes the value synchronously before it
		// returns.
		final SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor e = sharedPrefs.edit();
			if (e != null) {
				e.putString("STATUS", value.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name with the error, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
		if (managerPrefs != null && managerPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /*-------------------------------------------------------
     * Lifecycle methods
     *------------------------------------------------------*/
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
    	// If the playlist was not being saved, we can cancel it.
    	// If it was being saved, let it finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// Cancel a running expansion
    	if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
    
    /*-------------------------------------------------------
     * IntentService lifecycle methods
     *------------------------------------------------------*/

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the sender gave no max age; createLoadIntent
			// sends zero.
			final long maxAgeMillisecs = intent.getLongExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so a playlist that loaded during a cancel is still
			// reported as CANCELLED_LOADING and never stored.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (loadedPlaylist != null) {
				// send message that playlist loaded
				if (loadedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells listeners why nothing loaded, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept here so the error broadcasts below can still name the source
			// playlist.
			final String sourcePlaylistId = source.id;
			// Each resource id names a string array; the four arrays give the files, titles,
			// descriptions and track types that the expander combines into tracks.
			final int filesResId = intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
			// A null filename still sets save to true when the flag is set. savePlaylist then
			// rejects it and broadcasts ERROR_SAVING after the expansion succeeds.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				result = null;
				return;
			}
			else if (source == null) result = null;
			else {
				final Resources r = getResources();
				if (r == null) result = null;
				else {
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander == null) result = null;
					else {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] types = r.getStringArray(typesResId);
						
						// The expanded playlist keeps the source's repeat, shuffle and start
						// settings.
						expander.repeatMode = source.repeatMode;
						expander.startIndex = source.startIndex;
						expander.shuffleMode = source.shuffleMode;
						expander.startPosition = source.startPosition;
						result = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			
			// An expander cancelled from another thread can still return a result, so the cancel
			// flag is checked before the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(source);
				if (result != null) {
					// send message that playlist expanded
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before any save, so a later
					// SAVE action writes the expanded version.
					currentPlaylist = result;
					broadcastIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expansion broadcast, so listeners hear PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or an error.
				if (save) savePlaylist(result, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
			return;
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
			// reports ERROR_SAVING.
			final Playlist source = currentPlaylist;
			final String filename = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME");
			savePlaylist(source, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// do nothing
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are queued and run one at a time, so a queued CANCEL would only run after the
        // current job ends. Handling it here marks the running loader and expander cancelled at
        // once and sets the flag that onHandleIntent checks.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            // Stop the service so it finishes.
            stopSelf();
        }

        // The CANCEL intent is still queued through the superclass, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
