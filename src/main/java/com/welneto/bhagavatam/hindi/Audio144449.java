/*
 * Shows one fixed playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloads and cached files. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio144449_PlaylistManager, whose broadcasts replace the shown
 * list, sync it into the service and rebuild the adapter. Shuffle and repeat modes are kept in a
 * shared preferences file and copied into both the local and the service playlist. A per-track
 * context menu offers track info, sound settings, sharing, downloads, cache reset and playback
 * actions.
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
 * Acts as its own click listener for the control bar and as the item click and context menu
 * listener for the playlist adapter. Its fields are read from the UI thread, the service
 * connection callbacks and the background PlaylistCacheTask.
 */
public class Audio144449 extends AndromoActivity
         implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
         PlaylistAdapter.OnItemContextListener
{
   /**
    * Dialog ids passed to showDialog and removeDialog; the nested listener and runnable classes
    * use the literals 2 and 3, so these values must stay in step with them.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_GET_TRACK_INFO = 3;
   private static boolean initialFlag = true;
   /**
    * Static, so one checker serves every instance of this activity; only isParentReachable
    * consults it.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Last color other than -1 received by onToolbarSwatchReady, which paints it onto the music
    * controls bar.
    */
   private int toolbarColor;
   /**
    * Mirrors the text last passed to setTrackTitle; it is saved across recreation and compared
    * with the no_track string to decide whether a new title may replace it.
    */
   private String statusText;
   /**
    * Set when audioConnection connects and cleared in onDestroy; since binding is asynchronous,
    * the playback paths below check it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from bindService's result in onStart, so a bind that fails leaves it false and onStop
    * skips the unbind.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Started each time the cache service connects and cancelled in onStop.
    */
   private Audio144449.PlaylistCacheTask cacheTask;
   /**
    * Content view of the track info dialog, inflated in onCreateDialog and filled in
    * onPrepareDialog; onSaveInstanceState also reads its scroll view to store the offset.
    */
   private View trackInfoView;

   /**
    * Scroll offset of the info dialog's description, saved with the instance state and applied in
    * onPrepareDialog through a posted scrollTo.
    */
   int trackInfoScrollY;
   /**
    * Texts for the info dialog are held in fields rather than in the dialog so onSaveInstanceState
    * can store them and onPrepareDialog can refill a recreated dialog from them.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog shows; saved as a parcelable so a
    * recreated activity fetches it again, and cleared once the info arrives or the lookup fails.
    */
   AudioItem pendingItem;
   /**
    * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
    * it.
    */
   TrackInfoTask infoTask;
   /**
    * URL of the last live stream whose lookup reported code -1 or -3; while a stream's URL equals
    * it, hasNewHtml is false and the info dialog opens without a new lookup. Volatile, so a write
    * from another thread is visible to the UI thread.
    */
   volatile String lastHtml;

   /**
    * True when the track resources need expanding through the playlist manager; decides whether
    * onStop saves the playlist and whether onRestart resumes ads.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate for a fresh launch not opened from the notification; consumed by whichever of
    * onServiceConnected and setupPlaylistAdapter first sees both a playlist and the service.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action whose expanded action view acts as the busy indicator; null until the options
    * menu is built, and null when no refresh is offered.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when the busy indicator should run but the menu item did not exist yet;
    * onCreateOptionsMenu starts it once the item is available. Saved across recreation.
    */
   private boolean refreshAnimating;
   /**
    * Whether the options menu keeps its refresh item; it is true only when the playlist is
    * expandable.
    */
   private boolean needsRefresh;
   /**
    * True while the info dialog is up; cleared by its OK and cancel handlers, saved in the
    * instance state, and while set it also drops the one-day age limit on reloading the playlist
    * in onCreate.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list. onServiceConnected may swap in the service's copy when
    * isSamePlaylist matches, so shuffle and repeat changes made by the service carry over.
    */
   private Playlist playlist;
   private CacheController cacheHelper;
   /**
    * Views looked up lazily by the setters below; onStop clears seekBar and trackTitleView, and
    * playTrack clears trackTitleView, so the next use runs findViewById again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 until onCreate stores the result of AppInfo.getNameResId here; passed to AppInfo.getName
    * whenever share text falls back to naming the app.
    */
   int themeColor = -1;

   /**
    * Ringtone request waiting on a permission: the menu code 1 to 3 and the track index. Both
    * return to -1 when the request ends, and onActivityResult resumes the request only when
    * neither is -1.
    */
   private int pendingRequestCode = -1;
   private int pendingArg = -1;

   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast reused by showToast, so rapid shuffle or repeat taps replace its text instead of
    * queueing a new toast each time.
    */
   private Toast toast = null;

   /**
    * Tints for enabled and disabled icons; both start with the same value and are replaced by
    * applyThemeColors during onCreate and again when the toolbar swatch is ready.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;

   /**
    * serviceBinding is true from a bindService call until onStop; together with serviceBound it
    * keeps onStart from binding twice and tells onStop to unbind even before the connection has
    * arrived.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Feature switches that gate both the context menu entries and their handlers in
    * onContextItemSelected; ringtone, notification and alarm start off, share starts on.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * shareMenuVisible decides in onCreateOptionsMenu whether the share action is pinned to the
    * toolbar or removed.
    */
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   private boolean blinkVisible = false;

   /**
    * Created along with the activity on the UI thread, so runnables posted to it run there;
    * showTrackInfo and onPrepareDialog change dialogs through it.
    */
   private final Handler handler = new Handler();

   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed like
    * autoPlayPending but takes priority over it.
    */
   private int autoPlayTrack = -1;

   /**
    * Handles the audio service bind: adopts the service, reconciles its playlist with the shown
    * one, then performs at most one pending autoplay.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Unwraps the service instance from the binder; the code that follows still checks
         // audioService for null before each use.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         // Redraws the seek bar, times, title and buttons now that the service state can be read.
         refreshPlaybackUi();

         // A paused service on this same playlist makes the elapsed time blink, as a Paused
         // broadcast would.
         if (audioService != null && isPlayingCurrentPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         if (playlist != null && audioService != null)
         {
            // The service and the screen end up sharing one list: a missing or empty service list
            // receives the shown one, and a matching service list replaces it.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // use the service's playlist, which might have had
                  // shuffle and repeat changes
                  playlist = servicePlaylist;

                  // startIndex 0 with setAutoPlay(false) keeps the bind from starting playback
                  // by itself.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Points the adapter at the adopted list so the rows show the same object the
                  // service plays from.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // give the playlist to the service
               audioService.setPlaylist(playlist);

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A track named by the launching intent wins over plain autoplay. Both flags are
            // cleared so a later rebind does not start playback again. Playback starts only if
            // the service is stopped, or paused on another playlist.
            boolean canAutoPlay = audioService.isStopped() ||
                     (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0)
            {
               // starting here, with autoplay request
               if (canAutoPlay)
                  playTrack(autoPlayTrack);

               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // starting here, with autoplay on
               if (canAutoPlay)
                  playTrack(0);
               autoPlayPending = false;
            }
         }

         // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
         // preferences first.
         updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag changes here; audioService keeps its reference until onDestroy
         // clears it.
         serviceBound = false;
      }
   };

   /**
    * On connecting, selects the shared cache file, merges this activity's own cache file into it,
    * then starts a PlaylistCacheTask to bring item states up to date.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         // selectCache runs first so the merge that follows works against the shared cache file.
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio144449_cache.dat");

         // The task reads activity fields directly, so its activity reference is set before
         // execute.
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = Audio144449.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheHelper = null;
      }
   };

   // toggles the elapsed time display while paused
   private BlinkController blinkTimer = new BlinkController(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            // blinkVisible holds the visibility for the next tick and flips on every run; nothing
            // happens until currentTimeView has been looked up.
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   // updates the seek bar and elapsed time every second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null && seekBar != null)
         {
            int position = audioService.getCurrentPosition();

            // getCurrentPosition returns -1 when there is no position; the label then reads 0:00
            // instead of a formatted time.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            // Re-posts itself only while playing, so a pause or stop ends the loop;
            // refreshPlaybackUi starts it again, including on a Playing broadcast.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds share text as listening_to around the title, then whichever of artist, album and year
    * are non-empty in brackets, then the URI for remote tracks. Example: title "Song", empty
    * artist, album "A", year "1999" gives "Song (A, 1999)". An item without a title falls back to
    * its URI, and a null item gives listening_to around an empty string.
    */
   private String describeTrack(AudioItem item)
   {
      String currentTrackInfo = "";

      if (item != null)
      {
         String title = item.title;

         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean artistDefined = (artist != null && artist.length() > 0);
            boolean albumDefined = (album != null && album.length() > 0);
            boolean yearDefined = (year != null && year.length() > 0);

            String trackInfo = title;

            if (artistDefined || albumDefined || yearDefined)
            {
               trackInfo = title + " (";

               if (artistDefined)
               {
                  trackInfo += artist;

                  if (albumDefined)
                  {
                     trackInfo += ", " + album;
                  }

                  if (yearDefined)
                  {
                     trackInfo += ", " + year;
                  }
               }
               else
               {
                  if (albumDefined)
                  {
                     trackInfo += album;

                     if (yearDefined)
                     {
                        trackInfo += ", " + year;
                     }
                  }
                  else
                  {
                     if (yearDefined)
                     {
                        trackInfo += year;
                     }
                  }
               }

               trackInfo += ")";
            }

            // trackInfo always holds at least the title here, so a remote URI is always separated
            // by one space.
            if (item.isRemote())
            {
               if (trackInfo.length() > 0)
               {
                  trackInfo += " ";
               }

               trackInfo += item.uri;
            }

            currentTrackInfo = trackInfo;
         }
         else
         {
            // With no title, the URI is used whether or not the item is remote; an empty URI
            // leaves the description empty.
            String url = item.uri;

            if (url != null && url.length() > 0)
            {
               currentTrackInfo = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, currentTrackInfo);
   }

   /**
    * Runs the sound-setting flow once storage write permission is held. Otherwise it asks for
    * permission, through a rationale dialog when the platform says one is due, and leaves the
    * request parked in pendingRequestCode and pendingArg for onRequestPermissionsResult.
    */
   private void setRingtoneWithPermission(int type, int trackIndex)
   {
      // type is the menu code (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
      // constant. It doubles as the permission request code, so onRequestPermissionsResult
      // switches on the same values. trackIndex is the track index.
      pendingRequestCode = type;
      pendingArg = trackIndex;

      // check to see if we have permission
      if (ContextCompat.checkSelfPermission(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // A rationale is due after an earlier refusal; the dialog's OK button makes the real
         // request with the parked code, while cancel, the negative button or any other button
         // drops the parked request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                     new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dlg, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingArg = -1;
                        return;

                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio144449.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingRequestCode);
                        return;

                     default:
                        pendingRequestCode = -1;
                        pendingArg = -1;
                        return;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dlg)
               {
                  pendingRequestCode = -1;
                  pendingArg = -1;
               }
            });

            return;
         }

         // No rationale needed: request directly, with the menu code as the request code so
         // onRequestPermissionsResult can tell the three sound types apart.
         ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

         return;
      }

      // Permission is already held, so the menu code is mapped onto the RingtoneManager type; for
      // example, menu code 2 becomes TYPE_NOTIFICATION. Any other code does nothing.
      switch (type)
      {
         case 1:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      // The request is finished either way, so onActivityResult will not replay it.
      pendingRequestCode = -1;
      pendingArg = -1;
   }

   /**
    * Fills the dialog fields for a live stream and shows the info dialog, posting the work through
    * handler so it runs on the UI thread whichever thread calls this method.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      // Lookup state is cleared first, so cancelling the progress dialog after this point finds no
      // task to cancel.
      infoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DLG_GET_TRACK_INFO);

               // Metadata counts only when it is neither null nor the shared empty instance;
               // onPrepareDialog passes StreamMetadata.empty() for a stream whose last lookup
               // failed, which lands in the else branch.
               if (metadata != null && metadata != StreamMetadata.empty())
               {
                  String linefeed = System.getProperty("line.separator");

                  String songTitle = metadata.getSongTitle();

                  // A song title goes two line breaks below the track title; for example, track
                  // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                  trackInfoTitle = songTitle.length() > 0 ?
                           item.title + linefeed + linefeed + songTitle :
                           item.title;

                  // online is an int flag; any nonzero value selects the online status string.
                  int statusId = metadata.online != 0 ?
                           R.string.metadata_status_online :
                           R.string.metadata_status_offline;

                  // Five lines joined with the platform line separator: status, current and unique
                  // listeners, peak listeners, maximum listeners and bitrate.
                  trackInfoShoutcast = getString(statusId) + linefeed +
                           getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + linefeed +
                           getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + linefeed +
                           getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + linefeed +
                           getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Live streams carry no artist, album or year, so onPrepareDialog's empty checks
               // hide those rows.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // Set before showDialog because onPrepareDialog fills the view only while this flag
               // is true.
               showingTrackInfo = true;

               showDialog(DLG_TRACK_INFO);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Tints the shuffle button with the active color for SHUFFLE; SEQUENTIAL and any other mode get
    * the plain shuffle icon in the inactive color. SHUFFLE keeps whatever drawable the button
    * already shows.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null)
      {
         int color;

         switch (shuffleMode)
         {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;

            case SHUFFLE:
               color = activeColor;
               break;

            default:
               shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the shown playlist, the service's playlist and the stored
    * preference, then refreshes the icon and shows the toast if a message is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         // Turning shuffle on reorders the shown list at once; switching to SEQUENTIAL only sets
         // the mode field in this method.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (audioService != null ?
               audioService.getPlaylist() :
               null);

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         // only reshuffle the service list if it does not already match
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                  (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);

      // Stored by enum name; getShuffleMode parses it back with valueOf, so renaming an enum
      // constant breaks stored values.
      SharedPreferences sharedPrefs = getAudioPreferences();

      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Chooses drawable and tint per repeat mode: OFF shows the plain icon in the inactive color,
    * ONE_TRACK the single-track icon in the active color, ALL_TRACKS the plain icon in the active
    * color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatButton != null)
      {
         int color;

         switch (repeatMode)
         {
            case OFF:
               repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;

            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;

            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;

            default:
               repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field on
    * its playlist; the shown list, the icon and the REPEAT_MODE preference follow.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences sharedPrefs = getAudioPreferences();

      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; the cancel
    * listener covers dismissal without a button, such as a back press.
    */
   private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
   }

   /**
    * Buttons are looked up on first use and kept; a missing button is skipped without affecting
    * the other one.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // show pause while playing the current playlist, otherwise play
      boolean showPause = playing && isPlayingCurrentPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the path the service
    * maps it to exists; PlaylistCacheTask uses it to decide whether a cached entry still has its
    * file.
    */
   private boolean cachedFileExists(String path)
   {
      return cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * True when url differs from the last failed live lookup, so onPrepareDialog skips a second
    * lookup for a stream that just failed. A null url is never new.
    */
   private boolean hasNewHtml(String url)
   {
      return url != null && !url.equals(lastHtml);
   }

   /**
    * Parks the sound request and asks the user to allow writing system settings; OK opens the
    * platform screen with request code 50, and onActivityResult resumes the request if access was
    * granted.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex)
   {
      pendingRequestCode = type;
      pendingArg = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dlg, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingArg = -1;
                  return;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent permissionRequestIntent =
                           new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                  // The package URI opens the settings screen for this app alone rather than the
                  // full list.
                  permissionRequestIntent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));

                  startActivityForResult(permissionRequestIntent, 50);
                  return;

               default:
                  pendingRequestCode = -1;
                  pendingArg = -1;
                  return;
            }
         }
      },
      new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dlg)
         {
            pendingRequestCode = -1;
            pendingArg = -1;
         }
      });
   }

   // brings the service's playlist in line with a newly loaded one
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // When the service's list is not the very same object as the shown one, the new list's
            // current track is aligned with what the service is playing.
            if (!servicePlaylist.isIdentical(playlist))
            {
               // A service holding some other playlist keeps it: the method returns before handing
               // over the new list.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service's own index is trusted only if its item matches the service's current
               // item; otherwise that item is searched for in the new list, first as an item and
               // then by URI, leaving -1 when nothing matches.
               int index = servicePlaylist.getCurrentIndex();

               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);

                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Carries the service's playback state into the new list, which savePlaybackState
            // later stores.
            newPlaylist.playbackState = audioService.getState();
         }

         // Also reached when the service had no playlist at all, so the new list is handed over in
         // that case too.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A textColor of -1 means no swatch color, so the active color comes from the toolbar theme's
    * primary text color. The inactive color is derived from the active one through the theme's
    * secondary text color, or equals it when the theme attribute is absent.
    */
   private void applyThemeColors(int textColor)
   {
      if (textColor == -1)
      {
         // use the theme color by default
         int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (toolbarThemeResId != 0)
         {
            activeColor = ThemeUtils.getPrimaryTextColor(
                     ThemeUtils.getThemedContext(this, toolbarThemeResId));
         }
      }
      else
      {
         // use the text color from the swatch
         activeColor = textColor;
      }

      // Fallback used when the toolbar theme cannot be resolved.
      inactiveColor = activeColor;

      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryTextColor(
                  ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
      }

      // Play, pause, previous, next, the title and both times take the active color; shuffle and
      // repeat start inactive until their update methods run.
      ImageView imageView = (ImageView)findViewById(R.id.play);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView)findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.next);

      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);

      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Hands one track to SetRingtoneService with the item, the playlist folder and the
    * RingtoneManager type. Checks run in order: external storage mounted, playlist present, item
    * found at the index, not a live stream, and for ringtones a device with telephony; each
    * failure shows a long toast and returns.
    */
   private void startSetRingtone(int trackIndex, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
               if (item.source.isLiveStream())
               {
                  Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type needs a phone-capable device; notification and alarm
               // sounds pass on any device.
               if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);

               intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
               intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", type);

               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getTypeLabel(type)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String message)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(message);
      }
   }

   /**
    * Makes trackIndex current, gives the whole playlist to the service and sends it a play intent
    * for that index. If the service is not bound yet, the same intent is used to bind, and the UI
    * is refreshed when the connection arrives.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      // The item is read through the adapter, so nothing plays before setupPlaylistAdapter has
      // created one.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      AudioItem audioItem = (adapter != null ?
               adapter.getItem(trackIndex) :
               null);

      if (audioItem != null && audioService != null)
      {
         // give the service the current playlist
         audioService.setPlaylist(playlist);

         // always play the selected item first
         audioService.startIndex = 0;

         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());

         intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", trackIndex);

         startService(intent);

         // Dropped so the next setTrackTitle looks the view up again.
         trackTitleView = null;

         // serviceBinding keeps onStart from binding a second time while this bind is pending, and
         // lets onStop release it.
         if (!serviceBound)
         {
            serviceBinding = true;

            // bind to the service to have it start playing
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String message)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(message);
      }
   }

   /**
    * Always returns "audio_event": "Audio" lowercased plus "_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display label for the error toasts; any type other than
    * ringtone, notification or alarm throws IllegalArgumentException.
    */
   private String getTypeLabel(int type)
   {
      int resid;

      if (type != RingtoneManager.TYPE_ALARM)
      {
         switch (type)
         {
            case RingtoneManager.TYPE_RINGTONE:
               resid = R.string.ringtone;
               break;

            case RingtoneManager.TYPE_NOTIFICATION:
               resid = R.string.notification_sound;
               break;

            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      else
      {
         resid = R.string.alarm_sound;
      }

      return getString(resid);
   }

   /**
    * statusText is updated even when the view is missing, so the saved state and the no_track
    * checks see the latest text.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Asks the playlist manager service to rebuild the playlist from the four track resource arrays
    * and save it to the JSON file afterwards, seeding the manager's current playlist with one
    * built only from the name, modes and id. PlaylistManagerReceiver stops the busy indicator
    * started here when PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.action.EXPAND",
               null, getApplicationContext(), Audio144449_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.name = "Audio144449/playlist_607591_492409_144449";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      // The class name serves as the playlist id, the same value onCreate uses when building the
      // list directly.
      builder.playlistId = getClass().getName();

      Audio144449_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
               R.array.Audio144449_track_files);
      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Audio144449_track_titles);
      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio144449_track_descriptions);
      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio144449_track_types);
      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
               "Audio144449_playlist.json");

      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls back to
    * the row saved by savePlaybackState, then performs any pending autoplay if the service is
    * already bound.
    */
   private void setupPlaylistAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                  playlist, R.layout.audio_list_row_audio144449));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // getPreferences is private to this activity, unlike getAudioPreferences, which names a
      // separate preferences file.
      SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

      if (sharedPrefs != null)
      {
         // returns 0 if not defined
         int listIndex = sharedPrefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // request autoplay
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Autoplay fires only when the service is stopped, or is paused on a different
            // playlist; a service busy with anything else is left alone. The request is cleared
            // either way.
            if (audioService.isStopped() ||
                     (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else
         {
            // Without an autoplay request there is nothing left to do here.
            if (!autoPlayPending)
            {
               return;
            }

            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                     (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(0);
            }
         }

         // Cleared whenever a playlist and a service were both present, even if playback did not
         // start, so the launch's autoplay request is acted on at most once.
         autoPlayPending = false;
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE from the audio preferences, defaulting to OFF. valueOf never returns null,
    * so the fallbacks to the playlist and the service run only when getSharedPreferences returns
    * null; a stored string that is no constant name makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences sharedPrefs = getAudioPreferences();
      Playlist.RepeatMode repeatMode;

      if (sharedPrefs != null)
      {
         repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name()));
      }
      else
      {
         repeatMode = null;
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            return playlist.repeatMode;
         }

         if (audioService != null)
         {
            return audioService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences sharedPrefs = getAudioPreferences();
      Playlist.ShuffleMode shuffleMode;

      if (sharedPrefs != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                  Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else
      {
         shuffleMode = null;
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }

         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
    * current index in this activity's private preferences. Nothing is saved before the layout
    * manager exists.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }

         SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

         if (sharedPrefs != null)
         {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);

               if (playlist != null)
               {
                  editor.putString("playbackState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the bound service holds the same playlist as this screen, whatever its playback
    * state; most control updates and the service receiver check it first.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23, writing system settings needs no runtime grant, so this returns true there.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing telephony service counts as a phone, as does any phone type other than
    * PHONE_TYPE_NONE; only a PHONE_TYPE_NONE device is refused ringtones.
    */
   private boolean isPhoneDevice()
   {
      TelephonyManager telephonyManager =
               (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expanding the refresh item's action view serves as the busy indicator; refreshAnimating ends
    * up true only when the item is missing and the start is deferred.
    */
   private void startRefreshAnimation()
   {
      boolean pending;

      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         pending = false;
      }
      else
      {
         // start it once the menu item is available
         pending = true;
      }

      refreshAnimating = pending;
   }

   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * Also cancels a start that was deferred until the menu existed.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshAnimating = false;
   }

   /**
    * Redraws the control bar from the service. When the service holds this playlist, the bar is
    * enabled and, if a track is loaded, set to its duration and position, with the progress loop
    * started and a seek listener installed; otherwise everything resets to 0:00 and no_track.
    * Nothing happens if the layout has no seek bar.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text replaces the title only when no title view is
               // cached, no title is set, or the title reads no_track, so an error text from a
               // broadcast is otherwise kept.
               if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               String positionText;

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }

               setCurrentTimeText(positionText);

               int duration = audioService.getDuration();

               // A duration of -1 shows 0:00.
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // setOnSeekBarChangeListener replaces any earlier listener, so repeated refreshes
            // leave only one installed.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags seek; setProgress calls from the progress loop and broadcasts
                  // arrive with fromUser false.
                  if (fromUser && audioService != null)
                  {
                     // When another playlist is playing, the label still follows the drag but the
                     // service is not moved.
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayPauseButtons(false);

         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopBlinking();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Hands the list over through the manager's static current playlist slot, which the manager
    * reads when it handles this SAVE intent, then asks it to write the JSON file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.action.SAVE",
               null, this, Audio144449_PlaylistManager.class);

      intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
               "Audio144449_playlist.json");

      Audio144449_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   private void startBlinking()
   {
      if (blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   /**
    * stop runs only once the time view exists; the view is then forced visible so a stop in
    * mid-blink never leaves it hidden.
    */
   private void stopBlinking()
   {
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIcons()
   {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
    * playing.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the per-track context menu. The group id encodes the action and the item id carries
    * the row position, which onContextItemSelected decodes: 6 track info, 1 to 3 sound types, 4
    * share, 11 to 13 downloads, 14 and 15 play, 16 pause, 17 stop, 18 replay, 19 delete.
    */
   @Override
   public final void onItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info needs an item, so a null item only changes the header and adds none of
            // the item actions below.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone also requires a phone-capable device, the same test startSetRingtone applies
         // before starting the service.
         if (ringtoneEnabled && isPhoneDevice())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

         if (item != null)
         {
            menu.add(14, position, 0, R.string.audio_context_menu_play_track);
            menu.add(15, position, 0, R.string.audio_context_menu_select_track);

            // Pause and stop only for the track the service is playing from this playlist, reset
            // also for any other with the cache service, as onContextItemSelected requires.
            boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position);
            if (currentTrack)
            {
               menu.add(16, position, 0, R.string.audio_context_menu_play_pause);
               menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null && (currentTrack || cacheService != null))
            {
               menu.add(18, position, 0, R.string.audio_context_menu_replay);
            }

            // Downloads only for cacheable, non-live items; cancel needs the bound cache service
            // and a queued or running download. Delete is offered for a cached download, or for
            // any track without the service.
            if (item.isCacheable() && !item.source.isLiveStream())
            {
               menu.add(11, position, 0, R.string.audio_context_menu_play_now);
               menu.add(12, position, 0, R.string.audio_context_menu_download);

               if (cacheService != null)
               {
                  CacheItem.CacheState state = cacheService.getItem(item.uri).state;

                  if (state == CacheItem.CacheState.QUEUED ||
                           state == CacheItem.CacheState.DOWNLOADING)
                  {
                     menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                  }
               }
            }

            if (cacheService == null || cacheService.isInCache(item.uri))
            {
               menu.add(19, position, 0, R.string.audio_context_menu_delete_track);
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio144449_activity_title);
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

   /**
    * Class names of the screens treated as parents come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. The
    * result code is ignored and canWriteSettings is asked again; if access now exists, a parked
    * request resumes through setRingtoneWithPermission, which may still need storage permission.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // if we have a pending request
            if (pendingRequestCode != -1 && pendingArg != -1)
            {
               setRingtoneWithPermission(pendingRequestCode, pendingArg);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingArg = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches the control bar buttons by view id; a null view does nothing.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();

         if (id == R.id.play)
         {
            // Play hands the service this playlist and plays its current index, or index 0 when
            // there is no playlist.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

               intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               // Pause and stop are sent to the service as intents; the resulting state comes back
               // through AudioServiceReceiver, which updates the buttons.
               startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // With this list playing, the service changes tracks; otherwise only the shown list's
            // current index moves and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceMode.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
            // shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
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
    * Decodes the menu built by onItemContextMenu: the group id selects the action and the item id
    * is the row position. Item id -1 and unknown groups go to the superclass; every handled group
    * returns true even when its guard skipped the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();

      if (itemId == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         // The item is parked in pendingItem and the progress dialog shown; onPrepareDialog then
         // starts the matching lookup.
         case 6:
            // track info
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  audioItem.source.isLiveStream();

                  pendingItem = audioItem;
                  showDialog(DLG_GET_TRACK_INFO);
               }
            }
            break;

         // Without write settings access the request goes through the settings screen first;
         // otherwise it goes straight to the storage permission check.
         case 1:
            // ringtone
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(1, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(1, itemId);
               }
            }
            break;

         case 2:
            // notification sound
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(2, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(2, itemId);
               }
            }
            break;

         case 3:
            // alarm sound
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(3, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(3, itemId);
               }
            }
            break;

         // Share builds plain text with describeTrack and sends it with ACTION_SEND; a missing
         // playlist or item shows an error toast instead.
         case 4:
            // share
            if (shareEnabled)
            {
               int errorMessageId = -1;
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     String shareText = describeTrack(audioItem);

                     if (shareText.length() == 0)
                     {
                        shareText = getString(R.string.listening_to,
                                 AppInfo.getName(this, themeColor));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     errorMessageId = R.string.error_could_not_get_selected_item;
                  }
               }
               else
               {
                  errorMessageId = R.string.error_no_playlist;
               }

               if (errorMessageId != -1)
               {
                  Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;

         case 11:
            // download item and play when finished
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.source.isLiveStream())
               {
                  // Each PendingIntent takes its own request code from RequestCodes.next: one for
                  // the play intent and one for the nested playlist load intent.
                  int playRequestCode = RequestCodes.next();

                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null,
                           this, AudioService.class);

                  intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

                  if (currentPlaylist != null)
                  {
                     intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                  }

                  intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio144449_PlaylistManager.getActionPrefix());

                  if (title != null && !title.isEmpty())
                  {
                     intent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio144449_PlaylistManager.createLoadIntent(this,
                           "Audio144449_playlist.json");

                  intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this,
                           playRequestCode, intent, 0);

                  if (pendingIntent != null)
                  {
                     // A bound cache service is called directly; otherwise the same request goes
                     // as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent, which
                     // starts the cache service.
                     if (cacheService != null)
                     {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent(
                                 "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI",
                                 audioItem.uri);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT",
                                 pendingIntent);

                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            // download item
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.source.isLiveStream())
               {
                  // Same two routes as the download-and-play case, without an autoplay intent.
                  if (cacheService != null)
                  {
                     cacheService.downloadItem(audioItem.uri);
                  }
                  else
                  {
                     Intent intent = new Intent(
                              "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);

                     startService(intent);
                  }
               }
            }
            break;

         case 13:
            // cancel the download of an item
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         // Play and select both start the chosen track through playTrack.
         case 14:
         case 15:
            // play track
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16:
            // pause the track if it is the active track
            if (audioService != null && playlist != null &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId))
            {
               // Reached only while the guard above, the same test used when building the menu,
               // still holds, since the service may have moved on while the menu was open.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
            break;

         case 17:
            // stop the track if it is the active track
            if (audioService != null && playlist != null &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            break;

         case 18:
            // reset the play position of the item
            if (audioService != null && playlist != null)
            {
               boolean doUpdate = false;

               // For the active track, the service seeks to 0 and any saved cache progress is
               // reset; for another track only the cache progress is reset, which needs the cache
               // service.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                  }

                  doUpdate = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                  doUpdate = true;
               }

               if (doUpdate)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19:
            // delete item from cache
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemId);

               if (audioItem != null)
               {
                  // A bound cache service deletes directly; otherwise a DELETE intent starts the
                  // cache service with the item's URI.
                  if (cacheService != null)
                  {
                     cacheService.deleteItem(audioItem.uri);
                  }
                  else
                  {
                     Intent intent = new Intent(
                              "com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Sets up the controls and the list, restores dialog and menu state, reads the autoplay extras,
    * then either starts loading the playlist through the manager or builds it from resources at
    * once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio144449_activity_title);

      // The controls layout is inflated into the stub; an inflate returning null hides the stub.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps its own id from the layout file.
         musicControlsStub.setInflatedId(View.NO_ID);

         if (musicControlsStub.inflate() == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The list's own size does not depend on its contents, so adapter changes skip a full
      // relayout.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
      {
         themeColor = AppInfo.getNameResId(this);
      }

      boolean resumedFromNotification = false;
      boolean trackInfoPending = false;

      // Restores dialog and menu state; a saved pendingItem means a lookup was in progress, which
      // also counts as pending info.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;

         lastHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingItem != null)
         {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // AutoPlayTrack names a track to play; fromNotification marks a launch from the playback
         // notification, which suppresses plain autoplay.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         resumedFromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // A recreated activity never turns on plain autoplay, though autoPlayTrack is still read
      // from the intent in that case.
      autoPlayPending = savedInstanceState == null && !resumedFromNotification;

      // A load already running in the manager is left alone; its broadcasts reach
      // PlaylistManagerReceiver once onStart registers it.
      if (!Audio144449_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio144449_track_types, R.array.Audio144449_track_files);

         if (playlistExpandable)
         {
            needsRefresh = true;

            // only reload the playlist if it is over a day old, unless
            // track info is showing and may rely on the current playlist
            long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

            // The age limit is 86400000 ms, 24 × 60 × 60 × 1000, one day; 0 is passed while track
            // info is showing or pending. A PLAYLIST_NOT_LOADED reply makes the receiver expand
            // the playlist instead.
            Intent loadIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.action.LOAD",
                     null, this, Audio144449_PlaylistManager.class);

            loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                     "Audio144449_playlist.json");
            loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                     maxAgeMillis);

            startService(loadIntent);
         }
         else
         {
            // Not expandable: the playlist is built synchronously from the four resource arrays
            // and shown at once, with no manager round trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.name = "Audio144449/playlist_607591_492409_144449";

            builder = builder.expand(this, R.array.Audio144449_track_files,
                     R.array.Audio144449_track_titles, R.array.Audio144449_track_descriptions,
                     R.array.Audio144449_track_types);

            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.playlistId = getClass().getName();

            playlist = builder.build();

            setupPlaylistAdapter();
         }
      }
      else
      {
         // A fresh start recomputes both flags; after recreation the saved values from the bundle
         // are kept.
         if (savedInstanceState == null)
         {
            needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                     R.array.Audio144449_track_types, R.array.Audio144449_track_files);
         }

         if (Audio144449_PlaylistManager.isExpanding(this))
         {
            // expanding the playlist, show the animation
            startRefreshAnimation();
         }
      }

      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.loadAds();

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
               .getDefaultDisplay();

      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
      applyThemeColors(-1);
   }

   /**
    * Creates the two managed dialogs: the track info alert around a freshly inflated view, and an
    * indeterminate progress dialog shown while info is fetched. Their contents are filled in
    * onPrepareDialog, which runs on every showDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DLG_TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();

         case DLG_GET_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the lookup and removes the dialog so the
                  // next request creates it anew; with no stored task nothing is reset.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DLG_GET_TRACK_INFO);
                  }
               }
            });

            return progressDialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Removes the share and refresh items when they are not wanted; the refresh item is remembered
    * so the busy indicator can run on it, started here at once if a start was deferred.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needsRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshAnimating)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      findViewById(R.id.contentAdLayout);
      AdManager.loadAds();
   }

   /**
    * The service reference is dropped here rather than in onStop, which only unbinds.
    */
   @Override
   protected void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed;

      switch (item.getItemId())
      {
         // This item only reports that there is no current track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

         // Refresh saves the list position first, then rebuilds the playlist through the manager.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
            break;

         // Repeat items need a playlist; without one they fall through to the superclass.
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
               break;
            }

            processed = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
               break;
            }

            processed = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
               break;
            }

            processed = false;
            break;

         // Share text prefers the service's now-playing text plus the current item's URI when
         // remote; with no loaded track it describes the playlist's current item, and otherwise
         // names the app.
         case R.id.share:
         {
            String shareText = "";

            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.isRemote())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }

                  shareText += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
               shareText = getString(R.string.listening_to,
                        AppInfo.getName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            processed = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;

         // Stop is reported handled even when no service is bound.
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

            processed = true;
            break;

         default:
            processed = false;
            break;
      }

      if (!processed)
      {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Saves list position and playback state each time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackState();

      retainingInstance = false;
   }

   /**
    * For the info dialog, each optional section (artist, album, year, stream statistics,
    * description) shows its heading, divider and text only when the text is non-empty, and hides
    * all three otherwise. For the progress dialog, it starts the lookup that fits the pending
    * item, or posts a failure when there is none.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DLG_TRACK_INFO)
      {
         // Fills the view only while showingTrackInfo is set; after recreation the fields it reads
         // were restored in onCreate.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null)
            {
               // An empty or missing title shows track_has_no_title.
               titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistTextView != null)
               {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistTextView != null)
               {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumTextView != null)
               {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumTextView != null)
               {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearTextView != null)
               {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearTextView != null)
               {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView =
                           (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // Scrolling is posted so it runs after the new text is laid out; an immediate
                     // scrollTo would be limited by the old content height.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionTextView != null)
               {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DLG_GET_TRACK_INFO)
      {
         // pendingItem is read once; the branches below store it again before starting a task.
         final AudioItem item = pendingItem;

         if (item != null)
         {
            // Live streams: a URL other than the last failed one starts a statistics lookup; the
            // last failed one shows the dialog at once without statistics.
            if (item.source.isLiveStream())
            {
               if (hasNewHtml(item.uri))
               {
                  pendingItem = item;

                  StreamInfoTask.DownloadListener listener = new LiveInfoListener(Audio144449.this, item);

                  StreamInfoTask task = new StreamInfoTask(listener);
                  infoTask = task;
                  task.execute(item.uri);
                  return;
               }

               showTrackInfo(item, StreamMetadata.empty());
               return;
            }

            // Stored files: assets are opened through the asset manager, anything else is looked
            // up by its URI.
            pendingItem = item;

            InfoCallback listener = new InfoListener(Audio144449.this, item);

            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(listener);

               infoTask = task;

               try
               {
                  String assetPath = item.uri;
                  // Assets sit under the playlist folder when one is set; for example, folder
                  // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                  String folder = playlist.folder;

                  if (folder != null && !"".equals(folder))
                  {
                     assetPath = folder + "/" + assetPath;
                  }

                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
               }
               catch (IOException e)
               {
                  // An asset that cannot be opened shows the info dialog with only title and
                  // description.
                  e.printStackTrace();

                  infoTask = null;
                  pendingItem = null;

                  if (handler != null)
                  {
                     // Posted rather than called directly, so the dialog is replaced after the
                     // current preparation returns.
                     handler.post(new TrackInfoFailedRunnable(Audio144449.this, item));
                  }
               }

               return;
            }

            FileInfoTask task = new FileInfoTask(listener);

            infoTask = task;
            task.execute(item.uri);
            return;
         }

         // With no pending item, the progress dialog is closed on the next loop and the failure
         // toast shown.
         if (handler != null)
         {
            handler.post(new TrackInfoResetRunnable(Audio144449.this));
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is prepared.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();

         if (subMenu != null)
         {
            int resid = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem checkedItem = subMenu.findItem(resid);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);

      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            int resid = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ONE_TRACK:
                  resid = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  resid = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(resid);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the menu codes used by setRingtoneWithPermission; only a grant of
    * the first permission runs the action, with the parked track index. Any other code goes to the
    * superclass, and the parked request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions,
                     grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingArg = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.resume();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back. The live scroll offset is captured only while the info dialog
    * is showing; otherwise no offset is written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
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

      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service with a START intent and the cache service, and registers local
    * receivers for service state, ringtone results and playlist manager events. Each receiver
    * field doubles as the registered flag, onStop undoes all of it, and the method ends by
    * redrawing the controls from whatever service is still referenced.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBinding also covers a bind still pending from playTrack, so no second bind is made.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null,
                  this, AudioService.class);

         intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         // bindService's result decides the flag, so onStop unbinds only a bind that was accepted.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                  Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");

         intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
                  "com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
    * cache task, unbinds both services, unregisters the receivers and drops cached views.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Saving here writes the shown list, with any shuffle order and current index, back to the
      // JSON file that later loads read.
      if (playlistExpandable && !Audio144449_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinds even while a bind is only pending, so the connection from onStart or playTrack is
      // released.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheHelper = null;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // These views are looked up again on the next use after a restart.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * A color of -1 leaves the controls background alone; the text color, -1 or not, is passed on
    * to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      if (color != -1)
      {
         toolbarColor = color;

         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Reacts to the manager's broadcasts: a loaded or expanded playlist replaces the shown one and
    * is synced into the service, a failed load triggers an expansion, and an expansion error stops
    * the busy indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // sameList is judged before the swap, against the old shown list; a service with no
            // playlist counts as the same, a missing service as different.
            boolean sameList = true;

            if (audioService == null ||
                     (audioService.getPlaylist() != null &&
                              !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               sameList = false;
            }

            // Modes come from preferences so the freshly loaded list keeps the stored settings
            // rather than those in the file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist managerPlaylist = Audio144449_PlaylistManager.getCurrentPlaylist();

            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Order matters: the service is synced first, then the adapter rebuilt, which may
               // run a pending autoplay against the synced service.
               syncServicePlaylist(playlist);
               setupPlaylistAdapter();
               updateModeIcons();

               // The loaded list is written straight back to its file.
               savePlaylist();

               if (sameList)
               {
                  // update the service with the current settings
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }

            return;
         }

         // Nothing usable was loaded, so the playlist is rebuilt from the resources.
         if ("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
            return;
         }

         // Unlike a load, an expansion does not save again or redraw the controls, and it stops
         // the busy indicator even when no playlist was returned.
         if ("com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean sameList = true;

            if (audioService == null ||
                     (audioService.getPlaylist() != null &&
                              !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               sameList = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist managerPlaylist = Audio144449_PlaylistManager.getCurrentPlaylist();

            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               setupPlaylistAdapter();
               updateModeIcons();

               if (sameList)
               {
                  // update the service with the current settings
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
            return;
         }

         if (!"com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.welneto.bhagavatam.hindi.Audio144449.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status is parsed with valueOf; only ERROR_EXPANDING acts, by stopping the busy
            // indicator.
            String status = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               switch (PlaylistStatus.valueOf(status))
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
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
    * Updates the controls from service broadcasts, but only while the service holds this screen's
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist())
         {
            // no relevant actions in this case
            return;
         }

         // Preparing shows pause at once and resets the time, Stopped clears the title unless it
         // reads no_track, Playing redraws everything and Paused starts the blinking time.
         if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
            intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);

                  stopBlinking();

                  if (statusText != null &&
                           !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);

                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);

                  startBlinking();
                  break;

               default:
                  break;
            }

            // The rows are redrawn after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // A missing SEEK_POSITION extra moves the bar to 0.
         if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }

            return;
         }

         // Empty text shows no_track; while the service is stopped, any other text is replaced by
         // an empty title unless the title already reads no_track.
         if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");

            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }

            setTrackTitle(nowPlayingText);
            return;
         }

         if (!"com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)
                  && "com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action))
         {
            // An ERROR broadcast puts the service's message into the title line.
            String errorMessage = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");

            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Static nested class holding the activity explicitly; the lookup reports through it to
    * showTrackInfo on success and to lastHtml on failure.
    */
   private static final class LiveInfoListener
            implements StreamInfoTask.DownloadListener
   {
      final Audio144449 outer;
      final AudioItem item;

      LiveInfoListener(Audio144449 pOuter, AudioItem pItem)
      {
         outer = pOuter;
         item = pItem;
      }

      /**
       * The metadata goes to showTrackInfo, which switches dialogs on the UI thread.
       */
      @Override
      public final void onLoaded(StreamMetadata metadata)
      {
         outer.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError(String url, int code)
      {
         // Only codes -1 and -3 keep the failed URL on outer. Other codes are ignored.
         if (code == -1 || code == -3)
         {
            outer.lastHtml = url;
         }
      }
   }

   /**
    * Receives file or asset metadata and swaps the progress dialog for the info dialog; a null
    * info shows the title and description only.
    */
   private static final class InfoListener
            implements InfoCallback
   {
      final Audio144449 outer;
      final AudioItem item;

      InfoListener(Audio144449 pOuter, AudioItem pItem)
      {
         outer = pOuter;
         item = pItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
         // 3 and 2 are the values of DLG_GET_TRACK_INFO and DLG_TRACK_INFO.
         outer.removeDialog(3);
         outer.infoTask = null;
         outer.pendingItem = null;
         outer.trackInfoTitle = item.title;

         if (info != null)
         {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
         }
         else
         {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
         }

         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         outer.trackInfoScrollY = 0;
         outer.showingTrackInfo = true;
         outer.showDialog(2);
      }
   }

   /**
    * Produces the same dialog as InfoListener does with null info; used when an asset cannot be
    * opened.
    */
   private static final class TrackInfoFailedRunnable
            implements Runnable
   {
      final Audio144449 outer;
      final AudioItem item;

      TrackInfoFailedRunnable(Audio144449 pOuter, AudioItem pItem)
      {
         outer = pOuter;
         item = pItem;
      }

      @Override
      public final void run()
      {
         outer.removeDialog(3);
         outer.infoTask = null;
         outer.pendingItem = null;
         outer.trackInfoTitle = item.title;
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         outer.trackInfoScrollY = 0;
         outer.showingTrackInfo = true;
         outer.showDialog(2);
      }
   }

   private static final class TrackInfoResetRunnable
            implements Runnable
   {
      final Audio144449 outer;

      TrackInfoResetRunnable(Audio144449 pOuter)
      {
         outer = pOuter;
      }

      @Override
      public final void run()
      {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   // brings the cache states of the playlist items up to date
   final class PlaylistCacheTask extends AsyncTask
   {
      /**
       * Set by cacheConnection before execute and read from the background thread in
       * doInBackground.
       */
      Audio144449 activity;

      /**
       * Walks every item and reconciles its cache entry with the files on storage and with what
       * the service is doing, returning whether any entry changed so onPostExecute can redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean modified = false;

         if (currentPlaylist != null && activity.cacheService != null)
         {
            // Both settings are read once for the whole pass.
            boolean autoCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isDownloadAllowed();

            if (activity.audioService != null)
            {
               boolean activePlaylist = currentPlaylist.isSamePlaylist(
                        activity.audioService.getPlaylist());

               // For another playlist, the empty item stands in as the current one when each row
               // is compared with it.
               AudioItem current = activePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

               int count = currentPlaylist.size();

               // Checked on each pass so the cancel in onStop ends the loop early.
               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem item = currentPlaylist.getItem(index);

                  if (item != null)
                  {
                     String url = item.uri;
                     boolean activeTrack = item.isSameAs(current);

                     if (activity.cacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Pinned entries get setItemFlag false unless caching is enabled and the
                        // file still exists; unpinned DOWNLOADED entries get setItemFlag true when
                        // that holds and are reset to NONE when it does not.
                        if (cacheItem.pinned)
                        {
                           if (!(autoCache && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemFlag(url, false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }

                           modified = true;
                        }

                        // cacheState comes from the entry fetched before the updates above.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // With downloads allowed, queued cacheable items that are not live streams
                        // start downloading; a PLAYING or STREAMING mark on anything but the
                        // service's current track becomes STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.source.isLiveStream())
                           {
                              activity.cacheService.downloadItem(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                 cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!activePlaylist || !activeTrack))
                        {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           modified = true;
                        }
                     }

                     // The active track's entry mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused.
                     if (activePlaylist && activeTrack)
                     {
                        CacheItem.CacheState status;

                        if (activity.audioService.isPlaying())
                        {
                           status = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                           {
                              // other states have no matching cache state
                              continue;
                           }

                           status = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService.setItemStatus(url, status);
                        modified = true;
                     }
                  }
               }
            }
            else
            {
               // Without the service only the file checks run, and play states are left as they
               // are.
               int count = currentPlaylist.size();

               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem item = currentPlaylist.getItem(index);

                  if (item != null)
                  {
                     String url = item.uri;

                     if (activity.cacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.pinned)
                        {
                           if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }

                           activity.cacheService.setItemFlag(url, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }

                        // Reached for each pinned entry without a live file and for each
                        // DOWNLOADED entry, which all count as changes.
                        modified = true;
                     }
                  }
               }
            }
         }

         return modified;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean modified = (Boolean)result;

         // Redraws only when the task was not cancelled and at least one entry changed.
         if (!isCancelled() && modified && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
