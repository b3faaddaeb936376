/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker thread,
 * reports each outcome as a local broadcast, and records progress as a status name in shared
 * preferences. LOAD reads a saved playlist file, rejects it when it is older than a maximum age,
 * and keeps it as a process-wide current playlist. EXPAND builds a fuller playlist from four
 * string-array resources plus the current playlist's metadata, then optionally saves it; SAVE
 * writes the current playlist to a file. CANCEL is caught on the main thread before queuing and
 * flags the running loader or expander. Other components poll the persisted status through the
 * static isLoading, isSaving and isExpanding checks.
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

public class Audio144450_PlaylistManager extends IntentService {

	// name of the shared preferences file holding the current status
	private static final String _ACTION_PREFIX = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager";
	/**
	 * Dotted prefix that every action and broadcast name below starts with; the extra keys use a
	 * different prefix and do not match it.
	 */
	private static final String _PREFIX_ = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.";

	private static final String _ACTION_LOAD = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.LOAD";
	private static final String _ACTION_EXPAND = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.EXPAND";
	private static final String _ACTION_SAVE = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.SAVE";
	private static final String _ACTION_CANCEL = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.CANCEL";

	private static final String _BROADCAST_PLAYLIST_LOADED = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String _BROADCAST_PLAYLIST_EXPANDED = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String _BROADCAST_PLAYLIST_SAVED = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String _BROADCAST_ERROR = "com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.ERROR";

	private static final String _EXTRA_FILENAME = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME";
	private static final String _EXTRA_MAX_AGE_MILLISECS = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String _EXTRA_STATUS = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS";
	private static final String _EXTRA_PLAYLIST_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String _EXTRA_FILES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID";
	private static final String _EXTRA_TITLES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String _EXTRA_DESCRIPTIONS_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String _EXTRA_TRACK_TYPES_RES_ID = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String _EXTRA_SAVE_AFTER_EXPANDING = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirror of the last status written by setStatus; volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker between steps; nothing in
	 * this class clears it, so it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or expander currently in use, kept in fields so the main thread can cancel them
	 * from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared with any caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process; the service replaces it only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Receivers can match the action and broadcast names with this prefix.
	 */
	public static String getActionPrefix() {
		return _PREFIX_;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus psr = readStatus(context);
		return psr == PlaylistStatus.LOADING || psr == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand run can end by saving its result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus psr = readStatus(context);
		return psr == PlaylistStatus.SAVING || psr == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio144450_PlaylistManager() {
		super("Audio144450_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap; each branch sets its starting status first so pollers see work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(_EXTRA_FILENAME);
				// The default of 86,400,000 ms is one day; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, without a load
				// attempt.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);

					return;
				}
				// Checked after loading has finished, so a cancel during the load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled
						|| ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,  null);
				}
				else {
					// A null result covers stale, missing, failed and IO-error loads; the status
					// name in the broadcast tells receivers which, for example STALE or NOT_FOUND.
					if (playlist == null) {
						// broadcast error - not loaded
						Intent b = new Intent();
						b.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						b.putExtra(_EXTRA_STATUS, status.name());
						b.putExtra(_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(b);

						return;
					}
					else { // must be fresh
						if (playlist != null) {
							Intent b = new Intent();
							b.setAction(_BROADCAST_PLAYLIST_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							b.putExtra(_EXTRA_FILENAME, filename);
							b.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(b);
						}
					}
				}
			}
			else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist outPlaylist = null;
				// Expansion works on whatever the last load or expand left in currentPlaylist;
				// with none, it fails with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) playlistId = playlist.id;
				else {
					// broadcast error - not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);

					return;
				}

				// Missing extras default to 0, which names no resource, so callers must supply all
				// four array ids.
				final int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(_EXTRA_FILENAME); 
				// An empty filename disables saving; a null filename still reads the flag and, if
				// it is set, savePlaylist reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  playlistId);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The source playlist's guid, author, description and image are copied
						// onto the expander so the built playlist keeps them; the four arrays are
						// passed in matching order.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.guid = playlist.guid;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.image = playlist.image;

							outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from the main thread while expand ran; that
				// outcome wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  playlistId);
				}
				else {
					if (outPlaylist != null) {
						// Order matters: status, AudioService notice, currentPlaylist swap and
						// broadcast, then the optional save, which moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (outPlaylist != null) {
							Intent b = new Intent();
							b.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outPlaylist;
							b.putExtra(_EXTRA_PLAYLIST_ID, outPlaylist.id);
							broadcaster.sendBroadcast(b);
						}
						if (saveAfterExpanding) {
							savePlaylist(outPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,  playlistId);
					}
				}
			}
			else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a task the worker is
	 * still running; the CANCEL intent is queued as well but matches no branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an in-progress save is not marked cancelled;
		// only a running or pending loader or expander is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 disables the staleness check, so any readable saved playlist loads regardless
	 * of its timestamp.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent mngr = new Intent(_ACTION_LOAD, null, c, Audio144450_PlaylistManager.class);
		mngr.putExtra(_EXTRA_FILENAME, filename);
		mngr.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return mngr;
	}

	/**
	 * The status always goes in, so receivers tell failures apart by it; filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction(_BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) b.putExtra(_EXTRA_FILENAME, filename);
		if (playlistId != null) b.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(b);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step runs and the
	 * static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(_ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent b = new Intent();
				b.setAction(_BROADCAST_PLAYLIST_SAVED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra(_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(b);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				// fall through to broadcast the save error
			}
		}
		// Reached on bad arguments or an IOException; success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,  null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			// The time is taken before loading, so the age is measured from when the request
			// started.
			final long currentTimeMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load leaves the status at LOADING and returns null.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				
				// Example: with the default max age of 86,400,000 ms and a timestamp 90,000,000 ms
				// old, the age exceeds the limit, so the status becomes STALE and null is
				// returned; a negative age, from a timestamp in the future, also counts as stale.
				final long ageMillisecs = currentTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;  
				}

				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; the caller then
			// sends the not-loaded broadcast with that status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
}
