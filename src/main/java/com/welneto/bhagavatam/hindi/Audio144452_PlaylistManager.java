/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static isLoading, isExpanding and isSaving checks
 * can read it from any context. A successful load stores its result in the static loadedPlaylist,
 * which later expand and save intents work on, so a load has to succeed before either of them does
 * anything useful. Cancel intents are caught in onStartCommand on the main thread, which flags and
 * cancels the loader or expander that the worker is using.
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

public class Audio144452_PlaylistManager extends IntentService {
	/**
	 * Mirrors the persisted status and is what broadcastError and the not-loaded broadcast send in
	 * EXTRA_STATUS, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistLoader for the current load, or the one savePlaylist creates to save, so
	 * onDestroy and cancel can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and read by the worker thread between steps.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;
	
	// Playlist-related Intent actions and broadcasts
	private static final String ACTION_PREFIX =
		"com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.";

	// Playlist-related Intent extras
	private static final String EXTRA_PREFIX =
		"com.welneto.bhagavatam.hindi.PlaylistManager.";

	// Playlist actions
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_CANCELLED_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Yields the action prefix without its trailing dot, used as the SharedPreferences file name.
	 */
	private static final String PREF_SHARED = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.lastIndexOf('.'));
	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static Playlist loadedPlaylist;

	public Audio144452_PlaylistManager() {
		super("Audio144452_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio144452_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Counts EXPANDING as loading, so a caller sees a busy state for the whole load-then-expand
	 * sequence.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand intent may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet, and throws the standard
	 * IllegalArgumentException from valueOf if the stored text is not a constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status from Shared Preferences
		SharedPreferences settings = context.getSharedPreferences(
			PREF_SHARED, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Intent createLoadIntent(Context context,
			String filename) {
			Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio144452_PlaylistManager.class);
	
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of
			// any age is accepted.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long)(0));
	
			return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If SAVING is not in progress, cancel loading
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If EXPANDING is in progress, cancel expanding
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
	 * age check; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the request started.
				long currentTimestamp = System.currentTimeMillis();

				// Only use the result if reading was neither cancelled nor failed
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = currentTimestamp - loader.timestamp;
	
					// If the loaded Playlist is older than acceptable, mark it
					// as stale
					if (maxAgeMillisecs > 0 && (playlistAge < 0 ||
							playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.read(this);
	
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Send Playlist Saved Local Broadcast
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Also persist status into Shared Preferences
		SharedPreferences settings = getSharedPreferences(PREF_SHARED, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status with whatever filename or playlist id the caller has, leaving out
	 * null ones.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		// Send Playlist Error Local Broadcast
		Intent i = new Intent();
		i.setAction(ACTION_CANCELLED_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Intent i;
				// Written before any work so isLoading is already true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				// An empty or absent filename is rejected at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				// A cancel request, a cancelled loader or a cancelled expander all turn the result
				// into CANCELLED_LOADING, even if a playlist was read.
				if (!cancelRequested && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Send Playlist Loaded Local Broadcast
						i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers that call getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					else {
						// Send Playlist Not Loaded Local Broadcast
						i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already in loadedPlaylist; without one the intent
				// ends with ERROR_EXPANDING and no ids.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;

					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					// Each resource id defaults to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived before expansion starts skips reading resources.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(
									descriptionsResId);
								trackTypes =
									res.getStringArray(trackTypesResId);
								// The expander copies guid, language, audio type and description
								// from the loaded playlist, so the built playlist keeps them along
								// with the parallel arrays of files, titles, descriptions and
								// track types.
								expander.guid = currentPlaylist.guid;

								expander.language = currentPlaylist.language;
								expander.audioType = currentPlaylist.audioType;
								expander.description = currentPlaylist.description;
								playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built while a
					// cancel arrived is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// loadedPlaylist is replaced below by the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							// Send Playlist Expanded Local Broadcast
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							// Saving runs on the same worker call, so the saved broadcast or error
							// follows the expanded broadcast.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist currently holds, so a save after an expand writes
				// the expanded playlist.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (loader != null) {
					// The state is set directly, and the worker checks it through isCancelled
					// after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
