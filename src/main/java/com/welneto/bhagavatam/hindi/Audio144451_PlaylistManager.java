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
 * Extending {@link IntentService} instead of {@link android.app.Service} gives us a worker
 * thread for executing our asynchronous operations off of the UI thread.
 */
public class Audio144451_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String ACTION_BROADCAST_BASE = ACTION_BASE
			+ "broadcast.";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_SAVED";

	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";

	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE
			+ "ERROR";

	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants.
	 */
	private static final String EXTRA_BASE = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";

	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Audio144451_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio144451_PlaylistManager");
	}

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * This is static so the playlist outlives the instance, which stops itself whenever its queue
	 * empties.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an INTENT to tell the service to load the playlist.
	 * 
	 * @param context
	 *            The application's environment.
	 * @param filename
	 *            The name of the file containing the playlist to load.
	 * @return The Intent to start this service using
	 *         {@link android.content.Context#startService(Intent)} or a
	 *         {@link android.app.PendingIntent}
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component means only this service receives the intent.
		final Intent rslt = new Intent(Audio144451_PlaylistManager.ACTION_LOAD,
				null, context, Audio144451_PlaylistManager.class);

		rslt.putExtra(Audio144451_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
		// however old it is. Without this extra, onHandleIntent uses 86400000 ms, which is 24
		// hours.
		rslt.putExtra(Audio144451_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);

		return (rslt);
	}

	/**
	 * Loads the file containing the previously saved playlist.
	 * 
	 * @param filename
	 *            The name of the file to load.
	 * @param maxAgeMillisecs
	 *            The maximum age of the file to load. Older files are not
	 *            loaded.
	 * @return The playlist containing the loaded portions of the file or
	 *         <code>null</code> if unloadable (either for error, cancelled,
	 *         or too old).
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist rslt = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				final long nowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled or failed, null is returned and the status keeps its
				// earlier value, which is LOADING when called from onHandleIntent.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// We check the timestamp so we don't accidentally
						// load
						// really old files.
						final long ageMillisecs =
								nowMillisecs - loader.timestamp;

						// Zero or a negative max age accepts any file. Otherwise the age must lie
						// between 0 and the max. A timestamp in the future gives a negative age
						// and is also treated as STALE. For example, with a max of 86,400,000 and
						// a file 90,000,000 ms old, the status becomes STALE.
						if ((maxAgeMillisecs <= 0)
								|| ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
							rslt = loader.read(this);

							setStatus(PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded(rslt);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (rslt);
	}

	/**
	 * Retrieves the prefix to use for all actions that are broadcast via
	 * {@link LocalBroadcastManager}.
	 * 
	 * @return The prefix to use for all local broadcasted actions.
	 */
	public static String getActionPrefix() {
		// The broadcast actions also start with this prefix.
		return (Audio144451_PlaylistManager.ACTION_BASE);
	}

	/**
	 * Accessor for the current, loaded playlist.
	 * 
	 * @param val
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist val) {
		currentPlaylist = val;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or empty filename is reported as ERROR_SAVING without touching the
		// loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// This reuses the field that loads use, so a CANCEL during a save marks this writer as
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast only within this application.
					final Intent playlistBroadcast = new Intent();

					playlistBroadcast.setAction(Audio144451_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
					// An intent filter matches only if it lists every category of the intent, so
					// receivers must include CATEGORY_DEFAULT.
					playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(playlistBroadcast);
				} catch (final IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Allows us to set the current playlist processing status information.
	 * 
	 * @param val
	 *            The new status.
	 */
	private void setStatus(final PlaylistStatus val) {
		// The status is written with commit(), which is synchronous, so the static getters read
		// the new value before any broadcast that follows.
		status = val;

		// Save the status persistently so that clients can query it.
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(Audio144451_PlaylistManager.PREFS_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		// Broadcast only within this application.
		final Intent errorBroadcast = new Intent();

		errorBroadcast.setAction(Audio144451_PlaylistManager.ACTION_BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_STATUS,
				status.name());

		if (filename != null) {
			errorBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_FILENAME,
					filename);
		}

		if (playlistId != null) {
			errorBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		localBroadcastManager.sendBroadcast(errorBroadcast);
	}

	/**
	 * Allows clients (typically) to check whether or not we are currently
	 * expanding a playlist.
	 * 
	 * @param context
	 *            The state in which this service is running.
	 * 
	 * @return <code>true</code> if now expanding the playlist or
	 *         <code>false</code> otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (Audio144451_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Allows the current, expanded playlist to be retrieved from the service.
	 * 
	 * @return The current playlist or null for not loaded or an error occurred.
	 */
	static Playlist getCurrentPlaylist() {
		return (Audio144451_PlaylistManager.currentPlaylist);
	}

	/**
	 * Allows clients (typically) to check whether or not we are currently
	 * loading a playlist or expanding a loaded playlist.
	 * 
	 * @param context
	 *            The state in which this service is running.
	 * 
	 * @return <code>true</code> if now loading or expanding the playlist or
	 *         <code>false</code> otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio144451_PlaylistManager.getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Allows clients (typically) to check whether or not we are currently
	 * saving a playlist or expanding a playlist for later saving.
	 * 
	 * @param context
	 *            The state in which this service is running.
	 * 
	 * @return <code>true</code> if now saving or expanding the playlist or
	 *         <code>false</code> otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio144451_PlaylistManager.getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Allows clients to get the status of the playlist processing we are doing
	 * (if any).
	 * 
	 * @param context
	 *            The state in which this service is running.
	 * 
	 * @return The status of the current processing of the playlist.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// When no status has been stored yet, the result stays UNKNOWN.
		if ((preferences != null)
				&& (preferences.contains(Audio144451_PlaylistManager.PREFS_STATUS))) {
			final String statusName = preferences.getString(Audio144451_PlaylistManager.PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());

			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			rslt = PlaylistStatus.valueOf(statusName);
		}

		return (rslt);
	}

	/**
	 * Initializes the service when it is first created.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the instance of our broadcaster. We use this to notify parts of
		// the app that something has happened.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleans up objects used by this service before the service is destroyed.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the shared loader field holds a writer, which is left to
		// finish rather than cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				// Cancel the loading that is still in progress.
				loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Cancel the expanding that is still in progress.
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 *            This may be null if the service is being restarted after its
	 *            process has gone away; see
	 *            {@link android.app.Service#onStartCommand} for details.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio144451_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio144451_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Audio144451_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
		
					// Cancellation is seen through the service flag, the loader state or the
					// expander state. The flag is never set back to false, so once CANCEL arrives
					// every later load in this instance ends as CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							// Broadcast only within this application.
							final Intent playlistBroadcast = new Intent();
		
							playlistBroadcast.setAction(Audio144451_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
							// currentPlaylist changes only when a load succeeds and was not
							// cancelled.
							currentPlaylist = playlist;
							playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_FILENAME,
									intent.getStringExtra(Audio144451_PlaylistManager.EXTRA_FILENAME));
							playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
		
							localBroadcastManager.sendBroadcast(playlistBroadcast);
						} else {
							final Intent playlistBroadcast = new Intent();
		
							playlistBroadcast.setAction(Audio144451_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
							playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_STATUS,
									status.name());
							playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_FILENAME,
									filename);
		
							localBroadcastManager.sendBroadcast(playlistBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (Audio144451_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio144451_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives 0, which is not a resource id, so getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(Audio144451_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio144451_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio144451_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio144451_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist mergedPlaylist = null;
					final String filename = intent.getStringExtra(Audio144451_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(Audio144451_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
		
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
		
									// Playback state is copied so the merged playlist resumes
									// where the old one was.
									expander.startIndex = playlist.startIndex;
									expander.startPosition = playlist.startPosition;
									expander.repeatMode = playlist.repeatMode;
									expander.shuffleMode = playlist.shuffleMode;
		
									mergedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
		
					if ((expander == null) || (!expander.isCancelled())) {
						if (mergedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
		
							// AudioService is passed the pre-expansion playlist, while
							// currentPlaylist becomes the merged one below.
							AudioService.onPlaylistExpanded(playlist);
		
							// Broadcast only within this application.
							if (mergedPlaylist != null) {
								final Intent playlistBroadcast = new Intent();
		
								playlistBroadcast.setAction(Audio144451_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
								playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
								// This is set before broadcasting, so receivers calling
								// getCurrentPlaylist see the merged playlist.
								currentPlaylist = mergedPlaylist;
								playlistBroadcast.putExtra(Audio144451_PlaylistManager.EXTRA_PLAYLIST_ID,
										mergedPlaylist.id);
		
								localBroadcastManager.sendBroadcast(playlistBroadcast);
							}
		
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, and its status
								// replaces EXPANDED.
								savePlaylist(mergedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio144451_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio144451_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio144451_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (Audio144451_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Nothing to do here because cancelling is done in the
				// onStartCommand() method.
			}
		}
	}

	/**
	 * Allows our "started instance" (a service that has been started) to
	 * receive a request to start it again.
	 * 
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Using this method allows us to directly intercept requests to CANCEL
		// loading. Otherwise, such a request could be queued up behind all
		// of the
		// other commands before we even get to process it.

		if (intent != null) {
			final String action = intent.getAction();

			if (Audio144451_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Flag the loader as cancelled.
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() without a start id stops the service even if requests are still
				// queued. onDestroy then cancels a running loader or expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
