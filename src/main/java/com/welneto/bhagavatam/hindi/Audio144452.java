/*
 * Shows one fixed playlist of audio tracks and drives its playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and cached files. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Audio144452_PlaylistManager, which
 * hands playlists over through its static setLoadedPlaylist/getLoadedPlaylist and reports results
 * as local broadcasts. onStart binds both services and registers the broadcast receivers, and
 * onStop unbinds and unregisters them, so UI updates from the player happen only while the screen
 * is started. Rows offer a context menu whose group id picks the action and whose item id carries
 * the track position. Repeat and shuffle modes are kept in a shared preferences file, and the list
 * scroll position in this activity's own preferences.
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
 * Audio player activity showing the playlist and the playback controls.
 */
public class Audio144452 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receiver for playlist change intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Decides how a newly loaded playlist relates to the one the service already holds. If the
         * service has none, or holds an identical one, the new playlist is handed over directly.
         * If it holds an updated copy of the same playlist, the new copy's current index is first
         * pointed at the track the service is playing. If it holds a different playlist, the
         * method returns and the service keeps its own.
         */
        private void applyLoadedPlaylist() {
            Playlist playlist = Audio144452.this.playlist;
            if (Audio144452.this.audioService != null && playlist != null) {
                Playlist oldPlaylist = Audio144452.this.audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepare();
                    if (!oldPlaylist.isIdentical(Audio144452.this.playlist)) {
                        if (!oldPlaylist.isSamePlaylist(playlist)) {
                            // A different playlist is playing, so the service's playlist and its
                            // startIndex are left untouched.
                            return;
                        }
                        // The old playlist is the same playlist, but has been updated,
                        // so point the current index of the new playlist to the
                        // already playing track.
                        int index = oldPlaylist.getCurrentIndex();
                        // The old current index is trusted only when it still names the item the
                        // service is playing; an index of -1, or one whose item differs, triggers
                        // a search for the playing item in the new playlist.
                        if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), Audio144452.this.audioService.getCurrentItem())) {
                            // Try to best match the currently playing track in the
                            // replacement playlist.
                            AudioItem currentItem = Audio144452.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                // Matches by item first and falls back to matching by URI. For
                                // example, if the service plays an item found at position 6 of the
                                // new playlist, index becomes 6 even if the old playlist had it at
                                // 4.
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                // With no current item in the service there is nothing to match,
                                // and -1 makes the isValidIndex check below fail.
                                index = -1;
                            }
                        }
                        // An index of -1 from a failed search fails this check, so the new
                        // playlist keeps whatever current index it was loaded with.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copies the live player state onto the new playlist, which the list adapter
                    // and savePlaylistState read from the playlist.
                    playlist.playbackState = Audio144452.this.audioService.getState();
                }
                Audio144452.this.audioService.setPlaylist(playlist);
                // Every place in this class that hands a playlist to the service resets startIndex
                // to 0 right after setPlaylist.
                Audio144452.this.audioService.startIndex = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the playlist manager's actions registered in onStart reach here; any other
            // action falls through all branches and does nothing.
            String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist replaces the displayed playlist.
                boolean autoPlay = Audio144452.this.audioService != null &&
                        (Audio144452.this.audioService.getPlaylist() == null ||
                                Audio144452.this.audioService.getPlaylist().isSamePlaylist(Audio144452.this.playlist));
                // The autoPlay flag above is computed before this.playlist is replaced, so it
                // compares against the playlist that was on screen. The repeat and shuffle modes
                // come from the saved preferences, so a loaded playlist takes on the user's
                // current modes, not the ones it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static slot rather than the intent; if
                // the slot is null, the broadcast changes nothing.
                Playlist playlist = Audio144452_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio144452.this.playlist = playlist;
                    Audio144452.this.playlist.repeatMode = repeatMode;
                    Audio144452.this.playlist.shuffleMode = shuffleMode;
                    // Must run after this.playlist is assigned, because applyLoadedPlaylist reads
                    // the field and not the local variable.
                    applyLoadedPlaylist();
                    refreshAdapter();
                    updateShuffleIndicator(Audio144452.this.getShuffleMode());
                    updateRepeatIndicator(Audio144452.this.getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager; the EXPANDED
                    // branch below skips this step, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // When the service had no playlist or was already on this one, it is handed
                    // the new object directly, even if applyLoadedPlaylist returned early.
                    if (autoPlay) {
                        Audio144452.this.audioService.setPlaylist(Audio144452.this.playlist);
                        Audio144452.this.audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A service paused on this playlist makes the current-time display blink, as
                    // the Paused state broadcast does.
                    if (!(Audio144452.this.audioService == null || !isPlayingThisPlaylist()) &&
                            Audio144452.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio144452.this.blinker != null) {
                            Audio144452.this.blinker.start();
                        }
                    }
                }
            } else if ("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the playlist is rebuilt from the resource
                // arrays and the refresh spinner is started.
                expandPlaylist();
            } else if ("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, except that there is no save and no
                // updatePlaybackUi call.
                boolean autoPlay = Audio144452.this.audioService != null &&
                        (Audio144452.this.audioService.getPlaylist() == null ||
                                Audio144452.this.audioService.getPlaylist().isSamePlaylist(Audio144452.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio144452_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio144452.this.playlist = playlist;
                    Audio144452.this.playlist.repeatMode = repeatMode;
                    Audio144452.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();
                    refreshAdapter();
                    updateShuffleIndicator(Audio144452.this.getShuffleMode());
                    updateRepeatIndicator(Audio144452.this.getRepeatMode());
                    if (autoPlay) {
                        Audio144452.this.audioService.setPlaylist(Audio144452.this.playlist);
                        Audio144452.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner stops after
                // every expansion result.
                hideRefreshAction();
            } else if ("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; valueOf throws
                // IllegalArgumentException for an unknown name, so senders must use PlaylistStatus
                // names.
                String statusString = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            // Only a failed expansion needs UI work: the refresh spinner started
                            // by expandPlaylist is stopped.
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for catching player state change notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes player broadcasts to UI updates. Every branch except a missing action returns
            // early when the service is not playing this playlist, so playback started from
            // another screen does not change this one.
            String action = intent.getAction();
            // Computed once per broadcast from the current audioService and playlist fields.
            boolean playerEvent = Audio144452.this.isPlayingThisPlaylist();
            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                if (!playerEvent) {
                    return;
                }
                String stateName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                int playerType = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; a missing extra gives
                // null and valueOf then throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it may need to be looked up again here.
                        if (Audio144452.this.seekBar == null) {
                            Audio144452.this.seekBar = (SeekBar) Audio144452.this.findViewById(R.id.seekbar);
                        }
                        if (Audio144452.this.seekBar != null) {
                            Audio144452.this.seekBar.setProgress(0);
                        }
                        Audio144452.this.setCurrentTime("0:00");
                        Audio144452.this.updatePlayPauseButtons(false);
                        Audio144452.this.stopBlinking();
                        // A real track title is blanked on stop, but the "no track" text, or a
                        // null title, is left as it is.
                        if (!(Audio144452.this.statusText == null || Audio144452.this.statusText.equals(Audio144452.this.getString(R.string.no_track)))) {
                            Audio144452.this.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (Audio144452.this.audioService != null) {
                            // The service's now-playing text becomes the title as soon as
                            // preparation starts, before any audio plays.
                            Audio144452.this.setTrackTitle(Audio144452.this.audioService.getNowPlayingText());
                        }
                        Audio144452.this.updatePlayPauseButtons(true);
                        Audio144452.this.stopBlinking();
                        if (Audio144452.this.seekBar != null) {
                            Audio144452.this.seekBar.setProgress(0);
                        }
                        Audio144452.this.setCurrentTime("0:00");
                        break;

                    case Paused:
                        Audio144452.this.updatePlayPauseButtons(false);
                        // A paused player is shown by blinking the current-time display;
                        // stopBlinking in the other states makes it visible again.
                        if (Audio144452.this.blinker != null) {
                            Audio144452.this.blinker.start();
                        }
                        break;

                    case Playing:
                        // Reloads duration, position and title, and restarts the once-per-second
                        // progressUpdater.
                        updatePlaybackUi();
                        Audio144452.this.updatePlayPauseButtons(true);
                        Audio144452.this.stopBlinking();
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView recyclerView = Audio144452.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                if (!playerEvent) {
                    return;
                }
                if (Audio144452.this.seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int progress = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    Audio144452.this.seekBar.setProgress(progress);
                    Audio144452.this.setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!playerEvent) {
                    return;
                }
                String nowPlayingText = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A non-empty text that arrives while the service
                // is stopped and a real title is displayed clears the title instead, matching the
                // Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio144452.this.getString(R.string.no_track);
                } else {
                    if (Audio144452.this.audioService != null &&
                            Audio144452.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio144452.this.statusText != null &&
                            !Audio144452.this.statusText.equals(Audio144452.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio144452.this.setTrackTitle(nowPlayingText);
            } else if ("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)) {
                if (!playerEvent) {
                    return;
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                if (!playerEvent) {
                    return;
                }
                // Player errors are shown in the title slot; a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio144452.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for catching audio cache transfer events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cache maintenance task. Validates the cache status of the individual playlist entries
     * against the cached files and the playback state.<p>
     *
     * Validation is done as a background task because the number
     * of playlist entries can be large, and we need to test for
     * the presence of each file.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground reads the activity's playlist and service
         * fields through it from a worker thread.
         */
        Audio144452 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast cannot fail. The list is redrawn
            // only when some cache entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView recyclerView = owner.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Runs on a background thread.
        @Override
        protected final Object doInBackground(Object[] args) {
            // Walks every playlist entry and corrects its cache record against the files on disk.
            // When the player service is bound, it also sets the playing, streaming or paused
            // state of the current track. The result tells onPostExecute whether any record was
            // touched.
            boolean modified = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                AudioItem currentItem;
                // Read once per run; with caching disabled, every file check below counts the file
                // as missing.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                String url;
                CacheItem.CacheState cacheState;
                boolean currentPlaylist;
                boolean currentTrack;
                int playlistSize;
                // The first loop also syncs playback states and starts queued downloads; the
                // second, without a player service, only checks files.
                if (owner.audioService != null) {
                    currentPlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no entry, so
                    // no row is treated as the current track.
                    currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    playlistSize = playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long scan between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            currentTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                boolean fileExists;
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only if caching is on, it has a file
                                // name, and that file exists; otherwise setItemFlag(url, false)
                                // unpins it.
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned if its file exists
                                    // and reset to NONE if it does not; either way the scan
                                    // reports a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (cacheEnabled && owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and never for live streams or non-cacheable items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not on
                                    // is stale and becomes STOPPED.
                                    if (!currentPlaylist || !currentTrack) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs even when the cache has no record for the URL, so the current
                            // track always gets the live state. Example: streaming gives
                            // STREAMING, local playback gives PLAYING, paused gives PAUSED, and a
                            // stopped player changes nothing.
                            if (currentPlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, no track can be current, so only file existence is
                    // checked.
                    playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                boolean fileExists;
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        // A pinned entry whose file still exists needs no change
                                        // and is not counted as modified.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Only DOWNLOADED entries need a file check; any other
                                    // unpinned state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    fileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a pinned entry was unpinned or a DOWNLOADED
                                // entry was re-flagged or reset.
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return modified;
        }
    }

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /** The main service reference. */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected. While it is null, the download and delete menu
     * actions start AudioCacheService with an intent instead, and cancel download does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Every receiver in this class is registered with this local manager, so only broadcasts sent
     * inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new scan is started on each cache service connection and cancelled in onStop.
     */
    private Audio144452.PlaylistCacheTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the text last passed to setTrackTitle. Comparing it with the "no track" string tells
     * whether a real title is on screen, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from a non -1 toolbar swatch colour in onToolbarSwatchReady and used as the music bar
     * background.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getNameResId.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request across the permission dialogs, the
     * write-settings screen and the permission reply. The type is 1, 2 or 3, and -1 means nothing
     * is pending. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyThemeColors; the values here apply only until it first
     * runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /** True when the class is bound to the service. */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind was accepted,
     * possibly before the connection callback.
     */
    private boolean cacheBound; // True when the class is bound to the audio cache service.
    /** True when a bind request has been made but its completion has not yet been confirmed. */
    private boolean bindRequested = false;

    /** If true then options allow setting of ringtone. */
    private boolean ringtoneEnabled = false;
    /** If true then options allow setting of notification sound. */
    private boolean notificationEnabled = false;
    /** If true then options allow setting of alarm sound. */
    private boolean alarmEnabled = false;
    /** If true then options allow the current track to be shared. */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;

    /** Toggled by the blinker to flash the current time display. */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; showTrackInfo uses it
     * for dialog work that may be triggered from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /** The playlist. */
    private Playlist playlist;

    // Contents of current track info dialog.
    View trackInfoView;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog shows each of these fields in its own section and hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem; // Item we are getting info for.
    TrackInfoTask pendingTask; // Task that is getting the info.
    volatile String lastBadHtml; // URL that we encountered an error getting.

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once
     * refreshAdapter or the playback connection has tried to start the first track.
     */
    private boolean autoPlayFromStart;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainedInstance;


    // -----------------------------
    // UI objects that are accessed by multiple methods.
    // -----------------------------

    protected RecyclerView recyclerView;
    /**
     * Shared by refreshAdapter, which restores the scroll position, and savePlaylistState, which
     * records it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again by updatePlaybackUi on each call and set to null in onStop; progressUpdater
     * stops rescheduling while it is null.
     */
    private SeekBar seekBar;
    /**
     * Both time views are looked up lazily by setCurrentTime and setTotalTime and kept for reuse.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrackAt and onStop so setTrackTitle looks it up again.
     */
    private TextView titleView;

    // UI elements, maintained so we dont need to repeatly look them up.
    private ImageButton playButton;
    /**
     * Exactly one of the play and pause buttons is visible at a time; see updatePlayPauseButtons.
     */
    private ImageButton pauseButton;


    // -----------------------------
    // Variables holding intent request parameters.
    // -----------------------------

    /** Track to play immediately. Used to process the AutoPlayTrack request parameter. */
    private int autoPlayTrack = -1;


    // -----------------------------
    // Action bar state.
    // -----------------------------

    private MenuItem refreshMenuItem;
    /** True if the progress spinner in the action bar should be animating. */
    private boolean refreshAnimating;
    /** True if the activity has a refresh option to display in the action bar. */
    private boolean needRefresh;


    /**
     * True while the track info dialog should be shown. It is saved across recreation, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private CacheController pendingCacheRequest;

    /**
     * Builds the text string to display for a track.
     * @param item audio item
     * @return text string
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the title plus whichever of artist, album and year are present, in that order and
        // comma-separated, inside parentheses. Remote items also get their URI, and the result is
        // formatted into the listening_to string. Example: title "Song", artist "A", no album,
        // year "1999", local file gives "Song (A, 1999)".
        String text = ""; // (if something unexpected happens)
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = item.title;
                // The parentheses are added only when at least one of the three parts is present.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // For remote items the URI is appended after a space so the shared text includes
                // the link.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " "; // (separator)
                    }
                    text += item.uri;
                }
            } else {
                // Untitled items fall back to the URI alone; with neither, the empty text is still
                // formatted below.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Checks whether we have the WRITE_EXTERNAL_STORAGE permission we need to save the ringtone to external storage,
     * and requests it if necessary. If the permission is granted, the sound is set right away.<p>
     *
     * The onRequestPermissionsResult method handles the permission reply.
     *
     * @param type Request type: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param trackIndex Index of the playlist track to be set.
     */
    private void requestRingtonePermission(int type, final int trackIndex) {
        // Stored before any check, because the dialog and permission-reply paths run later and
        // read these fields instead of the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

               // Dismissing the rationale dialog abandons the request.
               final DialogInterface.OnCancelListener cancelListener =
                       new DialogInterface.OnCancelListener() {

                   @Override
                   public void onCancel(DialogInterface dialog) {
                       pendingPermissionType = -1;
                       pendingTrackIndex = -1;
                   }
               };
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio144452.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    clickListener,
                    cancelListener);
                // The permission request is deferred until the user accepts the rationale dialog.
                return;
            }
            // In this case, no explanation is needed.
            // We can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        } else {

            // Permission is granted, so do the work.
            switch (type) {
                // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // other values do nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was handled at once, so nothing stays pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the shuffle state as a tint: inactive for sequential, active for shuffle. The SHUFFLE
     * case keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * saves the choice and optionally shows a toast. Choosing SHUFFLE reshuffles; SEQUENTIAL only
     * changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service's copy is shuffled only when hasSameOrder reports that its order
                    // differs from the local playlist's; a matching order is left as it is.
                    shuffle = servicePlaylist.hasSameOrder(playlist) == false;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat-one gets its own icon; off and all-tracks share the repeat icon and differ only in
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode and not by editing its playlist.
     * The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same click listener, which tells them apart by the which
        // argument; Back or an outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays named in the
        // extras and to save it afterwards. The refresh spinner runs until the receiver's
        // PLAYLIST_EXPANDED or ERROR branch hides it.
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio144452_PlaylistManager.class);

        // The manager's static slot is seeded with a playlist carrying the same name, modes and
        // playlistId as onCreate's resource-built playlist before the expand request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio144452/playlist_607591_492409_144452";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio144452_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144452_track_files);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144452_track_titles);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144452_track_descriptions);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144452_track_types);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144452_playlist.json");
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshAdapter() {
        int listIndex;
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as context, click listener and context-menu listener for the new
            // adapter; later calls only swap the playlist on the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144452));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        // getPreferences is private to this activity, unlike getModePreferences, so the scroll
        // position is kept per activity.
        if (preferences != null) {
            // Defaults to the first row when no position was saved.
            listIndex = preferences.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins over autoplay from the start. Either one starts
            // playback only while the service is stopped, or while it is paused on a playlist
            // that does not match this one.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                listIndex = autoPlayTrack;
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Example: with AutoPlayTrack 3 and a stopped service, track 3 starts; if the
                    // service is playing this same playlist, nothing starts, but the request is
                    // still consumed.
                    playTrackAt(listIndex);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFromStart) {
                // With no autoplay request, autoPlayFromStart stays false and nothing more is
                // done.
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                listIndex = 0;
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(listIndex);
                }
            }
            // Cleared after any attempt, so a later refresh or reconnection does not start
            // playback again.
            autoPlayFromStart = false;
        }
    }

    /**
     * The file name is fixed, so every activity that opens it shares the repeat and shuffle modes.
     */
    private SharedPreferences getModePreferences() {
        SharedPreferences preferences = this.getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * The saved preference, defaulting to OFF, normally decides the mode. The playlist, then the
     * service, then OFF are used only if no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistState() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example an empty list or one tall row,
            // which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved with the scroll position; only
                        // listIndex is read back in this class, by refreshAdapter.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * isSamePlaylist decides, not identity, so a reloaded copy of the same playlist still counts as the
     * one being played.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills the track info dialog fields for a stream.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The empty metadata is compared by reference, so only a real result builds the status
        // text. Example: item title "Radio" and song "Tune" give "Radio", two line separators,
        // then "Tune".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Status lines, in order: online or offline, current and unique listeners, peak
            // listeners, maximum listeners, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no tag data, so these sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the pending lookup first, since it has finished. The dialog calls are posted to
        // the UI thread because this can be called from a task listener.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the progress dialog 3 with the info dialog 2, filled from the
                    // fields set just before showDialog.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Static, with an explicit activity reference, so the listener can be given to StreamInfoTask
     * without an implicit outer reference.
     */
    private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {
        final Audio144452 outer;
        final AudioItem item;

        LiveInfoListener(Audio144452 activity, AudioItem audioItem) {
            super();
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(StreamMetadata streammetadata) {
            // Successful metadata goes straight to the info dialog.
            outer.showTrackInfo(item, streammetadata);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only the error codes -3 and -1 keep the page.
            if (errorCode == -3
                    || errorCode == -1) {
                outer.lastBadHtml = html;
            }
        }
    }

    /**
     * Posted by onPrepareDialog when the progress dialog opens with no item to look up; it closes
     * that dialog and reports the failure.
     */
    private static final class TrackInfoResetRunnable implements Runnable {
        final Audio144452 outer;

        TrackInfoResetRunnable(Audio144452 activity) {
            super();
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // No track dialog is shown here.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases "Audio", so the result is "audio_event".
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @return Whether the app may modify the system settings.
     */
    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the separately granted write-settings
        // access; earlier versions need no extra grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns the ringtone type name.
     *
     * @param type Ringtone type.
     * @return Ringtone type name.
     */
    private String getRingtoneTypeName(int type) {
        // Callers pass only the three RingtoneManager types used by setAsSound; any other value
        // throws IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:	resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:	resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns whether a telephony device is available.
     * @return true if a telephony device is available.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void hideRefreshAction() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            // Collapsing the refresh action view stops the progress shown in it.
            MenuItemCompat.collapseActionView(item);
        }
        refreshAnimating = false;
    }

    /**
     * Starts the refresh progress on the refresh action, or defers it until the menu is ready.
     */
    private void showRefreshAction() {
        // If the menu is not built yet, refreshAnimating stays true so onCreateOptionsMenu starts
        // the spinner later; once it is expanded, the flag is cleared.
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void updatePlaybackUi() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full controls appear only while the service plays this playlist; otherwise every
            // control is reset and "no track" is shown.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refreshed from the service only when no real title is
                    // displayed, so a title that is already showing is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formatted = "0:00";
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration is treated as no value and shown as
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(formatted);
                    formatted = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    }
                    setTotalTime(formatted);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which reschedules itself every 1000 ms
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The seek bar seeks only for user drags while this playlist is playing, but the
                // time label follows every user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is assumed set by onCreate; redrawing clears any per-row playing
                // marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist to save is handed over through
        // the manager's static setLoadedPlaylist.
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.action.SAVE",
                null, this, Audio144452_PlaylistManager.class);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144452_playlist.json");
        Audio144452_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and shows the current time display.
     */
    private void stopBlinking() {
        // The blinker may have left the time view invisible, so the view is made visible again
        // after stopping it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only for this playlist, so playback started from another screen
        // shows the play button here.
        playing = playing && isPlayingThisPlaylist();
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
     * Checks whether new track info should be requested.<p>
     *
     * Minor optimization so we don't update the track information dialog
     * with info we already know we cannot get.
     *
     * @param url New track url. If null then false is returned.
     * @return true if the specified URL is different from the URL which resulted in our last error.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request, then offers the system write-settings screen. The answer returns to
     * onActivityResult with request code 50, which resumes the request with the stored type and
     * track.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package, so the user sees
                        // its own write-settings switch.
                        intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * A colour of -1 means no swatch colour: the active colour then comes from the toolbar theme's
     * primary text colour, and stays at its previous value if there is no toolbar theme. The
     * inactive colour is the theme's secondary text colour derived from the active one, or equals
     * the active colour without a theme.
     */
    private void applyThemeColors(int toolBarColor) {
        if (toolBarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor = toolBarColor;
            }
        } else {
            activeColor = toolBarColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to active when the mode is on.
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound. It
     * first checks that external storage is mounted, that the index is valid, that the track is
     * not a live stream, and, for ringtones, that the device has telephony. Each failure ends in a
     * toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        // Verify that we have access to the external storage before performing the operation.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Perform the operation.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a device with no phone radio, a notification or alarm sound
                        // is still set, but a ringtone request shows the wifi-only toast.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the ringtone type go to the
                            // service as extras; its result broadcasts go to SetRingtoneReceiver.
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the current track title.
     *
     * @param title Title to display with the track.
     */
    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so onSaveInstanceState and the "no
        // track" comparisons see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends the play action with
     * the track index. Nothing happens when the adapter has no item at that position or no service
     * is connected.
     */
    private void playTrackAt(int listIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        RecyclerView recyclerView = this.recyclerView;
        // The item comes from the adapter, so the index must be valid for the playlist the adapter
        // currently shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(listIndex);
        AudioService audioService = this.audioService;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Turns the service's autoplay off before the explicit play request, as every other
            // handover with setAutoPlay in this class does.
            audioService.setAutoPlay(false);
            AudioService service = this.audioService;
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If not yet bound, binds with the play intent; onServiceConnected then refreshes
                // the UI instead of the else branch.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144452_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // see View.OnClickListener
    public void onClick(View view) {
        // Each control maps to one service action or playlist change; clicks with a null view, or
        // on other views, do nothing.
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current track, or track 0 when there is no playlist.
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (view.getId() == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (view.getId() == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (view.getId() == R.id.prev) {
                            // Previous and next go to the service only when it plays this
                            // playlist; otherwise they move this list's selection without starting
                            // playback.
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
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
                        } else {
                            if (view.getId() == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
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
                            } else {
                                if (view.getId() == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    // Any mode other than SEQUENTIAL counts as on, so a click
                                    // turns shuffle off.
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (view.getId() == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        // A click cycles the mode: OFF to ONE_TRACK to ALL_TRACKS
                                        // and back to OFF.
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

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the playlist position, both set by
        // onItemContextMenu. An item id of -1, or an unknown group, goes to the superclass.
        boolean result = true;
        int id = item.getItemId();
        if (id != -1) {
            int mode = item.getGroupId();
            String msg;
            switch (mode) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access, the request first goes through the system
                        // settings screen; with it, straight to the storage permission check.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                // Shares the same listening-to text as the share action, using the
                                // app name when the built text is empty.
                                msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The progress dialog's onPrepareDialog reads pendingItem to start the
                            // lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when it is cached.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // The play request is wrapped in a PendingIntent that the cache
                            // service can fire once the download is done. The play intent carries
                            // the track index, playlist id, the manager's action prefix, the
                            // title, and a PendingIntent for loading the saved playlist. The play
                            // intent and the load intent each get a code from RequestCodes.next().
                            int nextRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // Intent to start the audio service with the desired track.
                            Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio144452_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                            }

                            // Intent to load the playlist.
                            Intent loadIntent = Audio144452_PlaylistManager.createLoadIntent(this,
                                    "Audio144452_playlist.json");
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // Queues the download with the PendingIntent that starts
                                    // playback once it completes.
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {

                                    // The cache service is not necessarily started.
                                    Intent intent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Download only, without autoplay; when the cache service is not
                            // bound, it is started with a DOWNLOAD intent instead.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {

                                // The cache service is not necessarily started.
                                Intent intent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; when none is bound, the item is
                    // ignored.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                // Without a bound cache service, the delete request is sent to the
                                // service as an intent.
                                Intent intent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play track and select track both go through playTrackAt, so selecting a
                    // track also starts it.
                    playTrackAt(id);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause only if this track is queued in the playing playlist.
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop only if this track is queued in the playing playlist.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            AudioService service = this.audioService;
                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        // Replay rewinds the playing track and clears its saved progress. For any
                        // other track it only clears saved progress, which needs a bound cache
                        // service. The list is redrawn only if something was reset.
                        boolean progressReset = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                            progressReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                                progressReset = true;
                            }
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        final boolean autoPlay;
        // Builds the controls and the list, restores saved state, reads the launch intent, decides
        // on autoplay and then either requests a playlist load or builds the playlist at once.
        // Services are bound later, in onStart, so playlist and service can become available in
        // either order.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144452_activity_title);

        // The music controls are included outside the list view.
        ViewStub musicBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicBarStub != null) {
            musicBarStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout.
            musicBarStub.setInflatedId(View.NO_ID);
            View inflated = musicBarStub.inflate();
            if (inflated == null) {
                musicBarStub.setVisibility(View.GONE);
            }
        }

        // Initialize the button click handlers.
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

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getNameResId(this);
        }

        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup that was in progress counts as requested, which also selects a
            // max age of 0 for the load below.
            if (this.pendingItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restores a spinner that was pending when the state was saved, so onCreateOptionsMenu
            // can start it again.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra; refreshAdapter and the playback
            // connection consume it once.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            if (intent.getBooleanExtra("fromNotification", false)) {
                fromNotification = true;
            }
        }
        // Autoplay from the start only on a fresh launch. Example: a rotation supplies
        // savedInstanceState, and a notification tap sets fromNotification; both disable it.
        if (savedInstanceState != null || fromNotification) {
            autoPlay = false;
        } else {
            autoPlay = true;
        }
        this.autoPlayFromStart = autoPlay;
        // A load is already running, so no second one is sent; the playlist receiver takes the
        // result when it arrives.
        if (Audio144452_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio144452_track_types, R.array.Audio144452_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio144452_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144452_track_types, R.array.Audio144452_track_files);

            // Load the saved playlist if the playlist can be expanded,
            // otherwise build the playlist from the resources.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0L;
                // Normally a saved playlist up to 24 hours old is requested; while track info is
                // shown or pending, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoRequested) {
                    // 24 hrs.
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                Intent loadIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.action.LOAD",
                        null, this, Audio144452_PlaylistManager.class);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME", "Audio144452_playlist.json");
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, and the list is filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio144452/playlist_607591_492409_144452";
                expander = expander.expand(this, R.array.Audio144452_track_files, R.array.Audio144452_track_titles,
                        R.array.Audio144452_track_descriptions, R.array.Audio144452_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 uses the toolbar theme colours until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows track info; its view is kept so onPrepareDialog can fill it each
                // time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag so the dialog is not shown
                                // again after recreation.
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
                break;

            case 3:
                // Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling it
                // cancels the task, but only when a task was started.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept as an always-visible action or removed. The refresh item is kept
        // only when the playlist can be refreshed, and its spinner is started here if it was
        // requested before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem mi;
        if (showShareAction) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        // Stops any running track info lookup so its callback cannot show a dialog after
        // destruction, and drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Service connection instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is this app's ServiceBinder, which exposes the service through
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist makes the current-time display blink.
            if (!(audioService == null || !isPlayingThisPlaylist()) &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // Use the service's copy of the playlist and show it in the list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play the requested track, or the first track if we have been told to autoplay.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over autoplay from the start, and both requests
                // are cleared either way, so refreshAdapter cannot repeat them.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayFromStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Cache service connection instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Connects to the cache and starts the cache scan. The shared "audio_cache.dat" is
            // selected first, then mergeAndDelete is called with this screen's own cache file
            // name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio144452_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio144452.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingCacheRequest is dropped with the connection.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    @Override // see PlaylistAdapter.OnItemClickListener
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override // see PlaylistAdapter.OnItemContextListener
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Builds the context menu of a row. Each item uses the action's group id and the row
        // position as item id, which onContextItemSelected decodes. Entries depend on which sound
        // and share options are enabled, on telephony, on the item's cache state, and on whether
        // the row is the current track of the playlist the service plays.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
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
                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_now);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                    // Cancel download is offered only while the item is queued or downloading.
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                // Delete is offered when the cache service is not bound, so its state cannot be
                // checked, or when the item is pinned.
                if (audioCacheService == null || audioCacheService.getItem(audioItem.uri).pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_track);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play_track);
                menu.add(15, position, 0, R.string.audio_context_menu_select_track);
                boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentTrack) {
                    menu.add(16, position, 0, R.string.audio_context_menu_play_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Replay needs the player service and either the current track, which can be
                // rewound, or a bound cache service, which can clear saved progress.
                if (audioService != null && (currentTrack || audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_replay);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu. Items not handled here, and items that leave the result false,
        // go to the superclass.
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can return to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String msg = "";
                String title;
                // With a track loaded, the text is the service's now-playing text, skipping the
                // "no track" placeholder, plus the URI for remote items; otherwise the text is
                // built from the playlist's current item. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(audioItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            default:
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen is paused.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog, or starts the lookup whose result fills it. For dialog 2,
        // each of title, artist, album, year, stream status and description is shown or hidden by
        // whether its text is empty. For dialog 3, the lookup task depends on whether the item is
        // a live stream, an asset or a file.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        if (id == 2) {
            // After recreation the dialog can be prepared before it was meant to be shown; it is
            // left unfilled in that case.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = this.trackInfoTitle;
                if (title != null && title.length() > 0) {
                    tv.setText(this.trackInfoTitle);
                } else {
                    // An empty title shows a placeholder instead of a blank line.
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            String artist = this.trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
            View line2 = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            String album = this.trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (heading2 != null) {
                    heading2.setVisibility(View.VISIBLE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading2 != null) {
                    heading2.setVisibility(View.GONE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
            View line3 = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            String year = this.trackInfoYear;
            if (year != null && year.length() > 0) {
                if (heading3 != null) {
                    heading3.setVisibility(View.VISIBLE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading3 != null) {
                    heading3.setVisibility(View.GONE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = this.trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (heading4 != null) {
                    heading4.setVisibility(View.VISIBLE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading4 != null) {
                    heading4.setVisibility(View.GONE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
            View line5 = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            String description = this.trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (heading5 != null) {
                    heading5.setVisibility(View.VISIBLE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description text is laid
                        // out; before layout there is no height to scroll into.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading5 != null) {
                    heading5.setVisibility(View.GONE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // Live streams are queried only when their URL differs from the one last
                    // recorded as failed. A repeat of the failed URL shows the dialog without
                    // metadata.
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask.DownloadListener callback = new LiveInfoListener(Audio144452.this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    StreamMetadata metadata = StreamMetadata.empty();
                    showTrackInfo(audioItem, metadata);
                    return;
                }
                this.pendingItem = audioItem;
                // Shared by the asset and file lookups. It closes the progress dialog and fills
                // the fields, falling back to the item's title when the tags have none. Missing
                // tag data leaves artist, album and year empty, so those sections are hidden.
                InfoCallback fCallback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo t) {
                        String title = t != null ? t.title : null;
                        removeDialog(3);
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = t != null ? t.album : "";
                        trackInfoArtist = t != null ? t.artist : "";
                        trackInfoYear = t != null ? t.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask aTask = new AssetInfoTask(fCallback);
                    this.pendingTask = aTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;

                        // Asset-relative path, using the playlist folder.
                        if (folder != null && !"".equals(folder)) {
                            // Assets are looked up under the playlist folder; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            fileName = folder + "/" + fileName;
                        }
                        aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A missing asset still shows the dialog, with only the title and
                        // description.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fTask = new FileInfoTask(fCallback);
                pendingTask = fTask;
                fTask.execute(audioItem.uri);
                return;
            }
            // The progress dialog opened without an item to look up, so it is closed and an error
            // toast shown.
            if (handler != null) {
                handler.post(new TrackInfoResetRunnable(Audio144452.this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle and repeat modes. Any shuffle
        // mode other than SEQUENTIAL checks "on", and any repeat mode other than one-track or
        // all-tracks checks "off".
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int sharedValue;
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = this.getShuffleMode();
                sharedValue = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    sharedValue = R.id.shuffle_mode_on;
                }
                MenuItem mi = subMenu.findItem(sharedValue);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                sharedValue = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        sharedValue = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        sharedValue = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(sharedValue);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    // Callback with the request from calling requestPermissions(...)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. A grant sets the sound for the stored
        // track; a denial does nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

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
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate. The scroll offset is captured only while the info
        // dialog is showing, and pendingItem only while a lookup is in progress.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds both services unless already bound or pending, registers each receiver once, then
        // refreshes the controls. Everything set up here is undone in onStop.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The playback service is bound with its START action, and without autoplay; the
            // playback connection decides whether to start a track.
            Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service.
        if (!cacheBound) {
            // bindService's return value is stored, so a refused bind leaves cacheBound false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144452.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the user interface.
        updatePlaybackUi();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array of class names that getParentClassNamesArray supplies to the superclass.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted, the stored request continues with the storage permission
        // check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels the cache scan, unbinds both
        // services and unregisters the receivers. Broadcasts sent while stopped are therefore
        // missed, and onStart's updatePlaybackUi catches up afterwards.
        super.onStop();

        // Save the expandable playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio144452_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves of the same file are not
            // requested at once.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds even when only a bind request is pending, then clears both flags so onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            pendingCacheRequest = null;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references so they are reinitialized when needed later.
        this.titleView = null;
        // Cleared so the views are looked up again after restart; progressUpdater stops
        // rescheduling while seekBar is null.
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor)
    {
        // A background of -1 means no swatch colour, so the music bar keeps its background; the
        // accent colour is applied either way, with -1 falling back to the theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the seek bar and the current time while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Runs on the UI thread.
        @Override
        public void run() {
            // Updates the seek bar and time label, and reschedules itself every 1000 ms while the
            // service is playing. It stops when playback stops, when the service reference is
            // null, or when seekBar is cleared in onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each time BlinkController runs this, the current-time view toggles between visible and
     * invisible; stopBlinking makes it visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Toggles the visibility of the current time display.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // The music controls stub and the recycler that onCreate looks up come from this layout.
        this.setContentView(R.layout.audio_main);
    }

}
