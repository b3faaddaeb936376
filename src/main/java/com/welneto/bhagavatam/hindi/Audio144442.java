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

public class Audio144442 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a toolbar swatch colour is given and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Builds the "listening to" text for a track by filling R.string.listening_to with a
     * description. With title "Song", no artist, album "Al" and year "1999" the description is
     * "Song (Al, 1999)"; with artist "Ar" as well it becomes "Song (Ar, Al, 1999)". A remote item
     * gets its URI appended after a space. Without a title the description is the bare URI, and
     * with neither title nor URI, or a null item, the format string is filled with an empty
     * description.
     */
    private String buildNowPlayingText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String finalTitle;
                // The bracket is only opened when at least one of artist, album or year is
                // present, so a bare title is left without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    finalTitle = title + " (";
                    // Artist, album and year are joined with ", " in that fixed order, each one
                    // skipped when empty; the else branches only pick which part comes first so no
                    // leading comma appears.
                    if (hasArtist) {
                        finalTitle += artist;
                        if (hasAlbum) {
                            finalTitle += ", " + album;
                        }
                        if (hasYear) {
                            finalTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        finalTitle += album;
                        if (hasYear) {
                            finalTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        finalTitle += year;
                    }
                    finalTitle += ")";
                    title = finalTitle;
                }
                // A remote item also shows where it plays from: its URI follows the title,
                // separated by a single space.
                if (item.isRemote()) {
                    finalTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    finalTitle = title;
                }
                description = finalTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Created with the thread that constructs the activity, so runnables posted from the info task
     * callbacks run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; every receiver registered in onStart goes through this local manager
     * and is removed through it again in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Background cache reconciliation started each time the cache service connects and cancelled
     * in onStop.
     */
    private SyncTask syncTask;
    /**
     * Placeholder until applyThemeColors sets the real value; used to tint play, pause, previous,
     * next, the times and the title, and for active shuffle or repeat indicators.
     */
    private int themeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme's secondary text colour, falling back to themeColor.
     */
    private int accentColor = -536870913;
    /**
     * Content view inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved and restored across recreation and reset
     * to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields below hold what the track info dialog shows; they are filled by
     * onTrackInfoLoaded or InfoListener, shown by onPrepareDialog and kept in the saved instance
     * state under matching keys. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when a result arrives or the dialog is
     * cancelled, and saved as "GettingTrackInfo" so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URI recorded by LiveInfoListener.onError for error codes -3 and -1. hasNewHtml compares a
     * stream URI with it, and a match makes the next info request show empty metadata without
     * fetching again. It is volatile so a write made on one thread is visible to readers on
     * another.
     */
    volatile String lastHtml;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; InfoListener and
     * TrackInfoResetRunnable use the literal values 2 and 3, which must stay equal to these.
     */
    static final int
    TRACK_INFO_DIALOG_ID = 2,
            GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Context menu group ids. The ringtone, notification and alarm ids (1 to 3) also serve as
     * permission request codes in requestStorageAndSet and onRequestPermissionsResult, so they
     * must not collide with the write-settings result code 50 or with the cache and playback
     * groups 11 to 19.
     */
    private static final int CONTEXT_MENU_RINGTONE_BASE = 1,
            CONTEXT_MENU_NOTIFICATION_BASE = 2,
            CONTEXT_MENU_ALARM_BASE = 3, CONTEXT_MENU_SHARE_BASE = 4,
            CONTEXT_MENU_TRACK_INFO_BASE = 6;
    /**
     * PLAYLIST_URI names the playlist built by the expander; PLAYLIST_FILE is the file the
     * playlist manager loads, saves and expands into.
     */
    private static final String
    PLAYLIST_URI = "Audio144442/playlist_607591_492409_144442",
    PLAYLIST_FILE = "Audio144442_playlist.json";
    /**
     * Whether the track resource arrays describe a playlist that needs expanding; it decides
     * between asynchronous loading and direct building in onCreate, triggers a save in onStop and
     * AdManager.resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a first creation that did not come from a notification; the first autoplay
     * attempt in updatePlaylistView or onServiceConnected clears it whether or not a track starts.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is being retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Resource id of the application name, looked up once in onCreate and used for the fallback
     * share text.
     */
    int appIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null means no player
     * service is known yet.
     */
    private AudioService playerService;
    /**
     * serviceBound turns true on connection; bindRequested turns true as soon as bindService is
     * called so onStart and playTrack do not bind twice. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The activity's own playlist. When it matches the service's playlist on connection, this
     * field is replaced by the service's instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Cache service from the binder; cacheBound mirrors the connection and is cleared on
     * disconnect and in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cleared whenever the cache connection ends or is unbound.
     */
    private CacheController pendingLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates for the context menu entries and their handlers: an entry is offered and acted on only
     * while its flag is true. Ringtone, notification and alarm start disabled, share enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action stays in the options menu; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareVisible = true;
    /**
     * Sound action (group id 1 to 3) and track index waiting across the write-settings screen and
     * the storage permission prompt; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The track list; onCreate gives it a LinearLayoutManager, whose first visible position
     * savePlaylistState stores and updatePlaylistView restores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found by id in updatePlayerUi, reset to null in onStop and looked up again when needed; its
     * max is the track duration in the same units as getCurrentPosition.
     */
    private SeekBar seekBar;

    /**
     * The time and title views are looked up on first use and cached; onStop and playTrack reset
     * titleView so the next setTrackTitle finds it again.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing. Comparing it with
     * R.string.no_track decides whether the title may be overwritten or cleared, and it is saved
     * as "StatusText".
     */
    private String statusText;
    /**
     * Set when refresh progress is requested before the options menu exists, so
     * onCreateOptionsMenu can show it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Refresh menu item whose action view is expanded to show progress; null when the menu is not
     * created or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * One reused toast, so a new message replaces the previous text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means that receiver
     * is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Phase of the paused-time blink; flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1; it takes priority over
     * autoPlayOnStart and is cleared after one attempt.
     */
    int autoPlayTrack = -1;
    /**
     * Each tick sets the current-time view from the phase and then flips it: starting from false,
     * the first tick hides the time, the next shows it, and so on. stopBlinking makes it visible
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's current position, then posts itself again
     * after 1000 ms while the service reports playing. Once playback stops the chain ends;
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (playerService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has none; the label then shows "0:00".
            if ((position = playerService.getCurrentPosition()) != -1) {
                seekBar.setProgress(position);
                setCurrentTime(
                        TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's entries for every playlist track with
     * the files on disk and with what the player is doing. It returns a Boolean telling whether
     * any entry changed, and onPostExecute then redraws the list. owner must be set before
     * execute, as cacheConnection does.
     */
    final class SyncTask extends AsyncTask {
        Audio144442 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false, so the list is not redrawn, when there is no playlist or cache service
            // or nothing was changed.
            boolean dataChanged = false;
            Playlist playlist = this.owner.playlist;
            if (playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (this.owner.playerService != null) {
                    // audio_item is the service's current track only when the service plays this
                    // playlist; otherwise an empty item stands in, so no track counts as the
                    // current one.
                    boolean playlist_match = playlist.isSamePlaylist(
                            this.owner.playerService.getPlaylist());
                    AudioItem audio_item = playlist_match
                            ? this.owner.playerService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop stops early once the task is cancelled, for instance by onStop.
                    for (int k = 0; k < n && !this.isCancelled(); ++k) {
                        AudioItem item = playlist.getItem(k);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean audio_match = item.isSameAs(audio_item);
                        if (this.owner.cacheService.hasItem(filename)) {
                            CacheItem cacheItem = this.owner.cacheService.getItem(
                                    filename);
                            // A pinned entry keeps its pin only while caching is enabled and its
                            // file still exists; otherwise the pin is removed.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                    this.owner.cacheService.setItemFlag(
                                            filename, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(
                                            filename, true);
                                } else {
                                    this.owner.cacheService.setItemStatus(
                                            filename, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued entries are handed back to the download machinery when
                            // downloads are allowed, but only for cacheable tracks that are not
                            // live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    this.owner.cacheService.downloadItem(
                                            item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!playlist_match || !audio_match)) {
                                this.owner.cacheService.setItemStatus(
                                        filename, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // Only the service's current track from this playlist goes on to receive
                        // live status.
                        if (!playlist_match || !audio_match) {
                            continue;
                        }

                        // Playing tracks are marked STREAMING or PLAYING depending on how the
                        // service plays them, paused ones PAUSED; a stopped player leaves the mark
                        // unchanged.
                        if (this.owner.playerService.isPlaying()) {
                            if (this.owner.playerService.isStreaming()) {
                                this.owner.cacheService.setItemStatus(
                                        filename, CacheItem.CacheState.STREAMING);
                            } else {
                                this.owner.cacheService.setItemStatus(
                                        filename, CacheItem.CacheState.PLAYING);
                            }
                            dataChanged = true;
                        } else if (this.owner.playerService.isPaused()) {
                            this.owner.cacheService.setItemStatus(
                                    filename, CacheItem.CacheState.PAUSED);
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without a player service only pins and finished downloads are reconciled;
                    // queued entries and playback marks are left alone. For example, a DOWNLOADED
                    // entry whose file exists with caching on gets pinned and sets dataChanged.
                    int n = playlist.size();
                    for (int k = 0; k < n && !this.isCancelled(); ++k) {
                        AudioItem item = playlist.getItem(k);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (!this.owner.cacheService.hasItem(filename)) {
                            continue;
                        }
                        CacheItem cacheItem = this.owner.cacheService.getItem(
                                filename);
                        if (cacheItem.pinned) {
                            if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            this.owner.cacheService.setItemFlag(
                                    filename, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                this.owner.cacheService.setItemFlag(
                                        filename, true);
                            } else {
                                this.owner.cacheService.setItemStatus(
                                        filename, CacheItem.CacheState.NONE);
                            }
                        }

                        dataChanged = true;
                    }
                }
            }

            return dataChanged;
        }

        /**
         * Nothing to clean up; AsyncTask skips onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean)result;
            // A task cancelled after finishing its background work still does not touch the list.
            if (this.isCancelled()) {
                return;
            }
            if (dataChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise the service maps the
     * name to a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies a sound action once the write-external-storage permission is held. The action code
     * and track index are stored first so the permission result can finish the job. Without
     * permission it shows a rationale dialog when the platform asks for one or requests the
     * permission directly, using the action code as request code; onRequestPermissionsResult then
     * calls setRingtone. With permission granted it applies the sound at once and clears the
     * pending values.
     */
    private void requestStorageAndSet(int code, int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener;
                DialogInterface.OnCancelListener cancel;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel or any other
                        // button abandons the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio144442.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                // Dismissing the rationale dialog without a button also abandons the pending
                // action.
                cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.
                                getString(R.string.file_save_permission_request),
                        listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other code does
            // nothing, and the pending values are cleared in every case.
            switch (code) {
                case CONTEXT_MENU_RINGTONE_BASE:
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_BASE:
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_BASE:
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a stream info request: clears the task and pending item at once, then on the
     * handler's thread removes the progress dialog, fills the track info fields and shows the info
     * dialog. metadata is compared by identity with the shared StreamMetadata.empty() instance;
     * that instance or null gives a title-only dialog.
     */
    private void onTrackInfoLoaded(
            final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String saveShoutcast;

                    Audio144442.this.removeDialog(
                            GETTING_TRACK_INFO_DIALOG_ID);

                    if (metadata != null &&
                            metadata != StreamMetadata.empty()) {
                        String lineSeparator =
                                System.getProperty("line.separator");

                        // A stream song title is shown below the track title after a blank line,
                        // for example "Radio", separator, separator, "Song"; without one only the
                        // track title appears.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio144442.this.trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        } else {
                            Audio144442.this.trackInfoTitle = item.title;
                        }

                        // Each status line is a formatted string resource, joined by the platform
                        // line separator. An online value of 0 reads as offline and any other
                        // value as online.
                        saveShoutcast =
                                Audio144442.this.getString(
                                        metadata.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        lineSeparator +
                                        Audio144442.this.getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator +
                                        Audio144442.this.getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        lineSeparator +
                                        Audio144442.this.getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        lineSeparator +
                                        Audio144442.this.getString(
                                                R.string.metadata_bitrate,
                                                metadata.bitrate);

                    } else {
                        // No metadata: the status section is left empty, which hides it in the
                        // dialog.
                        Audio144442.this.trackInfoTitle = item.title;
                        saveShoutcast = "";
                    }

                    Audio144442.this.trackInfoShoutcast = saveShoutcast;
                    // Streams give no artist, album or year here, so those sections are cleared
                    // and hidden.
                    Audio144442.this.trackInfoArtist = "";
                    Audio144442.this.trackInfoAlbum = "";
                    Audio144442.this.trackInfoYear = "";
                    Audio144442.this.trackInfoDescription = item.description;
                    Audio144442.this.trackInfoScrollY = 0;
                    Audio144442.this.showingTrackInfo = true;

                    Audio144442.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio144442.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reacts to player service broadcasts. Every broadcast is ignored unless the service is known
     * and plays this activity's playlist, so a second player screen is not updated by playback it
     * does not own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = isPlayingCurrentPlaylist();
            if (!isCurrent) return;

            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // valueOf throws on any other value, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing: the title shows the service's now-playing text, the pause button
                // appears and the position resets to the start.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // The seek bar may have been dropped in onStop, so it is looked up again before
                // being reset. The title is cleared unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) Audio144442.this.findViewById(
                                R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: a full refresh sets duration, times and the progress chain.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused: the play button returns and the current time starts blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so the list follows the new playback
                // state.
                RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            } else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(
                            position));
                }

            } else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // An empty or missing text shows the no-track message. A non-empty text is blanked
                // while the service is stopped and the title is not the no-track message, so a
                // stopped player does not keep showing a stale title.
                String title = intent.getStringExtra(
                        "com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if ((playerService != null) &&
                            (playerService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a broadcast without a message changes
                // nothing.
                String err = intent.getStringExtra(
                        "com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Bridges a stream info download back to the activity: results go to onTrackInfoLoaded for the
     * item that was asked about.
     */
    private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {

        LiveInfoListener(final Audio144442 parent, final AudioItem item) {
            owner = parent;
            this.item = item;
        }


        @Override
        public final void onLoaded(final StreamMetadata result) {
            owner.onTrackInfoLoaded(item, result);
        }


        // Keep the URL only for codes -3 and -1
        @Override
        public final void onError(final String url, final int code) {
            // Any other error code is ignored here.
            if ((code == -3) || (code == -1)) {
                owner.lastHtml = url;
            }
        }


        final Audio144442 owner;
        final AudioItem item;

    }

    /**
     * Receives file or asset track info. It runs its work directly instead of posting to the
     * handler, removing the progress dialog (id 3), clearing the task and pending item, filling
     * the fields and showing the info dialog (id 2).
     */
    private static final class InfoListener implements InfoCallback {

        InfoListener(final Audio144442 parent, final AudioItem item) {
            owner = parent;
            this.item = item;
        }


        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.infoTask = null;
            owner.pendingItem = null;

            // Set title
            owner.trackInfoTitle = item.title;

            // Store track info
            if (trackInfo != null) {
                // A null result still opens the dialog, with the artist, album and year sections
                // hidden.
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // Set Shoutcast to blank
            owner.trackInfoShoutcast = "";

            // Set the description
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;

            // Notify user
            {
                owner.showDialog(2);
            }
        }


        final Audio144442 owner;
        final AudioItem item;

    }

    /**
     * Posted when the progress dialog is prepared with no pending item: it removes that dialog (id
     * 3) and tells the user the info could not be fetched.
     */
    private static final class TrackInfoResetRunnable implements Runnable {

        TrackInfoResetRunnable(final Audio144442 parent) {
            owner = parent;
        }


        @Override
        public final void run() {
            owner.removeDialog(3);

            // Notify user
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }


        final Audio144442 owner;

    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received
     * without any further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the stored shuffle and repeat modes, refresh the list and indicators and hand the
     * playlist to the service when it has none or holds the same one. NOT_LOADED starts an
     * expansion, and ERROR only acts on expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Computed before the playlist field is replaced, so the service's playlist is
                // compared with the previous one.
                boolean handToService = ((playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                playerService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from preferences before the switch so the loaded playlist
                // keeps the user's choice rather than whatever it was saved with.
                Playlist.RepeatMode repeat = Audio144442.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio144442.this.getShuffleMode();
                Playlist current = Audio144442_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here; an expanded one was requested with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    if (handToService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // The blink is restarted because a newly adopted playlist may belong to a
                    // paused player.
                    if ((playerService != null) &&
                            isPlayingCurrentPlaylist()) {
                        if (playerService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No stored playlist is available, so it is built from the resource arrays through
                // an expansion, which later answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean handToService = ((playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                playerService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = Audio144442.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio144442.this.getShuffleMode();
                Playlist current = Audio144442_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not the manager returned a playlist.
                hideRefreshProgress();
            } else if ("com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other name, while a missing extra is skipped.
                String statusStr = intent.getStringExtra(
                        "com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Stop showing the refresh progress when expanding fails.
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the player service, keeping the current track position.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over directly. When the service
        // holds another playlist than the new one, nothing changes. Otherwise the service's
        // current track is located in the new playlist and made current there, and the service's
        // playback state is copied onto it.
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist identical to the activity's playlist field needs no index
                // recovery and only takes the state.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. For example, a track at index 4 that moved to index
                    // 2 after an expansion is found at 2.
                    int playingIndex = servicePlaylist.getCurrentIndex();

                    if ((playingIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playingIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem currentItem =
                                playerService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playbackState = playerService.getState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * A fixed private preferences file holding REPEAT_MODE and PLAYLIST_MODE, so the modes persist
     * across launches; list position uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.welneto.bhagavatam.hindi.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; valueOf throws if the stored name
     * matches no constant. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode m_repeat =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;

        if (m_repeat == null) {
            if (playlist != null) {
                m_repeat = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    m_repeat = playerService.getRepeatMode();
                } else {
                    m_repeat = Playlist.RepeatMode.OFF;
                }
            }
        }

        return m_repeat;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode m_shuffle =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (m_shuffle == null) {
            if (playlist != null) {
                m_shuffle = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    m_shuffle = playerService.getShuffleMode();
                } else {
                    m_shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return m_shuffle;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, in the activity's preferences; updatePlaylistView scrolls
     * back to "listIndex". commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * False while either the service or the playlist is missing; otherwise the service must hold
     * the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean running = false;
        if ((playerService != null) && (playlist != null)) {
            running = playlist.isSamePlaylist(playerService.getPlaylist());
        }
        return running;
    }

    /**
     * Before Android 6.0 no special permission is needed to change system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio144442.this);
        }
        return true;
    }

    /**
     * Asks the user to allow writing system settings. The action and track index are stored first;
     * OK opens the system screen for this package with request code 50, and onActivityResult
     * resumes from there. Cancel, any other button or dismissal abandons the pending action.
     */
    private void requestWriteSettingsPermission(
            final int code, int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancel;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse(
                                        "package:com.welneto.bhagavatam.hindi"));
                        Audio144442.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.
                        getString(R.string.write_settings_permission_request),
                listener, cancel);
    }

    /**
     * The same click listener serves both buttons, so each listener must tell OK from Cancel by
     * the button code.
     */
    private void showConfirmDialog(String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).
                setMessage(prompt).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancel).create().show();
    }

    /**
     * Synchronises the controls with the service. When the service is missing or plays another
     * playlist, everything resets to an idle look showing the no-track title. Otherwise the seek
     * bar range becomes the track duration, the title is set unless it already shows something
     * other than the no-track text, the times are filled and the progress chain starts while
     * playing.
     */
    private void updatePlayerUi() {

        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        if ((this.playerService == null) ||
                !this.isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(
                    R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (playerService.hasTrack()) {
            seekBar.setMax(playerService.getDuration());
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(
                            R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }
            // -1 from the service means no position or duration yet; both show as "0:00", and the
            // bar goes to 0.
            int curProgress = playerService.getCurrentPosition();
            String currentTime = (curProgress != -1) ?
                    TimeFormatter.format(curProgress) : "0:00";
            seekBar.setProgress(curProgress != -1 ? curProgress : 0);
            setCurrentTime(currentTime);

            int duration = playerService.getDuration();
            String totalTime = (duration != -1) ?
                    TimeFormatter.format(duration) : "0:00";
            setTotalTime(totalTime);

            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags act: the service is asked to seek when it plays this playlist, and the
        // time label follows the drag in any case. Programmatic setProgress calls pass fromUser
        // false and are ignored.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (playerService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.
                                    format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });
        updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * The pause button shows only while playing this screen's playlist; in every other case the
     * play button shows. The two buttons are always set to opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view to exist; it is forced visible so a stop during the hidden phase does
     * not leave the time invisible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the playlist through the playlist manager. A fresh expander playlist carrying the
     * current modes is stored in the manager before the service starts, and the intent carries the
     * resource array ids, the file name and a request to save afterwards. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which hides the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(
                "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio144442_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_URI;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio144442_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144442_track_files);
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144442_track_titles);
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144442_track_descriptions);
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144442_track_types);
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        refreshIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(refreshIntent);
        this.showRefreshProgress();
    }

    /**
     * The manager saves whatever is its current playlist, so this activity's playlist is set there
     * before the SAVE action is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.action.SAVE",
                null,
                this,
                Audio144442_PlaylistManager.class);
        saveIntent.putExtra(
                "com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Audio144442_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Shows the playlist and restores the saved scroll position, creating the adapter on first use
     * and swapping its playlist afterwards. It then tries autoplay, the requested track before
     * autoPlayOnStart. Autoplay is dropped while the service is busy: not stopped and either
     * playing, or paused on this playlist. For example, a service paused on another playlist still
     * lets track 0 start.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio144442.this, Audio144442.this, Audio144442.this,
                    playlist, R.layout.audio_list_row_audio144442));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || playerService == null) {
            return;
        }

        // Start the requested track once the playlist is ready.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (!playerService.isStopped() &&
                    (!playerService.isPaused() || samePlaylist)) {
                autoPlayTrack = -1;
                autoPlayOnStart = false;
                return;
            }

            // The track request is consumed after one attempt, and falling through also clears
            // autoPlayOnStart.
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if ((this.autoPlayOnStart)) {
            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (!playerService.isStopped() &&
                    (!playerService.isPaused() || samePlaylist)) {
                autoPlayOnStart = false;
                return;
            }

            playTrack(0);
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * Starts a track: the playlist index is set, the item is taken from the adapter, and a play
     * intent with the index is sent to the service's class. Without an adapter item nothing is
     * sent. titleView is reset so the next title update looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null) return;

        if (playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            playIntent.putExtra(
                    "com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            titleView = null;

            // When not yet bound, the play intent also binds the service, and the UI refresh
            // happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the player service. It refreshes the controls and restarts the blink if this
     * playlist is paused. It then reconciles playlists: an empty service gets this playlist, a
     * service holding the same playlist has its instance adopted here and in the adapter, and a
     * different playlist is left alone. Autoplay is tried last and the indicators refreshed from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if ((playerService != null) &&
                    isPlayingCurrentPlaylist()) {
                if (playerService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (playerService != null)) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance keeps one shared object, so index and state
                    // changes made by the service show in the list directly.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)
                                        Audio144442.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in updatePlaylistView, autoplay is dropped when it would interrupt playback.
                if ((autoPlayTrack >= 0 || autoPlayOnStart) && !playerService.isStopped() &&
                        (!playerService.isPaused() || playlist.isSamePlaylist(playerService.getPlaylist()))) {
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                // A requested track wins over autoPlayOnStart, and both flags are cleared after
                // one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the service switches to the shared cache file and merges this screen's own
     * cache file into it, then a new SyncTask reconciles entries; each connection starts a fresh
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio144442_cache.dat");
            syncTask = new SyncTask();
            syncTask.owner = Audio144442.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Tints the player controls. color -1 means take the primary text colour of the toolbar theme;
     * when that theme attribute does not resolve, themeColor keeps its previous value. The accent
     * is the toolbar theme's secondary text colour, or themeColor when the theme is missing. Main
     * controls and texts get themeColor, the shuffle and repeat indicators accentColor.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView ctrlButton;
        ctrlButton = (ImageView)this.findViewById(R.id.play);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ctrlButton = (ImageView)this.findViewById(R.id.pause);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ctrlText;
        ctrlText = (TextView)this.findViewById(R.id.track_title);
        if (ctrlText != null) {
            ctrlText.setTextColor(themeColor);
        }
        ctrlText = (TextView)this.findViewById(R.id.time_current);
        if (ctrlText != null) {
            ctrlText.setTextColor(themeColor);
        }
        ctrlButton = (ImageView)this.findViewById(R.id.prev);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ctrlButton = (ImageView)this.findViewById(R.id.next);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ctrlButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ctrlButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (ctrlButton != null) {
            ctrlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ctrlText = (TextView)this.findViewById(R.id.time_total);
        if (ctrlText != null) {
            ctrlText.setTextColor(this.themeColor);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the indicator and the
     * stored preference. An empty or null message skips the toast, which the options menu path
     * relies on.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on this playlist, reshuffling it when turned on, then on the service's
     * playlist. The service's copy is shuffled only when this playlist is null or hasSameOrder
     * reports a different order, so a playlist shared with this screen is not reshuffled twice.
     * Turning shuffle off does not reorder either list here.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = playlist == null ? true : !servicePlaylist.hasSameOrder(playlist);
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint, SHUFFLE keeps the icon and uses the
     * theme tint, and any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int tint;
        ImageButton button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(
                    Audio144442.this.getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = accentColor;
                break;
            case SHUFFLE:
                tint = themeColor;
                break;
            default:
                button.setImageDrawable(
                        Audio144442.this.getResources().
                                getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the theme tint; any other mode falls back to the OFF look.
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode repeatMode) {
        int tint;
        ImageView indicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(Audio144442.this.
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = accentColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(Audio144442.this.
                        getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = themeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(Audio144442.this.
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.
                        resolveColor(this, R.attr.colorPrimary));
                tint = themeColor;
                break;
            default:
                indicator.setImageDrawable(Audio144442.this.
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order, each failure ending with a toast: external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream, and a plain ringtone
     * needs a telephony device. Then it asks SetRingtoneService to apply the track, passing the
     * item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                                R.string.unable_to_set_no_external_storage,
                                ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone.
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", audioItem);
        setIntent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(setIntent);
    }

    /**
     * Label used inside the failure toasts; any type other than ringtone, notification or alarm
     * throws, and every caller here passes one of those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * With no telephony manager the device is assumed to have telephony; otherwise PHONE_TYPE_NONE
     * means it has none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null ? true :
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null URI that differs from the one recorded by the last stream info error,
     * which decides whether a live stream's info is fetched again.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Before the menu exists the request is remembered and onCreateOptionsMenu repeats it;
     * afterwards the refresh item's action view is expanded at once.
     */
    private void showRefreshProgress() {
        boolean readyToShow = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            readyToShow = true;
        }
        progressWhenReady = readyToShow;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);
        Audio144442.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one track. Every entry uses the track index as item id and its
     * action as group id, which onContextItemSelected reads back. An invalid index or missing
     * playlist adds nothing. Track info needs an item, and ringtone additionally needs telephony.
     */
    @Override
    public final void onItemContextMenu(
            ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_BASE, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE_BASE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_BASE, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_BASE, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_BASE, index, 0,
                    R.string.audio_context_menu_share);
        }

        // Groups 11 to 19 are the cache and playback entries that onContextItemSelected handles.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_play_now);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        // Cancel is offered only while the track's cache entry is QUEUED or DOWNLOADING.
        if (audioItem != null && cacheService != null) {
            CacheItem.CacheState state = cacheService.getItem(audioItem.uri).state;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
        }
        if (audioItem != null) {
            menu.add(14, index, 0, R.string.audio_context_menu_play_track);
            menu.add(15, index, 0, R.string.audio_context_menu_select_track);
        }
        // Pause and stop apply only to the track the service is on within this playlist.
        boolean currentTrack = playerService != null
                && playlist.isSamePlaylist(playerService.getPlaylist())
                && playlist.isCurrentIndex(index);
        if (currentTrack) {
            menu.add(16, index, 0, R.string.audio_context_menu_play_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for the current track or, when the cache service is bound, for any
        // track, since its stored progress can then be reset.
        if (playerService != null && (currentTrack || cacheService != null)) {
            menu.add(18, index, 0, R.string.audio_context_menu_replay);
        }
        // Delete is offered when the cache service is unknown or the track's cache entry is
        // pinned.
        if (audioItem != null && (cacheService == null || cacheService.getItem(audioItem.uri).pinned)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_track);
        }
    }

    @Override
    protected void onActivityResult(
            int request, int result, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. Once allowed,
        // the stored action continues with the storage step; when still denied the action is
        // dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestStorageAndSet(
                            pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(
                R.string.Audio144442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the shared checker.
        return Audio144442.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop only forward actions to the service. Previous
     * and next go to the service while it plays this playlist, and otherwise move this playlist's
     * cursor so the list highlights the new track without starting it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                Intent playIntent = new Intent(
                        playerService.getPlayAction(), null,
                        this, playerService.getClass());
                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);
                Audio144442.buildEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent pauseIntent = new Intent(
                        playerService.getPauseAction(), null,
                        this, playerService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent stopIntent = new Intent(
                        playerService.getStopAction(), null,
                        this, playerService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(
                        playerService.getPreviousAction(), null,
                        this, playerService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter trackAdapter =
                        recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio144442.this,
                                    R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                        playerService.getNextAction(), null,
                        this, playerService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter trackAdapter =
                        recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio144442.this,
                                    R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        Audio144442.this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        Audio144442.this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    /**
     * Dispatches context menu choices: the group id names the action and the item id is the track
     * index. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Storing the item and showing the progress dialog starts the fetch, since onPrepareDialog
        // launches it when that dialog is prepared.
        if (groupId == CONTEXT_MENU_TRACK_INFO_BASE) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound actions first need permission to write settings; requestStorageAndSet then
            // checks the storage permission and finally applies the sound.
            case CONTEXT_MENU_RINGTONE_BASE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_RINGTONE_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_BASE, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_BASE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_NOTIFICATION_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_BASE, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM_BASE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_ALARM_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_BASE, itemId);
                    }
                }
                return true;
            // Share sends plain text built from the chosen track; the app name fills the text when
            // the track text comes out empty.
            case CONTEXT_MENU_SHARE_BASE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: {
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // The play pending intent and the playlist-load pending intent each take a
                        // new code from RequestCodes.next, so PendingIntents built here do not
                        // replace one another. The play intent names the track index, playlist id,
                        // manager prefix and title, and carries a pending intent that makes the
                        // playlist manager load PLAYLIST_FILE.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144442_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio144442_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE);
                        playIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // Without a pending intent nothing is downloaded and the user is told the
                        // audio service could not start.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is asked directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play pending intent starts the cache service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        Audio144442.buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Through the bound service when possible, otherwise a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancel a download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Play and select both start the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                Audio144442.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the current track.
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass()));
                }
                return true;
            case 17:
                // Stop the current track.
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
                return true;
            case 18:
                // Rewind the track to its beginning.
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is rewound in the service and its cached progress reset;
                    // any other track only has its cached progress reset, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Through the bound service when possible, otherwise a DELETE intent to
                        // the cache service.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.welneto.bhagavatam.hindi.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen: inflates the player controls, wires every button to onClick, prepares
     * the list, restores saved state and reads the launch extras. The playlist is then loaded
     * through the manager when expandable, built directly when not, or left to a load already
     * running. Finally the volume keys are tied to the music stream and theme colours applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio144442_activity_title);
        ViewStub playerControlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout instead of replacing it.
            playerControlsStub.setInflatedId(View.NO_ID);
            View root = playerControlsStub.inflate();
            if (root == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ctrlButton;
        boolean restoredGettingTrackInfo = false;
        ctrlButton = (ImageButton)this.findViewById(R.id.prev);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        ctrlButton = (ImageButton)this.findViewById(R.id.next);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        ImageButton indicatorButton;
        indicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appIndex == -1) {
            this.appIndex = AppInfo.getNameResId(this);
        }
        // Restores the track info dialog state, the title text and the refresh flags saved by
        // onSaveInstanceState; a saved pending item means a fetch was running when the activity
        // went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem savedItem = this.pendingItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrackInfo = savedItem != null;
            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText =
                    savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity or one opened from a notification never autoplays.
        this.autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // A load or expansion already running is left to finish; its broadcast delivers the
        // playlist to this instance.
        if (!Audio144442_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.
                    isExpandable(this,
                            R.array.Audio144442_track_types,
                            R.array.Audio144442_track_files);

            if (this.playlistExpandable) {
                needRefreshAction = true;
                // The load request allows a stored playlist up to one day old (86400000 ms = 24 ×
                // 60 × 60 × 1000) and passes 0 when the track info dialog was showing or being
                // fetched.
                long maxAge = !showingTrackInfo && !restoredGettingTrackInfo ?
                        86400000L : 0L;
                Intent loadIntent = new Intent(
                        "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio144442_PlaylistManager.class);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes and shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_URI;
                Playlist.PlaylistExpander loaded = expander.expand(
                                this,
                                R.array.Audio144442_track_files,
                                R.array.Audio144442_track_titles,
                                R.array.Audio144442_track_descriptions,
                                R.array.Audio144442_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = this.getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is computed only on a fresh start; a
            // recreated activity keeps the saved one.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.
                        isExpandable(this,
                                R.array.Audio144442_track_types,
                                R.array.Audio144442_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio144442_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager wm =
                (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog fills
     * them before each showing. Closing the info dialog by OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is kept as an always-visible action when shareVisible is set and removed otherwise.
     * Refresh is kept only for expandable playlists, and a progress request made before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped, so late callbacks
        // find no pending state.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.playerService = null;

        super.onDestroy();

    }

    /**
     * Handles the options menu. Shuffle items set the mode but leave consumed false, so the
     * superclass also receives them. Repeat items need a playlist and otherwise fall through to
     * the superclass. Refresh stores the list position and rebuilds the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            Audio144442.buildEventName();
            this.getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.stop) {

            if (playerService != null) {
                Intent stopIntent = new Intent(
                        playerService.getStopAction(), null,
                        this, playerService.getClass());
                startService(stopIntent);
            }
            consumed = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, plus the URI for a remote track;
            // without a track in the service it uses this playlist's current item, and otherwise
            // the app name.
            String shareText = "";
            if ((playerService != null) &&
                    playerService.hasTrack()) {
                String nowPlaying = playerService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem playingItem = playerService.getCurrentItem();
                if ((playingItem != null) && playingItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + playingItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to,
                                AppInfo.getName(this,
                                        this.appIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            consumed = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio144442.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
        }

        if (! consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored whenever the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it is shown. For track info, each of the artist, album,
     * year, stream status and description sections is shown with its heading and divider only when
     * it has text. The description scroll offset is restored in a posted runnable, after the view
     * has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem: live streams use StreamInfoTask, assets
            // AssetInfoTask and other files FileInfoTask. Streams end in onTrackInfoLoaded, files
            // and assets in InfoListener.
            case GETTING_TRACK_INFO_DIALOG_ID:
                // A live stream whose URI matches the last recorded error skips the fetch and
                // shows empty metadata at once.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (!hasNewHtml(item.uri)) {
                            onTrackInfoLoaded(item, StreamMetadata.empty());
                        } else {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener streamCallback =
                                    new LiveInfoListener(Audio144442.this, item);
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback fileCallback = new InfoListener(Audio144442.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            infoTask = task;
                            AssetFileDescriptor fd;
                            try {
                                String resolvedPath;
                                String path = item.uri;
                                // An asset path is prefixed with the playlist folder when there is
                                // one, for example folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3".
                                String audioFolder = playlist.folder;
                                if ((audioFolder == null) || "".equals(audioFolder)) {
                                    resolvedPath = path;
                                } else {
                                    resolvedPath = audioFolder + "/" + path;
                                }
                                fd = getAssets().openFd(resolvedPath);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            onTrackInfoLoaded(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(fileCallback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item nothing can be fetched, so the reset runnable removes
                    // the progress dialog and shows a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoResetRunnable(Audio144442.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int id =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resid = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    resid = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resid = R.id.repeat_mode_single;
                    break;
                }
                MenuItem item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound actions from requestStorageAndSet; a granted permission
        // applies the sound to the stored track index. Pending values are cleared for every code,
        // granted or not.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_BASE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_BASE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_BASE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The dialog's scroll position is captured
     * only while the track info dialog is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.
                    findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    /**
     * Binds the player service with a START intent unless bound or already binding, binds the
     * cache service unless bound, registers the three receivers when missing and then refreshes
     * the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playerIntent = new Intent(
                    "com.welneto.bhagavatam.hindi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerIntent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE",
                    0);
            this.bindService(playerIntent, this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter audioBroadcastFilter = new IntentFilter(
                    "com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction(
                    "com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction(
                    "com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction(
                    "com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction(
                    "com.welneto.bhagavatam.hindi.broadcast.ERROR");
            audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver,
                        audioBroadcastFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter(
                    "com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            receiverIntentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            receiverIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver,
                        receiverIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter receiverIntentFilter = new IntentFilter(
                    "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverIntentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverIntentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverIntentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverIntentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.broadcast.ERROR");
            receiverIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver,
                        receiverIntentFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * sync task is cancelled, the player and the cache service unbound and all three receivers
     * removed. The cached views are dropped, so they are looked up afresh after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                !Audio144442_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;

            this.bindRequested = false;
        }

        this.unbindService(this.cacheConnection);
        if (this.cacheBound) {
            this.cacheBound = false;
            this.pendingLoader = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped and the refresh progress hidden, so a restart starts from a
        // fresh lookup.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbar swatch of -1 leaves the controls background unchanged. The heading swatch goes to
     * applyThemeColors, where -1 again means colours derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor,
            int headingSwatchColor) {

        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;

            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(headingSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the screen layout, which holds the music controls
        // stub and the track list.
        this.setContentView(R.layout.audio_main);
    }
}
