/*
 * Drives an audio playlist screen: it shows the track list, transport buttons, seek bar and mode
 * indicators, and turns user actions into intents for AudioService, AudioCacheService,
 * SetRingtoneService and the playlist manager service. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them again, so
 * code that uses audioService or cacheService guards against their being null. The playlist is
 * either built straight from resource arrays in onCreate or arrives later through a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, after which currentPlaylist is reconciled with
 * the playlist the service already holds. Shuffle and repeat modes persist in shared preferences
 * and win over the playlist's own values. The track info dialog is preceded by a progress dialog
 * while a background task reads stream or file metadata.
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
 * The activity implements all three listener interfaces itself, so the same instance is handed to
 * PlaylistAdapter as its click and context listener and to every control button as its
 * OnClickListener.
 */
public class Audio144441 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
    private static boolean firstRun = true;
    //Context Menu IDs
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are used as menu group ids, while each entry's item id carries the track index.
     * The first three also serve as permission request codes, because they equal the REQ_*
     * constants below.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_SELECT_TRACK = 15;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    //Request Types
    private static final int REQ_RINGTONE = 1;
    /**
     * REQ_RINGTONE, REQ_NOTIFICATION and REQ_ALARM equal CONTEXT_MENU_RINGTONE,
     * CONTEXT_MENU_NOTIFICATION and CONTEXT_MENU_ALARM. onContextItemSelected passes the menu
     * group id on as the request code, and setSoundAfterPermission and onRequestPermissionsResult
     * switch on the REQ_ names, so each pair must keep the same value.
     */
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its answer comes back through
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. TrackInfoResetRunnable writes the
     * value 3 of TRACK_INFO_PROGRESS_DIALOG literally, so the two must stay equal.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    //PendingRequest
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate resolves the application name resource; read when share text falls back to
     * the app name.
     */
    int appNameRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start with the same fixed value and are replaced by applyThemeColors, which runs
     * from onCreate and onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    private int mutedTintColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request already made. Together they stop onStart and playTrackAt from binding twice and tell
     * onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the entries added in onItemContextMenu and the matching branches of
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text sent to the title view, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to tell a real title from the empty state.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the next blink tick applies to the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It is handed to the service with setPlaylist in several
     * places, and isSamePlaylist against the service's playlist decides whether the transport
     * controls act on this screen.
     */
    private Playlist currentPlaylist;
    /**
     * Content of the track info dialog, filled by fillTrackInfo or FileInfoCallbacks, read by
     * onPrepareDialog and carried across recreation in the instance state. A null or empty field
     * hides its section in the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 for every newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info the progress dialog is fetching; non-null only while a fetch is pending. It
     * is saved in the instance state so onCreate can tell that the info dialog was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose info fetch reported code -3 or -1. hasNewHtml compares against
     * it so the same stream is not fetched again; declared volatile because TrackInfoCallbacks
     * writes it.
     */
    volatile String lastHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * whether onStop saves the playlist and is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * listeners and saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed by
     * whichever of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private CacheController cacheController;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item; null until the options menu is built, and also null when no refresh
     * action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu applies
     * it, and it survives recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh menu item should exist; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Built while the activity is constructed, so every runnable posted to it runs on the
     * activity's main thread, whichever thread posts it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; reset to
     * -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the service's and runs any pending auto-play; on disconnect only serviceBound
     * is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, and binder.serviceReference.get()
            // can yield null. For that reason every use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the controls first show whatever the
            // service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same id, the activity
                // adopts the service's instance so both sides share one object. The track it is on
                // is then shown, and setShuffleMode's hasSameOrder check avoids shuffling it
                // twice. A non-empty playlist with a different id is left untouched.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        // As in playTrackAt, each handover here sets startIndex to 0 and turns
                        // service auto-play off; playback is then requested with an explicit play
                        // intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The explicit track from the launching intent wins over plain auto-play. Both
                // flags are cleared so a later rebind does not start playback again. As in
                // refreshPlaylistAdapter, playback starts only when the service is stopped or is
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Indicators come from the stored preferences, so they are repainted once the service
            // side is settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Bound in onStart and unbound in onStop. When cacheService is null, every cache action falls
     * back to sending intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is selected and merged before CacheSyncTask starts, because the task
            // reads cacheService records.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio144441_cache.dat");
            // A fresh task is created on each connection; it reaches the activity through its
            // activity field and is cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio144441.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Blinks the current-time view. blinkVisible starts false, so the first tick hides the time
     * and the next one shows it again.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and the time label, then reposts itself one
     * second later while the service is still playing, so the chain ends by itself after a pause
     * or stop. A position of -1 goes to the seek bar unchanged and is shown as 0:00.
     * refreshPlaybackUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posText = TimeFormatter.format(pos);
                        setCurrentTime(posText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and a
     * CONTEXT_MENU_* constant as its group id, which onContextItemSelected reads back. An invalid
     * index leaves the menu empty; a null item gets a generic header and none of the entries that
     * need the item itself.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that hasTelephony treats as phones, matching the
            // check setAsRingtone repeats.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
            // Play-now and download appear only for cacheable tracks that are not live streams,
            // the same test their handlers apply again.
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(CONTEXT_MENU_PLAY_NOW, index, 0, R.string.audio_context_menu_play_now);
                menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered only while the cache service is bound and reports the track as
            // QUEUED or DOWNLOADING.
            if (item != null && cacheService != null) {
                CacheItem.CacheState state = cacheService.getItem(item.uri).state;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            if (item != null) {
                menu.add(CONTEXT_MENU_PLAY_TRACK, index, 0, R.string.audio_context_menu_play_track);
                menu.add(CONTEXT_MENU_SELECT_TRACK, index, 0, R.string.audio_context_menu_select_track);
            }
            // True when the service is on this playlist and the row is its current index; only
            // then are play/pause and stop offered.
            boolean currentTrack = audioService != null
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(index);
            if (currentTrack) {
                menu.add(CONTEXT_MENU_PLAY_PAUSE, index, 0, R.string.audio_context_menu_play_pause);
                menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            // Replay also appears on other rows when the cache service is bound, because it can
            // reset their stored progress there.
            if (audioService != null && (currentTrack || cacheService != null)) {
                menu.add(CONTEXT_MENU_REPLAY, index, 0, R.string.audio_context_menu_replay);
            }
            // Delete is offered when the cache service is unbound, in which case the request goes
            // out as an intent, or when the track's cache record is pinned.
            if (item != null && (cacheService == null || cacheService.getItem(item.uri).pinned)) {
                menu.add(CONTEXT_MENU_DELETE_TRACK, index, 0, R.string.audio_context_menu_delete_track);
            }
        }
    }

    /**
     * Builds share text for a track. With a title, any album, artist and year follow in
     * parentheses, comma separated in that order, and remote tracks append their URI after a
     * space. Without a title the URI alone is used; with neither, an empty string is passed. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            trackDescription = title;
            // Example: title "T", album empty, artist "Ar", year "Y" gives "T (Ar, Y)"; with album
            // "Al" it gives "T (Al, Ar, Y)". With no album, artist or year there are no
            // parentheses.
            if (hasAlbum || hasArtist || hasYear) {
                trackDescription += " (";
                if (!hasAlbum) {
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                } else {
                    trackDescription += album;
                    if (hasArtist) {
                        trackDescription += ", " + artist;
                    }
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                }
                trackDescription += ")";
            }
            // For a remote item "T (Ar)" becomes "T (Ar) " followed by the item's URI.
            if (item.isRemote()) {
                String separator;
                if (trackDescription.length() > 0) {
                    separator = " ";
                } else {
                    separator = "";
                }
                trackDescription += separator + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackDescription = item.uri;
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending pair, then asks the user to confirm opening the system write-settings
     * screen. Confirming leads to onActivityResult; declining, any other button or a cancel clears
     * the pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this package; onActivityResult picks up
                        // REQUEST_WRITE_SETTINGS and resumes with the stored pair.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound: it needs the storage write permission. Without it, either a
     * rationale dialog or a direct request is shown, and the answer arrives in
     * onRequestPermissionsResult under the same request code; with it, the sound is set at once.
     */
    private void setSoundAfterPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the permission is requested only after the
            // user confirms, using pendingRequestCode, which was just set to requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio144441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The answer comes back to onRequestPermissionsResult with requestCode, while
                // pendingTrackIndex keeps the track.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the track is set right away and the pair cleared. A request
            // code outside the three REQ_* values does nothing beyond the clearing.
            switch (requestCode) {
                case REQ_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissal by back or an outside touch reaches the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState. The view is found lazily and cached; onStop and playTrackAt reset the
     * cache to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is found on first use and stays cached; the blinker and resetTitleBlink act on
     * this same reference.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stops the blinker and forces the time label visible, since a blink tick may have left it
     * INVISIBLE. Nothing happens until setCurrentTime has found the label.
     */
    private void resetTitleBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the service is paused on this playlist; the blinker toggles the time label.
     */
    private void startTitleBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar and time label, looking up the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks for a
     * file at the location cacheService.getFilePath gives. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist, so a service playing another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored mode, using SEQUENTIAL when none is stored; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. valueOf never returns
     * null, so the fallback below runs only when getAppPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String playlistName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistName);
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, repaints the
     * indicator, stores the mode and shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The playlist is reshuffled each time SHUFFLE is set, including when shuffle was
                // already on, as when the menu's shuffle_mode_on is chosen again.
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Skipping the service's shuffle when its order already matches keeps the service's
            // order equal to the list on screen; with no currentPlaylist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored with commit, so the value is written before this returns; getShuffleMode reads it
        // back and prefers it over any playlist value.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator buttons produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints with tintColor and keeps whatever drawable the button has; every other
     * mode resets the shuffle drawable and uses mutedTintColor, so the active state stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both with
     * tintColor; OFF and any other mode get the plain drawable with mutedTintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode: the stored name wins, OFF when none is stored, and the
     * fallback chain runs only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the service and the screen's playlist, repaints, stores it under
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With the
     * service on this playlist it shows position and duration, starts the progress chain when
     * playing and installs the seek listener; otherwise it resets everything to the empty state.
     */
    private void refreshPlaybackUi() {
        String currentTime;
        // Looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean active = audioService.hasTrack();
                if (active) {
                    int seekLength = audioService.getDuration();
                    seekBar.setMax(seekLength);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is stored or the status is no_track; playTrackAt clears
                    // titleView to force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows as 0:00; setMax above still receives the raw
                    // duration.
                    int songLength = audioService.getDuration();
                    String totalTime;
                    if (songLength != -1) {
                        totalTime = TimeFormatter.format(songLength);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Starts the once-a-second progressUpdater chain only while the service is
                    // playing.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. A user drag seeks the service only
                // while it is still on this playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are cleared so their
     * sections hide, and the stream status block goes into trackShoutcast.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String description;
        // Compared by reference with the object StreamMetadata.empty() returns, which callers pass
        // when there is no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            boolean hasTitle = title.length() > 0;
            if (hasTitle) {
                // The dialog title becomes the item title, a blank line, then the song title from
                // the stream.
                trackTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // An online value of 0 is shown as offline. Any other value is shown as online.
            boolean isOnline = metadata.online != 0;
            int connectionStatus = isOnline ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            String status = getString(connectionStatus);
            int listenersCurrent = metadata.currentListeners;
            int listenersUnique = metadata.uniqueListeners;
            String listeners = getString(R.string.metadata_current_listeners, listenersCurrent, listenersUnique);
            int listenersPeak = metadata.peakListeners;
            String listenersPeakText = getString(R.string.metadata_peak_listeners, listenersPeak);
            int listenersAll = metadata.maxListeners;
            String listenersAllText = getString(R.string.metadata_max_listeners, listenersAll);
            int bitRate = metadata.bitrate;
            // Five lines joined by the line separator: online status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            description = status + separator + listeners + separator + listenersPeakText + separator + listenersAllText + separator + getString(R.string.metadata_bitrate, bitRate);
        } else {
            trackTitle = item.title;
            description = "";
        }
        trackShoutcast = description;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completes a fetch: clears the task and pending item at once, then on the handler's thread
     * swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata loaded) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so onCreateDialog builds
                    // a fresh one for the next request.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, loaded);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml, the last stream URL whose fetch
     * failed.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Stores the list position, and the playlist's playback state and current index, in this
     * activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, for example with an empty list; stored as 0 so
            // scrollToPosition gets a valid start.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        String playerState = currentPlaylist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes; separate from the getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * currentPlaylist; most control paths branch on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * PHONE_TYPE_NONE means no voice radio; such devices get no ringtone entry and setAsRingtone
     * refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu is
     * missing, onCreateOptionsMenu applies the saved flag later, and the flag also survives
     * recreation.
     */
    private void updateRefreshVisibility() {
        boolean needsProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // The menu item is not created yet; start the progress once it is.
            needsProgress = true;
        }
        startProgressWhenReady = needsProgress;
    }

    /**
     * Collapses the refresh progress and drops any deferred start; called when expansion ends or
     * fails and in onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to expand the track resources into a playlist. The
     * expander carries the stored modes and the class name as playlist id; the result comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144441_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio144441/playlist_607591_492409_144441";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String name = getClass().getName();
        expander.playlistId = name;
        // The built playlist is stored as the manager's current playlist before the EXPAND intent
        // is sent.
        Playlist playlist = expander.build();
        Audio144441_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144441_track_files);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144441_track_titles);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144441_track_descriptions);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144441_track_types);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144441_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshVisibility();
    }

    /**
     * Attaches currentPlaylist to the list, restores the saved scroll position and runs any
     * pending auto-play once the service is known.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio144441);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restores the position savePlaybackState stored, 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts; if
        // the service is paused on this same playlist nothing starts, but the request is still
        // consumed.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending track or auto-play request nothing more happens, and
                // autoPlayOnStart keeps its value.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Hands currentPlaylist to the manager and asks it to write the playlist file; the
     * PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.SAVE", null, this, Audio144441_PlaylistManager.class);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144441_playlist.json");
        Audio144441_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Carries the service's position into a newly loaded playlist and gives it to the service.
     * When the service holds a different playlist, it returns without touching the service; when
     * the service holds none, the playlist is handed over directly.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing is copied when the service's playlist is identical to the one already
                // shown.
                if (!servicePlaylist.isIdentical(currentPlaylist)) {
                    // A playlist with another id belongs to different content; returning here also
                    // skips the handover below.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is checked against its current item; if they disagree,
                    // the item is searched in the new playlist, first as an object and then by
                    // URI, and -1 results when it is not found.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem found = audioService.getCurrentItem();
                        if (found != null) {
                            currentTrack = playlist.indexOf(found);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(found.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found in the new playlist leaves its current index unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // two were identical.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks external storage, the playlist, the index, the track type and telephony, then asks
     * SetRingtoneService to install the track as the given sound type. Each failed check shows its
     * own long toast instead; the service reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE is refused.
                        boolean unableOnDevice = !hasTelephony && type == RingtoneManager.TYPE_RINGTONE;
                        if (unableOnDevice) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast instance is created lazily and reused, with its text replaced for each message.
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

    /**
     * Makes index the current track and starts it through the service. The item is read through
     * the adapter; with no adapter or no service only the playlist's current index moves.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi take the service's now-playing
            // text.
            titleView = null;
            // A first play before the connection exists binds here; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Tints the control views. A defaultTintColor of -1 means use the toolbar theme's primary text
     * color; when no toolbar theme resolves, tintColor keeps its previous value. The muted tint is
     * the theme's secondary text color derived from tintColor, or tintColor itself without a
     * theme.
     */
    private void applyThemeColors(int defaultTintColor) {
        if (defaultTintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int foreColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultTintColor = foreColor;
                tintColor = defaultTintColor;
            }
        } else {
            tintColor = defaultTintColor;
        }
        mutedTintColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
            mutedTintColor = mutedColor;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators get the muted tint here; updateShuffleIndicator and updateRepeatIndicator
        // switch an active mode to tintColor.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at that index.
     */
    @Override
    public final void onItemClick(final int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed and a request is still
     * pending, it continues with the storage permission step; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and mode indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        int position = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                        nextIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", position);
                        nextIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                        startService(nextIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist, prev and next go to the service;
                    // otherwise only the playlist's cursor moves and the rows are redrawn, without
                    // starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each change.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onItemContextMenu. -1 is passed on to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            boolean hasWriteSettings;
            // Any known group returns true whether or not it acted; unknown groups go to the
            // superclass.
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Each sound entry checks write-settings first; setSoundAfterPermission then
                    // handles the storage permission.
                    if (ringtoneEnabled) {
                        hasWriteSettings = canWriteSettings();
                        if (hasWriteSettings) {
                            // The menu group id doubles as the REQ_* request code.
                            setSoundAfterPermission(CONTEXT_MENU_RINGTONE, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        hasWriteSettings = canWriteSettings();
                        if (hasWriteSettings) {
                            setSoundAfterPermission(CONTEXT_MENU_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        hasWriteSettings = canWriteSettings();
                        if (hasWriteSettings) {
                            setSoundAfterPermission(CONTEXT_MENU_ALARM, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem trackItem = currentPlaylist.getItem(index);
                            if (trackItem != null) {
                                String description = buildTrackDescription(trackItem);
                                // Falls back to listening_to with the application name when the
                                // description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                int errorString = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorString = R.string.error_no_playlist;
                            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a track and plays it afterwards: a play intent for AudioService is
                // wrapped in a PendingIntent and given to the cache download, together with a
                // second PendingIntent that reloads the saved playlist file.
                case CONTEXT_MENU_PLAY_NOW:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the load intent and the play intent stay distinct.
                            int startAutoPlayRequestCode = RequestCodes.next();
                            Playlist trackPlaylist = currentPlaylist;
                            String trackName = trackItem.title;
                            Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null) {
                                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            String playlistManagerPrefix = Audio144441_PlaylistManager.actionPrefix();
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                            if (trackName != null && !trackName.isEmpty()) {
                                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", trackName);
                            }
                            Intent loadIntent = Audio144441_PlaylistManager.createLoadIntent(this, "Audio144441_playlist.json");
                            PendingIntent onLoadedIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT", onLoadedIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startAutoPlayRequestCode, playIntent, 0);
                            // Without a PendingIntent there is nothing to hand to the cache, so an
                            // error toast is shown and the menu event still counts as handled.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent carries the URI, AUTOPLAY true and the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Plain download, with AUTOPLAY false on the intent path.
                case CONTEXT_MENU_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem trackItem = currentPlaylist.getItem(index);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                // Play and select both start the track.
                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_SELECT_TRACK:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_PAUSE:
                    // Pause, stop and replay act on the service only when the chosen row is the
                    // current track of the playlist being played. The local named currentTrack
                    // (trackChanged in replay) holds exactly that condition.
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = samePlaylist && currentPlaylist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = samePlaylist && currentPlaylist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        }
                    }
                    break;

                // For the current track, the service seeks to 0 and, when bound, the cache
                // progress is reset. For another row only the stored cache progress is reset, and
                // only when the cache service is bound. Rows are redrawn when either happened.
                case CONTEXT_MENU_REPLAY:
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackChanged = samePlaylist && currentPlaylist.isCurrentIndex(index);
                        if (trackChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getUrl(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUrl(index), 0);
                            trackChanged = true;
                        }
                        if (trackChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the track's cached copy, through the bound service or a DELETE intent.
                case CONTEXT_MENU_DELETE_TRACK:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Only records the track and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls and list, restores dialog and title state from savedInstanceState, reads
     * auto-play requests from the intent and obtains the playlist, either synchronously from
     * resource arrays or by asking the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144441_activity_title);
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            // The control strip layout is inflated into the stub; if inflation yields nothing the
            // stub is hidden.
            placeholder.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady
            // looks that id up as music_controls.
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            if (inflated == null) {
                placeholder.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is found without a null check; later list code relies on recyclerView being set
        // here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }
        boolean trackInfoVisible;
        // Track info fields and flags return from the keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoVisible;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending counts as a visible dialog for the load below.
            if (pendingItem != null) {
                trackInfoVisible = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoVisible = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1; fromNotification suppresses start-up auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and launches from the notification never auto-play.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // The manager is not already loading: an expandable playlist is requested from it, and a
        // plain one is built here.
        if (!Audio144441_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144441_track_types, R.array.Audio144441_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge goes out as MAX_AGE_MILLISECS and drops to 0 when the info dialog was
                // showing or being fetched before recreation.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoVisible) {
                    maxAge = 0L;
                }
                Intent loadIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.action.LOAD", null, this, Audio144441_PlaylistManager.class);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144441_playlist.json");
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio144441/playlist_607591_492409_144441";
                Playlist.PlaylistExpander filledExpander = expander.expand(this, R.array.Audio144441_track_files, R.array.Audio144441_track_titles, R.array.Audio144441_track_descriptions, R.array.Audio144441_track_types);
                filledExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                filledExpander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                filledExpander.repeatMode = repeatMode;
                filledExpander.playlistId = getClass().getName();
                Playlist playlist = filledExpander.build();
                currentPlaylist = playlist;
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist; on a fresh
            // start both flags are computed from the resources, and a running expansion shows
            // refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio144441_track_types, R.array.Audio144441_track_files);
            }
            if (Audio144441_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        // Records the rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task and forgets the dialog; with no task set,
                // cancel does nothing further.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, forces share into the action bar when enabled and keeps the refresh item
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Picks up refresh progress requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshVisibility();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any metadata fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies mode changes, share, stop and refresh. handled decides whether the superclass also
     * sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Shuffle items leave handled false, so after the mode changes the item still goes to
            // the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Shows the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing text and remote URI when it has a
            // track, else from the playlist's current item; with neither it names the application.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playing = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track adds no description, though a remote
                    // URI can still be appended.
                    if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, playing);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        String separator;
                        if (description.length() > 0) {
                            separator = " ";
                        } else {
                            separator = "";
                        }
                        description += separator + playingItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(currentPlaylist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Saves the scroll position before expansion replaces the playlist, then starts the
            // expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Stores the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the track* fields, or starts the metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, artist, album, year, stream status and description,
                    // shows its heading, divider and text only when its field is non-empty, and
                    // hides all three otherwise.
                    boolean validData = trackArtist != null && trackArtist.length() > 0;
                    if (validData) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    validData = trackAlbum != null && trackAlbum.length() > 0;
                    if (validData) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    validData = trackYear != null && trackYear.length() > 0;
                    if (validData) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    validData = trackShoutcast != null && trackShoutcast.length() > 0;
                    if (validData) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    validData = trackDescription != null && trackDescription.length() > 0;
                    if (validData) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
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
            // Starts the fetch for pendingItem; results reach showTrackInfo, FileInfoCallbacks or
            // TrackInfoResetRunnable.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLiveStream = item.source.isLiveStream();
                    if (isLiveStream) {
                        // A stream whose last fetch failed is not fetched again; the dialog opens
                        // with empty metadata.
                        boolean gotNewHtml = hasNewHtml(item.uri);
                        if (!gotNewHtml) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {
                            pendingItem = item;
                            // Stream metadata is read by StreamInfoTask; TrackInfoCallbacks shows
                            // it or records the failed URL.
                            TrackInfoCallbacks infoCallbacks = new TrackInfoCallbacks(item);
                            StreamInfoTask infoTask = new StreamInfoTask(infoCallbacks);
                            metadataTask = infoTask;
                            String url = item.uri;
                            infoTask.execute(url);
                        }
                    } else {
                        pendingItem = item;
                        FileInfoCallbacks infoCallbacks = new FileInfoCallbacks(item);
                        boolean assetTrack = item.isAsset();
                        String folder;
                        String url;
                        String assetFileName;
                        // Asset tracks are opened relative to the playlist folder: folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3"; an empty or null folder opens the
                        // URI as is.
                        if (assetTrack) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoCallbacks);
                            metadataTask = infoTask;
                            try {
                                url = item.uri;
                                folder = currentPlaylist.folder;
                                assetFileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read from their URI by FileInfoTask.
                            FileInfoTask infoTask = new FileInfoTask(infoCallbacks);
                            metadataTask = infoTask;
                            url = item.uri;
                            infoTask.execute(url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoResetRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        SubMenu subMenu;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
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
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are the REQ_* values, and pendingTrackIndex holds the track index.
        // The pending pair is cleared afterwards whether the permission was granted or not.
        switch (requestCode) {
            case REQ_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog fields are written even when no dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls, so state missed while stopped is picked up here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerType lastPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = lastPlayerType;
        // The bind intent carries the START action and player type 0; serviceBinding blocks a
        // second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, before the connection
            // exists.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters and clears cached views, the mirror of onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isBeingSaved = Audio144441_PlaylistManager.isSaving(this);
            if (!isBeingSaved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds once a bind has been requested, even if the connection has not completed. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control strip background alone; the icon color always goes to
     * applyThemeColors, where -1 means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives stream metadata for one track: success opens the info dialog, and failure codes -3
     * and -1 record the URL so the next request skips the fetch.
     */
    final class TrackInfoCallbacks implements StreamInfoTask.DownloadListener {
        private final AudioItem item;

        TrackInfoCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Other failure codes leave lastHtml unchanged.
            if (code == -3 || code == -1) {
                lastHtml = url;
            }
        }
    }

    /**
     * Receives file or asset tags for one track and opens the info dialog with them.
     */
    final class FileInfoCallbacks implements InfoCallback {
        private final AudioItem item;

        FileInfoCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // No tags: the dialog is built from the item alone.
            if (trackInfo == null) {
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }
            final String title = trackInfo.title;
            final String artist = trackInfo.artist;
            final String album = trackInfo.album;
            final String year = trackInfo.year;
            // Task and pending item are cleared immediately, the dialog work is posted to the main
            // thread.
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        if (title != null && title.length() > 0) {
                            Audio144441.this.trackTitle = title;
                        } else {
                            Audio144441.this.trackTitle = item.title;
                        }
                        // File tracks have no stream block, so its section hides; the tag title
                        // replaces the item title only when non-empty.
                        Audio144441.this.trackShoutcast = "";
                        Audio144441.this.trackArtist = artist;
                        Audio144441.this.trackAlbum = album;
                        Audio144441.this.trackYear = year;
                        Audio144441.this.trackDescription = item.description;
                        Audio144441.this.trackInfoScrollY = 0;
                        Audio144441.this.showingTrackInfo = true;
                        Audio144441.this.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Static runnable that reaches the activity only through owner; it removes the progress dialog
     * and reports that no track info could be read.
     */
    private static final class TrackInfoResetRunnable implements Runnable {

        TrackInfoResetRunnable(final Audio144441 parent) {
            owner = parent;
        }


        @Override
        public final void run() {
            // 3 is TRACK_INFO_PROGRESS_DIALOG.
            owner.removeDialog(3);

            // Notify user
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }


        final Audio144441 owner;

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces currentPlaylist,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: false when there is no service or it
                // holds a playlist different from the old one, true when it holds none or the same
                // one.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio144441_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    // The stored modes override whatever the loaded playlist carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service's current track and state are copied in before the list is
                    // redrawn.
                    syncWithServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Written back so the file carries the applied modes and position.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Controls and the pause blink are brought up to date for the new playlist
                    // object.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading gave no playlist, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded playlist; no save here because expandPlaylist
                // asked the manager to save after expanding.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio144441_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen.
                String errorStatus = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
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

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service is on this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (!playingCurrent) {
                return;
            }
            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing: shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped: resets progress and shows play; a real title is blanked while
                    // no_track stays.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing: a full refresh restarts the progress chain and sets duration and
                    // title.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    // Paused: play shows and the time label blinks.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions update the seek bar only when it is cached; onStop clears it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; text arriving while the service is stopped and a
                // real title is shown becomes empty.
                String nowPlaying = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes through every branch without effect; an ERROR message
                // replaces the title.
                String errorMessage = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache record of every playlist item with the files on
     * disk and with what the service is playing. It returns whether anything changed, and
     * onPostExecute redraws the rows in that case; the loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio144441 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.currentPlaylist;
            boolean dirty = false;
            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playing is false and no item counts
                    // as current.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean current = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // A pinned record whose file is missing, or whose storage is
                                // unavailable, loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads allowed, a queued cacheable non-stream item is
                                // downloaded again; this alone does not mark the result as
                                // changed.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && current) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    // Neither playing nor paused: the current record is left as it
                                    // is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(filename, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED reconciliation runs; a
                    // pinned record with its file present, or an unpinned record not DOWNLOADED,
                    // is skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed to Boolean for onPostExecute.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for an uncancelled pass that changed something and while the
            // list exists.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
