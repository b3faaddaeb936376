/*
 * Runs playlist jobs on a background worker. The jobs are loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it; the intent action
 * picks the branch in onHandleIntent. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so static helpers such as isLoading can read progress from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. EXPAND and
 * SAVE read the playlist from a static field, so a successful LOAD or setCurrentPlaylist must fill
 * it first. Cancellation arrives through onStartCommand, which flags the running loader or
 * expander before the cancel intent is queued.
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

public class Audio144444_PlaylistManager extends IntentService {
	/**
	 * Shared root for the action and broadcast names and for the name of the preferences file that
	 * holds the status.
	 */
	private static final String PACKAGE = "com.welneto.bhagavatam.hindi.Audio144444"; 
	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager."; 
	static protected final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	static protected final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	static protected final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	static protected final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
	static protected final String EXTRA_PREFIX = "com.welneto.bhagavatam.hindi.PlaylistManager.extra."; 
	static protected final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast."; 

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; 
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Extra on error and not-loaded broadcasts giving the name of the PlaylistStatus value at the
	 * moment of sending.
	 */
	static protected final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static protected final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static protected final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
	static protected final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 
	static protected final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 
	static protected final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preferences file holding the status under the key "STATUS"; setStatus writes it and the
	 * static getStatus reads it.
	 */
	static  private final String STATUS_SETTINGS = PACKAGE + ".PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent in onStartCommand, and read on the worker thread after a load
	 * and before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; it is the playlist that EXPAND expands and
	 * SAVE writes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status, used for the status extra in broadcasts and checked by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	public Audio144444_PlaylistManager() {
		super("Audio144444_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Note that EXTRA_MAX_AGE_MILLISECS == 0 means don't perform stale test 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Don't bother with sendError() here because the caller will send
	 * whatever sort of error that might be needed.
	 * 
	 * @param max_age_millisecs if > 0, check age and return null
	 *                          if age of file is > max_age_millisecs
	 *                          or negative
	 *                          
	 * @return Return null in failure case or if filename is stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {

		Playlist playlist = null;

		// Kept in the field rather than a local so a cancel request on another thread can mark it
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// Taken before load, so the age compares the file's timestamp with the moment
				// loading began.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);

				if(!loader.isCancelled() &&
						!loader.hasFailed()) {

					long deltaMsecs = now - loader.timestamp;

					// With a one-day limit of 86400000 and a timestamp two days back, the delta is
					// 172800000, which exceeds the limit, so the result is STALE and null comes
					// back without reading. A timestamp in the future gives a negative delta and
					// is also stale.
					if (max_age_millisecs > 0) {
						if ((deltaMsecs < 0) || (deltaMsecs > max_age_millisecs )) {
							setStatus(PlaylistStatus.STALE);						
							return playlist;
						}	
					}

					// Reached only for a file that is fresh or not age-checked; AudioService is
					// told once the status is FRESH.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// The status alone carries the failure; the caller sees null and broadcasts
				// PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or empty filename is rejected before storage is touched, with
		// ERROR_SAVING broadcast.
		if ((playlist == null) ||
				(filename == null) || 
				"".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see it; onDestroy leaves it running while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			// SAVED and its broadcast follow only when save returns without an IOException.
			loader.save(this, filename);

			// Broadcast PLAYLIST_SAVED
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);;
			broadcaster.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}		
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a getStatus call right
		// after sees the new value.
		SharedPreferences settings = getSharedPreferences(STATUS_SETTINGS, 0);		
		if (settings == null) {
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}

		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Generic failure broadcast: receivers tell failures apart by the status extra, and the
	 * filename and id are added only when known.
	 */
	private void sendError(String filename, String playlist_id) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Reads the persisted status, so it works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper contiextWrapper){
		PlaylistStatus status = getStatus(contiextWrapper);
		return 
		(status ==  PlaylistStatus.LOADING) ||
		(status ==  PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contiextWrapper) {
		PlaylistStatus status = getStatus(contiextWrapper);
		return 
		(status ==  PlaylistStatus.SAVING) ||
		(status ==  PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when the key has never been written.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;


		SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_SETTINGS, 0);
		if (settings == null) {
			return status;
		}

		if (settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is running or pending gets
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader
			if ((loader != null) && 
					(loader.isRunning() || loader.isPending()) ){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the expander
		if (( expander != null) && 
				(expander.isRunning() || expander.isPending()) ){
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// 86400000 ms is one day and applies only when the intent has no age extra;
				// createLoadIntent always puts 0, which turns the test off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				// Sanity checks
				if ((filename == null) || 
						"".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Any of the three cancel signals takes priority over the load result, even when a
				// playlist was read.
				if (cancelled ||  
						(loader != null) && loader.isCancelled() ||
						(expander != null) && expander.isCancelled()) {

					// Broadcast CANCELLED 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);

				} else {

					// Null covers stale, missing and unreadable files; the not-loaded broadcast
					// passes on the status that loadPlaylist set.
					if (playlist != null) {

						// Broadcast PLAYLIST_LOADED
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Becomes the root for later EXPAND and SAVE requests.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}

					} else {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the whole expansion works on one playlist even though the static
				// field is replaced further down.
				final Playlist rootPlaylist = currentPlaylist;

				if (rootPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String rootPlaylistId = rootPlaylist.id;

				// Each resource id defaults to 0 when the caller leaves it out.
				final int arrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int arrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int arrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int arrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {

					// Broadcast CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, rootPlaylist.id);
					return;

				} else {

					Resources resources;
					if (rootPlaylist != null){
						resources = getResources();
					} else {
						resources = null;
					}
					if ( (rootPlaylist != null) &&
							(resources != null) )  {

						expander = 
							new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);

						if (expander != null) {
							// The four arrays go to expand together; the expander also takes the
							// root's metadata, track strings, resource ids and flags, so the
							// result keeps them.
							final String tracks[] = resources.getStringArray(arrayFilesResId);
							final String titles[] = resources.getStringArray(arrayTitlesResId);
							final String descriptions[] = resources.getStringArray(arrayDescriptionsResId);
							final String trackTypes[] = resources.getStringArray(arrayTrackTypesResId);

							expander.metadata = rootPlaylist.metadata;
							expander.trackStrings = rootPlaylist.trackStrings;
							expander.trackResIds = rootPlaylist.trackResIds;
							expander.flags = rootPlaylist.flags;

							playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expansion, because onStartCommand can cancel the expander while
				// expand is running.
				if ((expander != null) && expander.isCancelled()) {
					// Broadcast CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, rootPlaylistId);

					return;
				} else if (playlist != null) {
					// Broadcast PLAYLIST_EXPANDED
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the root playlist, while the static field is then
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(rootPlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saves the expanded playlist, not the root.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					// Broadcast ERROR
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, rootPlaylistId);					
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Note: get filename from intent extra, get playlist from static field
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again, or ERROR_SAVING if the static playlist is null
				// or the filename is missing.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel intents are handled here on the main thread, because onHandleIntent takes
		// requests one at a time and would reach the cancel only after the running job ends.
		if ((intent != null) && 
				ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
				// Cancel the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				// Cancel the expander
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels once more unless a save is under way.
			stopSelf();
		} 
		// The cancel intent still goes to super and is queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
