/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a list above a player bar, and
 * controls a bound AudioService by sending it intents. Audio448642_PlaylistManager loads, expands
 * and saves the playlist in the background and reports back through local broadcasts that
 * PlaylistManagerReceiver handles, while AudioServiceReceiver copies playback state into the seek
 * bar, time labels and play/pause buttons. onStart binds the player service and registers the
 * receivers, and onStop undoes both, so service updates reach the screen only between those two
 * calls. Context menu actions set tracks as system sounds after permission checks, share text,
 * manage cached downloads and fetch track details for a dialog. Shuffle and repeat modes are kept
 * in SharedPreferences and copied into both the screen's playlist and the service's playlist.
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

public class Audio448642 extends AndromoActivity implements View.OnClickListener, 
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;
   
   /**
    * Shared by all instances of this screen; isParentReachable is the only place it is used.
    */
   private static NavigationHelper helper = new NavigationHelper();
   
   /**
    * Set only in onToolbarSwatchReady, where it also becomes the background of the player bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. Several methods
    * compare it with the no_track string to decide whether the shown title may be replaced, and it
    * is saved and restored with the instance state.
    */
   private String statusText;
   
   private CacheController cacheService;
   /**
    * Null until playerConnection receives the binder, and set back to null in onDestroy. Almost
    * every playback action checks it first and does nothing, or only updates local state, while it
    * is null.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection. While it is null, the download and delete actions fall back to
    * starting AudioCacheService with intents, and cache reconciliation in PlaylistCacheTask is
    * skipped.
    */
   private AudioCacheService audioCacheService;
   
   /**
    * -1 until onCreate resolves it; used to build the fallback share text when no track text can
    * be made.
    */
   int appNameResId = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The screen's copy of the playlist. onServiceConnected may replace it with the service's own
    * instance when both describe the same playlist, after which the screen and the service share
    * one object.
    */
   private Playlist playlist;
   /**
    * Request code of a sound action waiting for a permission answer, and below, the track it
    * applies to; -1 in both means nothing is waiting. They are set before any dialog or request,
    * read back in onActivityResult and onRequestPermissionsResult, and cleared once the action
    * runs or is refused.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;
   /**
    * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so the next
    * use finds them again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null,
    * updateRefreshAction records the request in startProgressWhenReady instead.
    */
   private MenuItem refreshMenuItem;
   
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so a new message replaces the text of the one on screen
    * instead of queuing another.
    */
   private Toast infoToast = null;
   /**
    * Both colors are replaced by applyThemeColors: activeColor tints controls and indicators that
    * are on, inactiveColor tints indicators that are off.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
    * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
    * bind still in progress is also undone.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * Cancelled and dropped in onStop.
    */
   private PlaylistCacheTask cacheTask;
   
   /**
    * These flags decide which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on them.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   
   /**
    * Inflated in onCreateDialog for the track info dialog; onSaveInstanceState reads its scroll
    * position while the dialog is showing.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold what the info dialog displays. They are filled by the fetch
    * callbacks, written to the saved state and read back in onCreate, so the dialog can be rebuilt
    * with the same text and scroll offset after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched; non-null while a fetch is in progress. It is saved as a
    * parcelable so a recreated screen knows a fetch was running.
    */
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * volatile, so a value written on another thread is seen by isNewUrl.
    */
   volatile String lastBadUrl;
   
   /**
    * True when the resource track list needs expanding by the playlist manager; then the playlist
    * is loaded, expanded and saved through that service instead of being built directly.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next refreshPlaylistAdapter or service connection plays track 0 under the same
    * stopped-or-paused conditions used for autoPlayTrack.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * Records that the refresh progress should start once the options menu exists;
    * onCreateOptionsMenu checks it.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog should be open. onPrepareDialog fills the views only when it
    * is set, and the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   
   private boolean timeBlinkOn = false;
   private final Handler handler = new Handler();
   /**
    * Blinks the elapsed-time label while paused. Each run shows the label if timeBlinkOn is true
    * and hides it otherwise, then flips the flag: starting from false the first run hides it, the
    * second shows it, and so on. resetTimeBlink stops it and leaves the label visible.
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
   
   /**
    * Display rotation read once in onCreate.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
    * means none. It is used once and reset, either in refreshPlaylistAdapter or when the service
    * connects.
    */
   private int autoPlayTrack = -1;

   /**
    * Updates the seek bar and elapsed time once per second while the service plays. It reposts
    * itself only when isPlaying is still true, so the loop ends by itself on pause or stop. A
    * position of -1 from the service shows "0:00" on the label.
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
    * Builds the share text for an item. Example: title "Hymn", artist "Choir", album "Live" gives
    * "Hymn (Choir, Live)", followed by a space and the URL when the item should share it. A
    * non-empty result goes through the listening_to format; with neither title nor URL it is empty.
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
            // The parenthesis lists only the parts present, in artist, album, year order,
            // separated by ", ". For example, title "Hymn" with only album "Live" gives "Hymn
            // (Live)", and with no artist, album or year the title stays bare.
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
            // Only remote items add their URL after the title; for a local item the text is the
            // title alone.
            if (item.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.url;
            }
         }
         else {
            // Without a title, the URL alone becomes the text whether or not the item is remote.
            String url = item.url;
            if (url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Stores the request before checking, because the answer may come later through the rationale
    * dialog and onRequestPermissionsResult, which read the stored track. With storage permission
    * granted, the sound is set at once and the pending state cleared; a requestCode other than the
    * three sound codes does nothing and only clears it. The request code doubles as the permission
    * request code, so the result callback can tell which sound type was wanted.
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
         // After an earlier refusal the system advises explaining first, so a confirmation dialog
         // runs before the real request; otherwise the request goes out directly.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String text = getString(R.string.file_save_permission_request);
            showConfirmDialog(text, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored pendingPermissionRequest, which holds the same value as
                     // requestCode unless another sound action replaced it while the dialog was
                     // open.
                     ActivityCompat.requestPermissions(Audio448642.this, 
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

   /**
    * Asks the playlist manager to load the saved playlist file, passing a maximum age in
    * milliseconds. onCreate passes PLAYLIST_CACHED_MILLIS (one day) normally and 0 when track info
    * was showing or being fetched; onRestart passes one day. The manager answers with
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
    */
   private void startLoadingPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.LOAD", null, this,
                                 Audio448642_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
      startService(intent);
   }

   /**
    * A color of -1 means take the text color of the toolbar theme; any other value is used as
    * given. If the theme attribute cannot be resolved with -1, activeColor keeps its previous
    * value. inactiveColor starts as activeColor and becomes the theme's secondary color when the
    * theme resolves. Called with -1 from onCreate and with the accent color from
    * onToolbarSwatchReady.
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
      // Play, pause, previous, next, the title and both time labels use activeColor; the shuffle
      // and repeat indicators start with inactiveColor until the update methods tint them for
      // their mode.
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
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (infoToast == null) {
            infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (infoToast != null) {
            infoToast.setText(text);
            infoToast.show();
         }
      }
   }

   /**
    * Applies the mode to the screen's playlist first and then to the service's. The service
    * playlist is reshuffled only when its order already differs from the screen playlist, so when
    * both share one object, or have the same order, it is not shuffled a second time; with no
    * screen playlist it is always reshuffled. The mode is saved by enum name under "PLAYLIST_MODE"
    * with a blocking commit, so getShuffleMode sees it at once.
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
    * The service gets the mode through setRepeatMode, while the screen playlist's field is set
    * directly; the mode is then saved by enum name under "REPEAT_MODE".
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
    * Saves the first fully visible row, or 0 when no row is fully visible, so
    * refreshPlaylistAdapter can scroll back to it. This uses the activity's own preferences, a
    * different file from getPrefs, and also stores the playlist's playback state and current index
    * when a playlist exists.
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
    * Shuffle and repeat modes live in this named preferences file, separate from the activity
    * preferences used for list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Because the stored value defaults to SEQUENTIAL's name, mode is non-null whenever prefs is
    * non-null; the fallbacks to the playlist, the service, then SEQUENTIAL are reached only
    * without prefs. A stored name that matches no constant makes valueOf throw
    * IllegalArgumentException.
    */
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

   /**
    * Same lookup as getShuffleMode with "REPEAT_MODE" and OFF as the default.
    */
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

   /**
    * SHUFFLE keeps the current drawable and only changes the tint; the other modes reset the plain
    * shuffle icon with the inactive tint.
    */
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

   /**
    * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but with
    * the active tint, which is how it differs from OFF on screen.
    */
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

   /**
    * statusText is updated even when the view cannot be found, so later checks and saved state
    * still see the latest title.
    */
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
    * Hands the manager an empty playlist built with the saved modes through the static
    * setCurrentPlaylist before starting the service, so the EXPAND action can find it. The intent
    * then carries the resource ids of the four track arrays and asks for the result to be saved.
    * The manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast, both of which end the
    * refresh progress started by updateRefreshAction.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Audio448642_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = PREF_KEY;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio448642_PlaylistManager.setCurrentPlaylist(expander.build());
   
      intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio448642_track_files);
      intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio448642_track_titles);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio448642_track_descriptions);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio448642_track_types);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(intent);
      updateRefreshAction();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    * row saved by savePlaylistState. Autoplay then runs only when the service is stopped, or
    * paused on a different playlist. For example, if the screen was launched with AutoPlayTrack 3
    * while the service is paused on this same playlist, nothing is started and autoPlayTrack is
    * reset to -1.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(
               this, this, this, playlist, R.layout.audio_list_row_audio448642);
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

      if (playlist != null && audioService != null) {
         // An explicit autoPlayTrack takes precedence over autoPlayPending, and it is consumed
         // even when the play condition is false.
         if (autoPlayTrack >= 0) {
            boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            // Returning here skips the reset at the end, which matters only when autoPlayPending
            // is already false.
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
    * When the options menu is not built yet, the request is remembered and onCreateOptionsMenu
    * calls this again once refreshMenuItem exists.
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
    * Checks run in this order: mounted external storage, a playlist, a valid index, a non-live
    * source, and telephony for ringtones. Each failure shows a toast and stops. When all pass,
    * SetRingtoneService receives the item, the playlist folder and the RingtoneManager sound type;
    * it reports back through broadcasts that SetRingtoneReceiver listens for.
    */
   private void setAsSound(int index, 
                           int soundType) {
      // Read-only or absent storage is refused.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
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

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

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
    * True when the service holds the same playlist as this screen, whether or not audio is
    * currently sounding; all service controls on this screen are gated on it.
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
    * Looks up the seek bar again on each call. It is enabled only while the service holds this
    * screen's playlist; the bar's maximum is the track duration, so progress values use the same
    * units as getPosition and seekTo. When playing, this starts the progressUpdater loop.
    * Otherwise every control is reset to its empty state and the list is redrawn.
    */
   private void updatePlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               int pos = 0;
               seekBar.setMax(audioService.getDuration());
               // The service's title replaces the shown one only when no title view is cached, no
               // status was set, or the no_track placeholder is showing, so text set by a
               // broadcast is kept.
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
                  // Only user drags act: they seek the service when this playlist is the one
                  // playing, and move the time label in any case.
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
    * Exactly one of the play and pause buttons is visible: pause shows only while playing and when
    * this playlist is the service's.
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

   /**
    * Below Android 6.0 (API 23) the write-settings permission is granted at install time, so only
    * newer systems need the runtime check.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Opens the system screen where the user grants write-settings access for this package. The
    * answer arrives in onActivityResult under REQUEST_SETTINGS_CODE, which checks again and
    * continues with handleSoundPermission using the stored request and track.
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
    * Moves the playlist cursor first and then asks the adapter for the item, so an index the
    * adapter cannot return starts nothing. With a service, the whole playlist is handed over and a
    * play intent carries the index. If the service is not bound yet, binding is started and
    * onServiceConnected refreshes the UI; otherwise the UI is refreshed here. trackTitleView is
    * cleared so the next title update looks the view up again.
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

   /**
    * Only the three RingtoneManager types used by the sound actions are accepted; any other value
    * throws.
    */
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
    * A device reports no telephony only when the manager exists and gives PHONE_TYPE_NONE; a
    * missing manager counts as telephony present.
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

   /**
    * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
    * with back or a touch outside goes to the cancel listener instead.
    */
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
    * The playlist is handed to the manager through the static setter before the SAVE intent is
    * sent, for the same reason as in expandPlaylist; the PLAYLIST_SAVED reply is received but not
    * acted on.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.SAVE", null,
                                 this, Audio448642_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
   
      Audio448642_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Play hands the service this screen's playlist and starts from the playlist's current index,
    * or 0 when there is no playlist. Previous and next are forwarded to the service only when it
    * holds this playlist; otherwise they move the local cursor and redraw the list without
    * starting playback.
    */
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
            // Shuffle toggles between its two modes, starting from the saved mode, with a toast
            // naming the new state.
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
            // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    * The menu item id is the track index set in onCreateItemContextMenu, and -1 is passed to the
    * base class. Any case that breaks out of the switch still ends at the final return true, so
    * the event counts as handled even when nothing was done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int index = menuItem.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int groupId = menuItem.getGroupId();
      // Showing the progress dialog makes onPrepareDialog start the fetch for
      // pendingTrackInfoItem.
      if (groupId == CONTEXT_GROUP_TRACK_INFO) {
         if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               item.source.isLive();
               pendingTrackInfoItem = item;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }
      // Each sound type first needs write-settings access, via the system screen, and then storage
      // permission, via handleSoundPermission.
      switch (groupId) {
      case CONTEXT_GROUP_RINGTONE:
         if (ringtoneAllowed) {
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
                     // When no text can be built from the item, the share text names the app
                     // instead.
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
               // Two separate IdGenerator values give the load PendingIntent and the play
               // PendingIntent different request codes, so the system does not treat them as the
               // same PendingIntent. The play intent carries the index, playlist id, manager
               // prefix, optional title and a PendingIntent that reloads the saved playlist, so
               // playback can start after the download finishes even if this screen is gone.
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
                                   Audio448642_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", title);
               }
               Intent loadIntent = Audio448642_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
               playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               // With a bound cache service the download is requested directly; otherwise the same
               // request is sent as a DOWNLOAD intent carrying the autoplay PendingIntent.
               if (autoPlayIntent != null) {
                  if (audioCacheService != null) {
                     audioCacheService.download(item.url, false, true, autoPlayIntent);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", item.url);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
               // getService returned null, so playback cannot be scheduled and the download is not
               // started.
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
               // Same two routes as above, but with autoplay off and no PendingIntent.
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
         // Both group ids start playback of the chosen track in the same way as a row click.
         playTrackAt(index);
         getEventName();
         getActivityTitleForAnalytics();
         return true;
      case 16:
         // Pause the current track
         if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
            // Acts only when the chosen row is the current track of the playlist the service is
            // playing.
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
               // Deletion goes to the bound cache service when there is one, otherwise through a
               // DELETE intent.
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

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Ends the pending fetch: drops the task and the item it was for.
    */
   void clearPendingTrackInfo() {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
   }

   void hideTrackInfoProgress() {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
   }

   /**
    * The fetch callback may run off the main thread, so the dialog work is posted to the handler.
    * The pending state is cleared first so a recreated screen does not fetch again. For a
    * non-empty result the title becomes the item title, a blank line and the stream's title, and
    * the details list status (online when status is not 0), listeners, peak, maximum and bitrate,
    * one per line.
    */
   void handleTrackInfo(final AudioItem item, 
                                final FetchedTrack track) {
      clearPendingTrackInfo();
      if (handler == null) {
         return;
      }
      handler.post(new Runnable() {
         @Override
         public final void run() {
            hideTrackInfoProgress();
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
            // The artist, album and year fields are cleared because a stream result carries only
            // the details text.
            trackInfoShoutcast = details;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            isNewUrl(item.url);
         }
      });
   }

   /**
    * True for a non-null URL that differs from lastBadUrl. Null is never new.
    */
   private boolean isNewUrl(String url) {
      return (url != null && !url.equals(lastBadUrl));
   }

   /**
    * Asks the cache service for the file path behind the key and checks that the file exists;
    * false while the cache service is unbound or the key is null or empty.
    */
   private boolean isCachedFileAvailable(String path) {
      return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * Name given to every PlaylistExpander this screen builds, in onCreate and in expandPlaylist.
    */
   private static final String PREF_KEY = "Audio448642/playlist_874762_495624_448642";
   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Used both as permission request codes and to choose the sound type in handleSoundPermission
    * and onRequestPermissionsResult.
    */
   private static final int REQUEST_CODE_RINGTONE = 1;
   private static final int REQUEST_CODE_NOTIFICATION = 2;
   private static final int REQUEST_CODE_ALARM = 3;
   /**
    * Request code for the write-settings screen, checked in onActivityResult.
    */
   private static final int REQUEST_SETTINGS_CODE = 50;
   
   private static final String EXTRA_FILES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   private static final String PLAYLIST_FILENAME = "Audio448642_playlist.json";
   private static final String EXTRA_FILENAME = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_TRACK_INDEX = "com.selririx.praiseandworshipsong.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.selririx.praiseandworshipsong.extra.PLAYER_TYPE";
   /**
    * One day, passed as the maximum age when loading the saved playlist.
    */
   private static final long PLAYLIST_CACHED_MILLIS = DateUtils.DAY_IN_MILLIS;
   /**
    * Group ids of the context menu entries; onContextItemSelected switches on them.
    */
   private static final int CONTEXT_GROUP_RINGTONE = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_GROUP_ALARM = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO = 6;
   
   /**
    * Brings the cache service's records in line with the files on disk and with what the player is
    * doing. The activity field must be set before execute, since doInBackground reads the playlist
    * and services through it on a worker thread. It returns Boolean.TRUE when any record changed,
    * and onPostExecute then redraws the list unless the task was cancelled.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio448642 activity;
      
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         // Without a playlist or a bound cache service nothing is checked and false is returned.
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean allowDownloads = CachePolicy.keepCached();
            boolean allowQueuedDownload = CachePolicy.downloadQueued();
            if (activity.audioService != null) {
               boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, the empty item matches no track, so no row is
               // treated as the current one.
               AudioItem playlistItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.url;
                     boolean itemPlaying = item.isSameAs(playlistItem);
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        // A record flagged as pinned whose file is gone loses the flag.
                        if (cacheItem.pinned) {
                           boolean isDownloaded = allowDownloads && activity.isCachedFileAvailable(cacheItem.filePath);
                           if (!isDownloaded) {
                              // Not downloaded
                              activity.audioCacheService.setPinned(key, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           // A DOWNLOADED status without the pinned flag is settled either
                           // way: the flag is set when the file exists, and the status drops to
                           // NONE when it does not.
                           boolean isDownloaded = allowDownloads && activity.isCachedFileAvailable(cacheItem.filePath);
                           if (isDownloaded) {
                              activity.audioCacheService.setPinned(key, true);
                           }
                           else {     // Not downloaded
                              activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.Status status = cacheItem.status;
                        // A queued record is downloaded quietly when the policy allows it and the
                        // item is cacheable and not live; a record marked playing or streaming
                        // that is not the service's current track of this playlist is set to
                        // STOPPED.
                        if (allowQueuedDownload && status == CacheItem.Status.QUEUED) {
                           if (item.isCacheable()
                                 && !item.source.isLive()) {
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
                     // The current track's record follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused.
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
                        else if (activity.audioService.isPaused()) {// Paused
                           activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no player service only the pinned and downloaded reconciliation runs; a
               // pinned record whose file exists is skipped by continue.
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.url;
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        if (cacheItem.pinned) {
                           boolean isDownloaded = allowDownloads && activity.isCachedFileAvailable(cacheItem.filePath);
                           if (isDownloaded) {
                              continue;
                           }
                           // Not downloaded
                           activity.audioCacheService.setPinned(key, false);
                           changed = true;
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           boolean isDownloaded = allowDownloads && activity.isCachedFileAvailable(cacheItem.filePath);
                           if (isDownloaded) {
                              activity.audioCacheService.setPinned(key, true);
                           }
                           else {     // Not downloaded
                              activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
         }
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean changed = Boolean.TRUE.equals(result);
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
      
      @Override
      protected final void onCancelled() {
      }
   }
   
   /**
    * Coming back from the write-settings screen, a granted permission resumes the stored sound
    * action, and a refused one clears it.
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

   /**
    * Cancels a running track info fetch and drops the pending item so no dialog is shown for a
    * closed screen; the service reference is dropped as well.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      timeBlinker.stop();
      audioService = null;
      super.onDestroy();
   }

   /**
    * Request codes match the REQUEST_CODE constants passed to requestPermissions. A grant sets the
    * stored track as that sound type; a refusal does nothing. The pending request is cleared in
    * every case, including codes handled by the base class.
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
    * Registered in onStart and removed in onStop. Broadcasts are ignored unless the service holds
    * this screen's playlist, so a different playlist playing elsewhere does not change this
    * screen.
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
            // Preparing shows the new title and the pause button with progress at zero; Playing
            // refreshes the whole player UI; Paused starts the time blink; Stopped resets progress
            // and clears the title unless the placeholder is shown. The list is redrawn after any
            // state change so row states follow.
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
            // Empty text shows the no_track placeholder. Non-empty text received while the service
            // is stopped and a real title is shown blanks the title instead.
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
            // A broadcast error message is shown in place of the track title.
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
    * Handles the playlist manager's replies. For LOADED and EXPANDED, equal is worked out before
    * the playlist is replaced: it is true when the service is bound and holds either no playlist
    * or this same playlist. The new playlist gets the saved modes, because the stored file may
    * carry others, and is passed through acceptPlaylist before the list and indicators are
    * updated.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean equal = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               equal = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio448642_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               acceptPlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Only the LOADED branch saves, writing the playlist back with its modes and
               // current track.
               savePlaylist();

               // A service that held this playlist, or none, is given the new instance here, even
               // when acceptPlaylist returned early without handing it over.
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
         else if ("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is built again from the resource track
            // list.
            expandPlaylist();
         }
         else if ("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean equal = true;
            if (audioService == null
                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               equal = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio448642_PlaylistManager.getCurrentPlaylist();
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
            // Runs whether or not a playlist was returned, so the refresh progress always ends
            // after an expand.
            hideRefreshAction();
         }
         else if ("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
               case ERROR_LOADING:
               case ERROR_SAVING:
                  break;
               case ERROR_EXPANDING:
                  // Only a failed expand ends the refresh progress; load and save errors leave the
                  // screen as it is.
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

   /**
    * Takes the service from the binder's reference and refreshes the player UI. When the service
    * has no playlist or an empty one, it is given this screen's playlist; when it holds the same
    * playlist, the screen adopts the service's instance so order and cursor match, and the adapter
    * is switched to it. Pending autoplay runs only after that handoff, so it plays from the agreed
    * playlist.
    */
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
         // Only the bound flag changes; audioService keeps its last value.
         serviceBound = false;
      }
   };

   /**
    * Sets the service reference and bound flag, then asks the cache service to switch to its
    * shared data file and preload this screen's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.preload("Audio448642_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Only cacheService is cleared here; audioCacheService keeps its reference.
         cacheService = null;
      }
   };

   /**
    * Inflates the player bar into its stub, connects the buttons, restores saved state and then
    * gets a playlist. When the playlist manager is idle, an expandable track list is loaded
    * through it and a fixed one is built directly from the resource arrays. When the manager is
    * busy, a fresh start only works out expandability, and a running expand shows the refresh
    * progress. Volume keys are tied to the music stream.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio448642_activity_title);
      ViewStub playerLayoutView = (ViewStub)findViewById(R.id.music_controls);
      if (playerLayoutView != null) {
         playerLayoutView.setLayoutResource(R.layout.music_controls);
         playerLayoutView.setInflatedId(View.NO_ID);
         // If inflation returns no view, the stub is hidden so the screen shows no empty player
         // bar.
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
      // The recycler view is used without a null check, so the layout must contain R.id.recycler.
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
      // The autoplay extra is read only on a fresh start, so recreation does not start the track
      // again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      
      if (!Audio448642_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio448642_track_types, R.array.Audio448642_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // For example, with no track info showing and nothing being fetched the saved playlist
            // may be up to one day old; after a restart with the info dialog open, 0 is passed.
            startLoadingPlaylist(!showingTrackInfo && !startScan ? PLAYLIST_CACHED_MILLIS : 0L);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = PREF_KEY;
            expander = expander.withTracks(this,
               R.array.Audio448642_track_files,
               R.array.Audio448642_track_titles,
               R.array.Audio448642_track_descriptions,
               R.array.Audio448642_track_types);
      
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
            // Restored from saved state on recreation; computed here only on a fresh start while
            // the manager is busy.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio448642_track_types, R.array.Audio448642_track_files);
         }
         if (Audio448642_PlaylistManager.isExpanding(this)) {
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

   /**
    * The share item is forced into the toolbar or removed, depending on shareMenuVisible. The
    * refresh item is kept only when needRefreshAction is set, and a progress request recorded
    * before the menu existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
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
    * Prepare command-bar options menu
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


   /**
    * Shuffle entries leave processed false, so the item still goes to the base class after the
    * mode changes; repeat entries count as handled only with a playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
   
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         processed = true;
         break;
      case R.id.shuffle_mode_on:
         // Shuffle on
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         // Shuffle off
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.repeat_mode_off:
         // Repeat off
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_single:
         // Repeat current track
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            processed = true;
         }
         break;
      case R.id.repeat_mode_all:
         // Repeat all tracks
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
         String nowPlayingText = "";
         // With a track in the service, the share text comes from its title, unless that is the
         // no_track placeholder, plus the URL of a remote item. Without one it comes from the
         // playlist's current item, and when still empty it names the app.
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
         // Saves the list position first so the refreshed list can scroll back to it.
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

   /**
    * Saves list position and playback state each time the screen goes to the background.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * After the screen was stopped, an expandable playlist is checked against the manager's status:
    * EXPANDED leads to a new expand, SAVED to a load with the one-day maximum age, and any other
    * status to nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio448642_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            startLoadingPlaylist(PLAYLIST_CACHED_MILLIS);
         }
      }
   }

   /**
    * Keys written here are the ones onCreate reads back. The dialog's scroll position is captured
    * only while the track info dialog is showing; otherwise the last stored offset is written by
    * onCreate's default handling of a missing key.
    */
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
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache task, unbinds the player service, unregisters the three
    * receivers and drops cached views so they are looked up again after onStart.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio448642_PlaylistManager.isSavingOrExpanding(this)) {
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
    * Binds to the player with a START intent only when no bind is active or in progress, then
    * registers each receiver that onStop removed, and finally draws the player UI from whatever
    * state is known.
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
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      updatePlayerUi();
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * A primary color of -1 leaves the player bar background unchanged; the accent color goes to
    * applyThemeColors, where -1 means use the theme's color.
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
      return getString(R.string.Audio448642_activity_title);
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

   /**
    * Managed dialogs built once per id. The info dialog keeps its inflated view so
    * updateTrackInfoViews and onSaveInstanceState can reach it, and its OK and cancel handlers
    * clear showingTrackInfo so a later save does not reopen it. Cancelling the progress dialog
    * stops the fetch and removes the dialog.
    */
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
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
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
    * Runs on every showDialog, so the progress dialog is where the fetch for pendingTrackInfoItem
    * actually starts. Live items fetch stream details unless the URL equals lastBadUrl; other
    * items read tags from a bundled asset or from the remote file. With no pending item, the
    * progress dialog is removed.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case DIALOG_TRACK_INFO:
         if (showingTrackInfo) {
            updateTrackInfoViews();
         }
         break;
      case DIALOG_GETTING_TRACK_INFO:
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            if (item.source.isLive()) {
               // Live stream: get info from the stream server
               if (isNewUrl(item.url)) {
                  pendingTrackInfoItem = item;
                  MetadataTask.MetadataTaskCallback callback = new MetadataTask.MetadataTaskCallback() {
                     @Override
                     public void onMetadata(FetchedTrack track) {
                        handleTrackInfo(item, track);
                     }
                  };
                  MetadataTask task = new MetadataTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.url});
               }
               else {
                  // A URL equal to lastBadUrl is not fetched again, and the dialog opens with
                  // only the title and description.
                  handleTrackInfo(item, FetchedTrack.empty());
               }
            }
            else {
               pendingTrackInfoItem = item;
               // The tag callback clears the pending state first, then on the main thread closes
               // the progress dialog and fills the fields; an empty title falls back to the item's
               // title, and the stream details are left empty.
               TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(final String title, final String album,
                                          final String artist, final String year) {
                     clearPendingTrackInfo();
                     if (handler == null) {
                        return;
                     }
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           hideTrackInfoProgress();
                           if (title != null && title.length() > 0) {
                              trackInfoTitle = title;
                           }
                           else {
                              trackInfoTitle = item.title;
                           }
                           trackInfoAlbum = album;
                           trackInfoArtist = artist;
                           trackInfoYear = year;
                           trackInfoShoutcast = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               };
               if (item.isAsset()) {
                  // Read the tags from the bundled asset
                  AssetMetadataTask task = new AssetMetadataTask(callback);
                  trackInfoTask = task;
                  try {
                     String url = item.url;
                     String folder = playlist != null ? playlist.folder : null;
                     // An asset path is the playlist folder, a slash and the item URL when a
                     // non-empty folder exists, otherwise the URL alone; for example folder
                     // "audio" and URL "a.mp3" give "audio/a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e) {
                     // The asset could not be opened, so the fetch is abandoned and the progress
                     // dialog is removed by a posted call instead of from inside the dialog's own
                     // prepare step.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                           }
                        });
                     }
                  }
               }
               else {
                  // Read the tags from the remote file
                  UrlMetadataTask task = new UrlMetadataTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.url});
               }
            }
         }
         else {
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
          break;
      default:
         break;
      }
   }

   /**
    * Fills each section of the info dialog from the trackInfo fields and hides any whose text is
    * empty.
    */
   void updateTrackInfoViews() {
      if (trackInfoView != null) {
         TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (titleView != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() <= 0) {
               title = getString(R.string.track_has_no_title);
            }
            titleView.setText(title);
         }
         View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
         View artistLineView = trackInfoView.findViewById(R.id.artist_line);
         TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
               artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
               artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
               artistTextView.setText(trackInfoArtist);
               artistTextView.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (artistHeadingView != null) {
               artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
               artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
               artistTextView.setVisibility(View.GONE);
            }
         }
         View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
         View albumLineView = trackInfoView.findViewById(R.id.album_line);
         TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
               albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
               albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
               albumTextView.setText(trackInfoAlbum);
               albumTextView.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (albumHeadingView != null) {
               albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
               albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
               albumTextView.setVisibility(View.GONE);
            }
         }
         View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
         View yearLineView = trackInfoView.findViewById(R.id.year_line);
         TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
               yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
               yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
               yearTextView.setText(trackInfoYear);
               yearTextView.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (yearHeadingView != null) {
               yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
               yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
               yearTextView.setVisibility(View.GONE);
            }
         }
         View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastTextView = 
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
               shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
               shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
               shoutcastTextView.setText(trackInfoShoutcast);
               shoutcastTextView.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (shoutcastHeadingView != null) {
               shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
               shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
               shoutcastTextView.setVisibility(View.GONE);
            }
         }
         View descriptionHeadingView = 
            trackInfoView.findViewById(R.id.description_heading);
         View descriptionLineView = 
            trackInfoView.findViewById(R.id.description_line);
         TextView descriptionTextView = 
            (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null 
               && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
               descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
               descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
               descriptionTextView.setText(trackInfoDescription);
               descriptionTextView.setVisibility(View.VISIBLE);
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // Posted so the scroll runs after the new text is laid out, restoring the offset
                  // saved across recreation; it runs only when a description is shown.
                  scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                  });
               }
            }
         }
         else {
            if (descriptionHeadingView != null) {
               descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
               descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
               descriptionTextView.setVisibility(View.GONE);
            }
         }
      }
   }

   // Keeps the new playlist on the track the service is currently playing
   private void acceptPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // When the service is on a different instance of the same playlist, the new playlist's
            // cursor is moved to the track the service is actually playing. The service's own
            // index is used if it points at that track; otherwise the new playlist is searched for
            // the current item, first as an item and then by URL. For example, if the service
            // plays an item at index 4 that sits at index 2 in the new playlist, the new cursor
            // becomes 2; if it is not found, the cursor is left alone.
            Playlist.prepare();
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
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
            // The new playlist takes the service's playback state so rows show the right play
            // status.
            newPlaylist.playbackState = audioService.getState();
         }
         // Every path that reaches here hands the new playlist to the service and resets its
         // start index to zero.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

}
