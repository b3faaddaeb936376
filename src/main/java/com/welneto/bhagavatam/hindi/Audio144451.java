/*
 * Shows one audio playlist with transport controls, binding in onStart to AudioService for
 * playback and to AudioCacheService for downloads, and releasing both in onStop. The playlist is
 * either built directly from resource arrays or requested from the playlist manager service, which
 * answers with local broadcasts: loaded, not loaded (which triggers an expand), expanded, or an
 * error. When either service connects, or a playlist arrives, the activity's playlist is
 * reconciled with the service's, any pending auto-play is started, and a background task aligns
 * cache entries with the list. The seek bar, time texts, title and play/pause buttons are redrawn
 * from service queries and from state broadcasts. Track info and the ringtone, alarm and
 * notification sound actions run as multi-step flows whose progress is kept in fields, so they can
 * resume after dialogs, permission screens or recreation.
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
 * Implements the button click listener and both PlaylistAdapter callbacks, so refreshPlaylistView
 * can pass this same instance three times when it creates the adapter.
 */
public class Audio144451 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Obtained in onCreate; onStart registers all three receivers with it, so they get only
	 * broadcasts sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise. While it is
	 * null, showRefreshProgress can only record the request in refreshInProgress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources can be expanded by the playlist manager. It chooses the load
	 * path in onCreate and decides whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True means progress was requested before the refresh item existed. onCreateOptionsMenu
	 * replays it, and showRefreshProgress clears it once the item is expanded. The value is kept
	 * across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh action stays in the options menu; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Set in onCreate only for a fresh launch that did not come from the notification. It is
	 * cleared the first time a playlist and the service are both available, whether or not
	 * playback was started.
	 */
	private boolean autoPlayPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Phase of the blink toggle; true while the current time text is hidden.
	 */
	private boolean blinkHidden = false;
	// Toggles the current time text so that it blinks while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each call flips the current time text between visible and invisible. Until
		// setCurrentTimeText has looked the view up, it does nothing.
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkHidden)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkHidden = !blinkHidden;
			}
		}
	});
	private int toolbarColor;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread. Track info results and failures are posted
	 * through it, so dialogs are changed on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * While the service reports playing, it re-posts itself through the seek bar every 1000 ms, so
	 * it stops on its own after a pause or stop. refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position. The else branch still passes -1, which
					// ProgressBar clamps to its minimum of 0, and it shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Reconciles the activity's playlist with the one the service already holds, then starts any
	 * pending auto-play. Running this on every connect keeps a list loaded before binding from
	 * replacing an unrelated playlist that is playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is read from the binder's serviceReference and may come back null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before reconciling, so the controls reflect whatever the service
			// was already doing.
			refreshPlaybackUi();
			if (audioService != null) {
				// When reconnecting to a service that is paused on this playlist, the time text
				// resumes blinking as it did before.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					// When the service holds no tracks, it takes this playlist but does not start
					// playing it.
					if ((current == null) || (current.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else {
						// When the service already holds the same playlist, the activity adopts
						// the service's instance, so the list shows the service's current index
						// and shuffle order.
						if (playlist.isSamePlaylist(current)) {
							playlist = current;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(current);
						}
					}
					// An explicit AutoPlayTrack from the launch intent wins over autoPlayPending.
					// Both are cleared, so each can start playback only once. As in
					// refreshPlaylistView, playback starts only when the service is stopped or is
					// paused on another playlist.
					boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (canAutoPlay)
							playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (canAutoPlay)
							playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			// Indicators are drawn from the stored preferences, not from the reconciled playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

	};
	/**
	 * On connect it calls selectCache with the shared file and mergeAndDelete with this activity's
	 * own file, and only then starts the sync task, so the task works against the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio144451_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads everything through this field, so it must be set before
			// execute.
			cacheSyncTask.activity = Audio144451.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clears the cached state, as onStop does.
			cacheServiceState = null;
		}

	};
	/**
	 * serviceBinding is set when a bind is requested and is not cleared by the connection
	 * callback. onStart binds only when both flags are false, and onStop unbinds when either one
	 * is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Same pattern as serviceBound and serviceBinding, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * These flags gate context-menu entries and their handlers. As initialised, the ringtone,
	 * notification and alarm entries are hidden and the share entries are shown.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private CacheController cacheServiceState;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog should be shown. It is saved with the instance state, so
	 * the dialog is rebuilt after recreation; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The default colour until applyToolbarColors replaces normalColor and inactiveColor from the
	 * theme or the toolbar swatch.
	 */
	private int normalColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * One Toast is reused, so a quick run of messages replaces the text rather than queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private String statusText;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description. onSaveInstanceState reads it from the dialog,
	 * and onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;
	private Playlist playlist;
	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is cleared after
	 * the first attempt to use it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Stores the first completely visible row, the playback state name and the current track in
	 * activity-private preferences, written synchronously with commit. When no row is completely
	 * visible (-1, as in an empty list), 0 is stored, so refreshPlaylistView always scrolls to a
	 * valid start.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist itself goes through Audio144451_PlaylistManager.setCurrentPlaylist, and the
	 * intent carries only the SAVE action and the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.action.SAVE", null,
			Audio144451.this, Audio144451_PlaylistManager.class);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144451_playlist.json");
		Audio144451_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with this one, whatever
	 * its playback state.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A negative index from the adapter is ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id is the action, which is how
	 * onContextItemSelected decodes the choice. When the item cannot be fetched, the menu gets a
	 * generic header and only the entries allowed by the permission flags.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed) {
				if (hasTelephony())
					menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				if (item.isCacheable() && !item.source.isLiveStream()) {
					menu.add(MENU_GROUP_DOWNLOAD_STREAM, index, 0, R.string.audio_context_menu_play_now);
					menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				}
				// Cancel is offered only for a track whose cache entry is queued or downloading.
				if (audioCacheService != null) {
					CacheItem cacheItem = audioCacheService.getItem(item.uri);
					if ((cacheItem.state == CacheItem.CacheState.QUEUED) ||
						(cacheItem.state == CacheItem.CacheState.DOWNLOADING))
						menu.add(MENU_GROUP_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
				}
				// Delete is offered when the cache service is not bound, or when the cached copy
				// is pinned.
				if ((audioCacheService == null) || audioCacheService.getItem(item.uri).pinned)
					menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_track);
				menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play_track);
				menu.add(MENU_GROUP_RESUME, index, 0, R.string.audio_context_menu_select_track);
				// The play/pause and stop entries apply only to the track the service is currently
				// on in this same playlist.
				boolean currentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index);
				if (currentTrack) {
					menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_play_pause);
					menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
				}
				// Replay resets the current track through the service. When the cache service is
				// bound, it can also reset the stored progress of any other track.
				if ((audioService != null) && (currentTrack || (audioCacheService != null)))
					menu.add(MENU_GROUP_RESTART, index, 0, R.string.audio_context_menu_replay);
			}
		}
	}

	/**
	 * Menu item ids carry the track index and group ids carry the action, as set in
	 * onItemContextMenu; -1 is not a track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		if (i == -1)
			return super.onContextItemSelected(item);
		int type = item.getGroupId();
		// Actions the flags forbid fall out of the switch through break and reach the final return
		// true, so the selection is consumed without doing anything.
		switch (type) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Writing system settings is checked first; on Android M and later, the user
					// may be sent to the system screen, and onActivityResult continues the flow.
					if (!canWriteSettings())
						requestWriteSettingsAndSet(PERMISSION_REQUEST_ACTION_SET_RINGTONE, i);
					else
						setSoundWithPermission(PERMISSION_REQUEST_ACTION_SET_RINGTONE, i);
					return true;
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (!canWriteSettings())
						requestWriteSettingsAndSet(PERMISSION_REQUEST_ACTION_SET_ALARM, i);
					else
						setSoundWithPermission(PERMISSION_REQUEST_ACTION_SET_ALARM, i);
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {

					if (!canWriteSettings())
						requestWriteSettingsAndSet(PERMISSION_REQUEST_ACTION_SET_NOTIFICATION, i);
					else
						setSoundWithPermission(PERMISSION_REQUEST_ACTION_SET_NOTIFICATION, i);
					return true;
				}
				break;
			// The share text comes from describeTrack; when it is empty, the app name is used. If
			// no intent could be built, a toast explains why and the selection is still consumed.
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(i);
						if (selected != null) {
							String shareText = describeTrack(selected);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									AppInfo.getName(this, defaultArtistId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);

						}
						else {
							Toast.makeText(Audio144451.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio144451.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
						return true;
					}
				}
				break;
			// Only the item is recorded and the progress dialog shown; onPrepareDialog for that
			// dialog starts the actual load.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(i);
					if (selected != null) {
						selected.source.isLiveStream();
						pendingTrackInfoItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Builds a pending PLAY intent for the service and a pending LOAD intent for the saved
			// playlist, which travels inside it, and then asks the cache to download the track and
			// fire the play intent. Each PendingIntent gets a fresh request code from
			// RequestCodes.next(), so an earlier one with an equal intent is not reused or
			// overwritten.
			case MENU_GROUP_DOWNLOAD_STREAM:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(i);
					if ((selected != null) && selected.isCacheable() &&
						!selected.source.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = selected.title;
						Intent play = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null,
							Audio144451.this, AudioService.class);
						play.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", i);
						play.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
						if (current != null)
							play.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", current.id);
						play.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
							Audio144451_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							play.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
						Intent load = Audio144451_PlaylistManager.createLoadIntent(
							Audio144451.this, "Audio144451_playlist.json");
						int loadRequestCode = RequestCodes.next();
						PendingIntent pendingLoad = PendingIntent.getService(Audio144451.this,
							loadRequestCode, load, 0);
						play.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						PendingIntent pendingPlay = PendingIntent.getService(Audio144451.this,
							requestCode, play, 0);
						if (pendingPlay != null) {
							// A bound cache service is called directly. Otherwise the cache
							// service is started with a DOWNLOAD intent carrying the same URI and
							// the pending play intent.
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true, pendingPlay);
							}
							else {
								Intent download = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", selected.uri);
								download.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
								download.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(download);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(Audio144451.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Same download path as above, but without a play intent; when the service is not
			// bound, AUTOPLAY is false.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(i);
					if ((selected != null) && selected.isCacheable() &&
						!selected.source.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadItem(selected.uri);
						else {
							Intent download = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", selected.uri);
							download.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;

			// Deletes the cached copy, either directly or through a DELETE intent when the cache
			// service is not bound.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(i);
					if (selected != null) {
						if (audioCacheService != null)
							audioCacheService.deleteItem(selected.uri);
						else {
							Intent delete = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", selected.uri);
							startService(delete);
						}
					}
				}
				return true;

			// Cancelling needs a bound cache service; otherwise the selection is consumed without
			// effect.
			case MENU_GROUP_CANCEL:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selected = playlist.getItem(i);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				return true;

			// Play and select share one path through playTrackAt, which also sets the playlist's
			// current index.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrackAt(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// The pause intent goes through startService, and only when the chosen row is the
			// service's current track in this playlist. The startIndex and auto-play resets match
			// the other paths that hand control to the service.
			case MENU_GROUP_PAUSE:
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pause = new Intent(audioService.getPauseAction(), null,
						Audio144451.this, audioService.getClass());
					startService(pause);
				}
				return true;
			case MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stop = new Intent(audioService.getStopAction(), null,
						Audio144451.this, audioService.getClass());
					startService(stop);
				}
				return true;
			// For the current track, the service seeks to 0 and the cached progress is reset. For
			// another track, only the cached progress is reset, which needs the cache service. The
			// list is redrawn so the row's progress display updates.
			case MENU_GROUP_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(i)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUrl(i), 0);
						restarted = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(i), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * The nested helper classes use the literal values 2 and 3 for these dialogs, so the numbers
	 * must stay in step.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Filled by showTrackInfo or one of the callbacks, and rendered by onPrepareDialog; a null or
	 * empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Resolved in onCreate through AppInfo.getNameResId. It feeds the "listening to" fallback text
	 * when a share has nothing else to say.
	 */
	int defaultArtistId = -1;
	/**
	 * The item whose info is loading. It is saved as a Parcelable, so the progress dialog can
	 * restart the load after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * URI of a stream whose info request failed with code -3 or -1; isNewHtml then skips asking
	 * again. It is volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * With the managed dialog API, each id is created once and kept until removeDialog;
	 * onPrepareDialog refreshes the contents on every show.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Audio144451.this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows
				// and the scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
					new AlertDialog.Builder(Audio144451.this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						// Both OK and cancel clear the flag, so a closed dialog is not rebuilt
						// after recreation.
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			  public void onCancel(DialogInterface dialog) {
				  showingTrackInfo = false;
			  }
		  });
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(Audio144451.this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog stops the task and drops the pending item.
					// removeDialog makes the next showDialog build a fresh instance.
					public void onCancel(DialogInterface dialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Rows are filled only while the dialog is meant to show. Each row has a heading,
				// a rule line and a text view, and all three are shown or hidden together.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted, so it runs after the description has been laid
							// out; scrolling earlier would have no height to scroll into.
							final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			// The load is chosen by source. A live stream uses StreamInfoTask unless its URI
			// failed before. An asset uses AssetInfoTask on a file descriptor. Anything else uses
			// FileInfoTask with the URI.
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							LiveTrackInfoCallback callback =
								new LiveTrackInfoCallback(Audio144451.this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							infoLoadTask = task;
							task.execute(item.uri);
						}
						else {
							// A stream already known to fail goes straight to the dialog with
							// empty metadata, without a network request.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						TrackInfoCallback callback =
							new TrackInfoCallback(Audio144451.this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoLoadTask = task;
							try {
								String fileName = item.uri;
								// Asset paths are prefixed with the playlist folder; for example,
								// folder "audio" and uri "t1.mp3" open "audio/t1.mp3". A null or
								// empty folder opens the uri as is.
								String parent = playlist.folder;
								if ((parent != null) && !"".equals(parent))
									fileName = parent + "/" + fileName;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							} catch (IOException exception) {
								exception.printStackTrace();
								infoLoadTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new AssetFailureRunnable(Audio144451.this,
										item));
							}
						}
						else {
							FileInfoTask task = new FileInfoTask(callback);
							infoLoadTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item, as when the state was restored after a cancel, the
					// progress dialog is removed and a toast reports the failure.
					if (handler != null)
						handler.post(new ClearTrackInfoRunnable(Audio144451.this));
				}
				break;
			}
		}
	}

	/**
	 * Task state is cleared at once, and the UI work is posted to the handler, since callers may
	 * run off the main thread. With real metadata, the song title is appended after two line
	 * breaks under the item title, followed by a status block: online or offline, current and
	 * unique listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		infoLoadTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = item.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					String streamInfo = "";
					// StreamMetadata.empty() is compared by identity, so only that shared value
					// counts as "no metadata".
					if ((result != null) && (result != StreamMetadata.empty())) {
						String eol = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle += eol + eol + result.getSongTitle();
						streamInfo = getString(result.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + eol;
						int listenerCurrent = result.currentListeners;
						int listenerUnique = result.uniqueListeners;
						int listenerPeak = result.peakListeners;
						int listenerMax = result.maxListeners;
						int bitRate = result.bitrate;
						streamInfo += getString(R.string.metadata_current_listeners, listenerCurrent,
							listenerUnique);
						streamInfo += eol;
						streamInfo += getString(R.string.metadata_peak_listeners, listenerPeak);
						streamInfo += eol;
						streamInfo += getString(R.string.metadata_max_listeners, listenerMax);
						streamInfo += eol;
						streamInfo += getString(R.string.metadata_bitrate, bitRate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamInfo;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Returns false for null or for the URI that last failed, so a stream that keeps failing is
	 * not fetched again.
	 */
	boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * A static nested class holding an explicit activity reference, which the stream task calls
	 * back with metadata or an error.
	 */
	private static final class LiveTrackInfoCallback implements StreamInfoTask.DownloadListener {
		final Audio144451 outer;
		final AudioItem item;

		LiveTrackInfoCallback(Audio144451 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onLoaded(StreamMetadata metadata)
		{
			this.outer.showTrackInfo(this.item, metadata);
		}

		@Override
		public final void onError(String html, int code) {
			// Only codes -3 and -1 mark the URI as bad; other errors leave it eligible for another
			// attempt.
			if ((code == -3) || (code == -1))
				this.outer.lastBadHtml = html;
		}
	}

	/**
	 * Does the same field updates as showTrackInfo, but directly rather than through the handler.
	 * A null trackInfo gives empty artist, album and year, which hides those rows.
	 */
	private static final class TrackInfoCallback implements InfoCallback {
		final Audio144451 outer;
		final AudioItem item;

		TrackInfoCallback(Audio144451 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			this.outer.infoLoadTask = null;
			this.outer.pendingTrackInfoItem = null;
			Audio144451 activity = this.outer;
			AudioItem audioItem = this.item;
			activity.trackInfoTitle = audioItem.title;
			if (trackInfo != null) {
				activity = this.outer;
				String value = trackInfo.artist;
				activity.trackInfoArtist = value;
				activity = this.outer;
				value = trackInfo.album;
				activity.trackInfoAlbum = value;
				activity = this.outer;
				value = trackInfo.year;
				activity.trackInfoYear = value;
			}
			else {
				String empty = "";
				activity.trackInfoArtist = empty;
				activity = this.outer;
				empty = "";
				activity.trackInfoAlbum = empty;
				activity = this.outer;
				empty = "";
				activity.trackInfoYear = empty;
			}
			String text = "";
			activity.trackInfoShoutcast = text;
			activity = this.outer;
			text = this.item.description;
			activity.trackInfoDescription = text;
			this.outer.trackInfoScrollY = 0;
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Fallback after an asset fails to open: the dialog shows only the item's title and
	 * description.
	 */
	private static final class AssetFailureRunnable implements Runnable {
		final Audio144451 outer;
		final AudioItem item;

		AssetFailureRunnable(Audio144451 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void run() {
			outer.removeDialog(3);
			this.outer.infoLoadTask = null;
			this.outer.pendingTrackInfoItem = null;
			Audio144451 activity = this.outer;
			AudioItem audioItem = this.item;
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			this.outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Removes the progress dialog and shows a toast that the info could not be fetched.
	 */
	private static final class ClearTrackInfoRunnable implements Runnable {
		final Audio144451 outer;

		ClearTrackInfoRunnable(Audio144451 audio) {
			outer = audio;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * On return from the system write-settings screen, the permission is checked again and
	 * resultCode is ignored. If it is granted, the pending sound request continues into the
	 * storage-permission step; otherwise the pending request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Do the operation that was requested.
					if ((pendingSoundType != -1) && (pendingSoundTrack != -1))
						setSoundWithPermission(pendingSoundType, pendingSoundTrack);
				}
				else {
					pendingSoundType = -1;
					pendingSoundTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is stored in pendingSoundType and pendingSoundTrack before the confirmation
	 * dialog, so onActivityResult can resume it. Declining or cancelling clears both.
	 */
	private void requestWriteSettingsAndSet(int soundType, int index)
	{
		pendingSoundType = soundType;
		pendingSoundTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// A package: URI opens the write-settings page for this application's
							// package.
							i.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
							startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingSoundTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingSoundTrack = -1;
			}
		});
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(Audio144451.this);
		}
		return can;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * -1 means no sound request is pending. The type holds a PERMISSION_REQUEST_ACTION constant,
	 * not a RingtoneManager type.
	 */
	private int pendingSoundType = -1;
	private int pendingSoundTrack = -1;

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message,
	DialogInterface.OnClickListener clickListener,
	DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(Audio144451.this).setMessage(message).setPositiveButton(
			android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(
			cancelListener).create().show();
	}

	/**
	 * Needs storage permission. The request code is the sound type (1, 2 or 3), which lets
	 * onRequestPermissionsResult tell the three actions apart. When the permission is already
	 * granted, the sound is set at once and the pending request is cleared.
	 */
	private void setSoundWithPermission(int soundType, int index)
	{
		pendingSoundType = soundType;
		pendingSoundTrack = index;
		if (ContextCompat.checkSelfPermission(Audio144451.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio144451.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id)
						{
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio144451.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingSoundTrack = -1;
									break;
							}

						}
					}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingSoundTrack = -1;
					}

				});
			}
			else {
				ActivityCompat.requestPermissions(Audio144451.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else {
			switch (soundType) {
				case PERMISSION_REQUEST_ACTION_SET_RINGTONE:
					setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_ACTION_SET_NOTIFICATION:
					setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ACTION_SET_ALARM:
					setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingSoundTrack = -1;
		}
	}


	/**
	 * The pending request is cleared on every path, so a denied or unrelated result does not leave
	 * stale state behind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_REQUEST_ACTION_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_ACTION_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ACTION_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingSoundTrack = -1;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				// SHUFFLE is drawn in normalColor and SEQUENTIAL in inactiveColor.
				case SHUFFLE:
					color = normalColor;
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// An unknown mode draws the plain icon in inactiveColor and returns before the
				// shared filter below.
				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both the activity's playlist and the service's playlist take the new mode, and switching to
	 * SHUFFLE reshuffles the local one. The mode is stored under PLAYLIST_MODE, and getShuffleMode
	 * reads it from there first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
		if (current != null) {
			current.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when it does not match this one, as judged
			// by hasSameOrder, or when this activity has no playlist.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? !current.hasSameOrder(playlist) : true))
				current.shuffle();
		}
		// The indicator shows the requested mode even when neither playlist exists.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((description != null) && (description.length() > 0))
			showToast(description);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes draw in inactiveColor;
	 * ALL_TRACKS and ONE_TRACK end with normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (repeatMode) {
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(Audio144451.this,
						R.attr.colorPrimary));
					color = normalColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A preferences file shared by name, separate from the activity-private getPreferences file
	 * used for scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with SEQUENTIAL as its default. The playlist and service values
	 * are consulted only when no preferences object is returned. valueOf throws if an unknown name
	 * was stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(
			prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			mode = (playlist != null) ? playlist.shuffleMode :
				((audioService != null) ? audioService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Same lookup order as getShuffleMode, under REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(
			prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode :
				((audioService != null) ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * Service, local playlist, indicator and preference are all updated, so the next getRepeatMode
	 * returns the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((description != null) && (description.length() > 0))
			showToast(description);
	}

	/**
	 * Publishes an empty playlist carrying the fixed name, the current modes and the class name as
	 * its id, then asks the manager to fill it from the four resource arrays and save it
	 * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio144451_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio144451.this);
		builder.name = "Audio144451/playlist_607591_492409_144451";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = Audio144451.this.getClass().getName();
		Audio144451_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio144451_track_files);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio144451_track_titles);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio144451_track_descriptions);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio144451_track_types);
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144451_playlist.json");
		intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or swaps in the current playlist, and then restores the
	 * saved scroll position. If the service is not yet bound, the auto-play flags survive for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio144451));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (audioService != null)) {
			boolean samePlaylist;
			// An explicit AutoPlayTrack is tried first. It plays only when the service is stopped,
			// or is paused on another playlist, so an ongoing session on this playlist is not
			// restarted.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the intent's request is used at most
				// once.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(Audio144451.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh action into its progress view when the item exists; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The seek bar is looked up again each time, because onStop drops the cached reference. The
	 * controls are active only while the service is on this playlist; otherwise everything resets
	 * to "0:00" and the no-track title.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no title view is cached, no
					// status exists, or the status is the no-track text. This lets error messages
					// set through setTrackTitle stay visible; playTrackAt clears titleView to
					// force the refresh.
					if ((titleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					position = audioService.getDuration();
					if (position != -1)
						setTotalTimeText(TimeFormatter.format(position));
					else
						setTotalTimeText("0:00");
					// Progress polling starts only while playing; progressUpdater stops itself
					// once playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A user drag moves playback only when the service is on this playlist, but the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTextBlink();
				// The list is redrawn so no row keeps a playing or paused highlight.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetTextBlink()
	{
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The current index is set even when nothing can play. Without an adapter item or a bound
	 * service, nothing else happens. Clearing titleView makes refreshPlaybackUi reload the title,
	 * and the service is bound here if it is not bound yet.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(), null,
					Audio144451.this, audioService.getClass());
				i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
				startService(i);
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, playerConnection, BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}

	/**
	 * The pause button shows only while playing this playlist. Otherwise the play button shows,
	 * including while another playlist plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean samePlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if ((samePlaylist)) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ((samePlaylist)) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Views are looked up lazily and cached; a missing view leaves the text unset.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so it can be saved and restored with
	 * the instance state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * -1 means the toolbar colour is taken from the theme; with no toolbar_theme, normalColor
	 * keeps its previous value. inactiveColor is the theme's accent for normalColor, or normalColor
	 * itself.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				normalColor = color;
			}
		}
		else
			normalColor = color;
		inactiveColor = normalColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
				normalColor);
		}
		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		button = findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}

	/**
	 * False unless the cache service is bound and the name is non-empty; otherwise it checks that
	 * the file at the service's path exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// newPlaylist goes to the service only in three cases: the service has no playlist, it
		// already holds this activity's playlist (isIdentical), or its playlist isSamePlaylist with
		// newPlaylist. The early return leaves any other playlist in the service untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			// A service with no playlist simply takes newPlaylist, with nothing to carry over.
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isIdentical(playlist)) {
					if (!current.isSamePlaylist(newPlaylist))
						return;
					// The service's current track is carried into the new list. If the old index
					// no longer points at the item the service is playing, the item is looked up
					// in newPlaylist, first by item and then by URI. For example, an item playing
					// at old index 4 and found at index 6 makes 6 the new current index; an index
					// not found (-1) leaves newPlaylist's index as it was.
					int index = current.getCurrentIndex();
					if ((index == -1) ||
						!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem active = audioService.getCurrentItem();
						if (active != null) {
							index = newPlaylist.indexOf(active);
							if (index == -1)
								index = newPlaylist.indexOfUri(active.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list also inherits the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs on a background thread, comparing each playlist item with its cache entry and
	 * correcting pins and stale statuses. It returns whether anything changed, and onPostExecute
	 * then redraws the list. The loops stop early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio144451 activity;

		protected Object doInBackground(Object params[])
		{
			Playlist current = activity.playlist;
			boolean changedAny = false;
			if ((current != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying =
						current.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the active item is the empty
					// placeholder rather than one of this list's items.
					AudioItem active = isPlaylistPlaying ? activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int n = current.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isActiveItem = item.isSameAs(active);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry is unpinned when caching is off or its file is
								// gone, so the list stops showing it as available offline.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changedAny = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										// Pin the item so it won't get erased
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
									changedAny = true;
								}
								// The state comes from the cacheItem fetched above, before any of
								// this iteration's updates.
								CacheItem.CacheState state = cacheItem.state;
								// When downloads are allowed, queued entries are restarted, except
								// for live streams and items that cannot be cached.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLiveStream())
										activity.audioCacheService.downloadItem(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistPlaying || !isActiveItem) {
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
										changedAny = true;
									}
								}
							}
							// The active item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistPlaying && isActiveItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
									}
									changedAny = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
									changedAny = true;
								}
							}
						}
					}
				}
				else {
					int n = current.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								}
								changedAny = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changedAny;
		}

		/**
		 * Redraws the list only for a finished run that changed something.
		 */
		protected void onPostExecute(Object result)
		{
			boolean changedAny = (Boolean) result;
			if (!isCancelled() && changedAny) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		protected void onCancelled()
		{
		}

	}

	/**
	 * Every broadcast is ignored unless the service is on this playlist, so another playlist's
	 * playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
				intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or unknown.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
				switch (playerState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTextBlink();
						// When stopped, the title is blanked unless it already shows the no-track
						// text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTextBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTextBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row highlights follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track message. A real title that arrives while
				// stopped is blanked, matching the Stopped handling above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
				if ((message != null))
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the local one and
	 * keeps the stored shuffle and repeat modes. "Not loaded" starts an expand, and an expand
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old list. A service with no playlist counts as true, and an unbound service
				// counts as false.
				boolean wasPlayingCurrentPlaylist = audioService == null ? false :
					(audioService.getPlaylist() == null ? true :
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio144451_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;

					// The stored modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// The service gets the new instance even when syncServicePlaylist left it
					// unchanged, as long as it was on the old list or had none.
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingCurrentPlaylist = (audioService == null) ? false :
					((audioService.getPlaylist() == null) ? true :
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio144451_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid index. A live stream is rejected, and a ringtone
	 * also needs telephony. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setSoundFromTrack(int index, int soundType)
	{
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selected != null) {
					if (selected.source.isLiveStream()) {
						Toast.makeText(Audio144451.this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Audio144451.this, SetRingtoneService.class);
							intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
							Toast.makeText(Audio144451.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio144451.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio144451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio144451.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio144451_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Play starts the playlist's current track, or 0 when there is no playlist. Previous and next
	 * drive the service only while it is on this playlist; otherwise they just move the local
	 * selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null,
						Audio144451.this, audioService.getClass());
					i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
						(playlist != null ) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null,
						Audio144451.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
						Audio144451.this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(Audio144451.this.audioService.getPreviousAction(), null,
						Audio144451.this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Audio144451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(Audio144451.this.audioService.getNextAction(), null,
						Audio144451.this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Audio144451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				}
			}
		}
	}

	/**
	 * Group ids for context-menu actions. 1 to 3 reuse the numbers of the PERMISSION_REQUEST
	 * constants, but the two sets are never compared with each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_STREAM = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * The shuffle items leave handled false, so the superclass sees them as well. Refresh saves
	 * the scroll position before the expand so the list can return to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio144451.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The service's now-playing title is preferred, with the URI appended for remote
			// items. Otherwise describeTrack of the playlist's current item is used, and finally
			// the app name.
			case R.id.share:
			{
					String shareText = "";
					if ((audioService != null) && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0)) {
							if (!title.equals(getString(R.string.no_track)))
								shareText = getString(R.string.listening_to, title);
						}
						AudioItem current = audioService.getCurrentItem();
						if ((current != null) && current.isRemote()) {
							if (shareText.length() > 0)
								shareText += " ";
							shareText += current.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						shareText = describeTrack(playlist.getCurrentItem());
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to,
							AppInfo.getName(this, defaultArtistId));
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(i);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
						Audio144451.this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts; for example, title "Song",
	 * artist "A" and album "B" give "Song (A, B)". Remote items get " " plus the URI. With no
	 * title the URI alone is used, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track)
	{
		String text = "";
		if (track != null) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String extraInfo = "";
					if (hasArtist)
						extraInfo += artist;
					if (hasAlbum) {
						if (extraInfo.length() > 0)
							extraInfo += ", ";
						extraInfo += album;
					}
					if (hasYear) {
						if (extraInfo.length() > 0)
							extraInfo += ", ";
						extraInfo += year;
					}
					title += " (" + extraInfo + ")";
				}
				if (track.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += track.uri;
				}
				text = title;
			}
			else if ((track.uri != null) && (track.uri.length() > 0))
				text = track.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The refresh item exists only when refreshNeeded is true. A progress request recorded before
	 * the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final boolean showActions = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, showActions);
	}

	/**
	 * Checks the radio entries that match the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem selected = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :	R.id.shuffle_mode_on);
				if (selected != null)
					selected.setChecked(true);
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem selected = subMenu.findItem(id);
				if (selected != null)
					selected.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Used as the pending sound type and as the storage permission request code;
	 * setSoundWithPermission maps them to RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_ACTION_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_ACTION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ACTION_SET_ALARM = 3;

	/**
	 * A running info task is cancelled so it cannot call back into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio144451_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id the inflated layout declares, instead of overriding it.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultArtistId == -1)
			defaultArtistId = AppInfo.getNameResId(this);
		boolean askingTrackInfo = false;
		// Restores the track info flow and refresh flags. askingTrackInfo becomes true when a
		// dialog was showing or a load was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfoItem = item;
			askingTrackInfo = showingTrackInfo || (item != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean notificationPressed = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			notificationPressed = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play from the first track is armed only for a fresh launch that did not come from
		// the notification.
		autoPlayPending = (savedInstanceState == null) && !notificationPressed;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file with a maximum age of one day, or 0 while track info is involved. Otherwise
		// the playlist is built directly from the resource arrays and shown at once.
		if (!Audio144451_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Audio144451.this,
				R.array.Audio144451_track_types, R.array.Audio144451_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxPlaylistAge;
				if (showingTrackInfo || askingTrackInfo)
					maxPlaylistAge = 0;
				else
					maxPlaylistAge = MILLISECONDS_PER_DAY;

				Intent loadIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.action.LOAD",
					null, Audio144451.this, Audio144451_PlaylistManager.class);
				loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
					"Audio144451_playlist.json");
				loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxPlaylistAge);
				startService(loadIntent);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio144451.this);
				builder.name = "Audio144451/playlist_607591_492409_144451";
				builder = builder.expand(Audio144451.this, R.array.Audio144451_track_files,
						R.array.Audio144451_track_titles, R.array.Audio144451_track_descriptions,
						R.array.Audio144451_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = Audio144451.this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio144451.this,
					R.array.Audio144451_track_types, R.array.Audio144451_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio144451_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyToolbarColors(-1);

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position is saved whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	private boolean retainingInstance;

	/**
	 * The track info scroll offset is read from the live dialog, so a rotation reopens it at the
	 * same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		AudioItem item = pendingTrackInfoItem;
		if (item != null)
			outState.putParcelable("GettingTrackInfo", item);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	/**
	 * Binds both services unless a bind is already bound or pending, registers the three local
	 * receivers, then refreshes the controls from whatever state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio144451.this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null,
				Audio144451.this, AudioService.class);
			intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(Audio144451.this, AudioCacheService.class), cacheConnection,
				BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144451.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. It also drops cached views, so the next
	 * onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio144451_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheServiceState = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 means no light swatch, and the background is left as it is; a darkValue of -1 makes
	 * applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightValue, int darkValue)
	{
		if (lightValue != -1) {
			toolbarColor = lightValue;
			LinearLayout container = findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(darkValue);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix makes the product a long.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000L;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentHelper.isReachable(this, "material");
	}
}
