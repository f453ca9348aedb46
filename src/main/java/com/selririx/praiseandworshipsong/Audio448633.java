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
import android.support.v4.view.MenuItemCompat;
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
 * Playlist player screen: the list of tracks with the music controls below it. The playlist
 * manager Audio448633_PlaylistManager expands, saves and loads its playlist; track info is shown
 * through the helpers TrackFetchCallback, TrackTagsCallback, TrackInfoRefreshTask and
 * TrackInfoFailureRunnable.
 */
public class Audio448633 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;

   private static NavigationHelper helper = new NavigationHelper();

   private int toolbarColor;
   private String statusText;

   private CacheController cacheService;
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   int appNameResId = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   /**
    * -1 means no sound request is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private MenuItem refreshMenuItem;

   private PlayerType streamType = PlayerType.STREAM;
   private Toast infoToast = null;
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   private boolean serviceBound = false;
   /**
    * True between bindService and onServiceConnected.
    */
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private PlaylistCacheTask cacheTask;

   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;

   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackInfoItem;
   TrackInfoTask<?, ?> trackInfoTask;
   /**
    * A stream URL whose stats page failed (set by TrackFetchCallback); it is not fetched again.
    */
   volatile String lastBadUrl;

   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * Set when refresh progress was requested before the menu existed.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   boolean showingTrackInfo;

   private boolean timeBlinkOn = false;
   private final Handler handler = new Handler();
   /**
    * Blinks the current time label while paused.
    */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            timeBlinkOn = !timeBlinkOn;
         }
      }
   });

   private int rotation = -1;
   /**
    * Track to play once the service connects. -1 means none.
    */
   private int autoPlayTrack = -1;

   /**
    * Moves the seek bar and the time label once per second while the service plays.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }
         if (seekBar == null) {
            return;
         }
         int pos = audioService.getPosition();
         if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
         }
         else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
         }
         if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
         }
      }
   };

   /**
    * Share text for an item, e.g. "Hymn (Choir, Live)" plus the URL of a remote track.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            text = title;
            if (item.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.url;
            }
         }
         else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Sets a track as ringtone, notification or alarm sound once storage write permission is held;
    * otherwise asks for it and keeps the request code and track for the permission callback.
    */
   private void handleSoundPermission(int requestCode, int index) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = index;
      int result = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (result == PackageManager.PERMISSION_GRANTED) {
         switch (requestCode) {
         case REQUEST_CODE_RINGTONE:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_CODE_NOTIFICATION:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_CODE_ALARM:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
      else {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String text = getString(R.string.file_save_permission_request);
            showConfirmDialog(text, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio448633.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                     break;
                  default:  // No
                     pendingPermissionRequest = -1;
                     pendingPermissionTrack = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(
                  this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
   }

   private void startLoadingPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(Audio448633_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                                 Audio448633_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
      startService(intent);
   }

   /**
    * Colours the player controls; -1 means the toolbar theme's text colour.
    */
   private void applyThemeColors(int color) {
      if (color == -1) {
         int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (id != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
         }
      }
      else {
         activeColor = color;
      }
      inactiveColor = activeColor;
      int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (id != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
      }
      ImageView iv = (ImageView)findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }

   /**
    * One Toast is reused, so quick messages replace each other.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (infoToast == null) {
            infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (infoToast != null) {
            infoToast.setText(message);
            infoToast.show();
         }
      }
   }

   /**
    * Applies the mode to this playlist and the service's, and remembers it under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE
               && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Applies the mode to the service and this playlist, and remembers it under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Saves the first fully visible row, the player state and the current track.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", pos);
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
    * Shuffle and repeat modes, shared by all audio screens.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE",
                                       Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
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

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("REPEAT_MODE",
                                       Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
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

   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
         case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         switch (mode) {
         case OFF:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Asks the playlist manager to build the playlist from the resource arrays and save it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(Audio448633_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                                 getApplicationContext(), Audio448633_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = PREF_KEY;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio448633_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio448633_track_files);
      intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio448633_track_titles);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio448633_track_descriptions);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio448633_track_types);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(intent);
      updateRefreshAction();
   }

   /**
    * Shows the playlist in the list, restores the saved scroll position and starts playback
    * requested at launch once the service is bound.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(
               this, this, this, playlist, R.layout.audio_list_row_audio448633);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

      // Playback starts only when the service is stopped, or paused on another playlist.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayPending) {
               return;
            }
            boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                || (audioService.isPaused() && !equal)) {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Shows the refresh progress, or remembers to once the menu exists.
    */
   private void updateRefreshAction() {
      if (refreshMenuItem != null) {
         startProgressWhenReady = false;
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Hands the track to SetRingtoneService with its folder and RingtoneManager type.
    */
   private void setAsSound(int index,
                           int soundType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Item id = track index; group id = the action in onContextItemSelected.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * True when the bound service holds this screen's playlist.
    */
   private boolean isPlaylistPlaying() {
      boolean result = false;
      if (audioService != null) {
         if (playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
         }
      }
      return result;
   }

   /**
    * Syncs the seek bar, times, title and buttons with the service.
    */
   private void updatePlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               int pos = 0;
               seekBar.setMax(audioService.getDuration());
               // An error message set by a broadcast is not overwritten.
               if (trackTitleView == null || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTrackTitle());
               }
               pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTimeText(TimeFormatter.format(totalTime));
               }
               else {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress,
                                                   boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else  {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean playAsPlaying = (playing && isPlaylistPlaying());

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playAsPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playAsPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void resetTimeBlink() {
      if (timeBlinker == null) {
         return;
      }
      if (currentTimeView == null) {
         return;
      }
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
   }

   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Sends the user to the system screen that lets this app modify system settings; the answer
    * comes back in onActivityResult.
    */
   private void requestWriteSettingsPermission(int requestCode, int track) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = track;
      String text = getString(R.string.write_settings_permission_request);
      showConfirmDialog(text, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.selririx.praiseandworshipsong"));
               startActivityForResult(intent, REQUEST_SETTINGS_CODE);
               break;
            default:  // No
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * Hands this playlist to the service and plays the track at index.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      }
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
               updatePlayerUi();
            }
         }
      }
   }

   private String getSoundTypeName(int soundType) {
      int nameId = -1;
      switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
         nameId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         nameId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(nameId);
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * False only for PHONE_TYPE_NONE.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager manager = (TelephonyManager)
         getSystemService(TELEPHONY_SERVICE);
      if (manager != null) {
         int type = manager.getPhoneType();
         if (type == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
         }
      }
      return result;
   }

   private void showConfirmDialog(String text,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(text)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   /**
    * Saves this playlist through the manager, handed over as the manager's current playlist.
    */
   private void savePlaylist() {
      Intent intent = new Intent(Audio448633_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                                 this, Audio448633_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

      Audio448633_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int startTrack = 0;
               if (playlist != null) {
                  startTrack = playlist.getCurrentIndex();
               }
               intent.putExtra(EXTRA_TRACK_INDEX, startTrack);
               intent.putExtra(EXTRA_PLAYER_TYPE, 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               // The service holds another playlist: only this list's selection moves.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    * The item id is the track index, the group id the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int index = menuItem.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int groupId = menuItem.getGroupId();
      if (groupId == CONTEXT_GROUP_TRACK_INFO) {
         if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               pendingTrackInfoItem = item;
               // onPrepareDialog starts the fetch.
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }
      switch (groupId) {
      case CONTEXT_GROUP_RINGTONE:
         if (ringtoneAllowed) {
            // Modify-settings first, then the storage permission.
            if (canWriteSettings()) {
               handleSoundPermission(REQUEST_CODE_RINGTONE, index);
            }
            else {
               requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
            }
            return true;
         }
         break;
      case CONTEXT_GROUP_NOTIFICATION:
         if (notificationAllowed) {
            if (canWriteSettings()) {
               handleSoundPermission(REQUEST_CODE_NOTIFICATION, index);
            }
            else {
               requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
            }
            return true;
         }
         break;
      case CONTEXT_GROUP_ALARM:
         if (alarmAllowed) {
            if (canWriteSettings()) {
               handleSoundPermission(REQUEST_CODE_ALARM, index);
            }
            else {
               requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
            }
            return true;
         }
         break;
      case CONTEXT_GROUP_SHARE:
         if (shareAllowed) {
            Intent sendIntent = null;
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                  String nowPlayingText = buildNowPlayingText(item);
                  if (nowPlayingText.length() == 0) {
                     nowPlayingText = getString(R.string.listening_to,
                        AppNames.getName(this, appNameResId));
                  }
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
               }
               else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
               startActivity(sendIntent);
               return true;
            }
         }
         break;
      case 11:
         // Download the track and play it when it is cached
         if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isCacheable() && !item.source.isLive()) {
               // Fresh request codes keep each PendingIntent's extras apart.
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = playlist;
               String title = item.title;
               Intent playIntent = new Intent("com.selririx.praiseandworshipsong.audio.action.PLAY",
                                              null, this, AudioService.class);
               playIntent.putExtra(EXTRA_TRACK_INDEX, index);
               playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
               if (currentPlaylist != null) {
                  playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_ID", currentPlaylist.id);
               }
               playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX",
                                   Audio448633_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", title);
               }
               Intent loadIntent = Audio448633_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
               playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
               if (service != null) {
                  if (audioCacheService != null) {
                     audioCacheService.download(item.url, false, true, service);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", item.url);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", service);
                     startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }
         }
         break;
      case 12:
         // Download the track
         if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isCacheable() && !item.source.isLive()) {
               if (audioCacheService != null) {
                  audioCacheService.downloadQuiet(item.url);
                  return true;
               }
               Intent downloadIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                                  null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", item.url);
               downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", false);
               startService(downloadIntent);
               return true;
            }
         }
         break;
      case 13:
         // Cancel the download
         if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               audioCacheService.cancelDownload(item.url);
               return true;
            }
         }
         break;
      case 14:
      case 15:
         playTrackAt(index);
         getEventName();
         getActivityTitleForAnalytics();
         return true;
      case 16:
         // Pause the current track
         if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
         }
         break;
      case 17:
         // Stop the current track
         if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
         }
         break;
      case 18:
         // Rewind the track to its start
         if (audioService != null && playlist != null) {
            boolean rewound = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
               }
               rewound = true;
            }
            else if (audioCacheService != null) {
               audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
               rewound = true;
            }
            if (rewound) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;
      case 19:
         // Delete the cached file
         if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteCache(item.url);
                  return true;
               }
               Intent deleteIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", item.url);
               startService(deleteIntent);
               return true;
            }
         }
         break;
      case 5:
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }
      return true;
   }

   /**
    * Shows a live stream's stats (TrackFetchCallback hands them over). The pending fetch is cleared
    * at once; the dialog work is posted to the main-thread handler.
    */
   void handleFetchedTrack(final AudioItem item,
                           final FetchedTrack track) {
      clearTrackInfo();
      if (handler == null) {
         return;
      }
      handler.post(new Runnable() {
         @Override
         public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String details = "";
            if (track != null && track != FetchedTrack.empty()) {
               String lineSep = System.getProperty("line.separator");
               if (track.getTitle().length() > 0) {
                  trackInfoTitle = item.title + lineSep + lineSep + track.getTitle();
               }
               else {
                  trackInfoTitle = item.title;
               }
               String status;
               if (track.status != 0) {
                  status = getString(R.string.metadata_status_online);
               }
               else {
                  status = getString(R.string.metadata_status_offline);
               }
               details = status
                  + lineSep
                  + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                  + lineSep
                  + getString(R.string.metadata_peak_listeners, track.peakListeners)
                  + lineSep
                  + getString(R.string.metadata_max_listeners, track.maxListeners)
                  + lineSep
                  + getString(R.string.metadata_bitrate, track.bitrate);
            }
            else {
               trackInfoTitle = item.title;
            }
            // Live streams have no tags: artist, album and year stay hidden.
            trackInfoShoutcast = details;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            formatTrackInfo();
            showingTrackInfo = true;
            clearWorkingDialog();
            showDialog(DIALOG_TRACK_INFO);
            isNewUrl(item.url);
         }
      });
   }

   /**
    * Drops the pending track-info fetch: its task and item.
    */
   void clearTrackInfo() {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
   }

   /**
    * Hides the "getting track info" progress and resets the info dialog's scroll position.
    */
   void clearWorkingDialog() {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      trackInfoScrollY = 0;
   }

   /**
    * Puts the trackInfo* fields into the info dialog's views, hiding each empty section. Does
    * nothing before the dialog exists; onPrepareDialog calls it again then.
    */
   void formatTrackInfo() {
      if (trackInfoView == null) {
         return;
      }
      TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
         String title = trackInfoTitle;
         if (title == null || title.length() <= 0) {
            title = getString(R.string.track_has_no_title);
         }
         titleView.setText(title);
      }
      showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            trackInfoDescription)) {
         final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // After the new text has been laid out
            scrollView.post(new Runnable() {
               @Override
               public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
               }
            });
         }
      }
   }

   /**
    * Shows heading, line and text when the text is not empty, else hides them; true when shown.
    */
   private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
      boolean shown = (text != null && text.length() > 0);
      int visibility = shown ? View.VISIBLE : View.GONE;
      View headingView = trackInfoView.findViewById(headingId);
      if (headingView != null) {
         headingView.setVisibility(visibility);
      }
      View lineView = trackInfoView.findViewById(lineId);
      if (lineView != null) {
         lineView.setVisibility(visibility);
      }
      TextView textView = (TextView)trackInfoView.findViewById(textId);
      if (textView != null) {
         if (shown) {
            textView.setText(text);
         }
         textView.setVisibility(visibility);
      }
      return shown && textView != null;
   }

   /**
    * True for a non-null URL that differs from lastBadUrl.
    */
   private boolean isNewUrl(String url) {
      return (url != null && !url.equals(lastBadUrl));
   }

   private boolean isCachedFileAvailable(String path) {
      return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
   }

   private static final String PREF_KEY = "Audio448633/playlist_874762_495624_448633";
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Permission request codes (a separate id space from the context menu groups).
    */
   private static final int REQUEST_CODE_RINGTONE = 1;
   private static final int REQUEST_CODE_NOTIFICATION = 2;
   private static final int REQUEST_CODE_ALARM = 3;
   private static final int REQUEST_SETTINGS_CODE = 50;

   private static final String EXTRA_FILES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private static final String PLAYLIST_FILENAME = "Audio448633_playlist.json";
   private static final String EXTRA_FILENAME = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS";
   private static final String EXTRA_TRACK_INDEX = "com.selririx.praiseandworshipsong.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.selririx.praiseandworshipsong.extra.PLAYER_TYPE";
   /**
    * One day: the maximum age of a saved playlist when loading.
    */
   private static final long PLAYLIST_CACHED_MILLIS = DateUtils.DAY_IN_MILLIS;
   private static final int CONTEXT_GROUP_RINGTONE = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_GROUP_ALARM = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO = 6;

   /**
    * Brings the cache service's records in line with the files on disk and with what the audio
    * service plays, off the UI thread. Set activity before execute.
    */
   final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
      Audio448633 activity;

      @Override
      protected final Boolean doInBackground(Object... params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCached = CachePolicy.keepCached();
            boolean downloadQueued = CachePolicy.downloadQueued();
            boolean playlistPlaying = activity.audioService != null
                  && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem playlistItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
            int trackCount = activity.playlist.size();
            for (int i = 0; i < trackCount && !isCancelled(); ++i) {
               AudioItem item = activity.playlist.getItem(i);
               if (item == null) {
                  continue;
               }
               String key = item.url;
               boolean itemPlaying = item.isSameAs(playlistItem);
               if (activity.audioCacheService.hasItem(key)) {
                  CacheItem cacheItem = activity.audioCacheService.getItem(key);
                  // A pinned record whose file is gone loses the pin; a DOWNLOADED one is settled
                  // either way.
                  if (cacheItem.pinned) {
                     if (!(keepCached && activity.isCachedFileAvailable(cacheItem.filePath))) {
                        activity.audioCacheService.setPinned(key, false);
                        changed = true;
                     }
                  }
                  else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                     if (keepCached && activity.isCachedFileAvailable(cacheItem.filePath)) {
                        activity.audioCacheService.setPinned(key, true);
                     }
                     else {
                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                     }
                     changed = true;
                  }
                  if (activity.audioService == null) {
                     continue;
                  }
                  CacheItem.Status status = cacheItem.status;
                  if (downloadQueued && status == CacheItem.Status.QUEUED) {
                     if (item.isCacheable() && !item.source.isLive()) {
                        activity.audioCacheService.downloadQuiet(item.url);
                     }
                  }
                  else if ((status == CacheItem.Status.PLAYING
                        || status == CacheItem.Status.STREAMING)
                        && (!playlistPlaying || !itemPlaying)) {
                     activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                     changed = true;
                  }
               }
               // The playing track's status follows the service.
               if (playlistPlaying && itemPlaying) {
                  if (activity.audioService.isPlaying()) {
                     if (activity.audioService.isStreaming()) {
                        activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                     }
                     else {
                        activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                     }
                     changed = true;
                  }
                  else if (activity.audioService.isPaused()) {
                     activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                     changed = true;
                  }
               }
            }
         }
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onPostExecute(Boolean changed) {
         if (!isCancelled() && Boolean.TRUE.equals(changed)) {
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
    * Back from the write-settings screen: on to the storage permission, or drop the request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case REQUEST_SETTINGS_CODE:
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               handleSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
         }
         else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
         break;
      default:
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
      }
      clearTrackInfo();
      timeBlinker.stop();
      audioService = null;
      super.onDestroy();
   }

   /**
    * Finishes a storage permission request; the pending pair is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                          int[] grantResults) {
      switch (requestCode) {
      case REQUEST_CODE_RINGTONE:
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case REQUEST_CODE_NOTIFICATION:
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case REQUEST_CODE_ALARM:
         if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Reflects the service's broadcasts in the controls while it plays this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isPlaylistPlaying()) {
            return;
         }
         if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.STATE");
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getTrackTitle());
               }
               updatePlayPauseButtons(true);
               resetTimeBlink();
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText("0:00");
               break;
            case Playing:
               updatePlayerUi();
               updatePlayPauseButtons(true);
               resetTimeBlink();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               if (timeBlinker != null) {
                  timeBlinker.start();
               }
               break;
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText("0:00");
               updatePlayPauseButtons(false);
               resetTimeBlink();
               if (statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            default:
               break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.selririx.praiseandworshipsong.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * LOADED and EXPANDED replace the playlist, NOT_LOADED expands it, ERROR matters only for
    * expanding.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         final String prefix = Audio448633_PlaylistManager.getActionPrefix();
         if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
            // Against the old playlist, before it is replaced
            boolean equal = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               equal = false;
            }
            // The stored modes win over the ones saved with the list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio448633_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               acceptPlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();

               if (equal) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlayerUi();
               if (audioService != null && isPlaylistPlaying()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }
               }
            }
         }
         else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            expandPlaylist();
         }
         else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
            boolean equal = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               equal = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio448633_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               acceptPlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (equal) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         }
         else if ((prefix + "broadcast.PLAYLIST_SAVED").equals(action)) {
         }
         else if ((prefix + "broadcast.ERROR").equals(action)) {
            String statusName = intent.getStringExtra(EXTRA_STATUS);
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
               case ERROR_LOADING:
               case ERROR_SAVING:
                  break;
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

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;
         updatePlayerUi();
         if (audioService != null && isPlaylistPlaying()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) {
               timeBlinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a list takes ours without starting it; one with the same list
            // lends us its object.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.preload("Audio448633_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Builds the controls and the list, restores saved state, then asks the playlist manager for
    * an expandable playlist or builds the playlist from the resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio448633_activity_title);
      ViewStub playerLayoutView = (ViewStub)findViewById(R.id.music_controls);
      if (playerLayoutView != null) {
         playerLayoutView.setLayoutResource(R.layout.music_controls);
         playerLayoutView.setInflatedId(View.NO_ID);
         if (playerLayoutView.inflate() == null) {
            playerLayoutView.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.next);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         btn.setOnClickListener(this);
      }
      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameResId == -1) {
         appNameResId = AppNames.getNameResId(this);
      }

      // True when track info was showing or being fetched before the restart
      boolean startScan = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         startScan = showingTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            startScan = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // While the manager is still loading or expanding, its result is awaited.
      if (!Audio448633_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio448633_track_types, R.array.Audio448633_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            startLoadingPlaylist(!showingTrackInfo && !startScan ? PLAYLIST_CACHED_MILLIS : 0L);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = PREF_KEY;
            expander = expander.withTracks(this,
               R.array.Audio448633_track_files,
               R.array.Audio448633_track_titles,
               R.array.Audio448633_track_descriptions,
               R.array.Audio448633_track_types);

            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = getClass().getName();
            playlist = expander.build();
            refreshPlaylistAdapter();
         }
      }
      else {
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio448633_track_types, R.array.Audio448633_track_files);
         }
         if (Audio448633_PlaylistManager.isExpanding(this)) {
            updateRefreshAction();
         }
      }
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }
      applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // Refresh only for expandable playlists
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            updateRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the shuffle and repeat entries that match the stored modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
      if (shuffle != null) {
         SubMenu shuffleMenu = shuffle.getSubMenu();
         if (shuffleMenu != null) {
            MenuItem shuffleItem = shuffleMenu.findItem(
                  getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      if (repeat != null) {
         SubMenu repeatMenu = repeat.getSubMenu();
         if (repeatMenu != null) {
            int itemId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            MenuItem repeatItem = repeatMenu.findItem(itemId);
            if (repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;

      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         processed = true;
         break;
      // Shuffle entries also go on to the superclass.
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            processed = true;
         }
         break;

      case R.id.stop:
         if (audioService != null) {
            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(svc);
         }
         processed = true;
         break;
      case R.id.share:
         // The service's now-playing text, else the current item, else the app name
         String nowPlayingText = "";
         if (audioService != null && audioService.hasTrack()) {
            String trackName = audioService.getTrackTitle();
            if (trackName != null && trackName.length() > 0) {
               if (!trackName.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, trackName);
               }
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
               if (currentItem.isRemote()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.url;
               }
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(currentItem);
         }
         if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
         }

         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
         startActivity(sendIntent);
         processed = true;
         break;
      case R.id.refresh:
         savePlaylistState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         processed = true;
         break;
      default:
         break;
      }
      if (!processed) {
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
      savePlaylistState();
      retainingInstance = false;
   }

   /**
    * An expandable playlist is expanded again after an expansion, or reloaded after a save.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio448633_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            startLoadingPlaylist(PLAYLIST_CACHED_MILLIS);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Undoes onStart; an expandable playlist is saved first.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio448633_PlaylistManager.isSavingOrExpanding(this)) {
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
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * Binds to the audio service and registers the local receivers, each once per start.
    */
   @Override
   protected void onStart() {
      super.onStart();
      streamType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent svc = new Intent("com.selririx.praiseandworshipsong.audio.action.START", null, this,
                                 AudioService.class);
         svc.putExtra(EXTRA_PLAYER_TYPE, 0);
         bindService(svc, playerConnection, BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
         filter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
         filter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
         filter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null) {
         String prefix = Audio448633_PlaylistManager.getActionPrefix();
         IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
         filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
         filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
         filter.addAction(prefix + "broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      updatePlayerUi();
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The toolbar colour paints the player background; -1 leaves it alone.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
      if (primaryColor != -1) {
         toolbarColor = primaryColor;
         LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (playerLayout != null) {
            playerLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(accentColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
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
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio448633_activity_title);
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
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_TRACK_INFO:
         trackInfoView = (LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null));
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                      int whichButton) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case DIALOG_GETTING_TRACK_INFO:
         ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancelling stops a running fetch.
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  clearTrackInfo();
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         });
         dialog = progress;
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * Info dialog: fills its views. Progress dialog: starts the fetch for the pending item, stream stats for
    * a live track, else the file's tags; the helpers show the result.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case DIALOG_TRACK_INFO:
         if (showingTrackInfo) {
            formatTrackInfo();
         }
         break;
      case DIALOG_GETTING_TRACK_INFO:
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            if (item.source.isLive()) {
               // A URL that failed before is not fetched again.
               if (isNewUrl(item.url)) {
                  pendingTrackInfoItem = item;
                  MetadataTask task = new MetadataTask(new TrackFetchCallback(this, item));
                  trackInfoTask = task;
                  task.execute(item.url);
               }
               else {
                  handleFetchedTrack(item, FetchedTrack.empty());
               }
            }
            else {
               pendingTrackInfoItem = item;
               TrackTagsCallback listener = new TrackTagsCallback(this, item);
               if (item.isAsset()) {
                  AssetMetadataTask<AssetFileDescriptor> task = new AssetMetadataTask<AssetFileDescriptor>(listener);
                  trackInfoTask = task;
                  try {
                     String url = item.url;
                     String folder = playlist != null ? playlist.folder : null;
                     // e.g. folder "Audio448633" and url "a.ogg" open "Audio448633/a.ogg"
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     task.execute(getAssets().openFd(path));
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     // Nothing to read: title and description only
                     if (handler != null) {
                        handler.post(new TrackInfoRefreshTask(this, item));
                     }
                  }
               }
               else {
                  UrlMetadataTask task = new UrlMetadataTask(listener);
                  trackInfoTask = task;
                  task.execute(item.url);
               }
            }
         }
         else {
            // Nothing pending to fetch info for
            if (handler != null) {
               handler.post(new TrackInfoFailureRunnable(this));
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Keeps the new playlist on the track the service is playing.
    */
   private void acceptPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.equals(playlist)) {
               // Another playlist's playback is left alone.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Find the playing item in the new list, as an item, else by URL.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1
                     || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOf(current.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

}
