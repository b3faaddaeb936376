/*
 * Runs a playlist screen: a track list plus transport controls that drive a bound AudioService,
 * with AudioCacheService tracking per-track downloads and pins. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so service references
 * are only dependable between those two calls. The playlist is either built directly from resource
 * arrays in onCreate or produced by Audio144446_PlaylistManager after a LOAD or EXPAND intent. In
 * that second case it comes back as a broadcast, is read from the manager's static slot, and is
 * handed to the service through syncServicePlaylist. Commands reach the service as started-service
 * intents, and the screen follows the service's STATE_CHANGED and POSITION_CHANGED broadcasts plus
 * a one-second progress poll. Shuffle and repeat modes are stored in shared preferences and
 * applied to both the local and the service playlist.
 */
package com.welneto.bhagavatam.hindi;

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

public class Audio144446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
	private static boolean logEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * True from the moment info dialog 2 is shown until its OK button or a cancel. If it comes
	 * back true from the saved state, onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then
	 * replays the spinner once the refresh item can be found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed at
	 * most once, either in the service connection callback or in refreshPlaylistView, whichever
	 * runs with both a playlist and a service.
	 */
	private int autoPlayTrackIndex;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once
	 * playback has been considered, so a later reconnect or reload does not start playback again.
	 */
	private boolean autoPlayOnStart;
	private Playlist playlist;
	private CacheController playlistLoader;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the value from AppInfo.getNameResId and stays -1 until onCreate fills it. The share
	 * paths pass it to AppInfo.getName when no track text is available.
	 */
	int defaultListeningColor;
	private int toolbarSwatchColor;
	/**
	 * Together with pendingTrackIndex, this remembers a ringtone, notification or alarm request
	 * while permission dialogs and the settings screen are open. Codes 1, 2 and 3 map to sound
	 * types 1, 2 and 4, and -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode;
	private int pendingTrackIndex;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * Tint for active controls and text, assigned by applyThemeColors; inactiveColor is derived
	 * from it for the shuffle and repeat indicators in their off state.
	 */
	private int activeColor;
	private int inactiveColor;
	private boolean ringtoneEnabled;
	/**
	 * serviceBinding goes true as soon as bindService is called and is cleared only in onStop.
	 * Between those points it stops onStart and playTrackAt from binding a second time before
	 * onServiceConnected arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	private View trackInfoView;
	/**
	 * Flipped on every blink tick so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean labelVisible;
	/**
	 * A Handler built with no arguments attaches to the looper of the thread that constructs the
	 * activity. Dialog work is posted through it.
	 */
	private final Handler handler;
	private AudioService audioService;
	private ServiceConnection serviceConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Scroll offset of the info dialog's scroll view. It is saved while the dialog is up and
	 * reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six fields make up the contents of info dialog 2. They are filled by fillTrackInfo or
	 * the track-info callback, read by onPrepareDialog and carried through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and after a restore its presence makes onCreate load the playlist with a
	 * maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch reported code -3 or -1. isDifferentHtml compares
     * against it so a failing stream is not fetched again. It is volatile because the stream
     * callback writes it while the UI reads it.
     */
    volatile String lastBadHtml;
    private int displayRotation;
    /**
     * Background cache reconciliation pass, started after the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sets the starting field values and builds the two service connections, the blink runnable
     * and the progress poller. Those four objects are created once per activity instance and
     * reused across every bind and unbind.
     */
    public Audio144446()
	{
		defaultListeningColor = -1;
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = -536870913;
		inactiveColor = -536870913;
		ringtoneEnabled = false;
		serviceBound = false;
		serviceBinding = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuVisible = true;
		labelVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrackIndex = -1;
		// On connect, this takes the service reference, refreshes the controls, reconciles the
		// local and service playlists, and performs any pending autoplay.
		serviceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference to the service, so audioService can be null here
				// if that reference no longer resolves. The checks below test for null before
				// using it.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				serviceBound = true;
				refreshPlaybackUi();
				// Blinking starts when the service is paused on this playlist, so the elapsed time
				// flashes while paused.
				if(audioService != null
						&& isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused
						&& blinkTimer != null)
					blinkTimer.start();

				// If the service has no playlist or an empty one, it is given this screen's
				// playlist with start index 0 and autoplay turned off.
				if(null != playlist && null != audioService) {

					Playlist servicePlaylist = audioService.getPlaylist();
					if(null == servicePlaylist ||
							servicePlaylist.size() == 0) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

					} else if(playlist.isSamePlaylist(servicePlaylist)) {

						// For the same playlist, the service's instance is adopted, so the adapter
						// and the service share one object and show the same current index and
						// playback state.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(null != adapter)
							adapter.setPlaylist(servicePlaylist);
					}

					// An explicit track from the launch intent wins over plain autoplay. Both
					// flags are cleared so a later reconnect does not start playback again. Playback
					// starts only if the service is stopped, or paused on another playlist.
					boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
					if(autoPlayTrackIndex >= 0) {

						if(canAutoPlay)
							playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayOnStart = false;

					} else if(autoPlayOnStart) {

						if(canAutoPlay)
							playTrackAt(0);
						autoPlayOnStart = false;
					}
				}
				// The indicators are redrawn from the stored preferences, which take priority over
				// the playlist or service values in loadShuffleMode and loadRepeatMode.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}

		};
		// On connect, this picks the cache file, merges the screen's own cache file into the
		// selection, then starts the sync task.
		cacheServiceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio144446_cache.dat");
				// The sync task starts only after both cache calls above, so it reads the state
				// left by the merge. It is given the activity explicitly through its owner field.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio144446.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				playlistLoader = null;
			}

		};
		// Each tick alternates the elapsed-time label. Starting from labelVisible false, the first
		// tick hides it and sets the flag true, and the next tick shows it again.
		blinkTimer = new BlinkController(new Runnable() {

			@Override
			public final void run() {
				if(currentTimeView != null) {
					TextView textview = currentTimeView;
					int vis = (labelVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
					textview.setVisibility(vis);
					labelVisible = !labelVisible;
				}
			}
		});
		// Polls the service position and reposts itself after 1000 ms while the service reports
		// playing. The chain ends when playback stops, or when audioService or seekBar is null;
		// onStop sets seekBar to null.
		progressUpdater = new Runnable() {

			@Override
			public final void run() {

				if(audioService == null || seekBar == null)
					return;
				int position = audioService.getCurrentPosition();

				String string;
				// A position of -1 means the service has none. The bar is still given -1, which
				// ProgressBar clamps to its minimum, and the label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					string = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					string = "0:00";
				}
				setCurrentTimeText(string);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}

		};
	}

	/**
	 * Builds the text that goes into the listening_to string. For title "A", no artist, album "B"
	 * and year "1999", the result is "A (B, 1999)". A remote item gets a space and its URI
	 * appended, and an item with no title falls back to its URI alone.
	 */
	private String describeTrack(AudioItem audioitem)
	{
		String description = "";
		if(audioitem != null)
		{
			String title = audioitem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if(hasTitle)
			{
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only if at least one of artist, album or year is
				// non-empty, with the parts joined by ", " in that order.
				if(hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if(hasArtist)
					{
						title = title + artist;
						if(hasAlbum)
							title = title + ", " + album;
						if(hasYear)
							title = title + ", " + year;
					} else
					if(hasAlbum)
					{
						title = title + album;
						if(hasYear)
							title = title + ", " + year;
					} else
					if(hasYear)
						title = title + year;
					title = title + ")";
				}
				if(audioitem.isRemote())
				{
					if(title.length() > 0)
						title = title + " ";
					title = title + audioitem.uri;
				}
				description = title;
			} else
			{
				// Without a title, the URI is used bare; if it is also empty, or the item is null,
				// the description stays "" and only the listening_to wording remains.
				String url = audioitem.uri;
				if(url != null && url.length() > 0)
					description = audioitem.uri;
			}
		}
		return getString(com.welneto.bhagavatam.hindi.R.string.listening_to, description);
	}

	/**
	 * i is request code 1, 2 or 3 and j is the track index. Both are stored first, because the
	 * rationale dialog and onRequestPermissionsResult finish the request later using those fields.
	 */
	private void requestStorageThenSet(int i, int j) {

		permissionRequestCode = i;
		pendingTrackIndex = j;
		// A result other than PERMISSION_GRANTED means storage access has not been granted yet.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, a confirm dialog comes first. OK requests the permission
			// with the stored code, while Cancel, another button or dismissal clears the pending
			// pair.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(com.welneto.bhagavatam.hindi.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio144446.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, permissionRequestCode);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
				return;
			}
			// This is a direct request. The pending pair stays set until
			// onRequestPermissionsResult reads it and clears it.
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, i);
			return;
		}

		// Permission is already held, so the sound is set at once. Code 3 maps to sound type 4,
		// which getSoundTypeName treats as the alarm sound.
		switch(i)
		{
		case 1:
			setRingtoneOrSound(j, 1);
			break;

		case 2:
			setRingtoneOrSound(j, 2);
			break;

		case 3:
			setRingtoneOrSound(j, 4);
			break;

		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Looks the view up lazily and keeps it. If the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.welneto.bhagavatam.hindi.R.string.Audio144446_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.welneto.bhagavatam.hindi.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// A primary of -1 leaves the control bar background alone. The accent is still passed on,
		// and applyThemeColors treats -1 as "use the theme's text color".
		if(primary != -1)
		{
			toolbarSwatchColor = primary;
			int layoutId = com.welneto.bhagavatam.hindi.R.id.music_controls;
			LinearLayout musiclayout = (LinearLayout)findViewById(layoutId);
			if(musiclayout != null)
				musiclayout.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColors(accent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.welneto.bhagavatam.hindi.R.layout.audio_main);
	}

	/**
	 * Moves the playlist's current index before anything else. If the adapter has no item at i,
	 * the method returns with that index already moved and sends nothing to the service.
	 */
	private void playTrackAt(int i)
	{
		if(playlist != null)
			playlist.setCurrentIndex(i);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		Object obj = null;
		if(null != adapter)
			obj = adapter.getItem(i);

		if(obj == null) {
			return;
		}

		// Nothing is sent until the service reference exists. The playlist is handed over first,
		// so the PLAY intent's TRACK_INDEX refers to this playlist.
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
			// service's now-playing text on its next run.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same PLAY intent, and
			// onServiceConnected refreshes the UI once the binding is made.
			if(!serviceBound)
			{
				serviceBinding = true;
				// serviceBinding is raised first so onStart does not bind a
				// second time while this bind is pending.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public final void onItemClick(int i)
	{
		// A negative position, such as the adapter's "no position", is ignored.
		if(i < 0)
			return;
		playTrackAt(i);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu contextmenu, int i)
	{
		// Each entry uses its group id for the action and its item id for the track index;
		// onContextItemSelected switches on the group and reads the index back from getItemId.
		if(playlist == null || !playlist.isValidIndex(i))
			return;
		AudioItem audioitem = playlist.getItem(i);
		if(audioitem != null)
		{
			contextmenu.setHeaderTitle(audioitem.title);
			contextmenu.add(6, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_track_info);
			// Groups 11 to 19 are offered as onContextItemSelected handles them: play now and
			// download for cacheable items that are not live, cancel and delete by the item's
			// cache state, pause and stop for the track the service is playing, replay for that
			// track or, with the cache service, any other.
			contextmenu.add(14, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_track);
			contextmenu.add(15, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_select_track);
			if(audioitem.isCacheable() && !audioitem.source.isLiveStream())
			{
				contextmenu.add(11, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_now);
				contextmenu.add(12, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_download);
			}
			if(audioCacheService != null)
			{
				// The cache entry for the URI is read directly, and the cancel entry appears only
				// while it is queued or downloading.
				CacheItem cacheitem = audioCacheService.getItem(audioitem.uri);
				if(cacheitem.state == CacheItem.CacheState.QUEUED || cacheitem.state == CacheItem.CacheState.DOWNLOADING)
					contextmenu.add(13, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_cancel_download);
			}
			// Delete is offered when the cache service is not bound, or when the item is pinned in
			// the cache.
			if(audioCacheService == null || audioCacheService.getItem(audioitem.uri).pinned)
				contextmenu.add(19, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_delete_track);
			boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
			if(currentTrack)
			{
				contextmenu.add(16, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_pause);
				contextmenu.add(17, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_stop);
			}
			if(audioService != null && (currentTrack || audioCacheService != null))
				contextmenu.add(18, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_replay);
		} else
		{
			contextmenu.setHeaderTitle(com.welneto.bhagavatam.hindi.R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio as well as the enabled flag. Notification, alarm
		// and share depend only on their flags.
		if(ringtoneEnabled && hasPhoneRadio())
			contextmenu.add(1, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_ringtone);
		if(notificationEnabled)
			contextmenu.add(2, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_notification_sound);
		if(alarmEnabled)
			contextmenu.add(3, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_alarm_sound);
		if(shareEnabled)
			contextmenu.add(4, i, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_share);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.SAVE", null, this, Audio144446_PlaylistManager.class);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144446_playlist.json");
		// The playlist reaches the manager through its static slot rather than through the intent.
		// The intent carries only the action and the file name.
		Audio144446_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A fresh, empty,
	 * expander-built playlist with the current modes goes into the static slot first. The result
	 * comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void launchPlaylistManager()
	{
		Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144446_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.name = "Audio144446/playlist_607591_492409_144446";
		playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistexpander.shuffleMode = loadShuffleMode();
		playlistexpander.repeatMode = loadRepeatMode();
		playlistexpander.playlistId = getClass().getName();
		Audio144446_PlaylistManager.setLoadedPlaylist(playlistexpander.build());
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID", com.welneto.bhagavatam.hindi.R.array.Audio144446_track_files);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID", com.welneto.bhagavatam.hindi.R.array.Audio144446_track_titles);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.welneto.bhagavatam.hindi.R.array.Audio144446_track_descriptions);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.welneto.bhagavatam.hindi.R.array.Audio144446_track_types);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144446_playlist.json");
		// The manager is also asked to save after expanding, so the rebuilt list is written to the
		// same JSON file that LOAD reads.
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner; the EXPANDED or ERROR broadcast hides it again.
		showRefreshItem();
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated before the view lookup, so the text survives in the saved state
		// even when no title view exists.
		statusText = s;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(s);
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent)
	{
		// Code 50 is the return from the write-settings screen opened in requestSettingsThenSet.
		// The result code is ignored and canWriteSettings is asked directly; if allowed, the
		// storage-permission step continues with the stored pair, otherwise the pair is cleared.
		if(i == 50)
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestStorageThenSet(permissionRequestCode, pendingTrackIndex);
			} else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		int i = view.getId();
		// Play hands the playlist to the service and starts at the playlist's current index, or at
		// 0 when there is no playlist. Nothing happens before the service is bound.
		if(i == com.welneto.bhagavatam.hindi.R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int j = 0;
				if(playlist != null)
					j = playlist.getCurrentIndex();
				intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", j);
				intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.prev)
		{
			// Previous and next go through the service only when it holds this playlist. Otherwise
			// only the local current index moves and the list is redrawn, and no playback starts.
			if(isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else
			if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else
			if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
				if(adapter1 != null)
					adapter1.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the button switches it to
			// SEQUENTIAL.
			Playlist.ShuffleMode shufflemode = loadShuffleMode();
			if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.welneto.bhagavatam.hindi.R.string.audio_shuffle_is_on));
			} else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.welneto.bhagavatam.hindi.R.string.audio_shuffle_is_off));
			}
		} else
		if(i == com.welneto.bhagavatam.hindi.R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatmode = loadRepeatMode();
			// Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
			// with a toast naming the new mode.
			switch(repeatmode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.welneto.bhagavatam.hindi.R.string.repeating_current_song));
				break;

			case ONE_TRACK: 
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.welneto.bhagavatam.hindi.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS: 
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.welneto.bhagavatam.hindi.R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		int i = menuitem.getItemId();
		// An item id of -1 carries no track index, so the menu item goes to the superclass.
		if(i == -1)
			return super.onContextItemSelected(menuitem);
		switch(menuitem.getGroupId())
		{

		case 1:
			// On Android M and later, the system write-settings grant is needed first, then
			// storage permission. Without the write-settings grant, the settings screen is shown
			// and the flow resumes in onActivityResult.
			if(ringtoneEnabled)
			{
				if(canWriteSettings())
					requestStorageThenSet(1, i);
				else
					requestSettingsThenSet(1, i);
			}
			break;

		case 2:
			if(notificationEnabled)
			{
				if(canWriteSettings())
					requestStorageThenSet(2, i);
				else
					requestSettingsThenSet(2, i);
			}
			break;

		case 3:
			if(alarmEnabled)
			{
				if(canWriteSettings())
					requestStorageThenSet(3, i);
				else
					requestSettingsThenSet(3, i);
			}
			break;

		case 4:
			if(shareEnabled)
			{
				// The share text comes from describeTrack for the chosen track. A missing playlist
				// or item shows a toast instead, and no intent is sent.
				Intent intent = null;
				String messageText;
				int messageId = 0;
				if(playlist != null)
				{
					AudioItem audioitem = playlist.getItem(i);
					if(audioitem != null)
					{
						messageText = describeTrack(audioitem);
						if(messageText.length() == 0)
							messageText = getString(com.welneto.bhagavatam.hindi.R.string.listening_to, AppInfo.getName(this, defaultListeningColor));
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", messageText);
					} else
					{
						messageId = com.welneto.bhagavatam.hindi.R.string.error_could_not_get_selected_item;
					}
				} else
				{
					messageId = com.welneto.bhagavatam.hindi.R.string.error_no_playlist;
				}
				if(messageId != 0)
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				if(intent != null)
					startActivity(intent);
			}
			break;

		case 6:
			if(playlist != null)
			{
				AudioItem audioitem = playlist.getItem(i);
				if(audioitem != null)
				{
					audioitem.source.isLiveStream();
					// The item is stored and progress dialog 3 is shown; onPrepareDialog for id 3
					// is what starts the actual info fetch.
					pendingTrackItem = audioitem;
					showDialog(3);
				}
			}
			break;

		case 11:
			if(playlist != null)
			{
				AudioItem audioitem = playlist.getItem(i);
				if(audioitem != null && audioitem.isCacheable() && !audioitem.source.isLiveStream())
				{
					// Play now builds a PLAY intent for the chosen track and wraps it in a
					// PendingIntent, which the download request carries as AUTOPLAY_INTENT. Each
					// PendingIntent takes its own RequestCodes.next() value, so the two created
					// here do not replace each other.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioitem.title;
					Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
					if(currentPlaylist != null)
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX", Audio144446_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
						playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
					// A second PendingIntent is packed into the PLAY intent as
					// PLAYLIST_LOAD_INTENT; it wraps the manager's load intent for the saved
					// playlist file.
					Intent loadIntent = Audio144446_PlaylistManager.createLoadIntent(this, "Audio144446_playlist.json");
					playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(playPendingIntent != null)
					{
						// A bound cache service is called directly. Otherwise the cache service is
						// started with a DOWNLOAD intent that carries the same URI, autoplay flag
						// and PendingIntent.
						if(audioCacheService != null)
						{
							audioCacheService.download(audioitem.uri, false, true, playPendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioitem.uri);
							downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else
					{
						Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// If the PendingIntent cannot be created, the user gets a toast and the
						// event still counts as handled.
						return true;
					}
				}
			}
			break;

		case 12:
			if(playlist != null)
			{
				AudioItem audioitem = playlist.getItem(i);
				// A plain download, without autoplay, is allowed only for cacheable items that are
				// not live streams, the same rule the menu uses.
				if(audioitem != null && audioitem.isCacheable() && !audioitem.source.isLiveStream())
					if(audioCacheService != null)
					{
						audioCacheService.downloadItem(audioitem.uri);
					} else
					{
						Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioitem.uri);
						downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback as there is
			// for download and delete.
			if(playlist != null && audioCacheService != null)
			{
				AudioItem audioitem = playlist.getItem(i);
				if(audioitem != null)
					audioCacheService.cancelDownload(audioitem.uri);
			}
			break;

		case 14:
		case 15:
			// Play track and select track take the same path.
			playTrackAt(i);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			if(audioService != null && playlist != null)
			{
				boolean currentTrack;
				// The menu may be stale by now, so the track is checked again before pausing or
				// stopping, and the command is sent only if the track is still current in the
				// service.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					currentTrack = true;
				} else
				{
					currentTrack = false;
				}
				if(currentTrack)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

		case 17:
			if(audioService != null && playlist != null)
			{
				boolean currentTrack;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					currentTrack = true;
				} else
				{
					currentTrack = false;
				}
				if(currentTrack)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

		case 18:
			if(audioService != null && playlist != null)
			{
				// Replay of the current track seeks the service to 0 and resets the stored cache
				// progress. For any other track only the stored progress is reset, which needs the
				// cache service.
				boolean changed = false;
				boolean currentTrack;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
				{
					currentTrack = true;
				} else
				{
					currentTrack = false;
				}
				if(currentTrack)
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUrl(i), 0);
					changed = true;
				} else
				if(audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUrl(i), 0);
					changed = true;
				}
				if(changed)
				{
					RecyclerView.Adapter recycleadapter = recyclerView.getAdapter();
					if(recycleadapter != null)
						recycleadapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			if(playlist != null)
			{
				AudioItem audioitem = playlist.getItem(i);
				if(audioitem != null)
				{
					// Deleting works with or without the binding, falling back to a DELETE intent
					// to the cache service.
					if(audioCacheService != null)
					{
						audioCacheService.deleteItem(audioitem.uri);
					} else
					{
						Intent deleteIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioitem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before any receiver is registered, since onStart and onStop use it for all three
		// receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.welneto.bhagavatam.hindi.R.string.Audio144446_activity_title);
		// The controls come from a ViewStub. setInflatedId(NO_ID) keeps the inflated layout's
		// own view ids, which the findViewById calls below rely on.
		ViewStub controlsStub = (ViewStub)findViewById(com.welneto.bhagavatam.hindi.R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(com.welneto.bhagavatam.hindi.R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if(view == null)
				controlsStub.setVisibility(View.GONE);
		}
		// The buttons are looked up after the stub is inflated, because they exist only in the
		// inflated control layout.
		if(playButton == null)
			playButton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.prev);
		if(imagebutton != null)
			imagebutton.setOnClickListener(this);
		ImageButton imagebutton1 = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.next);
		if(imagebutton1 != null)
			imagebutton1.setOnClickListener(this);
		ImageButton imagebutton2 = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
		if(imagebutton2 != null)
			imagebutton2.setOnClickListener(this);
		ImageButton imagebutton3 = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
		if(imagebutton3 != null)
			imagebutton3.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(com.welneto.bhagavatam.hindi.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled only once per instance; the -1 check keeps an earlier value.
		if(defaultListeningColor == -1)
			defaultListeningColor = AppInfo.getNameResId(this);
		boolean trackInfoTaskExisted = false;
		if(savedInstanceState != null)
		{
			// Track-info dialog state and flags are restored before the playlist decision below,
			// because showingTrackInfo and a pending info item change the load's maximum age.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
				trackInfoTaskExisted = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
                setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a rotation (saved state present) or a launch from a notification gives
        // false; only a plain first launch can autoplay.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the manager is not loading already, an expandable playlist is requested through LOAD,
        // and a fixed one is built here synchronously from the resource arrays.
        if(!Audio144446_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_types, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, so a saved
                // playlist up to a day old is accepted. It drops to 0 when track info is being
                // restored.
                long l = 86400000L;
                if(showingTrackInfo || trackInfoTaskExisted)
                    l = 0L;
                Intent intent2 = new Intent("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.action.LOAD", null, this, Audio144446_PlaylistManager.class);
                intent2.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144446_playlist.json");
                intent2.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
                startService(intent2);
            } else
            {
                // The expander reads the four parallel resource arrays. The playlist takes the
                // stored shuffle and repeat modes and the class name as its id, which the
                // isSamePlaylist checks depend on.
                Playlist.PlaylistExpander playlistexpander1 = new Playlist.PlaylistExpander(this);
                playlistexpander1.name = "Audio144446/playlist_607591_492409_144446";
                playlistexpander1 = playlistexpander1.expand(this, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_files, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_titles, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_descriptions, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_types);
                playlistexpander1.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistexpander1.shuffleMode = loadShuffleMode();
                playlistexpander1.repeatMode = loadRepeatMode();
                playlistexpander1.playlistId = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistView();
            }
        } else
        {
            // While the manager is loading, a restore keeps the saved flags. A fresh start
            // recomputes them, and the spinner is shown if an expansion is under way.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_types, com.welneto.bhagavatam.hindi.R.array.Audio144446_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio144446_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.welneto.bhagavatam.hindi.R.id.contentAdLayout);
        AdManager.loadAds();
        // The current rotation is recorded from the default display.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

	@Override
    protected Dialog onCreateDialog(int i)
	{
		switch(i)
		{
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(com.welneto.bhagavatam.hindi.R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(com.welneto.bhagavatam.hindi.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int j)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;
				}

			}).create();

		case 3:
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) creates a fresh one.
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(com.welneto.bhagavatam.hindi.R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}

			});
			return progressdialog;
		}
		return super.onCreateDialog(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.welneto.bhagavatam.hindi.R.menu.audio_list_options_menu, menu);
		// When visible, share is always shown as an action with its own icon; otherwise the item
		// is removed from the inflated menu.
		if(shareMenuVisible)
		{
			MenuItem menuitem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(com.welneto.bhagavatam.hindi.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.welneto.bhagavatam.hindi.R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A spinner that was asked
		// for before the menu existed starts now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.refresh);
			if(startProgressWhenReady)
				showRefreshItem();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.welneto.bhagavatam.hindi.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(com.welneto.bhagavatam.hindi.R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the info task here stops further fetch work after the activity is gone.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean handled;
		switch(menuitem.getItemId())
		{
		case com.welneto.bhagavatam.hindi.R.id.goto_current_track:
			Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case com.welneto.bhagavatam.hindi.R.id.refresh:
			// The list position and playback state are saved before the manager rebuilds the
			// playlist.
			savePlaybackState();
			launchPlaylistManager();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case com.welneto.bhagavatam.hindi.R.id.repeat_mode_all:
			// Without a playlist the repeat items are not handled and go to the superclass.
			if(playlist != null)
			{
				Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatmode1, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.welneto.bhagavatam.hindi.R.id.repeat_mode_off:
			if(playlist != null)
			{
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatmode, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.welneto.bhagavatam.hindi.R.id.repeat_mode_single:
			if(playlist != null)
			{
				Playlist.RepeatMode repeatmode2 = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatmode2, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.welneto.bhagavatam.hindi.R.id.share:
			String shareText = "";
			// Share text is chosen in order: the service's now-playing text (skipped if it equals
			// no_track) plus the URI for remote items, then the current playlist item, then the
			// app name.
			if(audioService != null && audioService.hasTrack())
			{
				String s = audioService.getNowPlayingText();
				if(s != null && s.length() > 0 && !s.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track)))
					shareText = getString(com.welneto.bhagavatam.hindi.R.string.listening_to, s);
				AudioItem audioitem = audioService.getCurrentItem();
				if(audioitem != null && audioitem.isRemote())
				{
					if(shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + audioitem.uri;
				}
			} else
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if(shareText.length() == 0)
				shareText = getString(com.welneto.bhagavatam.hindi.R.string.listening_to, AppInfo.getName(this, defaultListeningColor));
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;

		case com.welneto.bhagavatam.hindi.R.id.shuffle_mode_off:
			// The shuffle items change the mode but still report unhandled, so the superclass also
			// sees them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case com.welneto.bhagavatam.hindi.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case com.welneto.bhagavatam.hindi.R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if(!handled)
			return super.onOptionsItemSelected(menuitem);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are written on every pause, so
		// refreshPlaylistView can restore the list position later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		if(i == 2)
		{
			// For each optional field, visibility 0 (VISIBLE) shows the heading, divider and text
			// when the value is non-empty, and 8 (GONE) hides all three.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textview = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.title_text);
				if(textview != null)
				{
					String s;
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						s = trackInfoTitle;
					} else
					{
						s = getString(com.welneto.bhagavatam.hindi.R.string.track_has_no_title);
					}
					textview.setText(s);
				}
				View view = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_heading);
				View view1 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_line);
				TextView textview1 = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_text);
				int j;
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					j = 0;
				} else
				{
					j = 8;
				}
				if(view != null)
					view.setVisibility(j);
				if(view1 != null)
					view1.setVisibility(j);
				if(textview1 != null)
				{
					if(j == 0)
						textview1.setText(trackInfoArtist);
					textview1.setVisibility(j);
				}
				View view2 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_heading);
				View view3 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_line);
				TextView textview2 = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_text);
				int k;
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					k = 0;
				} else
				{
					k = 8;
				}
				if(view2 != null)
					view2.setVisibility(k);
				if(view3 != null)
					view3.setVisibility(k);
				if(textview2 != null)
				{
					if(k == 0)
						textview2.setText(trackInfoAlbum);
					textview2.setVisibility(k);
				}
				View view4 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_heading);
				View view5 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_line);
				TextView textview3 = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_text);
				int l;
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					l = 0;
				} else
				{
					l = 8;
				}
				if(view4 != null)
					view4.setVisibility(l);
				if(view5 != null)
					view5.setVisibility(l);
				if(textview3 != null)
				{
					if(l == 0)
						textview3.setText(trackInfoYear);
					textview3.setVisibility(l);
				}
				View view6 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_heading);
				View view7 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_line);
				TextView textview4 = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_text);
				int i1;
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					i1 = 0;
				} else
				{
					i1 = 8;
				}
				if(view6 != null)
					view6.setVisibility(i1);
				if(view7 != null)
					view7.setVisibility(i1);
				if(textview4 != null)
				{
					if(i1 == 0)
						textview4.setText(trackInfoShoutcast);
					textview4.setVisibility(i1);
				}
				View view8 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_heading);
				View view9 = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_line);
				TextView textview5 = (TextView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_text);
				int j1;
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					j1 = 0;
				} else
				{
					j1 = 8;
				}
				if(view8 != null)
					view8.setVisibility(j1);
				if(view9 != null)
					view9.setVisibility(j1);
				if(textview5 != null)
				{
					if(j1 == 0)
						textview5.setText(trackInfoDescription);
					textview5.setVisibility(j1);
					if(j1 == 0)
					{
						// The scroll offset is applied in a posted runnable, after the dialog has
						// laid out its text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable() {

								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
					}
				}
			}
		} else
		if(i == 3)
		{
			// Dialog 3 starts the fetch that fits the item. Live streams use StreamInfoTask,
			// assets use AssetInfoTask, and everything else uses FileInfoTask. If no item is
			// pending, a runnable removes the dialog and shows an error toast.
			final AudioItem audioitem = pendingTrackItem;
			if(audioitem != null)
			{
				// A live stream whose URI equals lastBadHtml is not fetched again; its dialog
				// shows empty metadata straight away.
				if(audioitem.source.isLiveStream())
				{
					if(isDifferentHtml(audioitem.uri))
					{
						pendingTrackItem = audioitem;
						Audio144446OnStreamInfoCallback streamCallback = new Audio144446OnStreamInfoCallback(this, audioitem);
						StreamInfoTask streaminfotask = new StreamInfoTask(streamCallback);
						trackInfoTask = streaminfotask;
						streaminfotask.execute(new String[] {
							audioitem.uri
						});
						return;
					}
					showTrackInfo(audioitem, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = audioitem;
                Audio144446OnTrackInfoCallback trackCallback = new Audio144446OnTrackInfoCallback(this, audioitem);
				if(audioitem.isAsset())
				{
					AssetInfoTask assetinfotask = new AssetInfoTask(trackCallback);
					trackInfoTask = assetinfotask;
					try
					{
						String url = audioitem.uri;
						String folder = playlist.folder;
						// Asset paths are relative to the playlist folder. For folder "audio" and
						// URI "t.mp3" the asset opened is "audio/t.mp3", and an empty or null
						// folder uses the URI alone.
						String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetinfotask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(s)
						});
					}
					catch(IOException ioexception)
					{
						// If the asset cannot be opened, the task is dropped and the dialog is
						// posted with basic item info only.
						ioexception.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null)
						{
							handler.post(new Runnable() {

								@Override
								public final void run()
								{
									removeDialog(3);
									fillTrackInfo(audioitem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}
					return;
				}
				// Non-asset, non-stream items are read from their URI.
				FileInfoTask fileinfotask = new FileInfoTask(trackCallback);
				trackInfoTask = fileinfotask;
				fileinfotask.execute(new String[] {
					audioitem.uri
				});
			} else
			if(handler != null)
				handler.post(new TrackInfoResetRunnable(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu checks come from the stored preferences each time the menu is prepared, so
		// they follow changes made with the indicator buttons.
		MenuItem menuitem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode);
		if(menuitem != null)
		{
			SubMenu submenu = menuitem.getSubMenu();
			if(submenu != null)
			{
				MenuItem menuitem1;
				Playlist.ShuffleMode shufflemode = loadShuffleMode();
				if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuitem1 = submenu.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode_off);
				} else
				{
					menuitem1 = submenu.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode_on);
				}
				if(menuitem1 != null)
					menuitem1.setChecked(true);
			}
		}
		MenuItem menuitem2 = menu.findItem(com.welneto.bhagavatam.hindi.R.id.repeat_mode);
		if(menuitem2 != null)
		{
			SubMenu submenu1 = menuitem2.getSubMenu();
			if(submenu1 != null)
			{
				Playlist.RepeatMode repeatmode = loadRepeatMode();
				int i = com.welneto.bhagavatam.hindi.R.id.repeat_mode_off;
				switch(repeatmode)
				{
				case ONE_TRACK: 
					i = com.welneto.bhagavatam.hindi.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS: 
					i = com.welneto.bhagavatam.hindi.R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem menuitem3 = submenu1.findItem(i);
				if(menuitem3 != null)
					menuitem3.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[])
	{
		boolean flag;
		// An empty result array, as when the request is interrupted,
		// counts as denied.
		if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
		{
			flag = true;
		} else
		{
			flag = false;
		}
		// The codes match requestStorageThenSet: 1 sets the ringtone, 2 the notification sound,
		// and 3 the alarm, which is sound type 4. The track comes from pendingTrackIndex, stored
		// before the request.
		switch(i)
		{
		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;

		case 1:
			if(flag)
				setRingtoneOrSound(pendingTrackIndex, 1);
			break;

		case 2:
			if(flag)
				setRingtoneOrSound(pendingTrackIndex, 2);
			break;

		case 3:
			if(flag)
				setRingtoneOrSound(pendingTrackIndex, 4);
			break;
		}
		// The pending pair is cleared for every request code, granted or not.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads resume on restart only for an expandable playlist.
		if(playlistExpandable)
			AdManager.resume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
 	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up. Otherwise no
		// offset is saved, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(com.welneto.bhagavatam.hindi.R.id.scrollview);
			if(scrollview != null)
            {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reread on every start, so a preference change made elsewhere applies on return.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with PLAYER_TYPE 0, and serviceBinding is set before
		// bindService so playTrackAt does not bind again.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service has its own pair of flags, so the two bindings are tracked separately.
		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null, and onStop sets the fields back
		// to null, so each start/stop pair registers it once.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
		}
		// Runs before the service connects, so the controls first show the idle state;
		// onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if(playlistExpandable && !Audio144446_PlaylistManager.isSaving(this))
			savePlaylist();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when bound or binding matches each earlier bindService call; all flags
		// are then reset so the next onStart binds again.
		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			playlistLoader = null;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping seekBar ends the progressUpdater chain at its next run, and the title view is
		// looked up again later.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s1;
			String s;
			s = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if(!isPlayingCurrentPlaylist())
				return;
			if("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(s))
			{
				String state = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
				intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				// The state extra is converted with Enum.valueOf, which throws for a missing or
				// unknown name.
				switch(AudioService.PlaybackState.valueOf(state))
				{
				// While preparing, the time resets to 0:00 and stops blinking.
				case Preparing: 
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped: 
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(com.welneto.bhagavatam.hindi.R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is cleared unless it already shows no_track.
					if(statusText != null && !statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing: 
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// On pause, the elapsed time blinks.
				case Paused: 
					updatePlayPauseButtons(false);
					if(blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change, so the per-track indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				if("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(s))
				{
					if(seekBar != null)
					{
						int i = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					}
					return;
				}
				if("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
				{
					s1 = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes no_track. While the service is stopped and
					// the title is not already no_track, any incoming text is replaced by an empty
					// title.
					if(s1 == null || s1.length() == 0)
					{
						s1 = getString(com.welneto.bhagavatam.hindi.R.string.no_track);
					} else
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track)))
						s1 = "";
					setTrackTitle(s1);
					return;
				}
				// TRACK_CHANGED is received but changes nothing here. An ERROR broadcast puts its
				// message in the title.
				if(!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(s) && "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(s)) {
					String s2 = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
					if(s2 != null)
						setTrackTitle(s2);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s;
			s = intent.getAction();
			if("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
			{
				boolean flag1 = true;
				// The service keeps the new playlist only if it is bound and either has no
				// playlist or holds the same one, so playback of a different playlist is left
				// alone.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					flag1 = false;
				Playlist.RepeatMode repeatmode = loadRepeatMode();
				Playlist.ShuffleMode shufflemode = loadShuffleMode();
				Playlist loadedPlaylist = Audio144446_PlaylistManager.getLoadedPlaylist();
				// The loaded playlist takes the stored modes, then goes through
				// syncServicePlaylist to keep the service's current track. It is then drawn and
				// saved back to its file.
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if(flag1)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
							blinkTimer.start();
					}
				}
				return;
			}
			// When nothing could be loaded, the playlist is rebuilt from the resource arrays
			// instead.
			if("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
			{
				launchPlaylistManager();
				return;
			}
			if("com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
			{
				boolean flag;
				// This uses the same service rule as a load, but the result is not saved here,
				// because the expand request itself asked for saving, and the spinner is hidden.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					flag = false;
				} else
				{
					flag = true;
				}
				Playlist.RepeatMode repeatmode2 = loadRepeatMode();
				Playlist.ShuffleMode shufflemode2 = loadShuffleMode();
				Playlist expandedPlaylist = Audio144446_PlaylistManager.getLoadedPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatmode2;
					playlist.shuffleMode = shufflemode2;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if(flag)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only ERROR broadcasts with a status extra are examined, and only ERROR_EXPANDING
			// hides the spinner.
			if(!"com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
					&& "com.welneto.bhagavatam.hindi.Audio144446.PlaylistManager.broadcast.ERROR".equals(s))
			{
				String s1 = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
				if(s1 != null)
				{
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s1);
					switch(playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						return;

					default:
						return;
                    }
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs off the main thread, reconciling each playlist entry's cache record with the files on
	 * disk and with the service's playback. It returns a Boolean saying whether any record
	 * changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio144446 owner;

		@Override
		protected final Object doInBackground(Object aobj[])
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean flag = false;
			if(ownerPlaylist != null && owner.audioCacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadAllowed();
                if(owner.audioService != null) {

                    boolean isCurrentPlaylist = ownerPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside the service's playlist an empty item stands in, so no entry matches
                    // as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = ownerPlaylist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = ownerPlaylist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String url = audioitem.uri;
                        boolean isCurrentItem = audioitem.isSameAs(currentItem);
                        if(owner.audioCacheService.hasItem(url)) {

                            CacheItem cacheitem = owner.audioCacheService.getItem(url);
                            // A pinned entry is unpinned when caching is disabled or its file is
                            // gone.
                            if(cacheitem.pinned) {

                                if(!(cacheEnabled && owner.isCachedFileAvailable(cacheitem.fileName))) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    flag = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED) {

                                // An unpinned downloaded entry is pinned if its file exists;
                                // otherwise it is reset to NONE.
                                if(cacheEnabled && owner.isCachedFileAvailable(cacheitem.fileName))
                                    owner.audioCacheService.setItemFlag(url, true);
                                else
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                flag = true;
                            }
                            // The state comes from the record read before the updates above, so a
                            // reset to NONE in this pass does not affect the checks below.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            if(autoDownload && cachestate == CacheItem.CacheState.QUEUED) {

                                if(audioitem.isCacheable() && !audioitem.source.isLiveStream())
                                    owner.audioCacheService.downloadItem(audioitem.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current item is changed to STOPPED.
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // Only the service's current item gets the live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and nothing otherwise.
                        if(!isCurrentPlaylist || !isCurrentItem)
                            continue;
                        if(owner.audioService.isPlaying()) {
                            if(owner.audioService.isStreaming())
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                        } else {
                            if(!owner.audioService.isPaused())
                                continue;
                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        flag = true;
                    }
                } else {

                    // Without the audio service, only the pin and file checks run.
                    int count = ownerPlaylist.size();
                    for(int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioitem3 = ownerPlaylist.getItem(k);
                        if(audioitem3 == null)
                            continue;
                        String s1 = audioitem3.uri;
                        if(owner.audioCacheService.hasItem(s1)) {

                            CacheItem cacheitem1 = owner.audioCacheService.getItem(s1);
                            if(cacheitem1.pinned) {

                                if(cacheEnabled && owner.isCachedFileAvailable(cacheitem1.fileName))
                                    continue;
                                owner.audioCacheService.setItemFlag(s1, false);
                            } else {

                                if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(cacheEnabled && owner.isCachedFileAvailable(cacheitem1.fileName))
                                    owner.audioCacheService.setItemFlag(s1, true);
                                else
                                    owner.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                            }
                            flag = true;
                        }
                    }
                }
            }
            return flag;
        }

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean boolean1 = (Boolean)obj;
			// A cancelled task skips the redraw even if the background pass changed records.
			if(!isCancelled() && boolean1.booleanValue()) {

                if(owner.recyclerView != null) {

                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A null or empty name counts as unavailable, without touching the file system.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping its current track where the service playlist matches.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist is identical to this screen's, the index search is
				// skipped and only the playback state is copied. A playlist that is a different
				// list entirely is not handed over.
				if(!servicePlaylist.isIdentical(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the current item is looked up in the new list by
					// item and then by URI. For example, an item at index 3 in the old list and
					// index 5 in the new one gives 5.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so the rows show the right
				// state after a reload.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    private void savePlaybackState() {

        if(layoutManager == null)
            return;
        // The first fully visible row is stored, or 0 when none is, and refreshPlaylistView
        // scrolls back to it.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        int j = i;
        if(i == -1)
            j = 0;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", j);
                if(playlist != null)
                {
                    String playstatString = playlist.playbackState.name();
                    editor.putString("playerState", playstatString);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // on.
                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;
		// The adapter is created once; later calls only swap its playlist.
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, com.welneto.bhagavatam.hindi.R.layout.audio_list_row_audio144446);
			recyclerView.setAdapter(newAdapter);
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if(sharedpreferences != null)
		{
			int i = sharedpreferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		if(playlist != null && audioService != null)
		{
			// An explicit index from the launch is tried first and cleared whether or not it
			// played; otherwise plain autoplay starts at track 0.
			if(autoPlayTrackIndex >= 0)
			{
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist. Playback of this same playlist is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !flag)
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else
			{
				// Without pending autoplay the method ends here, before the flag is cleared.
				if(!autoPlayOnStart)
					return;
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !flag)
					playTrackAt(0);
			}
			autoPlayOnStart = false;
		}
	}

	private void applyThemeColors(int i)
	{
		// With -1 the tint is the primary text color of the toolbar theme. If that theme attribute
		// cannot be resolved, activeColor keeps its previous value.
		if(i == -1)
		{
			int j = ThemeUtils.resolveResourceId(this, com.welneto.bhagavatam.hindi.R.attr.toolbar_theme);
			if(j != 0)
			{
				i = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, j));
				activeColor = i;
			}
		} else
		{
			activeColor = i;
		}
		inactiveColor = activeColor;
		int k = ThemeUtils.resolveResourceId(this, com.welneto.bhagavatam.hindi.R.attr.toolbar_theme);
		if(k != 0)
		{
			// The inactive tint is the theme's secondary text color derived from the active one;
			// without a toolbar theme it equals activeColor.
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), activeColor);
		}
		ImageView imageview = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.play);
		if(imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
		if(imageview1 != null)
			imageview1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.track_title);
		if(textview != null)
			textview.setTextColor(activeColor);
		TextView textview1 = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.time_current);
		if(textview1 != null)
			textview1.setTextColor(activeColor);
		ImageView imageview2 = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.prev);
		if(imageview2 != null)
			imageview2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview3 = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.next);
		if(imageview3 != null)
			imageview3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview4 = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
		if(imageview4 != null)
			imageview4.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview5 = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
		if(imageview5 != null)
			imageview5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView textview2 = (TextView)findViewById(com.welneto.bhagavatam.hindi.R.id.time_total);
		if(textview2 != null)
			textview2.setTextColor(activeColor);
	}

	private SharedPreferences getAudioPreferences() {

		// A fixed preferences file name is used rather than the activity's own preferences, unlike
		// getPreferences in savePlaybackState.
		return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null)
		{
			String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw. The fallbacks
			// below run only when no preferences object is returned.
			result = Playlist.RepeatMode.valueOf(s);
		}
		if(result == null)
		{
			if(playlist != null) {

                return playlist.repeatMode;
            }
            if(audioService != null) {

                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null)
		{
			String s = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(s);
		}
		if(result == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {

		// A new mode is applied to the service, then the local playlist and the indicator, and is
		// stored last, so loadRepeatMode returns it from then on.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null) {

			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
			showToast(s);
	}

	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {

		// Turning shuffle on reshuffles the local playlist at once.
		if(playlist != null) {

			playlist.shuffleMode = shufflemode;
			if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
        if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
            servicePlaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is reshuffled only if its order differs from the local one.
				// When both are the same object, it has just been shuffled and is not shuffled
				// twice.
				if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
        }
        updateShuffleIndicator(shufflemode);
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null) {

			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
			showToast(s);
	}

	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// more toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView imageview = (ImageView)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
		if(imageview != null)
        {
			int color;
			// OFF and ALL_TRACKS use the same repeat icon and ONE_TRACK uses the repeat-one icon.
			// The tint after the switch sets OFF to the inactive color and the other two to the
			// active color.
			switch(repeatMode)
			{
			case OFF: 
				imageview.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.resolveColor(this, com.welneto.bhagavatam.hindi.R.attr.colorPrimary));
                color = activeColor;
				break;

			default:
				imageview.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
            }
			imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isDisplayed;
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows.
		if(isPlaying && isPlayingCurrentPlaylist())
			isDisplayed = true;
		else
			isDisplayed = false;
		if(playButton == null)
			playButton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.play);
		if(playButton != null) {

            int i;
            if(isDisplayed)
                i = View.GONE;
            else
                i = View.VISIBLE;
            playButton.setVisibility(i);
        }
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
		if(pauseButton != null) {

            int i;
            if(isDisplayed)
                i = View.VISIBLE;
            else
                i = View.GONE;
            pauseButton.setVisibility(i);
        }
	}

	private boolean isDifferentHtml(String s) {

		boolean flag1;
		// A null URI gives false, as does the URI stored in lastBadHtml; any other URI gives true.
		if(s != null && !s.equals(lastBadHtml)) {

            flag1 = true;
        } else {

            flag1 = false;
        }
        return flag1;
	}

	private void fillTrackInfo(AudioItem audioitem, StreamMetadata streamMetadata)
	{
		String s;
		// StreamMetadata.empty() is compared by identity, so only that shared instance counts as
		// no metadata.
		if(streamMetadata != null && streamMetadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes below the item title after two line separators.
			if(streamMetadata.getSongTitle().length() > 0)
				trackInfoTitle = audioitem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
			else
				trackInfoTitle = audioitem.title;
			// Any non-zero online value selects the online status string.
			int status = streamMetadata.online != 0 ? com.welneto.bhagavatam.hindi.R.string.metadata_status_online : com.welneto.bhagavatam.hindi.R.string.metadata_status_offline;
			s = new StringBuilder()
					.append(getString(status)).append(lineSeparator)
					.append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_current_listeners,
							Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))).append(lineSeparator)
					.append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_peak_listeners,
							Integer.valueOf(streamMetadata.peakListeners))).append(lineSeparator)
					.append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_max_listeners,
							Integer.valueOf(streamMetadata.maxListeners))).append(lineSeparator)
					.append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_bitrate,
							Integer.valueOf(streamMetadata.bitrate))).toString();
		} else
		{
			trackInfoTitle = audioitem.title;
			s = "";
		}
		trackInfoShoutcast = s;
		// Stream info has no artist, album or year, so those rows are cleared and hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	final void showTrackInfo(final AudioItem audioitem, final StreamMetadata streamMetadata) {

		// The task state is cleared at once, and the dialog change is posted to the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(audioitem, streamMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(audioitem.uri);
				}

			});
    }

	/**
	 * Static nested class, so the activity is held through the explicit owner field rather than an
	 * implicit outer reference.
	 */
	private static final class Audio144446OnStreamInfoCallback implements StreamInfoTask.DownloadListener
	{
		final Audio144446 owner;
		final AudioItem item;

		Audio144446OnStreamInfoCallback(final Audio144446 owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(final StreamMetadata streamMetadata)
		{
			owner.showTrackInfo(item, streamMetadata);
		}

		@Override
		public final void onError(final String lastBadHtml, final int n)
		{
			// Only codes -3 and -1 keep the failed URL in lastBadHtml. All other codes are ignored.
			if(n == -3 || n == -1)
			{
				owner.lastBadHtml = lastBadHtml;
			}
		}
	}

	private static final class Audio144446OnTrackInfoCallback implements InfoCallback
	{
		final Audio144446 owner;
		final AudioItem item;

		Audio144446OnTrackInfoCallback(final Audio144446 owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			// A null result leaves artist, album and year empty, so onPrepareDialog hides those
			// rows.
			if(trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	private static final class TrackInfoResetRunnable implements Runnable
	{
		final Audio144446 owner;

		TrackInfoResetRunnable(final Audio144446 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// Dismisses dialog 3 and shows a toast.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtoneOrSound(int i, int j)
	{
		// j is the sound type, 1, 2 or 4. Each failure shows a toast and returns: no mounted
		// external storage, no playlist, a bad index, a live stream, or a ringtone request on a
		// device without a phone radio.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null) {

					if(audioitem.source.isLiveStream())
					{
						Toast.makeText(this, getString(com.welneto.bhagavatam.hindi.R.string.unable_to_set_live_stream, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasPhoneRadio() && j == 1)
					{
						Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type go to SetRingtoneService, which
					// reports back with the RINGTONE_SET and ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", j);
					startService(intent);
					return;
                }
                Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
			}
			Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
        }
        Toast.makeText(this, getString(com.welneto.bhagavatam.hindi.R.string.unable_to_set_no_external_storage, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
    }

	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
		// A missing telephony service counts as having a radio.
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int i) {

		int j;
		// Every caller here passes 1, 2 or 4; any other value throws.
		switch(i)
		{
		case 1:
			j = com.welneto.bhagavatam.hindi.R.string.ringtone;
			break;

		case 2:
			j = com.welneto.bhagavatam.hindi.R.string.notification_sound;
			break;

		case 4:
			j = com.welneto.bhagavatam.hindi.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + i);
		}
		return getString(j);
	}

	private boolean canWriteSettings()
	{
		// Below Android M there is no write-settings grant to check, so it counts as allowed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {

		ImageButton imagebutton = (ImageButton)findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
		if(imagebutton != null) {

			int color;
			// SHUFFLE changes only the tint and keeps whatever icon the button already has.
			switch(shufflemode)
			{
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				imagebutton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	private void requestSettingsThenSet(int i, int j)
	{
		// The pair is stored first, so onActivityResult can continue after the settings screen
		// returns with code 50.
		permissionRequestCode = i;
		pendingTrackIndex = j;
		showConfirmDialog(getString(com.welneto.bhagavatam.hindi.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// OK opens the system write-settings screen for this package; any other
					// choice, or a cancel, clears the pending pair.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
					startActivityForResult(intent, 50);
					return;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
            }

            }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
            	permissionRequestCode = -1;
            	pendingTrackIndex = -1;
            }

        });
    }

	/**
	 * One listener serves both buttons and tells them apart by the which value it receives.
	 */
	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener,
			DialogInterface.OnCancelListener oncancellistener) {

		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private void showRefreshItem() {

        boolean flag = false;
        if(refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = true;
        }
        // If the refresh item is not there yet, the request is remembered so onCreateOptionsMenu
        // can start the spinner later.
        startProgressWhenReady = !flag;
    }

	/**
	 * Also clears any remembered request, so a later menu creation does not start the spinner.
	 */
	private void hideRefreshItem() {
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call, since onStop sets the field to null.
		seekBar = (SeekBar)findViewById(com.welneto.bhagavatam.hindi.R.id.seekbar);
		if(seekBar != null) {

			// The bar is enabled only while the service holds this playlist; in every other case
			// the controls reset to 0:00 with the no_track title.
			if(audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten from the service only when no title view is cached,
					// no status text exists yet, or the title shows no_track. This keeps an error
					// message from being overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track)))
					{
						String s = audioService.getNowPlayingText();
						setTrackTitle(s);
					}
					int i = audioService.getCurrentPosition();
					String s1;
					if(i != -1)
					{
						seekBar.setProgress(i);
						s1 = TimeFormatter.format(i);
					} else
					{
						seekBar.setProgress(0);
						s1 = "0:00";
					}
					setCurrentTimeText(s1);
					int j = audioService.getDuration();
					String s2;
					if(j != -1)
						s2 = TimeFormatter.format(j);
					else
						s2 = "0:00";
					setTotalTimeText(s2);
					// Polling starts only while playing; progressUpdater then reposts itself every
					// second.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
					{
						// Only user drags seek, and only while this playlist is the service's;
						// programmatic setProgress calls have fromUser false and are ignored.
						if(flag && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(i);
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.welneto.bhagavatam.hindi.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void stopBlinking()
	{
		// Stops the blinking (it runs while paused) and shows the label; only once the time
		// view has been found.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventName()
	{
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Assigned in the constructor and never replaced, so the null checks elsewhere always pass
	 * once construction is done.
	 */
	private BlinkController blinkTimer;
	private Runnable progressUpdater;
}
