/*
 * Shows one fixed set of audio tracks as a playlist screen and drives playback through a bound
 * AudioService, with download state kept in AudioCacheService. The Playlist is either built at
 * once from resource arrays or loaded and expanded by Audio448619_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver turns into a new list for the adapter and
 * the service. onStart binds the player service and registers the broadcast receivers, and onStop
 * unbinds and unregisters them, so UI updates from the service arrive only while the screen is
 * started. Shuffle and repeat choices persist in shared preferences, while the scroll row and
 * playback state go to this activity's own preferences. A per-row context menu reaches ringtone
 * setting, which goes through a write-settings then storage permission chain, as well as sharing,
 * a track info dialog and cache actions.
 */
package com.selririx.praiseandworshipsong;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so row taps, long-press menus and the play,
 * pause, previous, next, shuffle and repeat buttons all land in methods of this class.
 */
public class Audio448619 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Dialog ids for showDialog: DIALOG_TRACK_INFO is the result dialog, DIALOG_GETTING_TRACK_INFO
   * the progress dialog whose onPrepareDialog starts the fetch. Both go through onCreateDialog and
   * onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Used as the playlist name in both the expander sent to the playlist manager and the builder
   * used for non-expandable lists, so the two routes produce lists with the same name.
   */
  private static final String UNIQUE_KEY = "Audio448619/playlist_874762_495624_448619";
  /**
   * The one file name given to the playlist manager for load, save and expand, and to
   * createLoadIntent in the download-and-play menu action, so all of them read and write the same
   * stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio448619_playlist.json";

  // Navigation
  private static boolean enabled = true;
  /**
   * Static and shared by every instance of this activity; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();

  // Toolbar
  private int swatchColor;

  // Background cache synchronisation and receivers
  final class CacheSyncTask extends AsyncTask {
      /**
       * Every read in this task goes through this reference: its playlist, audioService,
       * audioCacheService and cachedFileExists.
       */
      Audio448619 activity;

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread with the Boolean built by doInBackground. The adapter is redrawn
       * only when the task was not cancelled, at least one cache entry changed and the list view
       * exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
          Boolean changed = (Boolean) result;
          if (!isCancelled() && changed && activity.recyclerView != null) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
      }

      /**
       * Walks the playlist and brings each track's cache entry in line with the current cache
       * policy and, when the player service is bound, with what it is playing. It returns whether
       * any entry was changed so onPostExecute knows whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
          Playlist list = activity.playlist;
          boolean changed = false;
          if (list != null && activity.audioCacheService != null) {
              // Both policy flags are read once per run, so a policy change during the walk takes
              // effect on the next run.
              boolean keepCached = CachePolicy.keepCached();
              boolean downloadQueued = CachePolicy.downloadQueued();
              if (activity.audioService != null) {
                  // thisPlaylist is true when the service holds this same playlist. Otherwise
                  // currentTrack is AudioItem.empty(), and isCurrent is only read together with
                  // thisPlaylist below.
                  boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                  AudioItem currentTrack = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                  int length = activity.playlist.size();
                  changed = false;
                  int i = 0;
                  // isCancelled is checked before each item so a cancel(true) from onStop stops
                  // the walk between items.
                  while (i < length && !isCancelled()) {
                      AudioItem audioItem = activity.playlist.getItem(i);
                      if (audioItem != null) {
                          String uri = audioItem.url;
                          boolean isCurrent = audioItem.isSameAs(currentTrack);
                          if (activity.audioCacheService.hasItem(uri)) {
                              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                              // A pinned entry stays pinned only while keep-cached is on and its
                              // file is still on disk; otherwise it is unpinned and the change is
                              // reported.
                              if (cacheItem.pinned) {
                                  if (!(keepCached && activity.cachedFileExists(cacheItem.filePath))) {
                                      activity.audioCacheService.setPinned(uri, false);
                                      changed = true;
                                  }
                              } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                  if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                      activity.audioCacheService.setPinned(uri, true);
                                  } else {
                                      activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                  }
                                  changed = true;
                              }
                              // The status is taken from the CacheItem fetched for this item
                              // before the pin and status updates above.
                              CacheItem.Status status = cacheItem.status;
                              // Queued entries are started as quiet downloads only when policy
                              // allows, the item is cacheable and it is not a live stream.
                              if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                  if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                      activity.audioCacheService.downloadQuiet(audioItem.url);
                                  }
                              } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!thisPlaylist || !isCurrent)) {
                                  activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                  changed = true;
                              }
                          }
                          // The current track of this playlist gets PLAYING, or STREAMING when the
                          // service streams, while playing, and PAUSED while paused. Other service
                          // states leave its status as it is.
                          if (thisPlaylist && isCurrent) {
                              if (activity.audioService.isPlaying()) {
                                  CacheItem.Status status2 = CacheItem.Status.PLAYING;
                                  if (activity.audioService.isStreaming()) {
                                      status2 = CacheItem.Status.STREAMING;
                                  }
                                  activity.audioCacheService.setStatus(uri, status2);
                                  changed = true;
                              } else if (activity.audioService.isPaused()) {
                                  activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                  changed = true;
                              }
                          }
                      }
                      i++;
                  }
              } else {
                  // Without a bound player service only the pinning rules run; queued downloads
                  // and playback statuses are left alone.
                  int length2 = activity.playlist.size();
                  changed = false;
                  int i2 = 0;
                  while (i2 < length2 && !isCancelled()) {
                      AudioItem audioItem2 = activity.playlist.getItem(i2);
                      if (audioItem2 != null) {
                          String uri2 = audioItem2.url;
                          if (activity.audioCacheService.hasItem(uri2)) {
                              CacheItem cacheItem2 = activity.audioCacheService.getItem(uri2);
                              if (cacheItem2.pinned) {
                                  if (!(keepCached && activity.cachedFileExists(cacheItem2.filePath))) {
                                      activity.audioCacheService.setPinned(uri2, false);
                                      changed = true;
                                  }
                              } else if (cacheItem2.status == CacheItem.Status.DOWNLOADED) {
                                  if (keepCached && activity.cachedFileExists(cacheItem2.filePath)) {
                                      activity.audioCacheService.setPinned(uri2, true);
                                  } else {
                                      activity.audioCacheService.setStatus(uri2, CacheItem.Status.NONE);
                                  }
                                  changed = true;
                              }
                          }
                      }
                      i2++;
                  }
              }
          } else if (activity.playlist != null) {
              AudioCacheService audioCacheService = activity.audioCacheService;
          }
          // The result travels as an Object, so the flag is boxed for onPostExecute to cast back.
          return new Boolean(changed);
      }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, Intent intent) {
          String action = intent.getAction();
          if (!"com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
              "com.selririx.praiseandworshipsong.SetRingtoneService.ERROR".equals(action);
          }
      }
  }

  // Refresh
  private MenuItem refreshMenuItem;
  /**
   * True when refresh progress was asked for before the refresh menu item existed. It is saved
   * under "StartProgressWhenActionReady" so it survives recreation.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only for expandable
   * playlists and saved under "NeedRefreshAction".
   */
  private boolean refreshActionNeeded;

  // Player
  private View trackInfoView;
  /**
   * True while the track info dialog is up. OK and cancel clear it, and it is saved so a recreated
   * activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the dialog's description. onSaveInstanceState reads it from the view,
   * updateTrackInfoViews restores it, and resetTrackInfoScroll sets it to 0 for each new fetch
   * result.
   */
  int trackInfoScrollY;
  /**
   * These strings are the dialog's text. updateTrackInfoViews hides a row's heading, divider and
   * text when its string is null or empty, and all of them are saved across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo", so
   * after rotation the re-shown progress dialog's onPrepareDialog starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
   * clearPendingTrackInfo drops it once a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * Volatile because it is written from the metadata task's callback and read in onPrepareDialog.
   * isNewUrl compares against it to skip refetching a stream URL that last reported as bad.
   */
  volatile String lastBadUrl;
  /**
   * The last text passed to setTrackTitle. Several places compare it with the no_track string to
   * tell a real title from the idle text.
   */
  private String statusText;
  /**
   * -1 until onCreate resolves it through AppNames; share actions use it for the fallback text.
   */
  int appNameResId = -1;
  private Playlist playlist;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The receivers are non-null only between onStart and onStop; the null checks in onStart keep
   * them from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Starting colors for the control icons. applyColorTheme replaces both from the toolbar theme or
   * the swatch color.
   */
  private int inactiveIconColor = 0xDFFFFFFF;
  private int activeIconColor = 0xDFFFFFFF;
  private int displayRotation = -1;
  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing another.
   */
  private Toast toast = null;

  // Local broadcasts
  private LocalBroadcastManager localBroadcastManager;

  // Playlist
  private boolean playlistExpandable;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Asks for track 0 to start once the playlist and the player service are both ready. onCreate
   * sets it false, and refreshAdapter and onServiceConnected clear it after use.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
   * precedence over autoPlayPending and is cleared after one use.
   */
  private int autoPlayTrack = -1;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheController cacheServiceRef;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  // Permissions
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Request code 1 to 3 and row index carried across the confirm dialog, the system permission
   * prompt and the write-settings screen. -1 means nothing pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionPosition = -1;

  // Services
  private boolean cacheBound;

  /**
   * Set true when the instance is retained for a configuration change and false in onPause.
   */
  private boolean paused;
  /**
   * serviceBound is true from onServiceConnected until onStop. serviceBinding is true from each
   * bindService call until onStop. Either keeps onStart from binding a second time, and either
   * makes onStop unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Takes the cache service from the binder's reference, marks it bound, switches it to
   * "audio_cache.dat" and then preloads this screen's "Audio448619_cache.dat".
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
          audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
          cacheBound = true;
          audioCacheService.switchFile("audio_cache.dat");
          audioCacheService.preload("Audio448619_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheServiceRef = null;
      }
  };

  // Widgets
  private boolean blinkVisible = false;
  // Toggles the current time label to make it blink while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // Each tick applies the current blinkVisible and then flips it, so the time label alternates
      // between visible and invisible while blinking.
      @Override
      public final void run() {
          if (currentTimeView != null) {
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
   * Created together with the activity on the main thread, so runnables posted to it from task
   * callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * True only when the player service is bound and holds the same playlist as this screen.
   * Seeking, play/pause button state and all AudioServiceReceiver updates are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
      if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
          return false;
      }
      return true;
  }

  /**
   * Reads "PLAYLIST_MODE" from the shared audio preferences with SEQUENTIAL as the default. The
   * playlist, the service and finally SEQUENTIAL are tried only when the preferences are
   * unavailable. valueOf throws IllegalArgumentException on a stored name that is not a
   * ShuffleMode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode returnValue = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          returnValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (returnValue == null) {
          if (playlist != null) {
              returnValue = playlist.shuffleMode;
          } else if (audioService != null) {
              returnValue = audioService.getShuffleMode();
          } else {
              returnValue = Playlist.ShuffleMode.SEQUENTIAL;
          }
      }
      return returnValue;
  }

  /**
   * From Android 6.0 writing system settings needs the user's grant, which
   * Settings.System.canWrite reports. Earlier versions need no grant, so true is returned.
   */
  private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return Settings.System.canWrite(this);
      }
      return true;
  }

  /**
   * "phone" is the telephony service name. A device of type PHONE_TYPE_NONE has no radio and
   * cannot take a ringtone. A missing TelephonyManager counts as able.
   */
  private boolean canSetRingtone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * False when the cache service is unbound or the name is null or empty. Otherwise the service
   * turns the name into a path that is checked on disk.
   */
  private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Starts a full rebuild through the playlist manager. An expander carrying only name, source,
   * modes and id is handed over as the current playlist, then EXPAND is sent with the four track
   * resource arrays and a request to save afterwards. PlaylistManagerReceiver installs the result
   * on PLAYLIST_EXPANDED and hides the progress started here.
   */
  private void expandPlaylist() {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448619_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = UNIQUE_KEY;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      // The manager receives the playlist through this static, which is set before startService
      // sends the intent.
      Audio448619_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448619_track_files);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448619_track_titles);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448619_track_descriptions);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448619_track_types);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
  }

  /**
   * If the refresh menu item does not exist yet, refreshProgressPending stays true so
   * onCreateOptionsMenu starts the progress once the item is created. Once progress is started on
   * the item, the flag is cleared.
   */
  private void showRefreshProgress() {
      boolean shouldRequestProgress = true;
      if (refreshMenuItem != null) {
          android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
          shouldRequestProgress = false;
      }
      refreshProgressPending = shouldRequestProgress;
  }

  /**
   * Also clears the pending flag, so a later onCreateOptionsMenu does not start progress again
   * after the work ended.
   */
  private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshProgressPending = false;
  }

  /**
   * Leaves the time label visible whichever phase the blink was in when it stopped.
   */
  private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
          blinkTimer.stop();
          currentTimeView.setVisibility(View.VISIBLE);
      }
  }

  /**
   * Runs once a second while the service plays: it moves the seek bar and time label to the
   * service position and re-posts itself only while isPlaying holds, so it stops by itself when
   * playback stops. A position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
          if (audioService != null) {
              if (seekBar != null) {
                  int position = audioService.getPosition();
                  if (position != -1) {
                      seekBar.setProgress(position);
                      setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                      seekBar.setProgress(position);
                      setCurrentTimeText("0:00");
                  }
                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000L);
                  }
              }
          }
      }
  };

  /**
   * On connect the UI state is refreshed first, then the blink starts if this playlist is paused.
   * After that the two playlists are reconciled and any pending autoplay request is carried out.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;
          updateServiceState();
          if (audioService != null && isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                      blinkTimer.start();
                  }
              }
          }
          if (playlist != null && audioService != null) {
              Playlist serviceList = audioService.getPlaylist();
              // When the service already holds a non-empty list that is the same playlist, this
              // screen adopts the service's object so both share one current index and state. When
              // the service list is null or empty, the service is given this screen's list
              // instead.
              if (serviceList != null && serviceList.size() != 0) {
                  if (playlist.isSamePlaylist(serviceList)) {
                      playlist = serviceList;
                      audioService.startIndex = 0;
                      audioService.setAutoPlay(false);
                      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.setPlaylist(serviceList);
                      }
                  }
              } else {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
              }
              // An explicit track from the intent wins over autoPlayPending. Both requests are
              // cleared after use so a later reconnect does not replay.
              if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
              } else if (autoPlayPending) {
                  playTrack(0);
                  autoPlayPending = false;
              }
          }
          // Icons follow the stored preferences, not the service, since both getters read
          // preferences first.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
          serviceBound = false;
      }
  };

  /**
   * One preference file shared by the audio screens for shuffle and repeat modes, unlike
   * getPreferences, which is private to this activity's class.
   */
  private SharedPreferences getPrefs() {
      return getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Writes the first fully visible row, the playback state and the current track to this
   * activity's own preferences. findFirstCompletelyVisibleItemPosition gives NO_POSITION when no
   * row is fully visible, and that is stored as 0. Nothing is written until the layout manager exists.
   * commit is synchronous, so the values are on disk before onPause returns.
   */
  private void savePlaybackState() {
      int listIndex = 0;
      if (layoutManager != null) {
          listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (listIndex == RecyclerView.NO_POSITION) {
              listIndex = 0;
          }
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

  /**
   * Sets the playlist's current index before handing it to the service, so the service receives a
   * list that already points at the chosen track. The item comes from the adapter, and nothing is
   * sent when it is missing or the service is unbound. recyclerView must already exist.
   */
  private void playTrack(int trackIndex) {
      AudioItem audioItem;
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
          audioItem = (AudioItem) adapter.getItem(trackIndex);
      } else {
          audioItem = null;
      }
      if (audioItem != null && audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", trackIndex);
          startService(intent);
          // Clearing the cached title view makes updateServiceState treat the title as unset and
          // take the new track title from the service.
          trackTitleView = null;
          // When already bound the UI refreshes now; otherwise the same play intent is used to
          // bind, and onServiceConnected refreshes once bound.
          if (serviceBound) {
              updateServiceState();
          } else {
              serviceBinding = true;
              bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          }
      }
  }

  /**
   * Called from task callbacks, so the UI work is posted to the main-thread handler. The task and
   * pending item are cleared first, so a rotation after this point does not restart the fetch.
   * tags are a file's tags, null for a stream.
   */
  void showTrackInfo(final AudioItem item, final FetchedTrack info, final TrackInfo tags) {
      clearPendingTrackInfo();
      if (handler != null) handler.post(new Runnable() {
          @Override
          public final void run() {
              String shoutcastText;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              // FetchedTrack.empty() is compared by reference and means no stream data, in which
              // case the dialog shows only the item title. With data the title gets two line
              // breaks and the stream title appended, and the stream section lists status,
              // listeners, peak, maximum and bitrate on separate lines.
              if (info != null && info != FetchedTrack.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (info.getTitle().length() > 0) {
                      trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                  } else {
                      trackInfoTitle = item.title;
                  }
                  shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
              } else {
                  trackInfoTitle = item.title;
                  shoutcastText = "";
              }
              trackInfoShoutcast = shoutcastText;
              // Artist, album and year come from the file's tags. Without tags they are cleared
              // so onPrepareDialog hides those rows.
              trackInfoArtist = tags != null ? tags.artist : "";
              trackInfoAlbum = tags != null ? tags.album : "";
              trackInfoYear = tags != null ? tags.year : "";
              trackInfoDescription = item.description;
              // Each new result starts its description scrolled to the top; only a recreated
              // dialog restores a saved offset.
              resetTrackInfoScroll();
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              isNewUrl(item.url);
          }
      });
  }

  /**
   * Called when a result arrives, so a later onSaveInstanceState no longer stores a pending item
   * and a recreation does not fetch again.
   */
  void clearPendingTrackInfo() {
      infoTask = null;
      pendingTrackItem = null;
  }

  void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
  }

  /**
   * Asks the manager to load the saved playlist file, passing how old it may be. onCreate passes
   * one day, or 0 when the info dialog is being restored. The reply is PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.LOAD", null, this, Audio448619_PlaylistManager.class);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
  }

  /**
   * Same lookup as getShuffleMode for "REPEAT_MODE", with OFF as the default; an unknown stored
   * name makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode returnValue = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          returnValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (returnValue == null) {
          if (playlist != null) {
              returnValue = playlist.repeatMode;
          } else if (audioService != null) {
              returnValue = audioService.getRepeatMode();
          } else {
              returnValue = Playlist.RepeatMode.OFF;
          }
      }
      return returnValue;
  }

  /**
   * Rebuilds the player controls from the service. Without a service on this playlist, everything
   * is reset to the idle state and the blink stops. Otherwise the seek bar range, position, times
   * and buttons come from the service. The seek bar is looked up on every call because onStop
   * clears it.
   */
  private void updateServiceState() {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null) {
          if (this.audioService == null || !isPlayingThisPlaylist()) {
              this.seekBar.setEnabled(false);
              this.seekBar.setProgress(0);
              updatePlayPauseButtons(false);
              setCurrentTimeText("0:00");
              setTotalTimeText("0:00");
              setTrackTitle(getString(R.string.no_track));
              stopBlinking();
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else {
              this.seekBar.setEnabled(true);
              if (this.audioService.hasTrack()) {
                  this.seekBar.setMax(this.audioService.getDuration());
                  // The service title is applied only when no title view is cached or the current
                  // text is unset or the no_track string, so a title set by a broadcast is not
                  // overwritten on every refresh.
                  if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                      setTrackTitle(this.audioService.getTrackTitle());
                  }
                  int currentPosition = this.audioService.getPosition();
                  String string = "0:00";
                  if (currentPosition != -1) {
                      this.seekBar.setProgress(currentPosition);
                      string = TimeFormatter.format(currentPosition);
                  } else {
                      this.seekBar.setProgress(0);
                  }
                  setCurrentTimeText(string);
                  int totalTime = this.audioService.getDuration();
                  setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                  if (this.audioService.isPlaying()) {
                      this.seekBar.postDelayed(this.progressUpdater, 1000L);
                  }
              } else {
                  this.seekBar.setProgress(0);
              }
              // A new listener replaces the old one on every refresh. Only user drags count, and
              // they seek only while the service plays this playlist, though the time label
              // follows the drag either way.
              this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                      if (fromUser && audioService != null) {
                          if (isPlayingThisPlaylist()) {
                              audioService.seekTo(progress);
                          }
                          setCurrentTimeText(TimeFormatter.format(progress));
                      }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {
                  }
              });
              updatePlayPauseButtons(audioService.isPlaying());
          }
      }
  }

  /**
   * Stores the reason and row, then takes one of three paths. Without the storage grant a
   * rationale dialog or the system prompt comes next, and the answer arrives in
   * onRequestPermissionsResult. With the grant, the sound is set at once. The pending pair is
   * cleared at once only on the granted path.
   */
  private void requestStoragePermissionAndSet(int reason, int position) {
      this.pendingPermissionRequest = reason;
      this.pendingPermissionPosition = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionRequest = -1;
                              pendingPermissionPosition = -1;
                              return;
                          case DialogInterface.BUTTON_POSITIVE:
                              // The stored reason doubles as the request code, so
                              // onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
                              ActivityCompat.requestPermissions(Audio448619.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                              return;
                          default:
                              pendingPermissionRequest = -1;
                              pendingPermissionPosition = -1;
                              return;
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      pendingPermissionRequest = -1;
                      pendingPermissionPosition = -1;
                  }
              });
            return;
          }
          // reason is the request code here too, matching the cases in onRequestPermissionsResult.
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reason);
          return;
      }
      // Request codes 1-3 map to the ringtone, notification and alarm types
      switch (reason) {
          case 1:
              setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
              break;
          case 2:
              setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
              break;
          case 3:
              setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
              break;
          default:
              break;
      }
      this.pendingPermissionRequest = -1;
      this.pendingPermissionPosition = -1;
  }

  /**
   * Asks the user to confirm, then opens the system write-settings screen for this package with
   * request code 50. onActivityResult picks up from there with the stored reason and row;
   * declining or cancelling clears them.
   */
  private void requestWriteSettingsPermission(int reason, int position) {
      this.pendingPermissionRequest = reason;
      this.pendingPermissionPosition = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                      pendingPermissionRequest = -1;
                      pendingPermissionPosition = -1;
                      return;
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                      intent.setData(Uri.parse("package:com.selririx.praiseandworshipsong"));
                      startActivityForResult(intent, 50);
                      return;
                  default:
                      pendingPermissionRequest = -1;
                      pendingPermissionPosition = -1;
                      return;
              }
          }
      }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionPosition = -1;
          }
      });
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
  }

  /**
   * Hands the current playlist to the manager through its static and asks it to write
   * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply is accepted and ignored by
   * PlaylistManagerReceiver.
   */
  private void savePlaylist() {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.SAVE", null, this, Audio448619_PlaylistManager.class);
      intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio448619_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
  }

  /**
   * Installs newList in the service while carrying over what it is playing. The caller has already
   * assigned newList to playlist. If the service's list neither equals this one nor is the same
   * playlist as newList, the service keeps its own list and nothing is installed. Otherwise the
   * current index is taken from the old list when its entry is still the service's current item.
   * Failing that, it is searched in newList by item, then by URL. An index that newList rejects is
   * not applied.
   */
  private void syncServicePlaylist(Playlist newList) {
      if (audioService != null && newList != null) {
          Playlist oldList = audioService.getPlaylist();
          if (oldList != null) {
              Playlist.prepare();
              // Since playlist already is newList, an old list equal to it needs no index search;
              // only its playback state is copied below. Example: the old list's index 3 is still
              // the service's current item, so newList also gets index 3 if that index is valid
              // there.
              if (!oldList.equals(playlist)) {
                  if (!oldList.isSamePlaylist(newList)) {
                      return;
                  }
                  int newIndex = oldList.getCurrentIndex();
                  if (newIndex == -1 || !AudioItem.isSameTrack(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                      AudioItem item = audioService.getCurrentItem();
                      if (item != null) {
                          newIndex = newList.indexOf(item);
                          if (newIndex == -1) {
                              newIndex = newList.indexOf(item.url);
                          }
                      } else {
                          newIndex = -1;
                      }
                  }
                  if (newList.isValidIndex(newIndex)) {
                      newList.setCurrentIndex(newIndex);
                  }
              }
              // The service's playback state is copied into the new list whenever the service had
              // a list, so the adapter shows the right state after the swap.
              newList.playbackState = audioService.getState();
          }
          audioService.setPlaylist(newList);
          audioService.startIndex = 0;
      }
  }

  /**
   * The same click listener serves OK and Cancel, so callers switch on BUTTON_POSITIVE and
   * BUTTON_NEGATIVE. Back or a touch outside reaches the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Null or empty messages are ignored. The Toast is created once with empty text and reused
   * afterwards.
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
   * The label is looked up on first use and cached; nothing happens if the layout has no such
   * view.
   */
  private void setCurrentTimeText(String currentTimeText) {
      if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
          currentTimeView.setText(currentTimeText);
      }
  }

  /**
   * statusText is recorded even when the view is missing, so later comparisons and the saved state
   * still see the latest text.
   */
  private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
          trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
          trackTitleView.setText(title);
      }
  }

  /**
   * Pause is shown only when playing is true and the service is on this playlist; in every other
   * case play is shown. Exactly one of the two buttons is visible after each call.
   */
  private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = false;
      if (playing && isPlayingThisPlaylist()) {
          showPause = true;
      }
      if (playButton == null) {
          playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
          if (showPause) {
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
              pauseButton.setVisibility(View.VISIBLE);
          } else {
              pauseButton.setVisibility(View.GONE);
          }
      }
  }

  private void setTotalTimeText(String totalTimeText) {
      if (totalTimeView == null) {
          totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
          totalTimeView.setText(totalTimeText);
      }
  }

  /**
   * Creates the adapter on first use and swaps the list into it after that, then scrolls to the
   * row saved by savePlaybackState. A pending autoplay request is carried out only while the
   * service is stopped or is paused on another playlist. In any other state it is dropped, so a
   * service already busy with this playlist is not restarted. Both requests are cleared either
   * way.
   */
  private void refreshAdapter() {
      if (recyclerView != null) {
          if (recyclerView.getAdapter() == null) {
              recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448619));
          } else {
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
              boolean thisPlaylist;
              if (autoPlayTrack >= 0) {
                  thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                      playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayPending = false;
              } else if (autoPlayPending) {
                  thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                      playTrack(0);
                  }
                  autoPlayPending = false;
              }
          }
      }
  }

  /**
   * Applies the mode to this screen's list, shuffling it for SHUFFLE, and then to the service's
   * list. The service list is reshuffled only when its order differs from this list; the same
   * object compares equal and is not shuffled twice. The mode is committed to preferences and the
   * optional message shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
      Playlist pendingPlaylist = null;
      if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
              playlist.shuffle();
          }
      }
      if (audioService != null) {
          pendingPlaylist = audioService.getPlaylist();
      }
      if (pendingPlaylist != null) {
          pendingPlaylist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
              if (playlist != null) {
                  if (!pendingPlaylist.hasSameOrder(playlist)) {
                      pendingPlaylist.shuffle();
                  }
              } else {
                  pendingPlaylist.shuffle();
              }
          }
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString("PLAYLIST_MODE", shuffleMode.name());
              editor.commit();
          }
      }
      if (msg != null && msg.length() > 0) {
          showToast(msg);
      }
  }

  /**
   * SEQUENTIAL and unknown modes redraw the shuffle icon in the active color. SHUFFLE keeps the
   * current drawable and tints it with the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
          switch (shuffleMode) {
              case SEQUENTIAL:
                  shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                  return;
              case SHUFFLE:
                  shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                  return;
              default:
                  shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                  return;
          }
      }
  }

  /**
   * Pushes the mode to the service and to this list, updates the icon, commits "REPEAT_MODE" and
   * shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
      if (audioService != null) {
          audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
          playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString("REPEAT_MODE", repeatMode.name());
              editor.commit();
          }
      }
      if (msg != null && msg.length() > 0) {
          showToast(msg);
      }
  }

  /**
   * OFF and unknown modes draw the plain repeat icon in the active color. ONE_TRACK draws the
   * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with the inactive color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
          switch (repeatMode) {
              case OFF:
                  repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                  return;
              case ONE_TRACK:
                  repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                  return;
              case ALL_TRACKS:
                  repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                  repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                  return;
              default:
                  repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                  return;
          }
      }
  }

  /**
   * True only for a non-null URL that differs from lastBadUrl.
   */
  private boolean isNewUrl(String url) {
      return url != null && !url.equals(lastBadUrl);
  }

  /**
   * ringtoneType is RingtoneManager's ringtone, notification or alarm type. The request is refused
   * with a toast when external storage is not mounted, the list or item is missing, or the track is
   * a live stream. A ringtone also needs a phone radio; notification and alarm sounds do not.
   */
  private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
      AudioItem audioItem = null;
      // "mounted" is the value of Environment.MEDIA_MOUNTED, so anything else refuses the request.
      if (!"mounted".equals(Environment.getExternalStorageState())) {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      } else if (playlist != null) {
          if (playlist.isValidIndex(trackIndex)) {
              audioItem = playlist.getItem(trackIndex);
          }
          if (audioItem != null) {
              if (audioItem.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
              } else if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  // The item, the playlist's asset folder and the RingtoneManager type go to
                  // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts are what
                  // SetRingtoneReceiver is registered for.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
              } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
      } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item
   * appends a space and its URL. Without a title the URL alone is used, and with neither the text
   * is empty. A non-empty result is wrapped in the listening_to string.
   */
  private String buildTrackText(AudioItem selectedItem) {
      boolean hasUrl = false;
      String trackText = "";
      if (selectedItem != null) {
          String title = selectedItem.title;
          if (title != null && title.length() > 0) {
              String artist = selectedItem.artist;
              String album = selectedItem.album;
              String year = selectedItem.year;
              boolean hasArtist = artist != null && artist.length() > 0;
              boolean hasAlbum = album != null && album.length() > 0;
              boolean hasYear = year != null && year.length() > 0;
              if (hasArtist || hasAlbum || hasYear) {
                  title = title + " (";
                  if (hasArtist) {
                      title = title + artist;
                      if (hasAlbum) {
                          title = title + ", " + album;
                      }
                      if (hasYear) {
                          title = title + ", " + year;
                      }
                  } else if (hasAlbum) {
                      title = title + album;
                      if (hasYear) {
                          title = title + ", " + year;
                      }
                  } else if (hasYear) {
                      title = title + year;
                  }
                  title = title + ")";
              }
              // A remote item gets its URL after the title, so the shared text carries a link;
              // local items give the title alone.
              trackText = selectedItem.isRemote() ? (title.length() > 0 ? title + " " : title) + selectedItem.url : title;
          } else {
              String url = selectedItem.url;
              if (url != null && url.length() > 0) {
                  hasUrl = true;
              }
              if (hasUrl) {
                  trackText = selectedItem.url;
              }
          }
      }
      return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
  }

  /**
   * Only the ringtone, notification and alarm types are valid; any other value throws
   * IllegalArgumentException.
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
   * Request code 50 is the return from the write-settings screen. If the grant is now present and
   * a request is pending, the flow continues to the storage permission step; otherwise the pending
   * pair is dropped. The superclass is called for every request code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
          if (canWriteSettings()) {
              if (this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
                  requestStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionPosition);
              }
          } else {
              this.pendingPermissionRequest = -1;
              this.pendingPermissionPosition = -1;
          }
      }
      super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Marks the activity as paused when it is retained across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
      this.paused = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * -1 means no swatch color, in which case the controls bar keeps its background. The contrasting
   * text color, which may also be -1, then decides every icon tint through applyColorTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int contrastingTextColor) {
      if (primaryColor != -1) {
          this.swatchColor = primaryColor;
          LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
          if (mediaControls != null) {
              mediaControls.setBackgroundColor(this.swatchColor);
          }
      }
      applyColorTheme(contrastingTextColor);
  }

  /**
   * With -1 the inactive color comes from the toolbar theme's text color; otherwise it is the
   * given color. The active color is the theme's secondary color, falling back to the inactive
   * one. Playback buttons and labels get the inactive color and the shuffle and repeat indicators
   * the active one, until updateShuffleIcon and updateRepeatIcon retint them by mode.
   */
  private void applyColorTheme(int color) {
      if (color == -1) {
          int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
              this.inactiveIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
          }
      } else {
          this.inactiveIconColor = color;
      }
      this.activeIconColor = this.inactiveIconColor;
      int toolbarTheme2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme2 != 0) {
          this.activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.inactiveIconColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
          playView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
          pauseView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitleText = (TextView) findViewById(R.id.track_title);
      if (trackTitleText != null) {
          trackTitleText.setTextColor(this.inactiveIconColor);
      }
      TextView currentTimeText = (TextView) findViewById(R.id.time_current);
      if (currentTimeText != null) {
          currentTimeText.setTextColor(this.inactiveIconColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
          prevView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
          nextView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
          shuffleView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
          repeatView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeText = (TextView) findViewById(R.id.time_total);
      if (totalTimeText != null) {
          totalTimeText.setTextColor(this.inactiveIconColor);
      }
  }

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, and the list
   * view and layout manager exist before any adapter refresh. Saved state is restored next, then
   * the playlist is obtained by one of three routes, and the colors are applied last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio448619_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
          stub.setLayoutResource(R.layout.music_controls);
          // NO_ID leaves the inflated layout with its own id. The controls are looked up only
          // after inflation.
          stub.setInflatedId(View.NO_ID);
          // A null result hides the stub; the later lookups simply find no buttons.
          View inflated = stub.inflate();
          if (inflated == null) {
              stub.setVisibility(View.GONE);
          }
      }
      if (this.playButton == null) {
          this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
          this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
          this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
          this.pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
          prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
          nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
          shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
          repeatButton.setOnClickListener(this);
      }
      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appNameResId == -1) {
          this.appNameResId = AppNames.getNameResId(this);
      }
      boolean savedTrackInfoLoading = false;
      if (savedInstanceState != null) {
          this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          // The key matches the one written in onSaveInstanceState; both must change together.
          this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
          this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
          if (this.pendingTrackItem != null) {
              savedTrackInfoLoading = true;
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
          this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
          this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      // The autoplay extra is read only on a fresh launch, so a rotation does not start the track
      // again.
      if (intent != null && savedInstanceState == null) {
          this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      // While the manager is already loading or expanding, no new request is sent; its broadcast
      // delivers the list. Expandability is computed only on a fresh start because a restored
      // state already holds it.
      if (Audio448619_PlaylistManager.isLoadingOrExpanding(this)) {
          if (savedInstanceState == null) {
              this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio448619_track_types, R.array.Audio448619_track_files);
              this.refreshActionNeeded = this.playlistExpandable;
          }
          if (Audio448619_PlaylistManager.isExpanding(this)) {
              showRefreshProgress();
          }
      } else {
          this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio448619_track_types, R.array.Audio448619_track_files);
          if (this.playlistExpandable) {
              this.refreshActionNeeded = true;
              // One day; 0 is used when the track info dialog is being restored.
              long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
              if (this.showingTrackInfo || savedTrackInfoLoading) {
                  maxAgeMillis = 0L;
              }
              loadPlaylist(maxAgeMillis);
          } else {
              // A non-expandable playlist is built synchronously from the four track arrays and
              // shown at once, without the manager.
              Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
              builder.name = UNIQUE_KEY;
              builder = builder.withTracks(this, R.array.Audio448619_track_files, R.array.Audio448619_track_titles, R.array.Audio448619_track_descriptions, R.array.Audio448619_track_types);
              builder.source = Playlist.PlaylistSource.AUTOMATIC;
              builder.shuffleMode = getShuffleMode();
              builder.repeatMode = getRepeatMode();
              builder.id = getClass().getName();
              this.playlist = builder.build();
              refreshAdapter();
          }
      }
      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
          this.displayRotation = display.getRotation();
      }
      applyColorTheme(-1);
  }

  /**
   * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView
   * for updateTrackInfoViews and onSaveInstanceState; OK or cancel clear showingTrackInfo. The
   * progress dialog's cancel stops the running fetch and removes the dialog, so the next
   * showDialog creates it anew and fetches again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
      switch (id) {
          case DIALOG_TRACK_INFO:
              this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      showingTrackInfo = false;
                  }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
              }).create();
          case DIALOG_GETTING_TRACK_INFO:
              ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      // Acts only while a fetch is running; after a result has arrived infoTask is
                      // already null.
                      if (infoTask != null) {
                          infoTask.cancel(true);
                          infoTask = null;
                          pendingTrackItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }
              });
              return progressDialog;
          default:
              return super.onCreateDialog(id);
      }
  }

  /**
   * Puts the trackInfo fields into the track info dialog's views while it is showing.
   */
  void updateTrackInfoViews() {
      if (this.showingTrackInfo && this.trackInfoView != null) {
          TextView trackInfoTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleText != null) {
              String title;
              if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
              } else {
                  title = getString(R.string.track_has_no_title);
              }
              trackInfoTitleText.setText(title);
          }
          // Artist, album, year, stream and description rows follow the same rule: a null or empty
          // value hides the heading, the divider line and the text together, and any other value
          // fills the text and shows all three.
          View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
              if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                  artistText.setVisibility(View.GONE);
              }
          } else {
              if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
              }
          }
          View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
          View albumLine = this.trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
              if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                  albumText.setVisibility(View.GONE);
              }
          } else {
              if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
              }
          }
          View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
          View yearLine = this.trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
              if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                  yearText.setVisibility(View.GONE);
              }
          } else {
              if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
              }
          }
          View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
              if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
              }
          } else {
              if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
              }
          }
          View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
              if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
                  return;
              }
              return;
          }
          if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
              descriptionText.setText(this.trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The saved scroll is applied in a posted runnable so it runs after the new
              // description text has been laid out.
              final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                  scrollView.post(new Runnable() {
                      @Override
                      public final void run() {
                          scrollView.scrollTo(0, trackInfoScrollY);
                      }
                  });
                  return;
              }
              return;
          }
          return;
      }
  }

  /**
   * Runs every time a dialog is shown, including the re-show after a rotation, so the info dialog
   * refreshes its views and the progress dialog starts a fetch from pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
          updateTrackInfoViews();
          return;
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
          // Picks the fetcher. Live streams use MetadataTask, but only when the URL is not the last
          // one that gave no stats; otherwise the dialog opens with no stream data. The tags of
          // assets are read through an AssetFileDescriptor. Everything else uses UrlMetadataTask.
          // With no pending item, the progress dialog is removed.
          final AudioItem trackItem = this.pendingTrackItem;
          if (trackItem != null) {
              if (trackItem.source.isLive()) {
                  if (isNewUrl(trackItem.url)) {
                      this.pendingTrackItem = trackItem;
                      TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                          @Override
                          public final void onTrackInfoReady(AudioItem item, FetchedTrack track, String badUrl) {
                              showTrackInfo(trackItem, track, null);
                              // The listener stores whatever bad URL the metadata task reports, so
                              // the next request for that stream skips the fetch.
                              lastBadUrl = badUrl;
                          }
                      };
                      MetadataTask metadataTask = new MetadataTask(listener);
                      this.infoTask = metadataTask;
                      metadataTask.execute(new String[]{trackItem.url});
                      return;
                  }
                  // A stream whose URL last came back bad opens the dialog with the item's own
                  // text and no stream section.
                  showTrackInfo(trackItem, FetchedTrack.empty(), null);
                  return;
              }
              this.pendingTrackItem = trackItem;
              final TrackInfoListener asyncTaskListener = new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(TrackInfo trackInfo) {
                      showTrackInfo(trackItem, FetchedTrack.empty(), trackInfo);
                  }
              };
              // Asset tags are read from an AssetFileDescriptor. The playlist's folder is put in
              // front when set, e.g. folder "audio" and URL "a.mp3" open "audio/a.mp3".
              if (trackItem.isAsset()) {
                  AssetMetadataTask assetInfoTask = new AssetMetadataTask(asyncTaskListener);
                  this.infoTask = assetInfoTask;
                  try {
                      String filename = trackItem.url;
                      String audioFolder = this.playlist != null ? this.playlist.folder : null;
                      if (audioFolder != null && !"".equals(audioFolder)) {
                          filename = audioFolder + "/" + filename;
                      }
                      assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                      return;
                  } catch (IOException io) {
                      io.printStackTrace();
                      this.infoTask = null;
                      this.pendingTrackItem = null;
                      if (this.handler != null) {
                          this.handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                  showTrackInfo(trackItem, FetchedTrack.empty(), null);
                              }
                          });
                      }
                      return;
                  }
              }
              UrlMetadataTask fetchTask = new UrlMetadataTask(asyncTaskListener);
              this.infoTask = fetchTask;
              fetchTask.execute(new String[]{trackItem.url});
              return;
          }
          // With no pending item there is nothing to fetch, so the progress dialog is removed on
          // the next pass of the main loop.
          if (this.handler != null) {
              this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
              });
          }
      }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
          SubMenu shuffleMenu = shuffleItem.getSubMenu();
          if (shuffleMenu != null) {
              MenuItem shuffleMenuItem;
              if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  shuffleMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
              } else {
                  shuffleMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
              }
              if (shuffleMenuItem != null) {
                  shuffleMenuItem.setChecked(true);
              }
          }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
          SubMenu repeatMenu = repeatItem.getSubMenu();
          if (repeatMenu != null) {
              int repeatMenuItemId;
              switch (getRepeatMode()) {
                  case ONE_TRACK:
                      repeatMenuItemId = R.id.repeat_mode_single;
                      break;
                  case ALL_TRACKS:
                      repeatMenuItemId = R.id.repeat_mode_all;
                      break;
                  default:
                      repeatMenuItemId = R.id.repeat_mode_off;
                      break;
              }
              MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
              if (repeatMenuItem != null) {
                  repeatMenuItem.setChecked(true);
              }
          }
      }
      return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Share is forced into the toolbar with its own icon or removed when hidden. The refresh item is
   * kept only when refreshActionNeeded is set, and a progress request made before the item existed
   * is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareVisible) {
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
      if (this.refreshActionNeeded) {
          this.refreshMenuItem = menu.findItem(R.id.refresh);
          if (this.refreshProgressPending) {
              showRefreshProgress();
          }
      } else {
          this.refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * handled decides whether the superclass also sees the item. Repeat choices need a playlist,
   * while shuffle choices are applied here and still passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled = true;
      Playlist.RepeatMode mode;
      Playlist.ShuffleMode shuffleMode;
      switch (itemId) {
          case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              break;
          case R.id.repeat_mode_all:
              if (playlist != null) {
                  mode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(mode, null);
                  break;
              }
              handled = false;
              break;
          case R.id.repeat_mode_off:
              if (playlist != null) {
                  mode = Playlist.RepeatMode.OFF;
                  setRepeatMode(mode, null);
                  break;
              }
              handled = false;
              break;
          case R.id.repeat_mode_single:
              if (playlist != null) {
                  mode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(mode, null);
                  break;
              }
              handled = false;
              break;
          case R.id.share:
              String trackText = "";
              // Without a playing service the text comes from the playlist's current item via
              // buildTrackText. Otherwise it uses the service's title unless that is empty or the
              // no_track string, and a remote current item has its URL appended.
              if (this.audioService == null || !this.audioService.hasTrack()) {
                  if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                      trackText = buildTrackText(this.playlist.getCurrentItem());
                  }
              } else {
                  String trackTitle = this.audioService.getTrackTitle();
                  if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                      trackText = getString(R.string.listening_to, new Object[]{trackTitle});
                  }
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null && currentItem.isRemote()) {
                      if (trackText.length() > 0) {
                          trackText = trackText + " ";
                      }
                      trackText = trackText + currentItem.url;
                  }
              }
              String shareText = trackText;
              // When nothing could be built, the app's name is shared in the listening_to text
              // instead.
              if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameResId)});
              }
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              startActivity(shareIntent);
              break;
          case R.id.shuffle_mode_off:
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              setShuffleMode(shuffleMode, null);
              handled = false;
              break;
          case R.id.shuffle_mode_on:
              shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              setShuffleMode(shuffleMode, null);
              handled = false;
              break;
          case R.id.stop:
              if (this.audioService != null) {
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  break;
              }
              break;
          case R.id.refresh:
              // The scroll row is saved first because refreshAdapter reads it back once the
              // expanded list arrives.
              savePlaybackState();
              expandPlaylist();
              getEventName();
              getActivityTitleForAnalytics();
              break;
          default:
              handled = false;
              break;
      }
      if (!handled) {
          return super.onOptionsItemSelected(menuItem);
      }
      return true;
  }

  @Override
  protected void onResume() {
      super.onResume();
  }

  /**
   * Saves the scroll row and playback state on every pause; the commit inside savePlaybackState
   * writes before this returns.
   */
  @Override
  protected void onPause() {
      super.onPause();
      savePlaybackState();
      this.paused = false;
  }

  /**
   * Binds the player service with a START intent unless a bind is already done or under way, then
   * registers the player, ringtone and playlist receivers once each. updateServiceState runs at
   * once, so the idle UI shows until the connection arrives.
   */
  @Override
  protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!(this.serviceBound || this.serviceBinding)) {
          this.serviceBinding = true;
          Intent serviceIntent = new Intent("com.selririx.praiseandworshipsong.audio.action.START", null, this, AudioService.class);
          serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
          bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (this.audioServiceReceiver == null) {
          IntentFilter playerFilter = new IntentFilter("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
          playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
          playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
          playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
          playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
          playerFilter.addCategory("android.intent.category.DEFAULT");
          this.audioServiceReceiver = new AudioServiceReceiver();
          if (this.audioServiceReceiver != null) {
              this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
          }
      }
      if (this.setRingtoneReceiver == null) {
          IntentFilter ringtoneFilter = new IntentFilter("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
          ringtoneFilter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
          ringtoneFilter.addCategory("android.intent.category.DEFAULT");
          this.setRingtoneReceiver = new SetRingtoneReceiver();
          if (this.setRingtoneReceiver != null) {
              this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
          }
      }
      if (this.playlistManagerReceiver == null) {
          IntentFilter playlistFilter = new IntentFilter("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistFilter.addAction("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistFilter.addAction("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistFilter.addAction("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistFilter.addAction("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.ERROR");
          playlistFilter.addCategory("android.intent.category.DEFAULT");
          this.playlistManagerReceiver = new PlaylistManagerReceiver();
          if (this.playlistManagerReceiver != null) {
              this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
          }
      }
      updateServiceState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache walk and unbinds the player service. The three receivers are unregistered, and the
   * cached title view and seek bar are dropped so the next start looks them up again.
   */
  @Override
  protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio448619_PlaylistManager.isSavingOrExpanding(this)) {
          savePlaylist();
      }
      if (this.cacheSyncTask != null) {
          this.cacheSyncTask.cancel(true);
          this.cacheSyncTask = null;
      }
      if (this.serviceBound || this.serviceBinding) {
          unbindService(this.playerConnection);
          this.serviceBound = false;
          this.serviceBinding = false;
      }
      if (this.audioServiceReceiver != null) {
          this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
          this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
          this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
          this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
          this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
          this.playlistManagerReceiver = null;
      }
      this.trackTitleView = null;
      this.seekBar = null;
      hideRefreshProgress();
  }

  /**
   * Cancels any running info fetch and stops the blink before the activity goes.
   */
  @Override
  protected void onDestroy() {
      if (this.infoTask != null) {
          this.infoTask.cancel(true);
          this.infoTask = null;
      }
      this.pendingTrackItem = null;
      this.blinkTimer.stop();
      this.audioService = null;
      super.onDestroy();
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

	  /**
	   * Play hands the playlist to the service with the current index, or 0 without a playlist.
	   * Previous and next go to the service only while it plays this playlist; otherwise the
	   * list's own index moves and the rows redraw. Shuffle toggles, and repeat cycles OFF,
	   * ONE_TRACK, ALL_TRACKS and back to OFF.
	   */
	  @Override
	  public void onClick(View v) {
	      if (v != null) {
	          int id = v.getId();
	          if (id == R.id.play) {
	              if (this.audioService != null) {
	                  this.audioService.setPlaylist(this.playlist);
	                  this.audioService.startIndex = 0;
	                  Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	                  playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
	                  playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
	                  startService(playIntent);
	                  getEventName();
	                  getActivityTitleForAnalytics();
	              }
	          } else if (id == R.id.pause) {
	              if (this.audioService != null) {
	                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
	              }
	          } else if (id == R.id.stop) {
	              if (this.audioService != null) {
	                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	              }
	          } else if (id == R.id.prev) {
	              if (isPlayingThisPlaylist()) {
	                  startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
	              } else if (this.playlist != null) {
	                  this.playlist.previous();
	                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                  if (adapter != null) {
	                      adapter.notifyDataSetChanged();
	                  }
	              } else {
	                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	              }
	          } else if (id == R.id.next) {
	              if (isPlayingThisPlaylist()) {
	                  startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
	              } else if (this.playlist != null) {
	                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
	                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                  if (adapter != null) {
	                      adapter.notifyDataSetChanged();
	                  }
	              } else {
	                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	              }
	          } else if (id == R.id.indicator_shuffle) {
	              if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	              } else {
	                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	              }
	          } else if (id == R.id.indicator_repeat) {
	              switch (getRepeatMode()) {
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

	  /**
	   * The group id selects the action and the item id carries the row, which
	   * onContextItemSelected reads back. Track info needs an item, and the ringtone entry also
	   * needs a phone radio.
	   */
	  @Override
	  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	      if (this.playlist != null && this.playlist.isValidIndex(position)) {
	          AudioItem audio = this.playlist.getItem(position);
	          if (audio != null) {
	              menu.setHeaderTitle(audio.title);
	              menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
	          } else {
	              menu.setHeaderTitle(R.string.audio_context_menu_title);
	          }
	          if (this.ringtoneAllowed && canSetRingtone()) {
	              menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	          }
	          if (this.notificationAllowed) {
	              menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	          }
	          if (this.alarmAllowed) {
	              menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	          }
	          if (this.shareAllowed) {
	              menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	          }
	      }
	  }

	  /**
	   * Request codes 1 to 3 come from requestStoragePermissionAndSet and map to the ringtone,
	   * notification and alarm types. An empty result array means the prompt was interrupted,
	   * and nothing is set. The pending pair is cleared after any result.
	   */
	  @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
	      switch (requestCode) {
	          case 1:
	              if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
	                  setAsRingtoneOrSound(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
	              }
	              break;
	          case 2:
	              if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
	                  setAsRingtoneOrSound(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
	              }
	              break;
	          case 3:
	              if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
	                  setAsRingtoneOrSound(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
	              }
	              break;
	          default:
	              super.onRequestPermissionsResult(requestCode, permissions, result);
	              break;
	      }
	      this.pendingPermissionRequest = -1;
	      this.pendingPermissionPosition = -1;
	  }

  @Override
  protected String getActivityTypeForAnalytics() {
      return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio448619_activity_title);
  }

  /**
   * The class names of parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The item id is the row position and the group id the action; an id of -1 goes to the
   * superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads and plays, 12
   * downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
   * cached copy.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position == -1) {
          return super.onContextItemSelected(item);
      }
      Intent intent;
      switch (item.getGroupId()) {
          case 1:
              // Without the write-settings grant the user is sent to the settings screen first;
              // with it the flow goes straight to the storage permission step.
              if (this.ringtoneAllowed) {
                  if (canWriteSettings()) {
                      requestStoragePermissionAndSet(1, position);
                  } else {
                      requestWriteSettingsPermission(1, position);
                  }
              }
              return true;
          case 2:
              if (this.notificationAllowed) {
                  if (canWriteSettings()) {
                      requestStoragePermissionAndSet(2, position);
                  } else {
                      requestWriteSettingsPermission(2, position);
                  }
              }
              return true;
          case 3:
              if (this.alarmAllowed) {
                  if (canWriteSettings()) {
                      requestStoragePermissionAndSet(3, position);
                  } else {
                      requestWriteSettingsPermission(3, position);
                  }
              }
              return true;
          case 4:
              if (this.shareAllowed) {
                  intent = null;
                  if (this.playlist != null) {
                      AudioItem selectedItem = this.playlist.getItem(position);
                      if (selectedItem != null) {
                          String trackText = buildTrackText(selectedItem);
                          if (trackText.length() == 0) {
                              trackText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameResId)});
                          }
                          intent = new Intent("android.intent.action.SEND");
                          intent.setType("text/plain");
                          intent.putExtra("android.intent.extra.TEXT", trackText);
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
              return true;
          case 6:
              if (this.playlist != null) {
                  AudioItem trackItem = this.playlist.getItem(position);
                  if (trackItem != null) {
                      trackItem.source.isLive();
                      // Opening the progress dialog with a pending item makes onPrepareDialog
                      // start the fetch.
                      this.pendingTrackItem = trackItem;
                      showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
              }
              return true;
          case 11:
              if (this.playlist != null) {
                  AudioItem addItem = this.playlist.getItem(position);
                  if (addItem != null && addItem.isCacheable() && !addItem.source.isLive()) {
                      // Each PendingIntent gets a fresh request code so it does not match, and so
                      // replace, one made earlier for another track. The play intent carries the
                      // row, playlist id, manager prefix, optional title and a PendingIntent for
                      // the manager's load intent.
                      int requestCode = IdGenerator.next();
                      Playlist currentPlaylist = this.playlist;
                      String title = addItem.title;
                      Intent serviceIntent = new Intent("com.selririx.praiseandworshipsong.audio.action.PLAY", null, this, AudioService.class);
                      serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", position);
                      serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                      if (currentPlaylist != null) {
                          serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_ID", currentPlaylist.id);
                      }
                      serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX", Audio448619_PlaylistManager.getActionPrefix());
                      if (title != null && !title.isEmpty()) {
                          serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", title);
                      }
                      Intent loadIntent = Audio448619_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                      serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                      PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                      if (playIntent == null) {
                          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                          return true;
                      }
                      // A bound cache service downloads directly with the play intent; otherwise a
                      // DOWNLOAD intent with autoplay on starts the cache service.
                      if (this.audioCacheService != null) {
                          this.audioCacheService.download(addItem.url, false, true, playIntent);
                      } else {
                          intent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", addItem.url);
                          intent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", true);
                          intent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", playIntent);
                          startService(intent);
                      }
                      getEventName();
                      getActivityTitleForAnalytics();
                  }
              }
              return true;
          case 12:
              if (this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(position);
                  if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                      if (this.audioCacheService != null) {
                          this.audioCacheService.downloadQuiet(downloadItem.url);
                      } else {
                          intent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", downloadItem.url);
                          intent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", false);
                          startService(intent);
                      }
                  }
              }
              return true;
          case 13:
              if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem cancelItem = this.playlist.getItem(position);
                  if (cancelItem != null) {
                      this.audioCacheService.cancelDownload(cancelItem.url);
                  }
              }
              return true;
          case 14:
          case 15:
              playTrack(position);
              getEventName();
              getActivityTitleForAnalytics();
              return true;
          case 16:
              if (this.audioService != null && this.playlist != null) {
                  // Pause and stop act only when the service plays this playlist and the position
                  // is the current track.
                  boolean pauseCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position);
                  // Sent only when the service holds this playlist and the row is its current
                  // track; other rows do nothing.
                  if (pauseCurrent) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                      startService(pauseIntent);
                  }
              }
              return true;
          case 17:
              if (this.audioService != null && this.playlist != null) {
                  boolean stopCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position);
                  if (stopCurrent) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                      startService(stopIntent);
                  }
              }
              return true;
          case 18:
              if (this.audioService != null && this.playlist != null) {
                  boolean reset = false;
                  // The current track of this playlist is rewound in the player and its cached
                  // progress set to 0; any other row only has its cached progress reset, which
                  // needs the cache service. The rows redraw only after a reset.
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      this.audioService.seekTo(0);
                      if (this.audioCacheService != null) {
                          this.audioCacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                      }
                      reset = true;
                  } else if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                      reset = true;
                  }
                  if (reset) {
                      RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                      if (adapter2 != null) {
                          adapter2.notifyDataSetChanged();
                      }
                  }
              }
              return true;
          case 19:
              if (this.playlist != null) {
                  AudioItem deleteItem = this.playlist.getItem(position);
                  if (deleteItem != null) {
                      if (this.audioCacheService != null) {
                          // A bound cache service deletes directly; otherwise a DELETE intent
                          // starts the service to do it.
                          this.audioCacheService.deleteCache(deleteItem.url);
                          return true;
                      }
                      intent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", deleteItem.url);
                      startService(intent);
                  }
              }
              return true;
          default:
              return super.onContextItemSelected(item);
      }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
      return false;
  }

  /**
   * The "material" argument is passed as is to the navigation helper.
   */
  @Override
  protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
   * playing at once.
   */
  @Override
  public final void onItemClick(int position) {
      if (position >= 0) {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
      }
  }

  /**
   * For expandable playlists the manager's last status decides: EXPANDED runs a new expansion and
   * SAVED reloads the file with a one-day age limit. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
          AdManager.resume();
          PlaylistStatus status = Audio448619_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              loadPlaylist(DateUtils.DAY_IN_MILLIS);
          }
      }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The info dialog's scroll is read from its live view at save time. The pending item is stored
   * only while a fetch is running.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
	      super.onSaveInstanceState(outState);
	      if (this.pendingTrackItem != null) {
	          outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
	      }
	      outState.putString("LastBad7Html", this.lastBadUrl);
	      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	      if (this.showingTrackInfo && this.trackInfoView != null) {
	          View v = this.trackInfoView.findViewById(R.id.scrollview);
	          if (v != null) {
	              this.trackInfoScrollY = v.getScrollY();
	              outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	          }
	      }
	      outState.putString("TrackInfoTitle", this.trackInfoTitle);
	      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	      outState.putString("TrackInfoArtist", this.trackInfoArtist);
	      outState.putString("TrackInfoYear", this.trackInfoYear);
	      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	      outState.putString("TrackInfoDescription", this.trackInfoDescription);
	      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
	      outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
	      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	      outState.putString("StatusText", this.statusText);
	  }

	  public class AudioCacheServiceReceiver extends BroadcastReceiver {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		      }
	  }

	  /**
	   * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it into the
	   * service, refresh the adapter and icons, and hand it over again if the service was on this
	   * playlist. LOADED also saves it and refreshes the player UI; EXPANDED ends the refresh
	   * progress. NOT_LOADED falls back to expanding.
	   */
	  public class PlaylistManagerReceiver extends BroadcastReceiver {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		          boolean wasPlaying;
		          String action = intent.getAction();
		          Playlist.RepeatMode repeatMode;
		          Playlist.ShuffleMode shuffleMode;
		          Playlist newList;
		          if ("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		              wasPlaying = true;
		              // wasPlaying stays true when the service holds no playlist at all, and is
		              // false without a service or when the service holds a different playlist.
		              if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
		                  wasPlaying = false;
		              }
		              repeatMode = getRepeatMode();
		              shuffleMode = getShuffleMode();
		              newList = Audio448619_PlaylistManager.getCurrentPlaylist();
		              if (newList != null) {
		                  playlist = newList;
		                  playlist.repeatMode = repeatMode;
		                  playlist.shuffleMode = shuffleMode;
		                  syncServicePlaylist(playlist);
		                  refreshAdapter();
		                  updateShuffleIcon(getShuffleMode());
		                  updateRepeatIcon(getRepeatMode());
		                  savePlaylist();
		                  if (wasPlaying) {
		                      audioService.setPlaylist(playlist);
		                      audioService.startIndex = 0;
		                  }
		                  updateServiceState();
		                  // The blink resumes when the reloaded list is the one the service has
		                  // paused.
		                  if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
		                      blinkTimer.start();
		                  }
		              }
		              return;
		          } else if ("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		              expandPlaylist();
		              return;
		          } else if ("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		              wasPlaying = true;
		              if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
		                  wasPlaying = false;
		              }
		              repeatMode = getRepeatMode();
		              shuffleMode = getShuffleMode();
		              newList = Audio448619_PlaylistManager.getCurrentPlaylist();
		              if (newList != null) {
		                  playlist = newList;
		                  playlist.repeatMode = repeatMode;
		                  playlist.shuffleMode = shuffleMode;
		                  syncServicePlaylist(playlist);
		                  refreshAdapter();
		                  updateShuffleIcon(getShuffleMode());
		                  updateRepeatIcon(getRepeatMode());
		                  if (wasPlaying) {
		                      audioService.setPlaylist(playlist);
		                      audioService.startIndex = 0;
		                  }
		              }
		              hideRefreshProgress();
		              return;
		          } else if ("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		              return;
		          } else if ("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.ERROR".equals(action)) {
		              String status = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS");
		              // valueOf throws IllegalArgumentException for a status name that is not a
		              // PlaylistStatus.
		              if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
		                  hideRefreshProgress();
		                  return;
		              }
		              return;
		          } else {
		              return;
		          }
		      }
	  }

	  /**
	   * Every broadcast is ignored unless the service is playing this playlist, so another
	   * playlist's playback leaves these controls untouched.
	   */
	  public class AudioServiceReceiver extends BroadcastReceiver {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		          AudioService.PlaybackState state;
		          String action = intent.getAction();
		          if (isPlayingThisPlaylist()) {
		              if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		                  String title = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");
		                  // An empty title becomes the no_track text. A non-empty title is blanked
		                  // when the service is Stopped and a real title is already shown, e.g.
		                  // statusText "Song" with state Stopped gives "".
		                  if (title == null || title.length() == 0) {
		                      title = getString(R.string.no_track);
		                  } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
		                      title = "";
		                  }
		                  setTrackTitle(title);
		              } else if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED".equals(action)) {
		                  if (seekBar != null) {
		                      int position = intent.getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
		                      seekBar.setProgress(position);
		                      setCurrentTimeText(TimeFormatter.format(position));
		                  }
		              } else if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED".equals(action)) {
		                  String stateName = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.STATE");
		                  intent.getIntExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
		                  // valueOf throws for a missing or unknown state name.
		                  state = AudioService.PlaybackState.valueOf(stateName);
		                  // Preparing shows pause, the service title and a zeroed position.
		                  // Stopped zeroes the position, shows play and blanks a real title.
		                  // Playing refreshes everything from the service. Paused shows play and
		                  // starts the blink. The rows redraw after every state change.
		                  switch (state) {
		                      case Preparing:
		                          if (audioService != null) {
		                              setTrackTitle(audioService.getTrackTitle());
		                          }
		                          updatePlayPauseButtons(true);
		                          stopBlinking();
		                          if (seekBar != null) {
		                              seekBar.setProgress(0);
		                          }
		                          setCurrentTimeText("0:00");
		                          break;
		                      case Stopped:
		                          if (seekBar == null) {
		                              seekBar = (SeekBar) findViewById(R.id.seekbar);
		                          }
		                          if (seekBar != null) {
		                              seekBar.setProgress(0);
		                          }
		                          setCurrentTimeText("0:00");
		                          updatePlayPauseButtons(false);
		                          stopBlinking();
		                          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                              setTrackTitle("");
		                          }
		                          break;
		                      case Playing:
		                          updateServiceState();
		                          updatePlayPauseButtons(true);
		                          stopBlinking();
		                          break;
		                      case Paused:
		                          updatePlayPauseButtons(false);
		                          if (blinkTimer != null) {
		                              blinkTimer.start();
		                          }
		                          break;
		                      default:
		                          break;
		                  }
		                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                  if (adapter != null) {
		                      adapter.notifyDataSetChanged();
		                  }
		              } else if (!"com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED".equals(action) && "com.selririx.praiseandworshipsong.broadcast.ERROR".equals(action)) {
		                  String error = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");
		                  if (error != null) {
		                      setTrackTitle(error);
		                  }
		              }
		          }
		      }
	  }
}
