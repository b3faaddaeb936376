/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes a status string to private shared
 * preferences, which the static is* checks read. A load reads a file through PlaylistLoader,
 * checks the file's age, hands the result to AudioService and keeps it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources with PlaylistExpander, replaces currentPlaylist and may then save it. Cancel requests
 * are caught in onStartCommand on the main thread and flag the running loader or expander through
 * volatile fields.
 */
package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welneto.bhagavatam.hindi.Playlist.PlaylistExpander;
import com.welneto.bhagavatam.hindi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144443_PlaylistManager extends IntentService {

	// Actions this service understands
	private static final String ACTION_PREFIX = "com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.";
	// Input actions
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";
	// Output actions
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters understood in input Intents
	private static final String EXTRA_PREFIX = "com.welneto.bhagavatam.hindi.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants rather than building the strings.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_RESOURCES_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000; the maximum age used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECONDS_IN_ONE_DAY = 86400000L;

	/**
	 * Shared-preferences file whose "STATUS" key mirrors the status field, so static callers can
	 * read it without a service instance.
	 */
	private static final String PENDING_PREFS_NAME = "com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager";
	/**
	 * Static, so it outlives each service instance within the process; loads, expands and
	 * setCurrentPlaylist replace it, and saves read it.
	 */
	private static Playlist currentPlaylist = null;

	// Something watching this class via a LocalBroadcastManager.
	private LocalBroadcastManager broadcastManager;

	// Things interruptable in onDestroy().
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * In-memory copy of the persisted status; broadcastError reads this field, so setStatus must
	 * run before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Flag whether the user cancelled the operation in-progress (load, save, expand).
	private volatile boolean cancelled;

	public Audio144443_PlaylistManager() {
		super("Audio144443_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every handled path ends in a broadcast, so this must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// The worker thread is busy with the current request, so cancellation is handled here,
			// on arrival; the cancel intent is still queued by super and ignored later in
			// onHandleIntent.
			if (ACTION_CANCEL_LOADING.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Try to cancel immediately.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Try to cancel immediately.
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent; cancel intents pass through too.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While status is SAVING, the loader belongs to savePlaylist, so it is not cancelled here.
	 */
	@Override
	public void onDestroy() {

		// Try to stop loading if it's not in the process of saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/** Used for scheduling loading the playlist */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Audio144443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the playlist from the given file; returns null if it is missing, too old or unreadable. */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			long timeNow;
			try {
				// Age is measured from just before loading. Example: max age one day and a file
				// stamped 30 hours earlier gives 108,000,000 > 86,400,000 ms, so the status is
				// STALE and null is returned. A future timestamp (negative age) is also STALE
				// unless max age is 0 or less. If the loader is cancelled or fails without
				// throwing, status stays LOADING.
				timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliSecs = timeNow - loader.timestamp;
					// Only load the playlist if it is fresh enough.
					if (maxAgeMilliseconds <= 0L || (ageInMilliSecs >= 0L && ageInMilliSecs <= maxAgeMilliseconds)) {
						// AudioService is told of the playlist here, before the cancellation check
						// and the broadcast in onHandleIntent.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Loaded playlist, but it is too old (stale).
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// The NOT_FOUND status reaches listeners through the NOT_LOADED broadcast's status
				// extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			// Load the playlist asynchronously.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Pull out the filename from the request.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra defaults to one day; an explicit 0 or negative value disables the
				// age check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_ONE_DAY);

				// Kick off the operation.
				Playlist playlist = null;
				// A null or empty filename skips loading and sends an error without a filename
				// extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If cancelled, do not send loaded notification, exit now.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A playlist loaded before the cancel is dropped here: currentPlaylist is not
					// updated, though AudioService was already notified.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Only send loaded notifications if successful.
				if (playlist != null) {
					if (playlist != null) {
						// Send a notification of the load.
						Intent msg;
						msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(msg);
					}
				}
				else {
					// Send a notification of the unsuccessful load.
					Intent msg;
					msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
					// loader failed without an exception.
					msg.putExtra(EXTRA_RESOURCES_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
				}
				return;
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) { // Expand the playlist asynchronously.

				setStatus(PlaylistStatus.EXPANDING);

				// Pull out the playlist and extra arguments from the request.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {

					String playlistId = playlist.id;

					// The four ids default to 0. Each must name a string array, because
					// getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) { // Cancelled before expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Kick off the operation.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Playlist-level metadata is copied across, so the expanded
								// playlist keeps the source's description, base URL, author and
								// image.
								expander.description = playlist.description;
								expander.baseUrl = playlist.baseUrl;
								expander.author = playlist.author;
								expander.image = playlist.image;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, do not send expanded notification, just exit now.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Only send expanded notifications if successful.
					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service of the expansion.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// Send a notification of the expansion.
							Intent msg;
							msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so the save below
							// writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}

						// Now save the playlist if it was expanded.
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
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
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at the time, including null, which
				// savePlaylist rejects.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Received an intent but there is nothing to do.
			}
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader and writes it to the file. The loader field is
	 * replaced, so a later cancel or onDestroy sees this loader. Failure of any kind ends in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			// might throw an IOException:
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Send a notification after saving.
			Intent msg;
			msg = new Intent();
			msg.setAction(ACTION_PLAYLIST_SAVED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(msg);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit() rather than apply(), so the write finishes before this returns and a following
	 * getStatus call reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PENDING_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null; receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a notification of the error.
		Intent msg;
		msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_RESOURCES_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Reads the persisted value, which keeps the last status set even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving because an expand may end in a save; EXPANDED does not.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PENDING_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus;
			// this class only stores status.name().
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers seed the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio144443_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
