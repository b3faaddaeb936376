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
 * A helper service that loads, expands and saves Playlists on a
 * background thread.
 */
public class Audio144447_PlaylistManager extends IntentService {
	public final static String ACTION_PREFIX = "com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.";
	private final static String PREFS_NAME = "com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager";
	
	//
	// Broadcast actions and extras
	//
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String ACTION_PLAYLIST_LOADED = 
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = 
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = 
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = 
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String ACTION_ERROR = 
    		BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_PREFIX = 
    		"com.welneto.bhagavatam.hindi.PlaylistManager.extra.";
    public final static String EXTRA_STATUS = 
    		EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "PLAYLIST_ID";

	//
	// Intent actions and extras
	//
	/**
	 * Action to load and parse the Playlist resource.
	 * 
	 * Requires the following extras:
	 * EXTRA_FILENAME
	 */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to expand the current playlist from the Resources 
	 * string arrays.
	 * 
	 * Requires the following extras:
	 * EXTRA_FILES_RES_ID
	 * EXTRA_TITLES_RES_ID
	 * EXTRA_DESCRIPTIONS_RES_ID
	 * EXTRA_TRACK_TYPES_RES_ID
	 * 
	 * Optional extras:
	 * EXTRA_SAVE_AFTER_EXPANDING (Default: false)
	 * EXTRA_FILENAME
	 */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to save the Playlist to a file.
	 * 
	 * Requires the extra:
	 * EXTRA_FILENAME
	 */
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to terminate an in-progress save, load, or expansion
     * request.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String EXTRA_PREFIX2 = 
    		"com.welneto.bhagavatam.hindi.PlaylistManager.extra.";
    /**
     * String array resource ID that contains the files
     * of the playlist tracks. Must be provided in the ACTION_EXPAND 
     * intent extras.
     */
    public final static String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX2 + "FILES_RES_ID";
    /**
     * String array resource ID that contains the display titles
     * of the playlist tracks. Must be provided in the ACTION_EXPAND 
     * intent extras.
     */
    public final static String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX2 + "TITLES_RES_ID";
    /**
     * String array resource ID that contains the descriptions
     * of the playlist tracks. Must be provided in the ACTION_EXPAND 
     * intent extras.
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX2 + "DESCRIPTIONS_RES_ID";
    /**
     * String array resource ID that contains the types
     * of the tracks. Must be provided in the ACTION_EXPAND 
     * intent extras.
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX2 + "TRACK_TYPES_RES_ID";
    /**
     * The name of the file to load (in ACTION_LOAD) or write (in ACTION_SAVE).
     * If empty in the ACTION_EXPAND intent extras, the playlist is not saved
     * after expanding.
     */
    public final static String EXTRA_FILENAME = 
    		EXTRA_PREFIX2 + "FILENAME";
    /**
     * The max age in milliseconds tolerated for a downloaded playlist. A value
     * of 0 or less disables the age check. Defaults to 24 hours.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX2 + "MAX_AGE_MILLISECS";
    /**
     * If set to true, the playlist will be saved after ACTION_EXPAND, provided
     * the EXTRA_FILENAME in the ACTION_EXPAND intent extras is not empty.
     * By default, saving will not take place after expanding.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX2 + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio144447_PlaylistManager() {
		super("Audio144447_PlaylistManager");
	}

	/**
	 * Creates a load Intent that includes the required extras for loading a new Playlist.
	 * 
	 * @param context
	 * @param filename The xml resource filename to be loaded.
	 * @return The Intent to start the loading.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
	    		null, context, Audio144447_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A new playlist is always loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
	    return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found, or hits an
	 * IOException. A cancelled or failed load that throws nothing leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		    	long startLoadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the download time is later than the start time. That
					// case is treated as stale. Example: start 10,000,000, download 9,000,000
					// gives an age of 1,000,000 ms, about 16.7 minutes.
					long downloadAgeMillisecs = startLoadTime - loader.timestamp;
					if (maxAgeMillisecs > 0
						&& (downloadAgeMillisecs < 0
							|| downloadAgeMillisecs > maxAgeMillisecs))
					{
						// Don't attempt parsing. Exit here.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Parsing happens only after the age check passes.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends ACTION_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist, or null if none has been set.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the stored status shows that the PlaylistManager is
	 * loading or expanding a playlist; otherwise, returns false.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
	        || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status shows that the PlaylistManager is
	 * saving or expanding a playlist; otherwise, returns false.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
	        || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The stored string must be a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException otherwise. Returns UNKNOWN when nothing is stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * The in-memory field is set first for broadcastError. commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String xmlFilename) {
		// Starts true so every early exit, whether from a null playlist, an empty filename or an
		// IOException, ends in the error branch.
		boolean saveFailed = true;
		if (playlist != null) {
			if (xmlFilename != null && !"".equals(xmlFilename)) {
				setStatus(PlaylistStatus.SAVING);
				saveFailed = false;
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, xmlFilename);
						saveFailed = false;
						setStatus(PlaylistStatus.SAVED);
						// Broadcast to any listeners that the playlist was saved.
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, xmlFilename);
						localBroadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						saveFailed = true;
					}
				}
			}
		}
		if (saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFilename, null);
		}
	}

	/**
	 * EXTRA_STATUS carries the current in-memory status, so callers set the status before calling.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(String xmlFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (xmlFilename != null) {
			intent.putExtra(EXTRA_FILENAME, xmlFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast instance for broadcasting messages.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is never cancelled here, so the file write can finish. Loads and
		// expansions still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING 
			&& loader != null 
			&& (loader.isRunning()
				|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
			&& (expander.isRunning() 
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. This is the default when
		// EXTRA_MAX_AGE_MILLISECS is absent.
		long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours

		if (intent != null) {
			final String action = intent.getAction();
			String xmlFilename = null;

			if (ACTION_LOAD.equals(action)) {
				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);
				xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				if (xmlFilename != null && !"".equals(xmlFilename)) {
					Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);
					// All three cancel sources are checked, because a cancel may arrive through
					// onStartCommand while loadPlaylist runs.
					if (!cancelled 
						&& (loader == null || !loader.isCancelled()) 
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast to any listeners that the playlist was loaded.
							if (playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								notifyIntent.putExtra(EXTRA_FILENAME, xmlFilename);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(notifyIntent);
							}
						} else {
							// The playlist failed to load or was stale.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, xmlFilename);
							localBroadcastManager.sendBroadcast(notifyIntent);
						}
					} else {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(xmlFilename, null);
					}
				} else {
					// if xmlFilename == null or empty string
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFilename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist from the string array resources.
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a concurrent setCurrentPlaylist does not
				// change the playlist mid-expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistIdToExpand = playlistToExpand.id;
					Playlist playlist = null;
					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					xmlFilename = intent.getStringExtra(EXTRA_FILENAME); // May be null or empty string
					// "".equals(null) is false, so a null filename still allows saving.
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(xmlFilename);
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && save;
					// The expansion may already have been cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander =
							new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								// Load the string arrays from the package resources.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								expander.lastTrack = 
									playlistToExpand.lastTrack;
								expander.firstTrack = 
									playlistToExpand.firstTrack;
								expander.baseUrl = 
									playlistToExpand.baseUrl;
								expander.urlSuffix = 
									playlistToExpand.urlSuffix;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand() returns, because cancel() may run from onStartCommand
					// during the expansion.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist before expansion, while
							// currentPlaylist becomes the expanded one.
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (playlist != null) {
								// Broadcast to any listeners that the playlist was expanded.
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(notifyIntent);
								// Saving happens after the EXPANDED broadcast, so listeners see
								// EXPANDED before SAVED or the error broadcast.
								if (save) {
									savePlaylist(playlist, xmlFilename);
								}
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdToExpand);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().

			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while an earlier intent is still in onHandleIntent. The cancel intent itself is
	 * still queued by super and does nothing when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancel action was given, set the cancelled flag.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel a loading task.
					loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
