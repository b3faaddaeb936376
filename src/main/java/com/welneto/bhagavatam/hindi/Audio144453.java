/*
 * Displays one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and keeps that screen in step with a bound AudioService that plays the tracks
 * and an AudioCacheService that stores offline copies. The playlist is either built at once from
 * resource arrays or, when the arrays need expanding, loaded or expanded by
 * Audio144453_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver and the once-a-second progressUpdater drive the
 * seek bar, the time labels, the title and the play/pause buttons, and CacheSyncTask reconciles
 * cache entries with files on disk after the cache service connects. Bindings and receivers are
 * created in onStart and released in onStop. Row context menus offer ringtone, share, info,
 * download and playback actions, and the permission steps resume through the pending type and row
 * fields.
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

public class Audio144453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Background pass run after each cache-service connection. For every playlist row that has a
     * cache entry it sets the pinned flag from whether caching is enabled and the file exists,
     * starts queued downloads, and records whether the service's current track is playing,
     * streaming or paused. It returns a Boolean that is true when any entry was written, and
     * onPostExecute uses it to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the field once so the whole walk uses one list, even if a playlist broadcast
            // swaps the field while this runs off the main thread.
            Playlist currentPlaylist = playlist;
            boolean cacheNeedsSaving = false;
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // returns false.
            if (currentPlaylist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isDownloadAllowed();
                // When the player is bound, the walk also marks per-row playback state. Without
                // it, only the pinned and downloaded reconciliation in the else branch runs.
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // If the service plays another playlist, the empty item is used so that
                    // isSameAs matches no row and no row is treated as the current track.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each step so the cancel(true) issued in onStop
                    // ends the walk between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file is on disk. Otherwise the flag is cleared and a save is
                                // requested.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(fromUri, false);
                                        cacheNeedsSaving = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheNeedsSaving = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when automatic downloads
                                // are allowed and the item can be cached and is not a live stream.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        cacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheNeedsSaving = true;
                                }
                            }
                            // This sits outside the hasItem block, so the current track's state is
                            // written even when its uri had no cache entry yet. A stopped service
                            // writes nothing here.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemStatus(fromUri, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheNeedsSaving = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheNeedsSaving = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, the continue statements skip rows that need no change,
                    // so cacheNeedsSaving is set only after an actual write.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheNeedsSaving = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            return cacheNeedsSaving;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the activity's playlist, the service is re-pointed at it when it was already using this
     * playlist, and the list, indicators and player UI are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and has either no playlist or this same playlist, so only then is the
                // service moved to the new instance.
                boolean isServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }
                // The modes come from preferences and overwrite whatever modes the loaded playlist
                // object holds, so the user's last shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144453_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first because syncServicePlaylist compares the
                    // service's list against the playlist field as well as against its argument.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path writes the playlist back. The EXPANDED path relies on
                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist sent.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // After a reload while the service is paused on this playlist, the time label
                    // starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No stored playlist could be loaded, so the manager is asked to build one by
            // expanding the resource arrays.
            if ("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption steps as for a loaded playlist, without the save or the player UI
            // refresh, and it ends by hiding the refresh progress view.
            if ("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144453_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING hides the
                // refresh progress view.
                String statusStr = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action) &&
                    "com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver with an empty body. onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts from AudioService into the controls. Every broadcast is ignored
     * while the service holds a different playlist, so another screen's playback cannot move this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                // The player type extra is read and its value discarded.
                intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // While a track prepares, the new title is shown, the pause button takes the
                    // play button's place, blinking stops and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop nulls the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.welneto.bhagavatam.hindi.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi also schedules progressUpdater, which restarts the
                        // once-a-second position polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused keeps the play button visible and starts blinking the current
                        // time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows redraw after any state change so their play-state marks follow the service.
                // recyclerView is assigned in onCreate and used without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is applied in the same units the seek bar's maximum was
                    // set from, getDuration.
                    int position = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track placeholder. Non-empty text is
                // blanked when the service is stopped and the title does not already show the
                // placeholder, so a stopped player shows no stale track name.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.welneto.bhagavatam.hindi.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    private static boolean sEnabled = true;

    /**
     * Shared checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared against the no-track placeholder.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and nulled in onDestroy. Every use must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and again on connect, so onStart does not bind the
     * cache twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one running reconciliation task. A new one starts on each cache connect, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated track-info layout, created for dialog 2 in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * The info* fields hold the track-info dialog's content and scroll offset. They are written
     * before showDialog(2), read in onPrepareDialog, and saved in onSaveInstanceState so the
     * dialog shows the same content after recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled as
     * "GettingTrackInfo" and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task of any of the three kinds. The progress dialog's cancel or onDestroy
     * cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the headers that LiveInfoListener.onError stored for codes -3 and -1. hasNewHtml
     * compares against it, and it is saved as "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the track arrays need expanding. It chooses between loading through the manager
     * and building directly in onCreate, and enables the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play of track 0, consumed at most once by whichever of onServiceConnected or
     * refreshList first sees both a playlist and the service.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view shows progress. It is null when the menu lacks the
     * entry or has not been built.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu applies it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open. Its buttons clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController pendingPlaylistManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, used in the fallback share text.
     */
    int audioLanguage = -1;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the row waiting on a permission
     * step, or -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick series of messages replaces the visible text instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyTheme in onCreate before any indicator is tinted.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both adding the context menu entries and handling them. The three ringtone
     * kinds start off, so their entries are never shown unless a flag is changed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created on the activity's construction thread, which is the main thread, so posted runnables
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It takes precedence over plain
     * auto-play of track 0.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference, which may yield null. Each use
            // below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The UI refresh runs before the playlist adoption below, so the controls reflect the
            // service's existing state first.
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds this same playlist, the activity adopts the service's
            // instance so both share one current index. If the service holds nothing, it is given
            // this playlist. A different playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Assumes the adapter, if set, is a PlaylistAdapter, which refreshList
                        // guarantees.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack wins over the plain auto-play of track 0. Both flags
                // are cleared so auto-play happens at most once per launch. Playback starts only if
                // the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // The indicators are redrawn from preferences, since the service's modes may have
            // changed while unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On connect it selects the shared "audio_cache.dat" cache, then
     * merges in and deletes this screen's own "Audio144453_cache.dat" file, then starts a fresh
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Unlike the player connection, this uses the service reference without a null check.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio144453_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the pending manager reference, as onStop does.
            pendingPlaylistManager = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if the previous tick hid it and the reverse.
                // stopBlinking forces it visible afterwards.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. Each run re-posts itself on
     * the seek bar only when isPlaying is true, so polling stops on pause, on stop, or when the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 leaves the progress at -1 and shows 0:00 instead of
                    // formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio144453.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.welneto.bhagavatam.hindi.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.welneto.bhagavatam.hindi.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.welneto.bhagavatam.hindi.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showToast(String message) {
        // Null or empty messages are dropped, so callers can pass null for "no toast".
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String timeStr) {
        // Lazily looks up the label and caches it. A missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Shuffle and repeat are stored in this named file under PLAYLIST_MODE and REPEAT_MODE. The
     * list scroll and player state go to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode under
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's playlist is shuffled first. The service's copy is shuffled only when
            // hasSameOrder reports it does not already share this playlist's order, or when
            // there is no activity playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so an immediately following getShuffleMode reads the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode through the service first, then to the local playlist, redraws the
     * indicator and stores the mode under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with themeColor. SEQUENTIAL and any other value
     * reset the plain icon and tint it with the dimmer accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain icon in accentColor. ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in themeColor. In the ALL_TRACKS case the later
     * SRC_IN filter replaces the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.welneto.bhagavatam.hindi.R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.welneto.bhagavatam.hindi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's private preferences. refreshList scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean shouldShow) {
        // The pause button shows only when asked for and the service holds this playlist. For
        // example, with another playlist playing, the play button stays visible here.
        boolean showPause = shouldShow && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the title survives in saved state even before the
        // layout has the view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Null, empty or missing file names all count as unavailable, as does a disconnected cache
        // service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * If the service holds a different playlist, the method returns without handing anything over.
     * For example, with the service on item X at index 4 and X now at index 6 of the rebuilt list,
     * index 6 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Playlist.prepare() runs before isIdentical(). Callers have already
                // assigned newPlaylist to the playlist field, so this checks the service's
                // playlist against the new one.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // item equality and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, which fails isValidIndex,
                            // so the new list's index is left as it was.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are identical, so rows show the
                // service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so a freshly bound service always
            // receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, and then
     * runs the same one-time auto-play decision as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.welneto.bhagavatam.hindi.R.layout.audio_list_row_audio144453));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex was written by savePlaylistState. It defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Playback starts only when the service is stopped, or paused on another playlist, so
            // an ongoing session on this playlist is never restarted. The pending track is cleared
            // in either case.
            if (pendingAutoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            // Clearing this after the pending-track path as well ensures the launch extra and
            // plain auto-play together trigger at most one start.
            shouldAutoPlay = false;
        }
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sound settings needs the special write-settings grant that
        // Settings.System.canWrite reports. Earlier versions need no extra check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE, such
        // as a tablet without a modem, returns false and cannot set a call ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending type and row, then explains why the write-settings grant is needed.
     * Confirming opens the system screen for this package with request code 50, and
     * onActivityResult resumes the request from the stored fields.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showRationaleDialog(
                getString(com.welneto.bhagavatam.hindi.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, yesNoListener).
                setNegativeButton(android.R.string.cancel, yesNoListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Validates the request in order: external storage mounted, playlist present, row valid, not a
     * live stream, and for a call ringtone a phone-capable device. It then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each failed check shows
     * its own toast and stops.
     */
    private void setRingtone(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row leaves item null and produces the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(com.welneto.bhagavatam.hindi.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.welneto.bhagavatam.hindi.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Second permission step after write-settings. The ringtone type doubles as the
     * storage-permission request code, so onRequestPermissionsResult can map codes 1 to 3 back to
     * the type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without storage permission the call stops here,
        // and the pending type and row finish the job from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(
                        getString(com.welneto.bhagavatam.hindi.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read at click time and still
                                        // holds the type stored on entry.
                                        ActivityCompat.requestPermissions(Audio144453.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }
        // Both permissions are in place. Types 1 to 3 map to the RingtoneManager constants, other
        // values do nothing, and the pending request is cleared.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void hideRefreshItem() {
        // Collapsing the action view ends the progress display, and the deferred-progress flag is
        // cleared as well.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void showRefreshItem() {
        // If the menu item does not exist yet, the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void stopBlinking() {
        // Forces the label visible because a stopped blink can otherwise leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasNewHtml(String html) {
        // Null is never new. Any other value is new unless it equals lastHtml exactly.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Fills the info fields from stream metadata and opens dialog 2. The work is posted to the
     * main-thread handler because the metadata listener's thread is not assumed. The progress
     * dialog is removed first.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // StreamMetadata.empty() is compared by reference and treated like null,
                    // giving a title-only dialog with no stream statistics.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // and then the song title.
                        infoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Five lines are joined with the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(getString(metadata.online != 0 ? com.welneto.bhagavatam.hindi.R.string.metadata_status_online
                                        : com.welneto.bhagavatam.hindi.R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                                .append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                                .append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                                .append(getString(com.welneto.bhagavatam.hindi.R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate))).toString();
                    } else {
                        infoTitle = item.title;
                        shoutcastText = "";
                    }
                    infoShoutcast = shoutcastText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives StreamInfoTask results for one live item. Success opens the info dialog through
     * showTrackInfo. Failure codes -3 and -1 store the returned headers in lastHtml, and other
     * codes are ignored, leaving the progress dialog up.
     */
    private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {
        final Audio144453 owner;
        final AudioItem item;

        LiveInfoListener(Audio144453 mediaPlayActivity, final AudioItem item) {
            owner = mediaPlayActivity;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamMetadata streamMetadata) {
            owner.showTrackInfo(this.item, streamMetadata);
        }

        @Override
        public final void onError(String headers, int code) {
            switch (code) {
                case -3:
                case -1:
                    owner.lastHtml = headers;
                    break;
            }
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened. It closes the progress dialog and
     * shows the info dialog with only the item's title and description.
     */
    private static final class TrackInfoFailedRunnable implements Runnable {
        final Audio144453 owner;
        final AudioItem item;

        TrackInfoFailedRunnable(Audio144453 mediaPlayActivity, final AudioItem item) {
            owner = mediaPlayActivity;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            owner.metadataTask = null;
            owner.pendingItem = null;
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            owner.infoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item. It closes the progress dialog and
     * shows an unable-to-get-info toast.
     */
    private static final class TrackInfoResetRunnable implements Runnable {
        final Audio144453 owner;

        TrackInfoResetRunnable(Audio144453 mediaPlayActivity) {
            owner = mediaPlayActivity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up afresh each time because
     * onStop nulls the reference. When the service holds this playlist, the bar is enabled and set
     * from duration and position, and the seek listener is attached. Otherwise everything resets
     * to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(com.welneto.bhagavatam.hindi.R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet or
                    // the current title is empty or the placeholder, so a text set by a
                    // NOW_PLAYING broadcast is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText == null ||
                            statusText.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This starts the progressUpdater chain, which then keeps re-posting
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. Programmatic setProgress calls from the
                                // poller arrive with fromUser false, so they do not echo back into
                                // seekTo.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist or no service: the bar is disabled, everything shows 0:00 and
                // the placeholder, and rows redraw to drop playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.welneto.bhagavatam.hindi.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Derives themeColor and accentColor, then tints the transport buttons, time labels and
     * indicators. A color of -1 means use the toolbar theme's primary text color. If the theme
     * attribute is absent, themeColor keeps its previous value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, com.welneto.bhagavatam.hindi.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // accentColor equals themeColor unless the toolbar theme yields a secondary text color
        // derived from it.
        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, com.welneto.bhagavatam.hindi.R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(com.welneto.bhagavatam.hindi.R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(themeColor);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant. A missing key reads as SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // valueOf never returns null, so these fallbacks apply only when the preferences object
        // itself is null.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Missing key reads as OFF. An unknown stored name throws, and the fallbacks below
            // apply only when the preferences object is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Makes the row current, gives the service the playlist and sends its play action with
     * TRACK_INDEX. If the adapter has no item at that row, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerUi take the title from the
            // service, so the new track's name replaces the old one.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind it, and the
            // UI refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(com.welneto.bhagavatam.hindi.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.welneto.bhagavatam.hindi.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls strip uncolored. The text color goes to applyTheme,
     * where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControlsRootLayout = (LinearLayout) findViewById(com.welneto.bhagavatam.hindi.R.id.music_controls);
            if (musicControlsRootLayout != null) {
                musicControlsRootLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(text);
    }

    /**
     * Wires the controls, restores saved dialog and menu state, reads the launch extras, and then
     * obtains the playlist by one of three routes: load through the manager, build directly, or
     * wait for a manager that is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.welneto.bhagavatam.hindi.R.string.Audio144453_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(com.welneto.bhagavatam.hindi.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.welneto.bhagavatam.hindi.R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than the stub's
            // id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(com.welneto.bhagavatam.hindi.R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.welneto.bhagavatam.hindi.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (audioLanguage == -1) {
            audioLanguage = AppInfo.getNameResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means an info fetch was under way, and it counts as getting
            // track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch that did not come from the player notification.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no second load is started. Its broadcast delivers
        // the playlist to PlaylistManagerReceiver.
        if (!Audio144453_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.welneto.bhagavatam.hindi.R.array.Audio144453_track_types, com.welneto.bhagavatam.hindi.R.array.Audio144453_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A stored playlist is accepted when it is under 86400000 ms (24 hours) old. When
                // the info dialog is open or being fetched, the limit is 0.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent playlistManagerLoadAction = new Intent("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.action.LOAD", null, this, Audio144453_PlaylistManager.class);
                playlistManagerLoadAction.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144453_playlist.json");
                playlistManagerLoadAction.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistManagerLoadAction);
            } else {
                // Non-expandable arrays are turned into the playlist at once, using the stored
                // modes and this class name as playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio144453/playlist_607591_492409_144453";
                Playlist.PlaylistExpander expanderWithData =
                        expander.expand(this,
                                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_files,
                                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_titles,
                                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_descriptions,
                                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_types);
                expanderWithData.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expanderWithData.shuffleMode = getShuffleMode();
                expanderWithData.repeatMode = getRepeatMode();
                expanderWithData.playlistId = getClass().getName();
                playlist = expanderWithData.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a manager load the expandable state is recomputed, while a
            // recreation keeps its restored flags.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.welneto.bhagavatam.hindi.R.array.Audio144453_track_types, com.welneto.bhagavatam.hindi.R.array.Audio144453_track_files);
            }
            // An expansion in progress shows the refresh progress view, or defers it until the
            // menu exists.
            if (Audio144453_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.welneto.bhagavatam.hindi.R.id.contentAdLayout);
        AdManager.loadAds();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Runs after the controls are inflated so every tinted view can be found.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.welneto.bhagavatam.hindi.R.string.Audio144453_activity_title);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters all three receivers and drops cached views. Each step
     * checks its own flag, so it is harmless when onStart only partly ran.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio144453_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            pendingPlaylistManager = null;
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
        // Cached views are dropped so the next lookups find the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the player with its START action and player type 0 unless already bound or binding,
     * binds the cache service, registers the three local receivers and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value immediately, before the connection
            // callback.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's current scroll offset is read from its scroll view so recreation
        // reopens it at the same place.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the share entry as a permanent action with its icon, and keeps the refresh entry only
     * for expandable playlists. A progress request recorded earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.welneto.bhagavatam.hindi.R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem actionShare = menu.findItem(com.welneto.bhagavatam.hindi.R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(com.welneto.bhagavatam.hindi.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.welneto.bhagavatam.hindi.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.welneto.bhagavatam.hindi.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.welneto.bhagavatam.hindi.R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
     * starts, writing to "Audio144453_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.action.SAVE",
                null,
                this,
                Audio144453_PlaylistManager.class);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144453_playlist.json");
        Audio144453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers a bare playlist carrying the name, modes and id with the manager, then asks it to
     * expand the four resource arrays and save the result to the same JSON file. Refresh progress
     * shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.welneto.bhagavatam.hindi.Audio144453.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio144453_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio144453/playlist_607591_492409_144453";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio144453_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_files);
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_titles);
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_descriptions);
        intent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.welneto.bhagavatam.hindi.R.array.Audio144453_track_types);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144453_playlist.json");
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Scroll position and current track are stored on every pause, so refreshList can restore them
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dialog 3 is the progress dialog, and preparing it starts the metadata fetch that fits the
     * pending item. Dialog 2 is the info dialog, and preparing it fills its sections from the info
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried with StreamInfoTask unless its uri equals the
                    // stored lastHtml, in which case the dialog opens at once with empty metadata.
                    if (item.source.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener streamInfoCallback = new LiveInfoListener(Audio144453.this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and file tasks. A null TrackInfo leaves artist, album
                    // and year empty.
                    InfoCallback fileInfoCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo t) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            infoTitle = item.title;
                            infoArtist = t != null ? t.artist : "";
                            infoAlbum = t != null ? t.album : "";
                            infoYear = t != null ? t.year : "";
                            infoShoutcast = "";
                            infoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        metadataTask = assetInfoTask;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist.folder;
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                            // null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(Audio144453.this, item));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                    metadataTask = fileInfoTask;
                    fileInfoTask.execute(item.uri);
                    return;
                }
                // Dialog 3 was prepared without an item, for example after recreation lost it, so
                // it is closed with a toast.
                if (handler != null) {
                    handler.post(new TrackInfoResetRunnable(Audio144453.this));
                }
            }
        } else if (showingTrackInfo && infoView != null) {
            View heading;
            TextView textView;
            View line;

            TextView mainTitleTextView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.title_text);
            if (mainTitleTextView != null) {
                // Each section below hides its heading, divider and text together when its value
                // is null or empty.
                if (infoTitle == null || infoTitle.length() <= 0) {
                    mainTitleTextView.setText(getString(com.welneto.bhagavatam.hindi.R.string.track_has_no_title));
                } else {
                    mainTitleTextView.setText(infoTitle);
                }
            }
            heading = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_heading);
            line = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_line);
            textView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.artist_text);
            if (infoArtist == null || infoArtist.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_heading);
            line = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_line);
            textView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.album_text);
            if (infoAlbum == null || infoAlbum.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_heading);
            line = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_line);
            textView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.year_text);
            if (infoYear == null || infoYear.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_heading);
            line = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.shoutcast_text);
            if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_heading);
            line = infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_line);
            textView = (TextView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.description_text);
            if (infoDescription == null || infoDescription.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(com.welneto.bhagavatam.hindi.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out. Otherwise
                        // the saved offset could exceed the content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(com.welneto.bhagavatam.hindi.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(com.welneto.bhagavatam.hindi.R.string.track_info_dialog_title).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.welneto.bhagavatam.hindi.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with no running task leaves the dialog's removal to the
                        // normal dismiss.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sm = shuffleModeItem.getSubMenu();
            if (sm != null) {
                MenuItem shuffleItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = sm.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode_off);
                } else {
                    shuffleItem = sm.findItem(com.welneto.bhagavatam.hindi.R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(com.welneto.bhagavatam.hindi.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int subItem = com.welneto.bhagavatam.hindi.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItem = com.welneto.bhagavatam.hindi.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItem = com.welneto.bhagavatam.hindi.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(subItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items report handled so that unhandled ones reach the base class. The shuffle entries apply
     * their mode and still pass on as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.welneto.bhagavatam.hindi.R.id.goto_current_track:
                Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.welneto.bhagavatam.hindi.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.welneto.bhagavatam.hindi.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.welneto.bhagavatam.hindi.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.welneto.bhagavatam.hindi.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.welneto.bhagavatam.hindi.R.id.share: {
                String txt = "";
                // With a loaded track the text is "listening to" plus the now-playing text, with
                // the uri added for remote items. Without a track, the playlist's current item is
                // described by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.welneto.bhagavatam.hindi.R.string.no_track))) {
                        txt = getString(com.welneto.bhagavatam.hindi.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (txt.length() > 0) {
                            txt = txt + " ";
                        }
                        txt = txt + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    txt = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" plus the app name.
                String shareText = txt.length() == 0
                        ? getString(com.welneto.bhagavatam.hindi.R.string.listening_to, AppInfo.getName(this, audioLanguage)) : txt;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.welneto.bhagavatam.hindi.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.welneto.bhagavatam.hindi.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.welneto.bhagavatam.hindi.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action, and its item id carries
     * the row, which onContextItemSelected decodes.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welneto.bhagavatam.hindi.R.string.audio_context_menu_title);
            }
            // The call-ringtone entry also needs a phone-capable device.
            if (ringtoneAllowed && hasPhoneTelephony()) {
                menu.add(1, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_share);
            }
            if (item != null) {
                if (item.isCacheable() && !item.source.isLiveStream()) {
                    menu.add(11, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_now);
                    menu.add(12, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_download);
                }
                if (cacheService != null) {
                    CacheItem cacheItem = cacheService.getItem(item.uri);
                    // The entry is fetched without a hasItem check, so getItem must return an
                    // entry for any uri.
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_cancel_download);
                    }
                }
                // Delete is offered for pinned entries, and also when the cache service is not
                // bound.
                if (cacheService == null || cacheService.getItem(item.uri).pinned) {
                    menu.add(19, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_delete_track);
                }
                menu.add(14, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_track);
                menu.add(15, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_select_track);
                // Play/pause and stop appear only on the row that is current in the service's own
                // playlist.
                boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentTrack) {
                    menu.add(16, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_play_pause);
                    menu.add(17, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_stop);
                }
                // Replay is offered on the current row, or on any row when the cache service can
                // reset stored progress.
                if (audioService != null && (currentTrack || cacheService != null)) {
                    menu.add(18, position, 0, com.welneto.bhagavatam.hindi.R.string.audio_context_menu_replay);
                }
            }
        }
    }

    /**
     * Decodes the item id as the row and the group id as the action. Groups that fall through to
     * break end by returning true, while unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 first need the write-settings grant on API 23 and later.
            // setRingtoneWithPermission then checks storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        return true;
                    }
                    requestSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        return true;
                    }
                    requestSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        return true;
                    }
                    requestSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                // Shares the row's description text, or the app-name fallback when that text is
                // empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String txt = buildNowPlayingText(shareItem);
                            String shareText = txt.length() == 0
                                    ? getString(com.welneto.bhagavatam.hindi.R.string.listening_to, AppInfo.getName(this, audioLanguage)) : txt;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // The result is discarded. Dialog 3's preparation chooses the metadata
                        // route itself.
                        infoItem.source.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play. The play intent carries the row, playlist id, manager prefix,
            // title and a pending load intent, and is wrapped in a PendingIntent that the cache
            // service fires once the download is ready. Each PendingIntent takes a fresh request
            // code from RequestCodes.next(), so none replaces an earlier one.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        int playRequest = RequestCodes.next();
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX", Audio144453_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                        }
                        Intent playlistManagerLoadAction = Audio144453_PlaylistManager.createLoadIntent(this, "Audio144453_playlist.json");
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerLoadAction, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequest, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes through a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        // Plain download. Without a bound cache service it is requested through an
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadItem(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Sends the pause action, which the service handles as play/pause for the current row,
            // after the same current-row check used when the entry was added.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // On the current row the player seeks to 0 and the stored progress resets. On
                    // other rows only the stored progress resets, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions. Granted results
     * set the stored row. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 50 returns from the write-settings screen. If the grant is now present, the request
        // re-enters setRingtoneWithPermission for the storage-permission step, and otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            if (view.getId() == com.welneto.bhagavatam.hindi.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play uses the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == com.welneto.bhagavatam.hindi.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == com.welneto.bhagavatam.hindi.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() != com.welneto.bhagavatam.hindi.R.id.prev) {
                if (view.getId() != com.welneto.bhagavatam.hindi.R.id.next) {
                    if (view.getId() == com.welneto.bhagavatam.hindi.R.id.indicator_shuffle) {
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.welneto.bhagavatam.hindi.R.string.audio_shuffle_is_on));
                        } else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.welneto.bhagavatam.hindi.R.string.audio_shuffle_is_off));
                        }
                    } else if (view.getId() == com.welneto.bhagavatam.hindi.R.id.indicator_repeat) {
                        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                        // naming the new mode.
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(com.welneto.bhagavatam.hindi.R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(com.welneto.bhagavatam.hindi.R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(com.welneto.bhagavatam.hindi.R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                } else if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.welneto.bhagavatam.hindi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Describes an item for sharing. For example, title "Song", album "A" and year "1999" give
     * "Song (A, 1999)", and a remote item adds a space and its uri. An item without a title is
     * described by its uri alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String releaseYear = audioItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String infoText = title + " (";
                    if (hasAlbum) {
                        infoText = infoText + albumName;
                        if (hasArtist) {
                            infoText = infoText + ", " + artistName;
                        }
                        if (hasYear) {
                            infoText = infoText + ", " + releaseYear;
                        }
                    } else if (hasArtist) {
                        infoText = infoText + artistName;
                        if (hasYear) {
                            infoText = infoText + ", " + releaseYear;
                        }
                    } else if (hasYear) {
                        infoText = infoText + releaseYear;
                    }
                    title = infoText + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(com.welneto.bhagavatam.hindi.R.string.listening_to, text);
    }
}
