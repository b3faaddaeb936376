/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays, or loads a saved JSON
 * copy through a playlist manager service, shows it in a RecyclerView, and drives playback of a
 * bound AudioService by sending it play, pause, stop, next and previous intents. A second bound
 * service, AudioCacheService, holds each track's download state, and once it connects a background
 * CacheSyncTask checks those records against files on disk and against the track the player is on.
 * Three local broadcast receivers, registered in onStart and unregistered in onStop, carry player
 * state, seek position, now-playing text and playlist load or expand results back into the views.
 * Shuffle and repeat choices go to a named preferences file, while scroll position and player
 * state go to the activity's own preferences. Setting a track as ringtone, notification or alarm
 * sound goes first through a write-settings step and then a storage-permission step, with the
 * pending request kept in two fields between them.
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

public class Audio144443 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Shuffle and repeat settings live in this named file. List position and player state go to
     * getPreferences, which is a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" tag.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    // layout, view and menu item references
    private MenuItem refreshMenuItem;
    /**
     * Created in onCreate; playTrack, refreshPlaybackUi and several click handlers call
     * getAdapter() on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by refreshList to scroll to the saved row and by savePosition to read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll offset of its scroll view from it.
     */
    private View infoDialogView;

    // manager and service connections
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled in onServiceConnected from the binder's serviceReference and set to null in
     * onDestroy; until it is set, play, pause, stop and most context actions do nothing, so nearly
     * every use tests it for null first.
     */
    private AudioService audioService;
    /**
     * Built in the constructor; onStart or playTrack binds it and onStop unbinds it, using the
     * serviceBound and serviceBinding flags to decide.
     */
    private ServiceConnection playerConnection;
    /**
     * Set in cacheConnection.onServiceConnected; when it is null, download and delete fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers all three receivers on it, so onCreate must have run
     * before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // data variables
    private int pendingRequestType = -1;
    /**
     * Paired with pendingRequestType, this holds the track index of a ringtone-style request (type
     * 1, 2 or 3) while the user passes through permission dialogs or the system settings screen;
     * -1 in either field means nothing is pending.
     */
    private int pendingRequestValue = -1;
    /**
     * Created once on first use and reused by showToast, so a new message replaces the text of the
     * toast already showing instead of queueing another.
     */
    private Toast toast = null;

    // color theme variables
    private int tintColor = 0xDFFFFFFF;
    /**
     * Both tints start at 0xDFFFFFFF and applyTheme recomputes them; tintColor marks active
     * controls and indicators, secondaryTint marks inactive indicators.
     */
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * Set only from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;

    // playback variables
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * The list this screen shows; the service may hold a separate Playlist object for the same
     * list, and isSamePlaylist, not reference equality, decides whether the two count as one list.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * The allowed flags decide both which context-menu entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the values set here only share is offered and run.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick, so the elapsed-time label alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set, and it survives rotation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to show the refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the track arrays describe a list the playlist manager must expand; decides in onStop
     * whether the playlist is saved to file and in onRestart whether ads resume.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that did not come from a notification; the first of onServiceConnected
     * or refreshList to find both a playlist and a service tries to play track 0, then clears it.
     */
    private boolean autoplayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; when set it wins over
     * autoplayPending and is cleared after one attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTitleText; compared with the no_track string to decide whether a title
     * may be overwritten or cleared.
     */
    private String statusText;

    // media control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found again on each refreshPlaybackUi and set to null in onStop; the receiver and
     * progressUpdater skip their updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Cleared by playTrack and onStop so that setTitleText finds the view again, and so that
     * refreshPlaybackUi treats a null reference as a reason to refresh the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // track info variables
    private CacheController cacheHandle;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs per start.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info task now running, or null; the progress dialog's cancel and onDestroy cancel
     * it, and every result path clears it.
     */
    TrackInfoTask infoLoader;
    /**
     * True while dialog 2 is open; saved across rotation so onCreate can set a zero playlist age
     * when the dialog must be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * The info strings hold what dialog 2 shows; they are saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be filled again after rotation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the description in dialog 2; read from the live view when state is saved
     * and applied again in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Url whose live-stream info lookup last failed with error -1 or -3; isNewUrl returns false
     * for it, so dialog 3 shows the bare title for that url instead of trying again.
     */
    volatile String lastFailedUrl;
    /**
     * Track whose info is being fetched; onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it to pick a loader, and it is saved so a rotation mid-load can start
     * the lookup again.
     */
    AudioItem pendingItem;

    // handler to send code to the UI thread
    private final Handler handler = new Handler();

    /**
     * Drives the blinking of the elapsed time while paused; start is called on a pause and
     * stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinker;

    private int rotation = -1;

    // color variables
    int accentColor = -1;

    private boolean cacheBound;
    /**
     * True from onServiceConnected until onStop or a disconnect; while false, playTrack binds
     * again instead of only refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop; it keeps onStart from binding
     * twice and lets onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBinding = false;

    /**
     * Builds the blinker and both service connections before onCreate, so onStart can bind with
     * them straight away.
     */
    public Audio144443() {
        blinker = new BlinkController(new Runnable() {

            @Override
            public void run() {
                // With blinkVisible starting false, the first tick hides the elapsed time and the
                // next shows it, and so on while the blinker runs.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }

        });

        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; audioService can still come out
                // null here, which is why the steps below test it.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Refreshing first makes the seek bar, times and buttons match the service before
                // its playlist is compared with ours.
                refreshPlaybackUi();
                // A service that is paused on this screen's list starts the elapsed-time blink at
                // once, as the Paused broadcast would.
                if (audioService != null && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Three cases: a service with no list takes ours; a service holding the same list
                // has its object adopted here so the adapter shows the index and order being
                // played; a service on some other list is left as it is.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on both sides share one Playlist object, so index and shuffle
                        // changes on either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay only starts when it interrupts nothing: the service is stopped, or
                    // it is paused on a different list. If it is paused on this same list,
                    // reopening the screen does not restart playback.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                    // An explicit track from the intent wins over the default of track 0; both
                    // flags are cleared either way, so autoplay is tried once per launch.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoplayPending = false;
                    } else if (autoplayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoplayPending = false;
                    }
                }
                // Indicators are set from the saved preferences, not from the service, so they
                // show what the user last chose.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With serviceBound false, the next playTrack binds again instead of only
                // refreshing the views.
                serviceBound = false;
            }

        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                // Selects the shared cache file and merges the per-screen file
                // "Audio144443_cache.dat" into it before any cache lookups run.
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio144443_cache.dat");
                // A new task on each connect; it reads playlist, cacheService and audioService
                // from the activity while running in the background.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio144443.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The connection is gone, so the flag is cleared and onStop will not unbind it.
                cacheHandle = null;
            }

        };
    }

    /**
     * Builds share text as "title (album, artist, year)" with empty parts left out, then adds the
     * uri for remote items. Example: title "A", no album, artist "B", year "", remote uri "u"
     * gives "A (B) u". The result is passed as the argument of R.string.listening_to.
     */
    private String buildShareText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are only added when at least one of album, artist or year is
                // present; with none, the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }
                // Only remote items get their uri appended, separated by one space.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Last step of the ringtone chain: it records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE, whose answer comes to onRequestPermissionsResult under the same
     * request code, or, when already granted, calls setAsRingtone at once and clears the pending
     * pair.
     */
    private void checkStoragePermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestValue = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first; only OK goes
            // on to the request, while Cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio144443.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestValue = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                            }

                        });
            }
            else {
                // No rationale needed, so the system dialog is shown directly under requestType.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
        }
        else {
            // request types: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct call so a later permission result or settings return cannot
            // repeat it.
            pendingRequestType = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Result path for live streams: clears the loader state at once, then on the UI thread
     * replaces progress dialog 3 with info dialog 2 filled from the item and the stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
                    // it again through onCreateDialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // The metadata is compared by reference with StreamMetadata.empty(); that
                    // marker, passed when the url had failed before, takes the title-only branch.
                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song is added after a blank line, e.g. title "Radio" and song
                        // "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // online != 0 is shown as online. Below it are current/unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }
                    // A live stream yields no artist, album or year here, so those sections of the
                    // dialog are hidden by onPrepareDialog.
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with tintColor; SEQUENTIAL and any other
     * value reset the shuffle icon and tint it with secondaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, persists it, and shows an
     * optional toast; a null or empty toastMessage shows nothing, which is how the options-menu
     * path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is only shuffled when its order differs from the freshly shuffled
            // local one; when both fields point at the same object, hasSameOrder holds and the
            // list is not shuffled a second time. With no local list, the service list is always
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can parse it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with tintColor as
     * active, while OFF and any other value use secondaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the screen's list, then on the indicator, and
     * persists it under REPEAT_MODE, so the choice survives even when no service or list exists
     * yet.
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
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(messageText).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Exactly one of play and pause is visible after this; both buttons are looked up lazily in
     * case onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing is forced false unless the service plays this screen's list, so playback started
        // from another screen shows the play button here.
        playing = (playing && isPlayingCurrent() ? true : false);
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
     * True only for a non-null url that differs from lastFailedUrl; a null url counts as not new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Records the request, then after confirmation opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult picks the chain up from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestValue = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeWriteSettings;
                                changeWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens on its own entry.
                                changeWriteSettings.setData(Uri.parse("package:" + "com.welneto.bhagavatam.hindi"));
                                startActivityForResult(changeWriteSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }

                });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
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
     * Looks the view up lazily so the call works before and after onStop cleared other references.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means derive the tint from the toolbar theme's primary text color; if that
     * theme attribute is missing, tintColor keeps its previous value. A real color, as from
     * onToolbarSwatchReady, is used directly.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                color = ThemeUtils.getPrimaryTextColor(themedContext);
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        // secondaryTint starts equal to tintColor and is only replaced by the theme's secondary
        // text color when the toolbar theme exists.
        secondaryTint = tintColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            secondaryTint = ThemeUtils.getSecondaryTextColor(themedContext, tintColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to secondaryTint here whatever their mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the active tint again when called
        // later.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and phone
     * hardware for the ringtone type; only then does it hand the item, folder and type to
     * SetRingtoneService. Each failure shows a long toast naming the sound type.
     */
    @SuppressWarnings("ConstantConditions")
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go ahead
                    // on devices without phone hardware.
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        }
        // external storage not mounted
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local current index, takes the item from the adapter, and if both an item and a
     * service exist sends a play intent with TRACK_INDEX; without a bound service the click only
     * moves the local index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already exist, which onCreate ensures; a call before it would fail
        // here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // Our list replaces whatever the service held, so the index in the intent refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title reference makes refreshPlaybackUi replace the title with the
                // service's now-playing text.
                titleView = null;
                // A lost connection is bound again with the same intent; onServiceConnected then
                // refreshes the UI, so the refresh below is only needed when already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any value other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String typeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons with
     * no_track still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell with the current shuffle and repeat modes and this class's
     * name as id, stores it in the manager's static current-playlist slot, then asks the manager
     * service to fill it from the four track arrays and save it to Audio144443_playlist.json. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio144443_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio144443/playlist_607591_492409_144443";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio144443_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144443_track_files);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144443_track_titles);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144443_track_descriptions);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144443_track_types);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                "Audio144443_playlist.json");
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress shows until the PlaylistManagerReceiver calls hideRefreshAction on the expanded
        // or error broadcast.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
     * to the saved listIndex, and, when a service is bound, makes the single autoplay attempt.
     * Without a service the flags are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio144443));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit track clears autoPlayTrack and falls through to clear autoplayPending
            // too; with neither flag set the method returns before touching them.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isMatch = playlist.isSamePlaylist(servicePlaylist);
                // Same rule as in onServiceConnected: play only when stopped, or paused on a
                // different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoplayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isMatch = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoplayPending = false;
        }
    }

    /**
     * Reads the saved name with OFF as default; valueOf throws IllegalArgumentException on a name
     * that is not a RepeatMode. The fallback chain below only runs when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus player state and current index,
     * into the activity's own preferences; refreshList reads listIndex back. Nothing is saved
     * while there is no layout manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True when a service is bound and its list is the same as ours by isSamePlaylist; most UI
     * updates and the service receiver depend on it so that another screen's playback does not
     * show here.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as phone hardware; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "RedundantIfStatement"})
    private boolean hasPhoneHardware() {
        TelephonyManager telManager;
        telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Without a menu item yet, progressPending stays true and onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void showRefreshAction() {
        progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * progressPending is cleared even when no item exists, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * When the service plays this list, the seek bar is enabled with the track duration as max,
     * times and title are filled, and the one-second progress loop starts if playing; otherwise
     * everything resets to 0:00, no_track and the play button, and the blink stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when there is no view reference or the current
                    // text is missing or no_track, so a title set by a broadcast or an error
                    // message is kept.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int trackPosition = audioService.getCurrentPosition();
                    String trackPositionString;
                    // A position of -1 means unknown, so the bar goes to 0 and the label reads
                    // 0:00.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackPositionString = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        trackPositionString = "0:00";
                    }
                    setCurrentTimeText(trackPositionString);
                    String duration;
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        duration = TimeFormatter.format(totalDuration);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTimeText(duration);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which posts itself again every 1000 ms
                        // while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // not ready
                else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only while the service plays this list;
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows stop showing a playing or paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once a second and stops posting itself as soon as the service is
     * no longer playing; it also stops when the seek bar or service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();
                    String trackPositionString;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackPositionString = TimeFormatter.format(trackPosition);

                    }
                    else {
                        // A -1 position is passed to the bar, which keeps progress within its
                        // range, while the label reads 0:00.
                        seekBar.setProgress(trackPosition);
                        trackPositionString = "0:00";
                    }
                    setCurrentTimeText(trackPositionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts the current playlist into the manager's static slot and asks the manager service to
     * write it to Audio144443_playlist.json; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.action.SAVE",
                null, this, Audio144443_PlaylistManager.class);
        saveIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                "Audio144443_playlist.json");
        Audio144443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // hands a freshly loaded playlist to the service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still holds the very object shown here, no index search is
                // needed; if its list is a different one, the method returns and the service keeps
                // its list.
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // on; otherwise that item is looked up in the new list by identity, then by
                    // uri. Example: the service was on item X at index 3, the reloaded list has X
                    // at 5, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so savePosition and the adapter report
                // the right playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after matching and when the service had no list at all; in both cases
            // the service now holds the reloaded list from its start.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible, so a pause blink cannot end with the
     * label hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, which a row can report when it is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        // analytics values are computed but not reported
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and its item id as the track position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // A missing list or an out-of-range position adds nothing, so no menu entries appear.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneHardware()) {
            menu.add(1,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        // 11–19 are the download and playback groups that onContextItemSelected handles, each
        // added under the same checks as its action.
        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            menu.add(11,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_play_now);
            menu.add(12,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_download);
        }
        // Cancel is offered only while the cache reports the item as queued or downloading.
        if (item != null && cacheService != null) {
            CacheItem.CacheState state = cacheService.getItem(item.uri).state;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
            }
        }
        if (item != null) {
            menu.add(14,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_play_track);
            menu.add(15,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_select_track);
        }
        // playlist is known to be non-null here because of the early return above.
        boolean isCurrentTrack = audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
        if (isCurrentTrack) {
            menu.add(16,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_play_pause);
            menu.add(17,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_stop);
        }
        // Resetting the saved position is offered for the current track, or for any track when the
        // cache service can store its progress.
        if (audioService != null && (isCurrentTrack || cacheService != null)) {
            menu.add(18,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_replay);
        }
        // Delete is offered when no cache service is bound, in which case the request goes out as
        // an intent, or when the cache has the item pinned.
        if (item != null && (cacheService == null || cacheService.getItem(item.uri).pinned)) {
            menu.add(19,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_delete_track);
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144443_activity_title);
    }

    /**
     * The parent screens this activity may navigate up to come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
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
        // Delegates to the shared helper with the "material" tag.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the code requestWriteSettingsPermission uses; if the permission was granted, the
     * remembered request continues to the storage step, otherwise it is dropped. All codes still
     * reach super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 &&
                        pendingRequestValue != -1) {
                    checkStoragePermission(pendingRequestType, pendingRequestValue);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service our list and the current index, or 0 with no list, with
                // player type 0; nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list it steps itself; otherwise only the local index
                // moves and the list redraws, without starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one from preferences rather
                // than from the list.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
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
    }

    /**
     * The item id is the track position set in onItemContextMenu and the group id is the action;
     * cases that end in break instead of returning still return true below, and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // choose and start the loader.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Write-settings is checked before storage; either way the remaining steps run through
            // callbacks, so true is returned at once.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String shareText = buildShareText(item);
                            // Falls back to a "listening to" line with the app's name when the
                            // built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 14: // play
            // Both play entries start the track directly through playTrack.
            case 15: // play now
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop only act when the chosen row is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18: // reset saved position
                if (audioService != null && playlist != null) {
                    boolean reload = false;
                    // For the current track the player also seeks to 0; for other tracks only the
                    // stored cache progress is reset, and only with a cache service bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(id), 0);
                        }
                        reload = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(id), 0);
                        reload = true;
                    }
                    // The list redraws so the row's progress mark disappears.
                    if (reload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service downloads directly; otherwise a DOWNLOAD intent with autoplay
            // false starts the service.
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(item.uri);
                            return true;
                        }
                        else {
                            Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Builds a PLAY intent for AudioService with the index, playlist id, manager prefix
            // and a pending load intent for the saved playlist file, wraps it in a PendingIntent,
            // and gives that to the cache service with the download so it can be used when the
            // file is ready.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents whose intents differ only in extras are matched when the
                        // request code is equal, so separate codes keep each track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;
                        Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", id);
                        intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144443_PlaylistManager.
                                        getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent =
                                Audio144443_PlaylistManager.
                                        createLoadIntent(this,
                                                "Audio144443_playlist.json");
                        intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.
                                        getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, intent,
                                        0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            // Without a PendingIntent nothing is downloaded, and the user is told
                            // the player could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Cancel only works through a bound cache service; without one the case
                        // ends in break.
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent for
                        // the item's uri starts the service.
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Wires the views, restores saved state, decides how the playlist is obtained, and applies the
     * theme; the music controls are inflated before the button lookups because those buttons live
     * in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144443_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the ids from its own root instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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
        // fixed-size RecyclerView with a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getNameResId(this);
        }
        // restore saved state
        boolean trackInfoPending = false;
        // Everything restored here is written in onSaveInstanceState under the same keys, so any
        // key renamed there must be renamed here too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key "LastBad7Html" must match the one used in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.
                    getString("LastBad7Html");
            pendingItem = savedInstanceState.
                    getParcelable("GettingTrackInfo");
            // A track whose info was still loading counts as pending, so the playlist load below
            // is asked for a zero maximum age.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.
                getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            infoYear = savedInstanceState.
                    getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text at once, before the service connects.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.
                    getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.
                    getBooleanExtra("fromNotification", false);
        }
        // A fresh launch from elsewhere autoplays; a restore after rotation or a tap on the
        // notification does not.
        autoplayPending = (savedInstanceState != null || fromNotification ? false : true);
        // handle playlist if not currently being loaded
        if (!Audio144443_PlaylistManager.isLoading(this)) {
            playlistExpandable = (Playlist.
                    isExpandable(this, R.array.Audio144443_track_types,
                            R.array.Audio144443_track_files));
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; 0 while track info is
                // shown or pending.
                final long MAX_AGE_MILLISECS = (showingTrackInfo || trackInfoPending ? 0L : 1L * 24L * 60L * 60L * 1000L);
                Intent loadIntent = new Intent(
                        "com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.action.LOAD",
                        null, this, Audio144443_PlaylistManager.class);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                        "Audio144443_playlist.json");
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        MAX_AGE_MILLISECS);
                // The loaded list arrives later through the PLAYLIST_LOADED broadcast, or
                // PLAYLIST_NOT_LOADED, which triggers an expand.
                startService(loadIntent);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio144443/playlist_607591_492409_144443";
                Playlist.PlaylistExpander loaded = expander.expand(this, R.array.Audio144443_track_files,
                        R.array.Audio144443_track_titles,
                        R.array.Audio144443_track_descriptions,
                        R.array.Audio144443_track_types);
                // Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
                // last choice.
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // While a load is in progress, a fresh start recomputes expandability for the menu,
            // and the chained assignment sets refreshNeeded to the same value; a restore keeps the
            // saved flags.
            if (savedInstanceState == null) {
                refreshNeeded =
                playlistExpandable = (Playlist.
                        isExpandable(this, R.array.Audio144443_track_types,
                                R.array.Audio144443_track_files));
            }
            // An expand still running from before shows the refresh progress again.
            if (Audio144443_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyTheme to take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a real color.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress whose cancel stops the loader.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: // track info
                infoDialogView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(infoDialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).
                        create();
            case 3: // getting track info
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears the loader and pendingItem and removes the dialog, so
                        // the next request builds a fresh one.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action when allowed, and refresh is kept only when refreshNeeded is
     * set; a progress request made earlier is replayed once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument form belongs to the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels a running info task and drops the service reference, so late callbacks find no
     * service to use.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices from the menu only apply when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop counts as handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text and adds the uri for remote items; with no
            // service track, it uses the current playlist item; with neither, the app-name
            // fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        shareText = (title.length() > 0 && !title.equals(getString(R.string.no_track)) ?
                                getString(R.string.listening_to, title) : "");
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before expansion so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills five sections, title, artist, album, year, stream statistics and description,
     * hiding a section's heading, line and text when its value is empty; dialog 3 starts the right
     * loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && infoDialogView != null) {
                    TextView txt;
                    txt = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (txt != null) {
                        String dialogTitle;
                        dialogTitle = (infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                                getString(R.string.track_has_no_title));
                        txt.setText(dialogTitle);
                    }
                    View heading;
                    View line;
                    heading = infoDialogView.findViewById(R.id.artist_heading);
                    line = infoDialogView.findViewById(R.id.artist_line);
                    txt = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    txt = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    txt = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    txt = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(infoDescription);
                            txt.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posting delays the scroll until after layout, when the text has
                                // a height to scroll within.
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream uses StreamInfoTask unless its url failed before, in which case the
            // bare title is shown; an asset uses AssetInfoTask on a file descriptor; anything else
            // uses FileInfoTask on the uri. A null pendingItem shows an error toast instead.
            case 3: // getting track info
                final AudioItem podcastItem = pendingItem;
                if (podcastItem != null) {
                    if (podcastItem.source.isLiveStream()) {
                        if (isNewUrl(podcastItem.uri)) {
                            pendingItem = podcastItem;
                            StreamInfoTask.DownloadListener listener =
                                    new LiveInfoListener(Audio144443.this, podcastItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoLoader = task;
                            task.execute(podcastItem.uri);
                        }
                        else {
                            showTrackInfo(podcastItem, StreamMetadata.empty());
                            break;
                        }
                    }
                    else {
                        pendingItem = podcastItem;
                        InfoCallback listener = new InfoListener(Audio144443.this, podcastItem);
                        if (podcastItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoLoader = assetTask;
                            try {
                                String filePath = podcastItem.uri;
                                String folderPath = playlist.folder;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetPath = (folderPath == null ||
                                        "".equals(folderPath) ? filePath :
                                        folderPath + "/" + filePath);
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e)
                            {
                                // On an unreadable asset, the loader and pending item are cleared
                                // and the info dialog shows the item's title and description.
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedRunnable(Audio144443.this,
                                            podcastItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoLoader = fileTask;
                            fileTask.execute(podcastItem.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new TrackInfoResetRunnable(Audio144443.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type, and the track comes from pendingRequestValue; the
     * pending pair is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for an expandable playlist screen.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise the
     * last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastFailedUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View v = infoDialogView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outBundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", infoTitle);
        outBundle.putString("TrackInfoAlbum", infoAlbum);
        outBundle.putString("TrackInfoArtist", infoArtist);
        outBundle.putString("TrackInfoYear", infoYear);
        outBundle.putString("TrackInfoShoutcast", infoShoutcast);
        outBundle.putString("TrackInfoDescription", infoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START action and player type 0, binds the cache service, registers
     * the three receivers, and refreshes the UI; the flags keep repeated onStart calls from
     * binding or registering twice.
     */
    @Override protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceStartIntent =
                    new Intent("com.welneto.bhagavatam.hindi.audio.action.START",
                            null, this, AudioService.class);
            audioServiceStartIntent.
                    putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
            bindService(audioServiceStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            filter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            filter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            filter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist file if expandable and not already saving, cancels the cache sync,
     * unbinds both services, unregisters all receivers, and drops view references so onStart finds
     * them again.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio144443_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound if the connection finished or a bind is still connecting.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheHandle = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so only the text color is applied.
        if (color != -1) {
            toolbarColor = color;
            {
                LinearLayout controls;
                controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null) {
                    controls.setBackgroundColor(toolbarColor);
                }
            }
        }
        // The swatch's text color becomes tintColor, and secondaryTint is derived from it.
        applyTheme(textColor);
    }

    @Override protected void onUserLeaveHint() {}

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background: pinned items whose file is gone lose the pin,
     * downloaded items get pinned if their file exists or reset to NONE, queued items resume when
     * downloads are allowed, stale PLAYING or STREAMING records become STOPPED, and the current
     * track gets the player's state. It returns whether anything changed.
     */
    @SuppressWarnings("deprecation")
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by onServiceConnected before execute; the task reads the activity's fields through
         * it.
         */
        Audio144443 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return false;
            }
            boolean change = false;
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean isCurrent = false;
                AudioItem currentItem = null;
                isCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isCurrent) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    // When the service is on another list, a placeholder item is compared instead,
                    // so no row is treated as now playing.
                    currentItem = AudioItem.empty();
                }
                int playCount = playlist.size();
                for (int i = 0; i < playCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.pinned) {
                                // A file only counts as present with caching enabled and a
                                // non-empty file name that exists on disk.
                                boolean keyFileExists = (cacheEnabled && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                                if (!keyFileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    change = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keyFileExists = (cacheEnabled && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                                if (keyFileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                            CacheItem.CacheState cacheState = ci.state;
                            // Queued items are only sent to download while downloads are allowed
                            // and the item is cacheable and not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    !(isCurrent && isNowPlaying)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isCurrent && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                change = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                change = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound player only the file checks run; play states are left as they
                // are.
                int playCount = playlist.size();
                for (int i = 0; i < playCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.pinned) {
                                boolean keyFileExists = (cacheEnabled && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                                if (!keyFileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    change = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keyFileExists = (cacheEnabled && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(ci.fileName)).exists());
                                if (keyFileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                        }
                    }
                }
            }
            return change;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            final Boolean change = (Boolean) result;
            if (!isCancelled() && change) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
    /**
     * Static with an explicit owner; onLoaded passes the metadata to showTrackInfo, which returns
     * to the UI thread itself.
     */
    private static final class LiveInfoListener implements StreamInfoTask.DownloadListener {
        final Audio144443 owner;
        final AudioItem item;

        LiveInfoListener(Audio144443 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(StreamMetadata result) {
            this.owner.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String playlistUrl, int errorType) {
            // Errors -1 and -3 record the url as failed, so the next info request for it skips the
            // lookup; other error types change nothing.
            switch (errorType) {
                case -3:
                case -1:
                    this.owner.lastFailedUrl = playlistUrl;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds the info dialog for files and assets; a null TrackInfo blanks artist, album and year,
     * and the stream statistics are always empty.
     */
    private static final class InfoListener implements InfoCallback {
        final Audio144443 owner;
        final AudioItem item;

        InfoListener(Audio144443 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.infoLoader = null;
            this.owner.pendingItem = null;
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoYear = trackInfo.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }
            this.owner.infoShoutcast = "";
            this.owner.infoDescription = this.item.description;
            this.owner.infoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened; shows dialog 2 with only title and description.
     */
    private static final class TrackInfoFailedRunnable implements Runnable {
        final Audio144443 owner;
        final AudioItem item;

        TrackInfoFailedRunnable(Audio144443 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.infoLoader = null;
            this.owner.pendingItem = null;
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoShoutcast = "";
            this.owner.infoDescription = this.item.description;
            this.owner.infoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 opens with no pending item, as after a rotation where the lookup had
     * ended.
     */
    private static final class TrackInfoResetRunnable implements Runnable {
        final Audio144443 owner;

        TrackInfoResetRunnable(Audio144443 audio) {
            this.owner = audio;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
            }
        }

    }
    /**
     * Every broadcast is ignored unless the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets position to 0:00 before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);  // show pause button
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);  // show pause button
                        stopBlinking();
                        break;
                    // Paused starts the blink of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);  // show play button
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets bar and time and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);  // show play button
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                {
                    // After any state change the list redraws so the row marks follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.
                            getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String trackPositionString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(trackPositionString);
                }
            }
            else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String trackTitle = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                String titleText = trackTitle;
                // An empty text shows no_track; when the player is stopped and a title is already
                // shown, the title is blanked instead.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTitleText(titleText);
            }
            else if (!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                String errorMessage = null;
                errorMessage = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                // A present error message replaces the title.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }
    /**
     * Handles playlist manager results: a load or an expand replaces the screen's list, a missing
     * file triggers an expand, and an expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old list before it is replaced; a bound service with no list
                // also counts as playing current. Example: the service on this screen's previous
                // list gives true, so it receives the loaded list below.
                boolean playingCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Saved shuffle and repeat modes override whatever the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The file is written again right after loading, with the current modes
                    // applied.
                    savePlaylist();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the pause blink when the service is paused on this list.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio144443_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager's static slot held no list.
                hideRefreshAction();
            }
            else if (!"com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welneto.bhagavatam.hindi.Audio144443.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                    intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error changes the UI, by hiding the refresh progress.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
}
