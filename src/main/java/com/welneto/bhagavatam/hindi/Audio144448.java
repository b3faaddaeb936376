/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. A bound AudioCacheService tracks downloads, and an Audio144448_PlaylistManager
 * service loads, expands and saves the playlist as a JSON file. The playlist field is the shared
 * hub: it is built locally in onCreate or delivered by the manager's PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast, then handed to the playback service, the adapter and the cache sync
 * task. Auto-play requests from the launch intent wait in autoPlayTrack and autoPlayPending until
 * both the playlist and the service exist, and are consumed by whichever of onServiceConnected or
 * refreshPlaylistView sees both first. onStart binds both services and registers three local
 * receivers, and onStop undoes each of those steps, so the two must change together.
 */
package com.welneto.bhagavatam.hindi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio144448
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextListener {
	private static boolean initialized = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached, passing the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000 = 86,400,000), passed to the playlist manager
	 * as the maximum age of the cached playlist on a fresh start.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	/**
	 * -1 means not yet set; onCreate fills it once, and the share paths pass it to AppInfo.getName
	 * to build the fallback share text.
	 */
	int accentColor = -1;
	private int toolbarBackgroundColor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Together with pendingPosition, remembers which "set as" action (1 ringtone, 2 notification
	 * sound, 3 alarm sound) and which row wait on a permission answer; -1 in either means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private boolean retainedInstance;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB colour used for the main controls until applyColorTheme resolves the toolbar's primary
	 * text colour; tintColor starts equal and is later derived as the dimmer colour for inactive
	 * shuffle and repeat indicators.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private TextView trackTitleView;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop; it stops onStart from binding a
	 * second time while a connection is still on its way.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Set only on a fresh launch that did not come from the notification; cleared once playback of
	 * track 0 has been tried with both a playlist and a bound service.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra; -1 means none. It takes precedence
	 * over autoPlayPending and is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	private CacheController cacheController;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it (dialog changes
	 * from the info listeners) run on that same thread.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	private boolean needsRefresh;
	private boolean refreshSpinning;
	boolean showingTrackInfo;
	/**
	 * These ids are also used as the literals 2 and 3 inside InfoListener and
	 * TrackInfoResetRunnable, so the values must stay in step with those classes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_URL = "LastBad7Html";
	/**
	 * Bundle key under which an AudioItem whose track-info fetch was still running is saved, so
	 * onCreate can treat the screen as restoring track info.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";
	/**
	 * Used as the order of every context menu entry; the group id picks the action and the item id
	 * carries the row position, which onContextItemSelected reads back.
	 */
	protected static final int MENU_INDEX_CURRENT_TRACK = 0;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	private int displayRotation = -1;
	private Toast toast = null;
	private boolean blinkOn = false;
	private TrackInfoTask trackInfoTask;
	AudioItem pendingItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written by LiveInfoListener.onError and read by isNewUrl; volatile makes a write from
	 * another thread visible to the reader. Saved and restored across rotation.
	 */
	volatile String lastFailedUrl;

	/**
	 * Receives the playback service once bound, redraws the controls, reconciles the activity's
	 * playlist with the one the service holds, and then consumes any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// The binder only holds a reference to the service; the null checks that follow cover
			// the case where it yields no service.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Redraw first, so the seek bar, title and buttons reflect the service even when no
			// playlist has been built yet.
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Reconciliation needs both sides; if the playlist is still null, the manager's
			// broadcast later hands it over through syncWithServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// adopt the service's copy of the same playlist
						playlist = audioServicePlaylist;
						// A zero start index and auto-play off keep the service from starting
						// playback on its own because of this hand-over.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// the service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
				// cleared here so refreshPlaylistView does not start the same track again. While
				// playlist is still null, both stay set for refreshPlaylistView to act on once the
				// list arrives. Playback starts only if the service is stopped, or paused on another
				// playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
						!playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// Redraws the shuffle and repeat indicators, since getShuffleMode and getRepeatMode
			// can fall back on the service when no preferences are available.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; serviceBinding stays set, so onStop still unbinds
			// this connection.
			serviceBound = false;
		}

	};

	/**
	 * Once bound, selects the shared cache file, merges entries from this screen's own cache file
	 * into it, and then starts a CacheSyncTask to reconcile each track's cache state; the sync
	 * needs audioCacheService, so it starts only here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache must be selected before merging so the merged entries land in the shared
			// file.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio144448_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio144448.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	// toggles the current time view to make it blink while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the view: with blinkOn false the first run hides the time and sets
			// blinkOn true, the next run shows it again, and so on.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time label once a second and posts itself again only while
	 * the service is playing, so the loop stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when there is no position; the bar then receives
				// -1, which ProgressBar clamps to 0, and the label shows "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by all instances, with the fixed key "material".
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio144448_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager is needed both to register receivers in onStart and to
		// unregister them in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity toolbar title
		setToolbarTitle(R.string.Audio144448_activity_title);

		// Inflates the music controls stub; with NO_ID as the inflated id, the inflated root keeps
		// the id set in its own layout, and a failed inflate hides the stub.
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily because updatePlayPauseButtons may already have set them;
		// both are null-checked since the controls layout may lack them.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton b;
		b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size does not depend on adapter contents, which lets RecyclerView skip a relayout on
		// each change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getNameResId(this);
		}

		// True when the track info dialog was showing or its fetch was still running; it then
		// decides whether the playlist manager gets the one-day maximum age or 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean
					(KEY_SHOWING_TRACK_INFO);
			// The last failed stream URL survives rotation so isNewUrl still skips a stream that
			// already failed.
			lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				// Restores the title label at once instead of waiting for the service to report
				// its now-playing text.
				setTrackTitleText(statusText);
			}

			// refreshSpinning survives rotation so onCreateOptionsMenu can start the spinner once
			// the new menu exists.
			refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh launch: a rotation brings a saved state and a
		// notification tap brings fromNotification, and either one makes this false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not loading, the playlist either needs expansion (handed to the
		// manager as a LOAD request) or can be built right here from resource arrays.
		if (!Audio144448_PlaylistManager.isLoading(this)) {
			// playlist is new or has changed

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio144448_track_types, R
					.array.Audio144448_track_files);
			if (playlistExpandable) {
				// the playlist requires expansion, so let the manager take care of it

				needsRefresh = true;

				// a fresh start uses a max age of one day for the cached playlist
				long maxAge = 0;
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAge = ONE_DAY;
				}
				// LOAD asks the manager for the saved JSON playlist; the result comes back as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
				Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.action.LOAD",
						null, this, Audio144448_PlaylistManager.class);
				// specify the internal name of the audio list file
				i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
						"Audio144448_playlist.json");
				i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				// start the service
				startService(i);
			} else {
				// the playlist doesn't require expansion, so just expand it and use it

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same name is set in expandPlaylist; the two builders should stay in step.
				builder.name = "Audio144448/playlist_607591_492409_144448";
				// Builds the playlist from four parallel resource arrays (files, titles,
				// descriptions, types), indexed alike, then applies the stored shuffle and repeat
				// modes and uses the class name as the playlist id.
				Playlist.PlaylistExpander expanded = builder.expand(this, R.array.Audio144448_track_files, R
						.array.Audio144448_track_titles, R.array.Audio144448_track_descriptions, R
						.array.Audio144448_track_types);
				expanded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expanded.shuffleMode = getShuffleMode();
				expanded.repeatMode = getRepeatMode();
				expanded.playlistId = getClass().getName();
				playlist = expanded.build();
				// Attaches the adapter, restores the scroll position and may already auto-play if
				// the service happens to be bound.
				refreshPlaylistView();
			}
		} else {
			// the internal playlist is already expanded, so just use it

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio144448_track_types, R
						.array.Audio144448_track_files);
				// An expandable playlist needs the refresh menu item so the user can re-expand it.
				needsRefresh = playlistExpandable;
			}

			// if the playlist manager is currently trying to expand the playlist, start the
			// refresh spinner

			if (Audio144448_PlaylistManager.isExpanding(this)) {
				// The spinner request is deferred via refreshSpinning when the menu has not been
				// created yet.
				startRefreshSpinner();
			}
		}

		// Ensure the volume control keys adjust volume of the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// initialize the display rotation member variable
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to derive the colours from the toolbar theme instead of a given
		// colour.
		applyColorTheme(-1);
	}

	/**
	 * Resolves themeColor (passed in, or the toolbar theme's primary text colour when color is -1)
	 * and tintColor (the theme's secondary text colour), then tints the controls. If color is -1
	 * and the theme attribute resolves to 0, themeColor keeps its previous value. Play, pause,
	 * previous, next and the time and title labels get themeColor; the shuffle and repeat
	 * indicators get tintColor, which updateShuffleIcon and updateRepeatIcon swap for themeColor
	 * when a mode is on.
	 */
	private void applyColorTheme(int color) {
		// set the play button colors based on the toolbar color
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		tintColor = themeColor;

		// derive the tint for the shuffle and repeat indicators
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		ImageView view = ((ImageView) findViewById(R.id.play));
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = ((ImageView) findViewById(R.id.pause));
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		view = ((ImageView) findViewById(R.id.prev));
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = ((ImageView) findViewById(R.id.next));
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = ((ImageView) findViewById(R.id.indicator_shuffle));
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = ((ImageView) findViewById(R.id.indicator_repeat));
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
	 * stores it under REPEAT_MODE, where getRepeatMode reads it first. commit writes
	 * synchronously. The toast shows only for a non-empty message, so the options menu paths,
	 * which pass null, stay silent.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// ...and save the repeat mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Finishes a track-info request: the task and pending item are cleared at once so the progress
	 * dialog's cancel listener no longer sees a fetch in progress. The dialog work is posted to
	 * the handler because listeners may call this from a task callback.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					showTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, since onPrepareDialog fills
					// the dialog only when it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track-info fields for a stream or a file. Real metadata is anything other than the
	 * shared empty instance. With metadata, a title "Radio" and a song "Song" give "Radio", two
	 * line breaks, then "Song", and the shoutcast text lists online status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Without metadata the title is the item's
	 * own and the shoutcast text is empty, which hides that section. Artist, album and year are
	 * always cleared here.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata streamInfo) {
		String desc;
		if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
			// Stream Metadata is available
			String eoln = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eoln + eoln + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero online value counts as online.
			String onlineStatus = getString(streamInfo.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			desc = onlineStatus + eoln + getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ eoln + getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners)
							+ eoln + getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners)
							+ eoln + getString(R.string.metadata_bitrate,
							streamInfo.bitrate);
		} else {
			// File or failed shoutcast metadata fetch
			trackInfoTitle = item.title;
			desc = "";
		}
		trackInfoShoutcast = desc;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Used when the app may not change system settings: asks for confirmation, then opens the
	 * system screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsAndSet(int requestCode, final int position) {
		// pendingPosition holds the list position; onActivityResult and
		// onRequestPermissionsResult pass it on as the position. Both fields go back to -1 when
		// the user declines or cancels.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// The same listener also serves the Cancel button (see showConfirmDialog), so every button
		// other than OK ends up in the default branch and drops the pending request.
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface
				.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, clickListener, cancelListener);
	}

	/**
	 * Reuses one Toast so that rapid taps replace the shown text instead of queueing several
	 * toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewUrl(String filespec) {
		return (filespec != null && !filespec.equals(lastFailedUrl));
	}

	/**
	 * Maps the three RingtoneManager types to a display name for messages; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and telephony when setting a ringtone. Each failure shows its own long toast and
	 * stops. On success the item, the playlist folder and the type go to SetRingtoneService, which
	 * does the work in the background and answers with a local broadcast.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast
								.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
						return;
					}
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast
					.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once the storage write permission is
	 * held. The request code (1, 2 or 3) doubles as the permission request code, so
	 * onRequestPermissionsResult maps it back to the type. With permission already held the action
	 * runs at once and the pending fields are cleared; otherwise they stay set until the answer or
	 * a cancel.
	 */
	private void requestSetAs(int requestCode, final int position) {

		// set the permission parameters
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest
				.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Provide an additional rationale to the user. This would happen if the user denied
			// the request previously, but didn't check the "Don't ask again" checkbox.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
					.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which still holds
								// requestCode because this runs only after the user taps OK.
								ActivityCompat.requestPermissions(Audio144448.this, new String
										[]{Manifest.permission
												.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
						.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// permission already granted--continue...
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Stores the text in statusText as well, so it survives rotation under KEY_STATUS_TEXT and
	 * serves the "no track" checks elsewhere. The view is looked up again when needed because
	 * playTrackAt and onStop drop the cached reference.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns the shared preferences that hold the audio player settings.
	 *
	 * @return the SharedPreferences instance
	 */
	private SharedPreferences getPrefs() {
		// A fixed, named preferences file holding the shuffle and repeat modes, unlike
		// savePlaylistPosition, which uses this activity's own getPreferences file.
		return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins; because the default is OFF, valueOf returns a value (or throws on an
	 * unknown stored name), so the playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// the user default takes highest precedence
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString
					("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// the user default takes highest precedence
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode
					.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active themeColor; any other mode sets
	 * the shuffle drawable and the dimmer tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// set the shuffle indicator icon
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stores the first visible row as listIndex, which refreshPlaylistView reads to scroll back,
	 * plus the playlist's playback state and current track index. This uses the per-activity
	 * preference file.
	 */
	private void savePlaylistPosition(int position) {
		// save the current playlist position in preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index = position;
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist (shuffling it when turned on) and to the service's
	 * playlist, then redraws and saves it under PLAYLIST_MODE. The service copy is shuffled only
	 * when its order differs from the local one; when the service holds this very object, as after
	 * onServiceConnected adopts it, it was already shuffled above and is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

		// make sure the playlist is configured to shuffle (if desired)
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// get the audio service's playlist
		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// ...and save the shuffle mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when the service reports playing and
	 * its playlist is this screen's, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playlistIsPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playlistIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Picks the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; active
	 * modes get themeColor, OFF and unknown modes the dimmer tintColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same as this screen's, whether it is playing,
	 * paused or stopped; it gates most service commands and every AudioServiceReceiver broadcast.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, changing system settings is granted at install time, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		// permission always granted on early versions of Android
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, returns false, which hides the ringtone menu entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the cache service for the local path of the given name and checks that the file exists;
	 * false when the service is unbound or the name is null or empty.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current
	 * track and playback state when both lists are the same.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Only with a service and a new playlist; if the service holds no playlist yet, the new
		// one is simply handed over below.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds an identical list, only the playback state is copied.
				// When it plays an unrelated playlist, nothing is handed over at all.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item there is its current item.
					// Otherwise the current item is searched in the new list, first by equality
					// and then by URI; if it sits at row 4 after a reload, row 4 becomes current,
					// and if nothing matches the index stays -1 and the current index is left
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is kept in
	 * refreshSpinning and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist is passed to the manager through a static slot rather than the intent; the SAVE
	 * action then writes it to the JSON file. The manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.action.SAVE",
				null, this, Audio144448_PlaylistManager.class);
		// specify the internal name of the audio list file
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144448_playlist.json");
		// set the playlist to be saved
		Audio144448_PlaylistManager.setLoadedPlaylist(playlist);
		// start the service
		startService(i);
	}

	/**
	 * Makes the row current, then, with a bound service and an adapter item, hands the playlist to
	 * the service and sends a PLAY intent with the row as TRACK_INDEX. Without a service only the
	 * current index changes. The title view is dropped so it is looked up again on redraw. When
	 * not yet bound, the same intent is used to bind and onServiceConnected redraws; otherwise the
	 * UI is redrawn at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", position);
			startService(i);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row. The group id names the action and the item id
		// carries the row, which onContextItemSelected reads back. Track info, play and select
		// appear only when the row has an item.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, MENU_INDEX_CURRENT_TRACK, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone setting also needs telephony; notification and alarm sounds do not.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_share);
		}
		if (item != null) {
			menu.add(14, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_play_track);
			menu.add(15, position, MENU_INDEX_CURRENT_TRACK, R.string
					.audio_context_menu_select_track);
			// Pause and stop only for the current track of the playlist the service plays, restart
			// also for any other with the cache service, as onContextItemSelected requires.
			boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (currentTrack) {
				menu.add(16, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_play_pause);
				menu.add(17, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_stop);
			}
			if (audioService != null && (currentTrack || audioCacheService != null)) {
				menu.add(18, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_replay);
			}
			// Download, queue, dequeue and delete only for downloadable tracks that are not
			// streams; dequeue needs the bound cache service and a queued or running download.
			// Delete is offered for a cached download, or for any track without the service.
			if (item.isCacheable() && !item.source.isLiveStream()) {
				menu.add(11, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_play_now);
				menu.add(12, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_download);
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
					if (state == CacheItem.CacheState.QUEUED
							|| state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, MENU_INDEX_CURRENT_TRACK, R.string
								.audio_context_menu_cancel_download);
					}
				}
			}
			if (audioCacheService == null || audioCacheService.isInCache(item.uri)) {
				menu.add(19, position, MENU_INDEX_CURRENT_TRACK, R.string
						.audio_context_menu_delete_track);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestSetAs(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);
				// A player type of 0 is passed with every play request from this screen.
				i.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent i = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
						.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
						.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
							.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
							.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
							.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu; -1 marks an entry this screen
		// did not add.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:// track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Only the item is stored here; showing the progress dialog calls
						// onPrepareDialog, which starts the fetch for pendingItem.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 1:// ringtone
				// Each "set as" entry first checks whether system settings may be written; if not,
				// the user is asked via the settings screen before the storage permission step.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;
			case 2:// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;
			case 3:// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;
			case 4:// share
			{
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 16:// pause
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// The guard repeats the menu's condition because the playlist or the service
					// may have changed since the menu was built.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			case 17:// stop
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			case 18:// restart
			{
				// The current track of this playlist is rewound to 0 and its stored progress
				// reset; any other row only has its stored progress reset, which needs the cache
				// service. Without an adapter it falls through to the final return true.
				boolean restarted = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						restarted = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 11:// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isCacheable()
							&& !audioItem.source.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and share extras.
						int requestCode = RequestCodes.next();
						Playlist playlistObj = playlist;
						String trackTitle = audioItem.title;
						// intent to play the track (play after successful download)
						Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
						if (playlistObj != null) {
							playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID",
									playlistObj.id);
						}
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio144448_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", trackTitle);
						}
						// lets the audio service load the playlist before playing
						Intent i = Audio144448_PlaylistManager.createLoadIntent(this,
								"Audio144448_playlist.json");
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
								i, 0);
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with auto-play and the play intent starts it.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// intent to download the track
								Intent j = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								j.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
								j.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
								j.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", pendingIntent);
								// start the service
								startService(j);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R
									.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:// queue
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isCacheable()
							&& !audioItem.source.isLiveStream()) {
						// Queuing uses the same cacheable, non-stream check as download but
						// carries no play intent.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						} else {
							// intent to download the track (no autoplay)
							Intent i = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
							// start the service
							startService(i);
						}
					}
				}
				break;
			case 13:// dequeue
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 19:// delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// it with the track's URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							// intent to delete the track
							Intent i = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
							// start the service
							startService(i);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class overload that takes the inflater as well.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		final int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				retval = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// Share text comes from the service's now-playing text (unless it is the "no
				// track" string) plus the URI of a remote item; without a service track it
				// describes the playlist's current item, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String unknownTrack = getString(R.string.no_track);
						if (!title.equals(unknownTrack)) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppInfo.getName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				retval = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				retval = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			}
		}
		if (!retval) {
			retval = super.onOptionsItemSelected(item);
			if (retval) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle or repeat mode submenus
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id =
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
								R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = submenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					// pendingPosition holds the list position saved by requestSetAs.
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads resume here only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout
						.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_PROGRESS:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dlg;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// artist
				View vh = trackInfoView.findViewById(R.id.artist_heading);
				View vr = trackInfoView.findViewById(R.id.artist_line);
				TextView v = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}
					if (vr != null) {
						vr.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}
					if (vr != null) {
						vr.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				// album
				vh = trackInfoView.findViewById(R.id.album_heading);
				vr = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}
					if (vr != null) {
						vr.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}
					if (vr != null) {
						vr.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				// year
				vh = trackInfoView.findViewById(R.id.year_heading);
				vr = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}
					if (vr != null) {
						vr.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}
					if (vr != null) {
						vr.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				// shoutcast
				vh = trackInfoView.findViewById(R.id.shoutcast_heading);
				vr = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}
					if (vr != null) {
						vr.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}
					if (vr != null) {
						vr.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				// description
				vh = trackInfoView.findViewById(R.id.description_heading);
				vr = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}
					if (vr != null) {
						vr.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						// restore the saved scroll position once laid out
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id
								.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling before layout would have no effect.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}
					if (vr != null) {
						vr.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamInfoTask unless the URL failed before, in which case the
				// dialog opens at once with empty metadata.
				if (item.source.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new LiveInfoListener(Audio144448.this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfoDialog(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				InfoCallback listener = new InfoListener(Audio144448.this, item);
				// Assets are opened from the playlist folder when it is set: folder "audio" and
				// uri "a.mp3" give "audio/a.mp3", while an empty folder uses the uri alone. A
				// failed open shows the dialog with no metadata.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String path = item.uri;
						String folder = playlist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Every other item is read as a file from its URI.
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// No pending item, so the progress dialog is removed and the failure toast shown.
			if (handler != null) {
				handler.post(new TrackInfoResetRunnable(this));
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_URL, lastFailedUrl);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Redraws the controls from the service. The seek bar is looked up again on each call because
	 * onStop drops it. While the service plays this playlist the bar is enabled with the track
	 * duration as its maximum. The title is replaced only when it is unset or shows "no track",
	 * and the once-a-second ticker starts only while playing. Otherwise everything resets to
	 * "0:00" and "no track", blinking stops and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals
							(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int total = audioService.getDuration();
					if (total != -1) {
						time = TimeFormatter.format(total);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist; the label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Zeroes the bar and the current-time label without touching the total time, which the next
	 * track sets.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// bind and auto-start the playback service
			serviceBinding = true;
			Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register to receive notifications from the audio service.
			IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register to receive notifications from the ringtone service.
			IntentFilter filter = new IntentFilter(
					"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
					new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register to receive notifications from the playlist manager.
			IntentFilter filter = new IntentFilter(
					"com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	private void savePlaybackState() {
		// RecyclerView.NO_POSITION (-1), as with an empty list, is stored as row 0.
		if (layoutManager != null) {
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			savePlaylistPosition(firstVisibleItemPosition);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// don't save the playlist if the manager is handling it
		if (playlistExpandable && !Audio144448_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		if (primaryColor != -1) {
			toolbarBackgroundColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyColorTheme(primaryColorDark);
	}

	/**
	 * Builds the share text for one item. Title "Song" with album "Live" and year "1999" gives
	 * "Song (Live, 1999)"; a remote item then gets " " and its URI appended, and an item without a
	 * title uses its URI alone. The result always goes through the listening_to format, even when
	 * the text is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null
					&& audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives;
	 * dismissing the dialog with Back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Brings the cache states of the playlist tracks in line with the cache settings,
	 * the cached files and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio144448 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// doInBackground always returns a Boolean, so the unboxing here has a value.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {

			Playlist playlistRef = activity.playlist;
			boolean changed = false;

			if (playlistRef != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean processQueue = CacheSettings.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlaylistPlaying = playlistRef.isSamePlaylist(activity
							.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as the current
					// track, so no row of this playlist matches it.
					AudioItem currentTrack = isPlaylistPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = playlistRef.size();
					changed = false;
					// Checking isCancelled on every pass lets onStop end the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlistRef.getItem(i);
						if (track == null) {
							continue;
						}
						String address = track.uri;
						boolean isCurrentTrack = track.isSameAs(currentTrack);

						if (activity.audioCacheService.hasItem(address)) {
							CacheItem item = activity.audioCacheService.getItem(address);
							if (item.pinned) {
								// unpin if caching is off or the file is gone
								if (!(cacheEnabled && activity.isCachedFile(item.fileName))) {
									activity.audioCacheService.setItemFlag(address, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFile(item.fileName)) {
									activity.audioCacheService.setItemFlag(address, true);
								} else {
									activity.audioCacheService.setItemStatus(address,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							if (processQueue && state == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.source.isLiveStream()) {
									activity.audioCacheService.downloadItem(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(address,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// A stopped current track keeps whatever state it already had; only
						// playing and paused are written here.
						if (isPlaylistPlaying && isCurrentTrack) {
							// the current track is PLAYING, STREAMING or PAUSED
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(address,
										activity.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(address,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = playlistRef.size();
					changed = false;
					// Without a playback service only the pinned and downloaded states are
					// reconciled; play states are left untouched.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlistRef.getItem(i);
						if (track == null) {
							continue;
						}
						String address = track.uri;
						if (activity.audioCacheService.hasItem(address)) {
							CacheItem item = activity.audioCacheService.getItem(address);
							if (item.pinned) {
								if (cacheEnabled && activity.isCachedFile(item.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(address, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFile(item.fileName)) {
									activity.audioCacheService.setItemFlag(address, true);
								} else {
									activity.audioCacheService.setItemStatus(address,
											CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager an EXPAND request with the four resource arrays and an empty playlist
	 * description in its static slot. SAVE_AFTER_EXPANDING makes the manager save the result. The
	 * answer arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and both stop the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio144448_PlaylistManager.class);

		// describe the playlist to be expanded
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio144448/playlist_607591_492409_144448";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio144448_PlaylistManager.setLoadedPlaylist(builder.build());

		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio144448_track_files);
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio144448_track_titles);
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio144448_track_descriptions);
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio144448_track_types);
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144448_playlist.json");
		i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// set the refresh spinner for now
		startRefreshSpinner();
	}

	/**
	 * Attaches an adapter on first use, with this activity as both click and context listener;
	 * later calls only swap in the new playlist. It then scrolls to the stored listIndex and tries
	 * a pending auto-play. When no auto-play is pending it returns early.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}
		// get the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout
					.audio_list_row_audio144448));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// resume play if pending
		if (playlist != null && audioService != null) {
			// Auto-play starts only while the service is stopped, or is paused on a different
			// playlist. The requested track index wins over the plain flag. Without a playlist or
			// a bound service both flags stay set for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() &&
							!samePlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts the paused-time blink; stopBlink also forces the time visible so it is never left
	 * hidden midway through a blink.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Does nothing until the time view has been looked up, since there would be nothing to
		// restore.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Static with an explicit activity reference; it forwards loaded stream metadata to
	 * showTrackInfoDialog. Only error codes -3 and -1 record the URL as failed, so isNewUrl skips
	 * it next time; other codes are ignored.
	 */
	private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {
		final Audio144448 audio;
		final AudioItem item;

		@Override
		public final void onLoaded(StreamMetadata metadata) {
			audio.showTrackInfoDialog(item, metadata);
		}

		@Override
		public final void onError(String url, int code) {
			switch (code) {
				default:
					return;

				case -3:
				case -1:
					audio.lastFailedUrl = url;
					break;
			}
		}

		LiveInfoListener(Audio144448 parent, AudioItem audioItem) {
			audio = parent;
			item = audioItem;
		}
	}

	/**
	 * Receives file or asset tag data. The literals 3 and 2 are DIALOG_PROGRESS and
	 * DIALOG_TRACK_INFO. It fills the fields and resets the scroll before showing the dialog, and
	 * showingTrackInfo must be set first so onPrepareDialog fills it.
	 */
	private static final class InfoListener implements InfoCallback {
		final Audio144448 audio;
		final AudioItem item;

		InfoListener(Audio144448 parent, AudioItem audioItem) {
			audio = parent;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			// A null trackInfo leaves artist, album and year as empty strings. The shoutcast field
			// is always cleared.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Posted when the progress dialog opens without a pending item; 3 is DIALOG_PROGRESS.
	 */
	private static final class TrackInfoResetRunnable implements Runnable {
		final Audio144448 audio;

		@Override
		public final void run() {
			audio.removeDialog(3);
			// Dismisses dialog 3 first.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoResetRunnable(Audio144448 parent) {
			audio = parent;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. handToService is computed before the playlist field is
	 * replaced, so it compares against the old playlist: the new list goes to the service only if
	 * the service holds none or held the same one. LOADED also saves the playlist and redraws the
	 * controls. EXPANDED skips the save, since expandPlaylist asked the manager to save after
	 * expanding. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// the service keeps using our list unless it plays a different one
				boolean handToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Stored modes are read before the new playlist is adopted and then forced onto
				// it, so the user's choices override those saved in the JSON file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio144448_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// make sure playlist is saved
					savePlaylist();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean handToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio144448_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// stop the spinner
				stopRefreshSpinner();
			} else if (!"com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.welneto.bhagavatam.hindi.Audio144448.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING needs handling, to stop the refresh spinner; saving and
				// loading errors are ignored. The status arrives as an enum name and is read back
				// with valueOf.
				String statusName = intent.getStringExtra(
						"com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// stop the spinner
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from playback service broadcasts, but only while the service plays this
	 * screen's playlist. Each state change also redraws the list so row indicators follow it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				// These only matter if our playlist is the one being played.
				return;
			}

			if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
				intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

				// Paused starts the blink; Playing redraws fully, which also restarts the progress
				// ticker; Preparing shows the new title with progress at zero; Stopped resets
				// progress and clears a title other than "no track".
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string
								.no_track))) {
							// no track is playing, so clear the status
							setTrackTitleText("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 when absent.
					int position = intent.getIntExtra
							("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While stopped, any other status is kept cleared,
				// so late text does not bring back a stopped track's title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped) {
					// stopped, so keep the status cleared unless it shows "no track"
					if (statusText != null && !statusText.equals(getString(R.string
							.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do here
			} else if ("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
				if (text != null) {
					// show the error as the status text
					setTrackTitleText(text);
				}
			}
		}
	}
}
