/*
 * Shows one playlist of tracks in a RecyclerView, with play, pause, seek, shuffle and repeat
 * controls, and sends playback and download requests to AudioService and AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Audio144450_PlaylistManager to
 * load it, and PlaylistManagerReceiver swaps in each loaded or expanded playlist. onStart binds
 * both services and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them. The playlist field and audioService are the shared state: when the service
 * connects it either receives this playlist or hands its own back, and AudioServiceReceiver only
 * updates the controls while both refer to the same playlist. Track info goes through dialog 3
 * (fetching) and dialog 2 (display), and ringtone requests go through a chain of permission steps
 * that carry pendingRequestCode and pendingTrackIndex.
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

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */

public class Audio144450 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
	private static boolean D = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Intent extra read in onCreate. A value of 0 or more is the index of a track to play once,
	 * when the player service connects or the list is refreshed. It reads as -1 when the extra is
	 * absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Keys of the saved instance bundle, written in onSaveInstanceState and read back in onCreate;
	 * the other bundle keys are written inline in those two methods.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	// Audio service and intent action names
	private static final String START_SERVICE_ACTION =
			"com.welneto.bhagavatam.hindi.audio.action.START";
	/**
	 * Used only for the pending intent built by "download and play", which targets AudioService by
	 * class; the other play paths ask the bound service for its action through getPlayAction.
	 */
	private static final String PLAY_ACTION =
			"com.welneto.bhagavatam.hindi.audio.action.PLAY";

	/**
	 * Carries the index of the track to play, counted in the playlist that was handed to the
	 * service just before the intent is sent.
	 */
	private static final String EXTRA_TRACK_NUMBER =
			"com.welneto.bhagavatam.hindi.extra.TRACK_INDEX";
	/**
	 * Row layout given to the PlaylistAdapter that refreshList creates.
	 */
	private static final int ITEM_LAYOUT_ID =
			R.layout.audio_list_row_audio144450;
	/**
	 * The same file name is used to load, save and expand this playlist through the playlist
	 * manager, and to build the reload intent for the download-and-play pending intent.
	 */
	private static final String PLAYLIST_JSON_FILENAME =
			"Audio144450_playlist.json";
	/**
	 * Joined with PLAYLIST_FOLDER and a slash to form the builder name, giving
	 * "Audio144450/playlist_607591_492409_144450" in onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_ID =
			"playlist_607591_492409_144450";
	private static final String PLAYLIST_FOLDER = "Audio144450";
	// Dialogs
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * InfoListener and TrackInfoResetRunnable use the literals 2 and 3 instead of these constants,
	 * so the values here must keep matching those literals.
	 */
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	// Object to store items in the playlist and track status/metadata
	private Playlist playlist;
	/**
	 * Starts at -1 and is resolved in onCreate to the app name resource; both share paths fall
	 * back to it when they have no track text.
	 */
	int defaultSource = -1;
	// For asking permissions before setting ringtones
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode, where 1, 2 and 3 stand for ringtone, notification and alarm.
	 * Both are -1 when no ringtone request is waiting. They carry the request across the rationale
	 * dialog, the system settings screen and the permission callback, and each exit path resets
	 * both.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences every time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	// For showing toast messages
	private Toast toast = null;
	// For color of play/pause icons
	private int activeColor = 0xdfffffff;
	/**
	 * Both colours begin with the same value; applyThemeColors replaces them, giving inactive
	 * icons (shuffle, repeat) a colour that contrasts with activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before the connection arrives. onStart checks this flag as
	 * well as serviceBound so it does not bind a second time, and onStop unbinds when either flag
	 * is set.
	 */
	private boolean serviceBinding = false;
	// Menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls only the toolbar share action; the ringtone, notification, alarm and share flags
	 * above control the context menu entries and their handlers.
	 */
	private boolean shareVisible = true;
	/**
	 * Holds the visibility the next blink tick will apply; each tick flips it after use.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so the runnables posted to it by the track info paths run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	// Rotation of the display when the activity was created
	private int displayRotation = -1;
	// Track to play automatically, or -1
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService. Each time it connects, it reconciles this activity's playlist
	 * with the service's, restores the paused blink, performs any pending auto-play and redraws
	 * the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection is made
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder binder
		) {
			// Later steps check audioService for null before they use it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Update views for player state
			bindPlaybackUi();
			// After the activity comes back while the service is paused on this playlist, the
			// blinking current time is restarted so the paused state is visible again.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Update pause icon blink state
				if (blinker != null) {
					blinker.start();
				}
			}
			// Three cases. If the service has no playlist or an empty one, it receives this one.
			// If it already holds the same playlist, the activity takes the service's object so
			// that both work on one list. Any other playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Give the service this playlist if it has none
				final boolean update = (servicePlaylist == null
						|| servicePlaylist.size() == 0);
				// startIndex 0 and auto-play off mean that handing over the list does not start a
				// track by itself.
				if (update) {
					audioService.setPlaylist(playlist);
					// Reset start track to first in list
					audioService.startIndex = 0;
					// Turn off play when track loads
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's playlist instead of this one
					playlist = servicePlaylist;
					// Reset start track to first in list
					audioService.startIndex = 0;
					// Turn off play when track loads
					audioService.setAutoPlay(false);
					// The adapter switches to the service's playlist so that the rows show the
					// service's current index and states.
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					// Update adapter with new playlist
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play starts only if the service is stopped, or paused on another playlist
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play specific track number
				if (autoPlayTrack >= 0) {
					// canAutoPlay is true when the service is stopped, or paused on a different
					// playlist. If the service is playing anything, or paused on this playlist,
					// the request is dropped rather than interrupting the service.
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// Cleared after the attempt whether or not it played, so the request from the
					// launch intent runs at most once.
					autoPlayTrack = -1;
					autoPlayRequested = false;
				} else if (autoPlayRequested) {
					// Play first track
					if (canAutoPlay) {
						// Without a specific track, an auto-play request starts the first track,
						// index 0.
						playTrack(0);
					}
					autoPlayRequested = false;
				}
			}
			// Both icons are drawn from the modes stored in preferences, not from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection dies unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Runs only when the connection is lost unexpectedly; an ordinary unbind in onStop
			// resets the flags itself.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. When it connects, it points the service at its cache file
	 * and then starts a background sync of the list's cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this activity's own cache file name is
			// passed to mergeAndDelete.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio144450_cache.dat");
			// Bring the cache states of the list up to date
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio144450.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheController = null;
		}
	};
	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Broadcast manager for intents between this activity and the services
	private LocalBroadcastManager broadcastManager;
	// Internal broadcast receiver for intents from player service
	private AudioServiceReceiver audioReceiver;
	// Internal broadcast receivers for intents from ringtone service
	private SetRingtoneReceiver ringtoneReceiver;
	// Audio player service
	private AudioService audioService;
	// Download audio service
	private AudioCacheService audioCacheService;
	/**
	 * Takes the return value of bindService in onStart, so it is true as soon as binding has
	 * begun, before the connection arrives.
	 */
	private boolean cacheBound;
	// Playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Kept so onStop can cancel a sync that is still running.
	 */
	private CacheSyncTask cacheTask;
	// View displaying track info
	private View trackInfoView;
	// Position of track info scroll view
	int trackInfoScrollY;
	// Track info strings
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	// Item with a pending track info request
	AudioItem pendingItem;
	// Pending task to get track info
	TrackInfoTask pendingTask;
	/**
	 * Marked volatile because a stream info listener writes it. Holds the last stream URL whose
	 * lookup failed with status -1 or -3; isDifferentFromLast compares track URIs against it, and
	 * it is saved across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayRequested;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	// Refresh action tracking
	private MenuItem refreshItem;
	/**
	 * Set when the refresh indicator was asked to start before the menu item existed;
	 * onCreateOptionsMenu starts it once refreshItem is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the toolbar keeps the refresh action; it is true only for expandable playlists.
	 */
	private boolean needRefresh;
	// State of track info dialog
	boolean showingTrackInfo;
	private CacheController cacheController;
	// Last indicator for state
	private String statusText;
	// Music controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * playTrack and onStop set titleView to null, which makes bindPlaybackUi write the track title
	 * from the service again on its next run.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Toolbar color
	private int toolbarColor;
	// Blinks the current time while paused
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					// Each tick flips the time view between visible and invisible. Starting with
					// blinkVisible false, the first tick hides it and the second shows it.
					// stopBlink forces it visible again.
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	// For repeatedly updating the seek bar and current time
	// for loaded track
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Returning here without a repost ends the update loop, for example after onStop has
			// set seekBar to null.
			if (audioService == null || seekBar == null) {
				return;
			}
			// -1 means the service has no position; in that case the time text shows "0:00".
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				String currentTime = formatTimeText(position);
				setCurrentTimeText(currentTime);
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// The loop reposts itself only while playing, so it ends after a pause or stop.
			// bindPlaybackUi restarts it.
			if (audioService.isPlaying()) {
				// Repeat in 1 second
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	public Audio144450() {
	}

	/**
	 * Formatting of both positions and durations is left to TimeFormatter, so the seek bar and the
	 * time labels use the same units.
	 */
	private static String formatTimeText(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Generates a display string for an audio item and title
	private String describeTrack(AudioItem audioItem) {
		// Builds the share text. For title "T", artist "A", no album and year "Y" it builds "T (A,
		// Y)". A remote item then gets a space and its uri appended. An item without a title uses
		// its uri alone, and a null item gives empty text. The result is always passed through the
		// listening_to format string.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only add the extra info if there is some
				if (hasArtist || hasAlbum || hasYear) {
					String info = " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
					title += info;
				}
				// Only remote items carry their uri, so the shared text can point at the stream or
				// file.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				// An untitled item with no uri leaves text empty.
				String urlString = audioItem.uri;
				if (urlString != null && urlString.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void setRingtoneWithPermission(
			final int requestCode, final int item
	) {
		// Recorded before any dialog or request, because the rationale dialog's OK button and
		// onRequestPermissionsResult read these fields and not the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = item;
		// Storage permission is checked here. canWriteSettings has already passed before this
		// method is called.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Show explanation for why permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android asks for a rationale, the request is sent only after the user
				// confirms. Cancel, or dismissing the dialog, drops the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio144450.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				// The outcome arrives later in onRequestPermissionsResult, which also clears the
				// pending values.
				return;
			}
			// Request the permission. The result will be
			// received in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			// The request code (1, 2 or 3) comes back in onRequestPermissionsResult, which maps it
			// to a ringtone type in the same way as the switch below.
			return;
		}
		// Permission already granted
		switch (requestCode) {
			// Maps request codes to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
			// alarm. Any other code does nothing.
			case 1:
				setRingtoneForItem(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// With permission already granted the work is done at once, so nothing remains pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Cleared at once so that a cancel of the progress dialog no longer sees a task for this
		// result.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler so that it runs on the main thread,
			// whichever thread delivered the metadata.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss dialog for getting metadata
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamMetadata.empty() is compared by reference; callers pass that object to
					// mean "no metadata", which takes the else branch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// Platform line separator; two of them put a blank line between the track
						// title and the song currently playing.
						String crlf = System.getProperty("line.separator");
						String nowPlaying = metadata.getSongTitle();
						// For title "Radio" and song "Song", infoTitle is "Radio", a blank line,
						// then "Song". An empty song title leaves only the item title.
						if (nowPlaying.length() > 0) {
							infoTitle = item.title + crlf + crlf + nowPlaying;
						} else {
							infoTitle = item.title;
						}
						// Combine available data for shoutcast text.
						infoShoutcast = "" +
								getString(metadata.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
								crlf +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) +
								crlf +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
								crlf +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
								crlf +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						// No metadata
						infoTitle = item.title;
						// An empty string hides the section in onPrepareDialog.
						infoShoutcast = "";
					}
					// Streams have no file tags, so artist, album and year are cleared and their
					// sections are hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// A new dialog starts at the top. Only recreation restores a saved scroll
					// position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only recolours the button and keeps whatever drawable it already has.
			// SEQUENTIAL and any other value reset the drawable and use inactiveColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp
							)
					);
					button.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp
							)
					);
					button.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String message) {
		// Set shuffle mode
		if (playlist != null) {
			// The local list is reshuffled each time shuffle is switched on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist may be a different object from the local one, so it gets the mode
		// as well.
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// When the service list already has the local list's order (for example when both are
			// the same object, just shuffled above), it is not shuffled again, so both keep the
			// same order. With no local playlist, the service list is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ||
							!serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Stored under "PLAYLIST_MODE" in the preferences from getPrefs; getShuffleMode reads it
		// back, so the mode survives restarts. commit writes it synchronously.
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		// The options menu passes null, so only the toolbar toggle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			// OFF and any unknown value show the plain repeat icon in inactiveColor; ONE_TRACK
			// switches to the repeat-one drawable. Both ONE_TRACK and ALL_TRACKS end in
			// activeColor.
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					button.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp
							)
					);
					button.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					button.setColorFilter(
							ThemeUtils.resolveColor(
									this, R.attr.colorPrimary
							)
					);
					button.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					button.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
	                           final String message) {
		// The service receives the mode directly, while the local playlist only has its field set.
		// The mode is then stored under "REPEAT_MODE" for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart through its which argument. Back
		// or an outside tap goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		// Exactly one of the two buttons is visible whenever both exist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				// Hide play button
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				// Show pause button
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Hide pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLast(String url) {
		// A null url gives false, so a live stream without a uri skips the lookup and its info is
		// shown straight away with empty metadata.
		return (url != null && !url.equals(lastBadHtml));

	}

	// Hands the playlist to the audio service, keeping the service's current track
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the track the service is
		// on. If the service holds a different playlist, it is left alone and the method returns
		// early.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list is the very one the activity already shows, the index is
				// not recomputed and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's current index is kept if it still points at the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an object and then by uri. If it is not found, the index stays -1 and is
					// left unset.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, is ignored, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's state (for example Paused) so its rows
				// show it.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist, or has the same one. startIndex 0 stops
			// the handover from jumping to another track.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setRingtoneForItem(int item, int type) {
		// The sound file needs mounted external storage. Without it the user is told which sound
		// type could not be set.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())
				) {
			// Set this track as the phone ringtone
			AudioItem audioItem = null;
			if (playlist != null) {
				// Get selected item
				if (playlist.isValidIndex(item)) {
					audioItem = playlist.getItem(item);
				}
				// An invalid index leaves audioItem null and shows an error. A live stream cannot
				// become a sound, and a device without a phone radio cannot take a ringtone,
				// though notification and alarm sounds are still allowed.
				if (audioItem != null) {
					// Check if this is a live stream
					if (audioItem.source.isLiveStream()) {
						// Show unable error
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() &&
							type == RingtoneManager.TYPE_RINGTONE
							) {
						// Show unable error
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work is handed to SetRingtoneService with the item, the playlist
						// folder and the RingtoneManager type. Its result comes back as a local
						// broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						// Set selected item
						intent.putExtra(
								"com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM",
								audioItem
						);
						// Set playlist folder
						intent.putExtra(
								"com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
						);
						// Set ringtone/notification/alarm type
						intent.putExtra(
								"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE",
								type
						);
						// Start service to save sound file and set ringtone
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Permission is not needed before API 23
		boolean canWrite = true;
		// Before API 23 (M) there is no separate permission to write system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasCellularRadio() {
		// Check if device can make calls
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so only a device that reports
		// PHONE_TYPE_NONE is treated as unable to set ringtones.
		return (tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestWriteSettingsPermission(
			final int requestCode, final int item
	) {
		// Kept here because the settings screen returns through onActivityResult, which resumes
		// from these values.
		pendingRequestCode = requestCode;
		pendingTrackIndex = item;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
					                           int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the "Modify system settings" screen.
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse(
										"package:com.welneto.bhagavatam.hindi"));
								// Request code 50 identifies this screen's result in
								// onActivityResult, which checks canWriteSettings again instead of
								// trusting resultCode.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private String getRingtoneTypeName(int type) {
		String s;
		switch (type) {
			// Only the three RingtoneManager types have a name; any other value throws
			// IllegalArgumentException. All callers here pass one of the three.
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and then reused, so a quick series of mode changes
			// replaces the message on screen rather than queueing several toasts.
			if (toast == null) {
				// Create toast the first time it's needed
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Update and show pre-created toast
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours the player controls. activeColor goes to the play, pause, previous and next icons
	 * and to the title and time texts. inactiveColor goes to the shuffle and repeat icons, and
	 * updateShuffleIcon and updateRepeatIcon later recolour those for their modes.
	 */
	private void applyThemeColors(int color) {
		int themeStyle;
		// -1 means no colour was supplied: the primary text colour of the toolbar theme is used if
		// that theme resolves, and otherwise the previous activeColor is kept.
		if (color == -1) {
			themeStyle = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, themeStyle));
			}
		} else {
			this.activeColor = color;
		}
		// inactiveColor falls back to the active colour when the toolbar theme cannot be resolved.
		inactiveColor = this.activeColor;
		themeStyle = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		// The secondary colour is derived from the active one so that inactive icons stay readable
		// against it.
		if (themeStyle != 0) {
			// Get a contrasting inactive icon color
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, themeStyle),
					this.activeColor);
		}
		// Set the color of the play button icon
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the color of the pause button icon
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the track title text color
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.activeColor);
		}
		// Set the progress text color
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.activeColor);
		}
		// Set the prev button icon
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the next button icon
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the shuffle icon
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the repeat icon
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Set the duration text color
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.activeColor);
		}
	}

	private void setTotalTimeText(String text) {
		// The view is looked up on first use and cached; a missing view is skipped without an
		// error.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// currentTimeView is also the view the blinker toggles, so it has to be set before
		// blinking has any effect.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public final void onItemClick(int position) {
		final int index = position;
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		// Play audio
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(final int index) {
		// The selection is stored in the local playlist before the service receives it, so the
		// play intent and the list agree on the current track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter. Without an adapter or a valid item, or with no bound
		// service, nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		// The service receives the whole playlist on each play; the index travels in
		// EXTRA_TRACK_NUMBER.
		if (audioItem != null && audioService != null) {
			// Play selected item
			audioService.setPlaylist(playlist);
			// Reset start track to first in list
			audioService.startIndex = 0;
			// Turn off play when track loads
			audioService.setAutoPlay(false);
			// The action and class come from the running service instance, so the intent reaches
			// the same service.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_NUMBER, index);
			startService(intent);
			// Force new state text
			titleView = null;
			// When the service is not yet bound, the play intent is also used to bind.
			// onServiceConnected then redraws the controls, so the direct call below is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				// Bind to the service if it is not bound
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			// The service is already bound, so the controls are updated straight away.
			bindPlaybackUi();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Dispatch on the id of the clicked control; prev and next act on the service only when it
		// plays this playlist, and otherwise move the local selection.
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the playlist back to the service and resends the current index, or 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_NUMBER,
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, it moves to the previous track itself;
			// otherwise only the highlighted row changes, and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				return;
			}
			// Without a playlist the user sees an error toast.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
			// step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onItemContextMenu stores the row position as the item id and the action as the group id,
		// so the group selects the branch below.
		int position = item.getItemId();
		// -1 is not a row position, so such items go to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Track info
			case 6:
				// Only the item is recorded here. Showing dialog 3 runs onPrepareDialog, which
				// starts the matching fetch task.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Ringtone
			case 1:
				if (ringtoneEnabled) {
					// Two checks are made in turn: first permission to write system settings
					// (through the settings screen), then storage permission in
					// setRingtoneWithPermission. onActivityResult resumes the chain with the same
					// code and position.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			// Notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			// Alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			// Share
			case 4:
				if (shareEnabled) {
					// The intent stays null on an error, so only the toast is shown and no chooser
					// opens.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// Falls back to the app name when the track gives no text.
							if (shareText.length() == 0) {
								// Use default station name
								shareText = getString(R.string.listening_to,
										AppInfo.getName(this, defaultSource));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Download and play
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.source.isLiveStream()) {
						// Create request code for pending intent
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String trackName = audioItem.title;
						// Intent to play the selected track
						Intent playIntent = new Intent(PLAY_ACTION, null,
								this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_NUMBER, position);
						playIntent.putExtra(
								"com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
						// The playlist id, manager prefix and optional title go into the play
						// intent, so the service can find or reload this playlist when the
						// download triggers playback.
						if (list != null) {
							playIntent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID",
									list.id);
						}
						playIntent.putExtra(
								"com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio144450_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.TITLE",
									trackName);
						}
						// Pending intent so the audio service can reload the playlist
						Intent loadIntent =
								Audio144450_PlaylistManager.createLoadIntent(
										this,
										PLAYLIST_JSON_FILENAME);
						// A second pending intent lets the audio service ask the playlist manager
						// to load this playlist's file before it plays.
						playIntent.putExtra(
								"com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent, 0));
						// This wraps the play intent so that the cache service can start playback
						// later on the activity's behalf.
						PendingIntent startIntent =
								PendingIntent.getService(
										this,
										requestCode,
										playIntent,
										0
								);
						// Without a pending intent the download is not started, and the user sees
						// an error.
						if (startIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// intent with autoplay set to true starts it with the same pending intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									true, startIntent);
						} else {
							Intent intent = new Intent(
									"com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.AUTOPLAY",
									true);
							// Pending intent to start playback after first block
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT",
									startIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download only
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.source.isLiveStream()) {
						// This works like download-and-play, but with autoplay false and no
						// pending intent.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				return true;
			// Cancel download
			case 13:
				// Cancelling needs the bound cache service; with no binding the choice is ignored.
				// The menu offers it only while a download is queued or running.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Play track
			case 14:
			// "Play" and "Select" share one path; both play the track.
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause track
			case 16:
				// Pause and stop act only on the track the service is on in this playlist, which
				// matches the condition under which the menu offers them.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					// Turn off play when track loads
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				return true;
			// Stop track
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					// Turn off play when track loads
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				return true;
			// Clear play position
			case 18:
				if (audioService != null && playlist != null) {
					// For the current track the service seeks to 0 and its cached progress is
					// reset. For any other track only the cached progress is reset, which needs
					// the cache service. The list is redrawn only when something changed.
					boolean updateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						// Turn off play when track loads
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Delete cached file
			case 19:
				// Deletion goes through the bound cache service, or otherwise through an explicit
				// DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.welneto.bhagavatam.hindi.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.welneto.bhagavatam.hindi.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of onCreate matters. Views and listeners come first, then saved state, then
		// the launch intent, then the playlist (loaded by the manager, or built from resources),
		// and finally the theme colours.
		super.onCreate(savedInstanceState);
		// Local broadcasts are registered and unregistered through this instance in onStart and
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio144450_activity_title);
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation returns nothing, the stub is hidden so no empty space remains.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler view is assumed to exist in the layout; the methods that use it later do
		// not check it for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, so a value already set is kept.
		if (defaultSource == -1) {
			defaultSource = AppInfo.getNameResId(this);
		}
		boolean trackInfoPending;
		// Restores the track info dialog state, the text and scroll position, the status text and
		// the refresh flags. A saved pendingItem means a fetch was running, so the dialog state
		// counts as pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// The restored status text is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent carries no track to play.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayRequested = false;
		// If the manager is already loading this playlist (for example after a rotation), no
		// second load is sent; the result arrives as a broadcast to PlaylistManagerReceiver.
		if (!Audio144450_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio144450_track_types,
					R.array.Audio144450_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload the saved playlist if it is older than a day
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				// Asks the manager to load the saved playlist file. The max age is 86400000 ms,
				// that is 24 × 60 × 60 × 1000, or one day, unless a track info dialog is shown or
				// pending, in which case it is 0.
				Intent loadIntent = new Intent(
						"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.LOAD", null,
						this, Audio144450_PlaylistManager.class);
				loadIntent.putExtra(
						"com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
						PLAYLIST_JSON_FILENAME);
				loadIntent.putExtra(
						"com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadIntent);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// A fixed playlist is built synchronously from four parallel resource arrays
				// (files, titles, descriptions and types) and shown at once, without the manager.
				builder.name = PLAYLIST_FOLDER + "/" + PLAYLIST_ID;
				Playlist.PlaylistExpander resources = builder.expand(this,
						R.array.Audio144450_track_files,
						R.array.Audio144450_track_titles,
						R.array.Audio144450_track_descriptions,
						R.array.Audio144450_track_types);
				// The stored shuffle and repeat modes are applied before the playlist is built, so
				// the first list already uses them.
				resources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				// The class name serves as the playlist id; expandPlaylist uses the same one, so
				// both builds give the same id.
				resources.playlistId = getClass().getName();
				playlist = resources.build();
				refreshList();
			}
		} else {
			// On a fresh start during loading, the flag is computed from the resources; after
			// recreation the saved value is kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio144450_track_types,
						R.array.Audio144450_track_files);
			}
			// The indicator is restored if an expansion is still running. It is deferred when the
			// menu is not ready yet.
			if (Audio144450_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		// The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects colours from the toolbar theme; onToolbarSwatchReady can replace them later.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio144450_activity_title);
	}

	// Overridden to show dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created here once and then cached by the activity. removeDialog
		// drops a cached one, so the next showDialog creates it again.
		Dialog dialog = null;
		switch (id) {
			// Track info dialog
			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
				// reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Clearing the flag stops an unfinished recreation from
										// showing the dialog again.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			// Progress dialog while getting track info
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate spinner shown while the metadata task runs. Dismissing it cancels
				// the task.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialogInterface) {
								// The dialog is removed only when a task is still pending.
								// Otherwise the result path removes it.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a dialog is shown. Dialog 2 is refilled from the info fields, and dialog
		// 3 starts the fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is filled only while the dialog is meant to show, so a restored but
				// closed dialog keeps its old contents.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View sectionView;
					View lineView;
					// Title
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.title_text);
					if (textView != null) {
						// An empty or missing title is replaced by the "no title" text.
						textView.setText(infoTitle != null && infoTitle.length() > 0
								? infoTitle : getString(R.string.track_has_no_title));
					}
					// Artist is visible or not
					sectionView = trackInfoView.findViewById(
							R.id.artist_heading);
					lineView = trackInfoView.findViewById(
							R.id.artist_line);
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.artist_text);
					// Each optional section (artist, album, year, infoShoutcast, description)
					// follows the same rule: a non-empty value shows the heading, the divider line
					// and the text, and anything else hides all three.
					if (infoArtist != null
							&& infoArtist.length() > 0) {
						if (sectionView != null) {
							sectionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionView != null) {
							sectionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Album is visible or not
					sectionView = trackInfoView.findViewById(
							R.id.album_heading);
					lineView = trackInfoView.findViewById(
							R.id.album_line);
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.album_text);
					if (infoAlbum != null &&
							infoAlbum.length() > 0) {
						if (sectionView != null) {
							sectionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionView != null) {
							sectionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Year is visible or not
					sectionView = trackInfoView.findViewById(
							R.id.year_heading);
					lineView = trackInfoView.findViewById(
							R.id.year_line);
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (sectionView != null) {
							sectionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionView != null) {
							sectionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Show Shoutcast information
					sectionView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.shoutcast_text);
					if (infoShoutcast != null &&
							infoShoutcast.length() > 0) {
						if (sectionView != null) {
							sectionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide Shoutcast info
						if (sectionView != null) {
							sectionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Description is visible or not
					sectionView = trackInfoView.findViewById(
							R.id.description_heading);
					lineView = trackInfoView.findViewById(
							R.id.description_line);
					textView = (TextView)
							trackInfoView.findViewById(
									R.id.description_text);
					// The description section is the only one that restores the scroll position,
					// because it is the long text.
					if (infoDescription != null &&
							infoDescription.length() > 0) {
						if (sectionView != null) {
							sectionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore scroll position
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(
											R.id.scrollview);
							// The scroll is posted so that it runs after layout, when the view's
							// height is known.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (sectionView != null) {
							sectionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null) {
					// The item is copied to a final local so the posted runnables and listeners
					// can use it.
					final AudioItem item = pendingItem;
					// Check if this is a live stream
					if (item.source.isLiveStream()) {
						// A stream URL that failed last time is not fetched again; its info is
						// shown straight away without metadata.
						if (isDifferentFromLast(item.uri)) {
							pendingItem = item;
							final StreamInfoTask.DownloadListener listener =
									new LiveInfoListener(Audio144450.this, item);
							StreamInfoTask task =
									new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							// showTrackInfo also removes dialog 3 and clears pendingItem.
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						// Local track, get its metadata
						pendingItem = item;
						final InfoCallback listener =
								new InfoListener(Audio144450.this, item);
						// Assets are opened with the playlist folder prefix: folder "a" and uri
						// "b.mp3" give "a/b.mp3". Any other local track is read through its uri by
						// FileInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task =
									new AssetInfoTask(listener);
							pendingTask = task;
							try {
								// Reads playlist.folder, so a playlist must exist when the fetch
								// starts.
								String assetFilePath = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetFilePath = folder + "/" + assetFilePath;
								}
								// openFd can throw IOException. The catch clears the pending state
								// and shows the info without tags.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
							} catch (IOException e) {
								e.printStackTrace();
								// Cleared so that a cancel of the progress dialog no longer
								// targets a task that never started.
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													// Dismiss dialog for getting metadata
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													showTrackInfo(item, StreamMetadata.empty());
												}
											}
									);
								}
							}
						} else {
							// The task is stored before execute so that cancelling the dialog can
							// reach it.
							FileInfoTask task =
									new FileInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No item is pending, for example after recreation once the fetch had already
					// finished. The progress dialog is dismissed and the failure toast shown.
					if (handler != null) {
						// Posted to the handler so the dialog is removed after the current show
						// has finished.
						handler.post(new TrackInfoResetRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions give no menu. The group id encodes the action and the item id the
		// position, as onContextItemSelected expects.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				// item has name
				menu.setHeaderTitle(audioItem.title);
				// Add track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// unnamed item
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio, because
			// setRingtoneForItem would refuse it anyway.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null) {
				// Play track
				menu.add(14, position, 0, R.string.audio_context_menu_play_track);
				menu.add(15, position, 0, R.string.audio_context_menu_select_track);
				// Pause and stop only for the current track of the playlist the service plays,
				// clear position also for any other with the cache service, as
				// onContextItemSelected requires
				boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// Pause and stop appear only for the service's current track in this playlist.
				if (currentTrack) {
					menu.add(16, position, 0, R.string.audio_context_menu_play_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Clear position appears when a service is bound and the track is the current one
				// or the cache service is bound.
				if (audioService != null && (currentTrack || audioCacheService != null)) {
					menu.add(18, position, 0, R.string.audio_context_menu_replay);
				}
				// Downloads only for cacheable items that are not live streams; cancel needs the
				// bound cache service and a queued or running download. Delete is offered for a
				// cached download, or for any track without the service
				if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_play_now);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					if (audioCacheService != null) {
						// Assumes getItem returns an item even for a uri that was never cached.
						CacheItem.CacheState state = audioCacheService.getItem(audioItem.uri).state;
						if (state == CacheItem.CacheState.QUEUED
								|| state == CacheItem.CacheState.DOWNLOADING) {
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}
					}
				}
				// Delete is offered for a file already in the cache, or for any track while the
				// cache service is not bound, since the state cannot be checked then.
				if (audioCacheService == null || audioCacheService.isInCache(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_track);
				}
			}
		}
	}

	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Read from the /res/menu/audio_list_options_menu.xml resource
		MenuInflater inflater = getMenuInflater();
		// The menu is built afresh here; the refresh and share items are removed when not wanted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Always show share as an action
		if (shareVisible) {
			// When shareVisible, share is pinned to the toolbar with its icon; otherwise it is
			// removed.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove this item
			menu.removeItem(R.id.share);
		}
		// refreshItem is saved so startRefreshAnimation and stopRefreshAnimation can expand or
		// collapse its action view.
		if (needRefresh) {
			// Get reference to action item
			refreshItem = menu.findItem(R.id.refresh);
			// Start animation if necessary
			if (refreshAnimating) {
				// Starts an animation that was requested before the menu existed.
				startRefreshAnimation();
			}
		} else {
			// Remove this item
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class, with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode newShuffleMode;
		Playlist.RepeatMode newRepeatMode;
		// handled false passes the item on to the base class; the shuffle items do so after
		// changing the mode.
		int selected = item.getItemId();
		boolean handled;
		switch (selected) {
			// Go to current track
			case R.id.goto_current_track:
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Stop button
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Refresh list
			case R.id.refresh:
				// The scroll position and play state are saved before the playlist manager
				// rebuilds the list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				// Unlike the repeat items, the shuffle items report not handled, so the base class
				// also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				// Get playing track
				String shareText = "";
				// Prefers the service's now-playing text and current remote uri. Then it tries the
				// local playlist's current item, and finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null &&
							currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						// Got track title
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's uri is appended after a space, so a URL can be shared even
					// without a title.
					if (audioItem != null && audioItem.isRemote()) {
						// Add track URL
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				// Falls back to the listening_to text with the app name.
				if (shareText.length() == 0) {
					// Use default station name
					String sourceName = AppInfo.getName(
							this, defaultSource);
					shareText = getString(R.string.listening_to, sourceName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// The checked sub-items follow the stored modes each time the menu opens. Any repeat value
		// other than ONE_TRACK or ALL_TRACKS checks "off".
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int checkId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_off;
				} else {
					checkId = R.id.shuffle_mode_on;
				}
				MenuItem submenuItem = submenu.findItem(checkId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		// Repeat menu item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int checkId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						checkId = R.id.repeat_mode_off;
						break;
				}
				MenuItem submenuItem = submenu.findItem(checkId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 50, the settings screen, is handled. The write permission is checked
		// again, and on success the pending ringtone request continues into the storage permission
		// step.
		switch (requestCode) {
			// Returning from the "Modify system settings" screen
			case 50:
				// resultCode is not used, because this settings screen does not report the user's
				// choice; canWriteSettings is asked again instead.
				boolean granted = canWriteSettings();
				if (granted) {
					// Set ringtone, notification or alarm that was
					// waiting for the permission
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(
								pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage permission request started with code 1, 2 or 3. The item comes from
	 * pendingTrackIndex. Both pending values are cleared afterwards, whether the request was
	 * granted, denied or unknown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm, and use the pending index. An
		// empty grantResults means the request was cancelled and is treated as a denial.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
			}
			break;
		}
		// Cleared on every path, so a later request starts fresh.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of classes that count as parents of this screen, read from a resource array.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// A running fetch is saved as its item, so onCreate can mark the info as pending and
		// showing dialog 3 again fetches it anew.
		if (pendingItem != null) {
			// Track info was being retrieved
			out.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		// The last failed stream URL survives recreation, so it is not fetched again at once.
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// Save scroll position when track info dialog is visible
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is read from the live view, only while the dialog is showing.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// Track info strings
		out.putString("TrackInfoTitle", infoTitle);
		out.putString("TrackInfoAlbum", infoAlbum);
		out.putString("TrackInfoArtist", infoArtist);
		out.putString("TrackInfoYear", infoYear);
		out.putString("TrackInfoShoutcast", infoShoutcast);
		out.putString("TrackInfoDescription", infoDescription);
		// Option menu refresh button
		out.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		out.putBoolean("NeedRefreshAction", needRefresh);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status text message
		out.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read each time the activity becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the service if it is not bound
		if (!serviceBound && !serviceBinding) {
			// The service is started with START_SERVICE_ACTION through the bind; BIND_AUTO_CREATE
			// creates it if it is not running.
			serviceBinding = true;
			Intent startIntent = new Intent(START_SERVICE_ACTION, null,
					this, AudioService.class);
			startIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Bind to the cache service if it is not bound
		if (!cacheBound) {
			// The return value of bindService is kept, so a failed bind leaves cacheBound false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					BIND_AUTO_CREATE);
		}
		// Register to receive broadcasts from audio service
		if (audioReceiver == null) {
			// Receivers are created and registered only when absent; onStop unregisters them and
			// sets them to null, so each start registers exactly one of each.
			IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
			filter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Register to receive broadcasts from ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register to receive broadcasts from playlist manager service
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Update player state
		bindPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save the last visible item and the current track
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved to its file on stop unless a save is already running.
		if (playlistExpandable && !Audio144450_PlaylistManager.isSaving(this)) {
			// Save updated playlist to file
			savePlaylist();
		}
		// A running sync is cancelled; doInBackground checks isCancelled between items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even while the bind is still pending, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache connection's onServiceDisconnected is not called on unbind, so the state is
		// reset here.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheController = null;
		}
		// If a receiver was registered, unregister it
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that bindPlaybackUi looks them up again and rewrites the
		// title on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		// -1 means no toolbar colour; the controls keep their background, but icon colours are
		// still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// iconColor may be -1, which makes applyThemeColors fall back to the theme.
		applyThemeColors(iconColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startRefreshAnimation() {
		// Display the refresh indicator in the toolbar
		if (refreshItem != null) {
			// The indicator is the expanded action view of the refresh item. Once it has started,
			// the pending flag is cleared.
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			// The menu is not created yet, so the flag is left for onCreateOptionsMenu.
			refreshAnimating = true;
		}
	}

	/**
	 * Also clears a pending start, so a later onCreateOptionsMenu does not start it.
	 */
	private void stopRefreshAnimation() {
		// Stop refresh indicator
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task, so its callback does not reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void setTrackTitle(String title) {
		// statusText is kept separately from the view because it is saved across recreation and
		// compared against the "no track" text.
		statusText = title;
		// The view is looked up lazily, once per cleared reference.
		if (titleView == null) {
			titleView = (TextView)
					findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Rebuilds the playlist from the resource arrays through the playlist manager. It sends
		// the builder's list and the array ids, and asks for the result to be saved.
		// PlaylistManagerReceiver receives PLAYLIST_EXPANDED and stops the indicator.
		Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio144450_PlaylistManager.class);
		// Create builder to populate playlist
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		// Set playlist file and folder
		builder.name = PLAYLIST_FOLDER + "/" + PLAYLIST_ID;
		// Enable expansion of link items
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		// Set playlist repeat and shuffle play modes
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The same playlist id as the build in onCreate.
		builder.playlistId = this.getClass().getName();
		// Set playlist to expand
		Audio144450_PlaylistManager.setCurrentPlaylist(builder.build());
		// Attach extras with array resource IDs
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio144450_track_files);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio144450_track_titles);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio144450_track_descriptions);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio144450_track_types);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// Expand playlist
		startService(intent);
		// Start status indicator animation
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter on the first call and swapping its playlist
	 * afterwards. It restores the last scroll position and then applies a pending auto-play under
	 * the same rule as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created only once; this activity is its click listener, context menu
		// listener and context.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, ITEM_LAYOUT_ID));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the last visible position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// The scroll position comes from this activity's own preferences (getPreferences), not
			// from getPrefs; 0 when none is saved.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a bound service no auto-play is attempted, and the requests stay for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			// A specific track plays only when the service is stopped, or paused on another
			// playlist; the request is then cleared either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing requested, the method returns here and autoPlayRequested is left as
				// it is.
				if (!autoPlayRequested) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayRequested = false;
		}
	}

	private void savePlaybackState() {
		// Saves the scroll position, and the play state and index of the local playlist, to this
		// activity's own preferences.
		if (layoutManager != null) {
			// Get current visible position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// Write the current position to preferences
					editor.putInt("listIndex", listIndex);
					// Write the current play state to preferences
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Preferences file shared by the shuffle and repeat mode settings; the scroll position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.welneto.bhagavatam.hindi.AudioActivity";
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String name = sharedPrefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a constant of
			// the enum.
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		// Falls back to the playlist, then the service, then SEQUENTIAL.
		if (mode == null) {
			// Get shuffle mode from current playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, under "REPEAT_MODE", with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			String name = sharedPrefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			// Get repeat mode from current playlist
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads resume only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist is the same
	 * one; most control updates and broadcasts depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static setter; the intent carries only the
		// file name.
		Intent intent = new Intent(
				"com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.action.SAVE", null,
				this, Audio144450_PlaylistManager.class);
		intent.putExtra(
				"com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
				PLAYLIST_JSON_FILENAME);
		// Must be set before the service starts, because it saves whatever playlist is current.
		Audio144450_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is made visible again, since a stop could otherwise leave it hidden mid-blink.
	 */
	private void stopBlink() {
		// Stop blinking current time view if it is blinking
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void bindPlaybackUi() {
		// Looked up on every call, because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// With no track loaded, the bar stays enabled at 0 and the times are not changed.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was dropped, nothing is stored, or
					// "no track" is shown, so a status such as an error message is not
					// overwritten.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set progress
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position, shown as 0 and "0:00"; the total time
					// follows the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTimeText = formatTimeText(position);
						setCurrentTimeText(currentTimeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set total duration text
					int duration = audioService.getDuration();
					String totalDurationText;
					if (duration != -1) {
						totalDurationText = formatTimeText(duration);
					} else {
						totalDurationText = "0:00";
					}
					setTotalTimeText(totalDurationText);
					// The progress updater runs only while playing; it reposts itself every
					// second.
					if (audioService.isPlaying()) {
						// Start the progress updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; only changes made by the user seek.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar,
							                                    int progress,
							                                    boolean fromUser) {
								if (fromUser && audioService != null) {
									// Update track position to new progress
									if (isPlayingCurrentPlaylist()) {
										// Seeks only while the service plays this playlist; the
										// time text is updated either way.
										audioService.seekTo(progress);
									}
									// Update progress text
									String currentTime = formatTimeText(progress);
									setCurrentTimeText(currentTime);
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				// The pause button shows only while the service is actually playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// When the service plays another playlist or none, every control is reset and the
				// rows are redrawn so none of them shows as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts, set or error; it reads only the action.
	 */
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
	 * Applies playlists delivered by the manager. On load or expand it swaps in the new list with
	 * the stored modes, hands it to the service, refreshes the rows and icons, and resets the
	 * service to the beginning when the service's list matched the old one. A missing file
	 * triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// equalList is false with no service, or when the service holds a different
				// playlist. It stays true when the service holds none or the same one. It is
				// computed before playlist is replaced, so it compares against the old list.
				boolean equalList = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					equalList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static getter, not through the
				// intent.
				Playlist newPlaylist =
						Audio144450_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update playlist
					playlist = newPlaylist;
					// The stored modes override those saved in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyLoadedPlaylist may leave a service that plays another playlist
					// untouched.
					applyLoadedPlaylist(playlist);
					// Update the recycler view
					refreshList();
					// Update shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Save this version of the playlist
					savePlaylist();
					// The service's list matched the old one, so it receives the new one and
					// starts from track 0.
					if (equalList) {
						// Update playlist and reset position to beginning
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlaybackUi();
					// Update pause icon blink state
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
			} else if ("com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except that the list is not saved here, because the expand
				// request asked the manager to save it; the refresh indicator is stopped either
				// way.
				boolean equalList = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist)) {
					equalList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio144450_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					// Update the recycler view
					refreshList();
					// Update shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Reset only when the service held no list or the same one.
					if (equalList) {
						// Reset stream to beginning
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stop refresh indicator
				stopRefreshAnimation();
			} else if ("com.welneto.bhagavatam.hindi.Audio144450.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes anything: it stops the indicator. Save and load
				// errors are ignored.
				String statusName =
						intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop refresh indicator if error expanding
							stopRefreshAnimation();
							break;
						default:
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

	// Handles current playback state or error
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the controls from the audio service broadcasts.
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so they cannot change this screen's
			// controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// A state change updates the controls for that state, then redraws every row so the
			// list shows the new state.
			if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
				intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// While preparing, the pause button already shows and the time restarts at
					// 0:00.
					case Preparing:
						// Display name
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						// Set play time to 0:00
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the seek bar is found again if needed, and the title is cleared
					// unless it already shows "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)
									findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A title other than "no track" is cleared to an empty string.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							// Clear status
							setTrackTitle("");
						}
						break;
					// bindPlaybackUi reloads the duration and starts the progress updater for the
					// new track.
					case Playing:
						bindPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking current time view
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Repaint list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every row is redrawn, since any of them may have changed state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar
				if (seekBar != null) {
					// Missing extras give position 0.
					int seekPosition =
							intent.getIntExtra(
									"com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = formatTimeText(seekPosition);
					setCurrentTimeText(currentTime);
				}
			} else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows "no track". While stopped, new text clears the title
				// unless it already shows "no track".
				String intentText =
						intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
				String titleText;
				if (intentText == null ||
						intentText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else {
					titleText = intentText;
					// While stopped, incoming text does not replace an existing title.
					if (audioService != null &&
							audioService.getState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))) {
						// Clear title
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			} else if (!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; TRACK_CHANGED never reaches this branch.
				String intentText =
						intent.getStringExtra(
								"com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
				if (intentText != null) {
					setTrackTitle(intentText);
				}
			}
		}
	}

	/**
	 * Shows the stream metadata, and records a stream URL whose lookup failed.
	 */
	private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {
		/**
		 * Holds the activity strongly until the task finishes; onDestroy cancels the task.
		 */
		final Audio144450 owner;
		final AudioItem item;

		LiveInfoListener(Audio144450 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(StreamMetadata metadata) {
			// showTrackInfo posts its dialog work to the activity's handler.
			owner.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String url, int status) {
			// Only statuses -3 and -1 record the failed URL; every other error status is ignored.
			if (status != -3 && status != -1) {
				return;
			}
			// Recorded so isDifferentFromLast skips fetching this URL again.
			owner.lastBadHtml = url;
		}
	}

	/**
	 * Shows the tags of a file or asset track.
	 */
	private static final class InfoListener implements InfoCallback {
		/**
		 * Called with the tags read by AssetInfoTask or FileInfoTask.
		 */
		final Audio144450 owner;
		final AudioItem item;

		InfoListener(Audio144450 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown. The info fields are set before the
			// dialog is shown so the views show them.
			owner.removeDialog(3);
			// Cleared first so that a cancel of the progress dialog no longer targets this
			// finished task.
			owner.pendingTask = null;
			owner.pendingItem = null;
			// The title comes from the playlist item, not from the file tags.
			owner.infoTitle = item.title;
			// Without tags, the three fields are empty, which hides their sections.
			if (trackinfo != null) {
				owner.infoArtist = trackinfo.artist;
				owner.infoAlbum = trackinfo.album;
				owner.infoYear = trackinfo.year;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Dismisses the progress dialog and tells that no track info could be fetched.
	 */
	private static final class TrackInfoResetRunnable implements Runnable {
		/**
		 * Used when a dialog 3 show finds no pending item, for example after recreation once the
		 * fetch had finished.
		 */
		final Audio144450 owner;

		TrackInfoResetRunnable(Audio144450 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// 3 is the id of the progress dialog, the same as DIALOG_GETTING_TRACK_INFO.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// Synchronizes the cache state of the playlist items with the services
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Assigned by cacheConnection before execute.
		 */
		Audio144450 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any cache state changes, so onPostExecute redraws the rows only
			// when needed.
			boolean updateUi = false;
			Playlist playlist = activity.playlist;
			if (playlist != null &&
					activity.audioCacheService != null) {
				// Cache settings are read once per run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					// Only when the service plays this playlist is its current item matched;
					// otherwise AudioItem.empty() stands in, so no row matches.
					boolean useCurrent = playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentItem = useCurrent
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					// The loop checks isCancelled between items, so onStop can end it early.
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean matchesTrack =
									audioItem.isSameAs(currentItem);
							// Only items the cache knows are corrected: a pinned item whose file
							// is gone loses its pin, and a DOWNLOADED item keeps its flag only if
							// the file still exists, otherwise it goes back to NONE. For example,
							// with caching off every DOWNLOADED item becomes NONE.
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// Pinned, but file missing
									if (!(cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists())) {
										activity.audioCacheService.setItemFlag(url, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded status, check whether the file exists
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists()) {
										// The file exists, so the item is marked as downloaded
										// again.
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
								// status is read from the object fetched above, before the updates
								// just made.
								CacheItem.CacheState status = cacheItem.state;
								// When auto-download is allowed, queued items are downloaded
								// again. PLAYING or STREAMING items that are no longer the
								// service's current track become STOPPED.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									// Queued item needs to be downloaded
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!useCurrent || !matchesTrack)) {
									// Not the current item any more
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
							// Update status if this is the current item
							if (useCurrent && matchesTrack) {
								// The current track shows STREAMING or PLAYING while playing, and
								// PAUSED while paused; when stopped it keeps its state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// With no player service, only the file checks run, since no track can be
					// current.
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// Pinned, but file missing
									if (!(cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists())) {
										activity.audioCacheService.setItemFlag(url, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded status, check whether the file exists
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is passed on to onPostExecute.
			return updateUi;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground returns.
			Boolean updateUi = (Boolean) result;
			// Nothing is redrawn after a cancel or when no state changed.
			if (!isCancelled() && updateUi && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
