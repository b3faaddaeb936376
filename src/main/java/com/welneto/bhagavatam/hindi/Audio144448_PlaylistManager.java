/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting
 * outcomes through local broadcasts and recording a status name in private shared preferences.
 * onHandleIntent dispatches on the action: load reads a file through Playlist.PlaylistLoader and
 * rejects stale copies, expand builds a new playlist from four string-array resources plus
 * metadata from the playlist in the static _playlist field, and save writes _playlist to a file.
 * The static field and the stored status outlive any one service instance, so other components
 * read them through getLoadedPlaylist, isLoading, isSaving and isExpanding. Cancellation comes
 * through onStartCommand, which flags the active loader or expander before the cancel intent is
 * queued.
 */
package com.welneto.bhagavatam.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a single worker thread, so the handlers below
 * never overlap each other, only onStartCommand and onDestroy on the main thread.
 */
public class Audio144448_PlaylistManager extends IntentService
{
	public final static String PKG_NAME = "com.welneto.bhagavatam.hindi.Audio144448";
	public final static String NAME_PREFIX = PKG_NAME + ".PlaylistManager.";
	public final static String ACTION_PREFIX = PKG_NAME + ".PlaylistManager.action.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Unlike the action and broadcast names, extra keys do not include the Audio144448 segment of
	 * PKG_NAME.
	 */
	public final static String EXTRA_PREFIX = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public final static String BROADCAST_PREFIX = PKG_NAME + ".PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Status lives in this preferences file rather than only in the field, so the static queries
	 * can read it from any context.
	 */
	public final static String PREF_FILE_NAME = PKG_NAME + ".PlaylistManager";
	public final static String PREF_KEY_STATUS = "STATUS";

	// Default maximum playlist age: one day
	private final static long ONE_DAY_MS = 86400000L;

	/**
	 * These are written on the main thread by onStartCommand and onDestroy while the worker thread
	 * reads them, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The last playlist loaded or expanded; it is the source for both expand and save requests.
	 */
	static private Playlist _playlist;

	public Audio144448_PlaylistManager() { super("Audio144448_PlaylistManager"); }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * whatever its timestamp; without the extra the default is one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio144448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, or on an
	 * IOException. In the cancelled or failed case the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if(loader != null)
		{
			try
			{
				// Load the playlist
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Check if it was cancelled or failed to load
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;

				// Stale playlist?
				final long age = now - loader.timestamp;
				if(maxAge > 0)
				{
					// A negative age means the stored timestamp is ahead of now and is treated as
					// stale. With the default maxAge of 86400000, a timestamp 90000000 ms old
					// gives age 90000000 > maxAge, so STALE and null.
					if(age < 0 || age > maxAge)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// Build the playlist
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() { return NAME_PREFIX; }

	static void setLoadedPlaylist(Playlist p) { _playlist = p; }

	/**
	 * A null playlist or an empty or null filename skips straight to ERROR_SAVING; an IOException
	 * from save falls through to the same error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent intent;

		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with one that wraps the playlist matters because onDestroy leaves
			// the loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio144448_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ioe) { ioe.printStackTrace(); }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a static getStatus in another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the failure status before calling this;
		// receivers learn the reason from EXTRA_STATUS.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) { return getStatus(ctx) == PlaylistStatus.EXPANDING; }

	static Playlist getLoadedPlaylist() { return _playlist; }

	static boolean isLoading(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, because an
		// expand request may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

		// Without the key the result is UNKNOWN; stored values come from setStatus via name(), so
		// valueOf gets a constant name.
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this manager; IntentService calls onCreate before any
		// intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted, but a pending or running load is marked cancelled
		// and an active expander is cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which disables the age check; other callers get one
				// day unless they set the extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MS);

				// Load the playlist
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// Check if it was cancelled
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Notify that the playlist has been loaded
				if(playlist != null)
				{
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					_playlist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				else
				{
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader failed without an exception.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taking a local copy keeps the source fixed even if setLoadedPlaylist changes the
				// static field during expansion.
				final Playlist source = _playlist;

				if(source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = source.id;
				int [] resIds = new int[4];
				// Missing resource ids default to 0, which is passed unchanged to getStringArray
				// below.
				resIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				resIds[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				resIds[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				resIds[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;

				// A null filename passes this test, so a save can still be requested; savePlaylist
				// then reports ERROR_SAVING.
				if(!"".equals(filename))
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
					return;
				}
				else
				{
					final Resources res = getResources();

					if(res != null)
					{
						// The expander gets id and title from the source and the other shared
						// fields below, while the tracks come from four parallel string arrays.
						expander = new Playlist.PlaylistExpander(source.id, source.title);

						if(expander != null)
						{
							final String [] files = res.getStringArray(resIds[0]);
							final String [] titles = res.getStringArray(resIds[1]);
							final String [] descriptions = res.getStringArray(resIds[2]);
							final String [] trackTypes = res.getStringArray(resIds[3]);

							final Playlist.PlaylistExpander exp = expander;
							exp.baseUrl = source.baseUrl;
							exp.author = source.author;
							exp.urlSuffix = source.urlSuffix;
							exp.album = source.album;

							playlist = exp.expand(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}

				// If cancelled during expansion the built result is discarded and _playlist keeps
				// the source playlist.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Notify that new playlist has been created
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(source);

					if(playlist != null)
					{
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is replaced before the broadcast, so receivers calling
						// getLoadedPlaylist get the expanded playlist.
						_playlist = playlist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}

					// Save playlist?
					if(savePlaylist)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself when its inputs are valid and otherwise
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(_playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so cancel reaches work in
		// progress instead of waiting behind it; the intent still goes to super and later reaches
		// the empty branch in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is never reset, so later load or expand requests handled by this instance
			// report cancellation.
			cancelled = true;

			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if(expander != null)
				expander.cancel();

			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
