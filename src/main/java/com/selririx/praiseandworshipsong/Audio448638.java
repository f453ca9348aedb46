/*
 * Shows one playlist of audio tracks in a RecyclerView with player controls below, and sends play,
 * pause, stop, previous and next commands to a bound AudioService as intents, while the service's
 * local broadcasts update the seek bar, title and buttons. The playlist is either built at once
 * from four resource arrays or obtained from Audio448638_PlaylistManager, which loads or expands
 * it in the background and answers with broadcasts handled by PlaylistManagerReceiver; the result
 * replaces the list's playlist and, where it matches, the service's. Shuffle and repeat modes live
 * in shared preferences and are applied to both the local and the service playlist. Each row's
 * context menu offers track info, system sound, share and cache actions, and the sound actions
 * pass the write-settings and storage permission steps before SetRingtoneService starts. Binding
 * and receivers are set up in onStart and undone in onStop.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio448638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Negative positions are ignored. Any other position goes to playTrack, which still starts
	 * nothing unless the adapter has an item at that position and the service reference is set.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the menu group id and the track position in the item id, so
	 * onContextItemSelected can decode both from the chosen MenuItem. An invalid position gets no
	 * entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info and is offered only when the playlist returns an item for
				// this position; a null item gets only the generic header.
				menu.add(6, position,0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasPhoneService counts a missing TelephonyManager as having phone service, so the
			// ringtone entry disappears only on a device reporting PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position,0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position,0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position,0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the action from the group id and the track from the item id. Groups 1 to 4 and 6
	 * come from onCreateItemContextMenu. Groups 11 to 19 are cache and playback actions. Any
	 * other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu. An item id of -1
		// means no track, and that case is left to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
			// Groups 1 to 3 share one path: with the system write-settings permission the sound is
			// set now, otherwise requestWriteSettings stores the request and onActivityResult
			// resumes it with request code 50. A disabled feature does nothing but still returns
			// true below.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettings(1, position);
					break;
				}

				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettings(2, position);
					break;
				}

				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettings(3, position);
					break;
				}

				break;

			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							// The share text falls back to the app name inside
							// R.string.listening_to when buildListeningText gives an empty string,
							// so the chooser never gets an empty message.
							String message = buildListeningText(selectedItem);

							if (message.length() == 0) {
								String title = AppNames.getName(this, artResId);
								message = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						break;
					}
				}

				break;

			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						selectedItem.source.isLive();
						// infoItem must be set before showDialog. onPrepareDialog for
						// DIALOG_TRACK_INFO_PROGRESS reads it to decide which fetch to start,
						// and with a null item it only dismisses the progress dialog.
						infoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;

			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntents with equal intents and request codes are matched by the
						// system and, with flags 0, keep the extras of the first one, so a fixed
						// code could play the wrong track.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;
						Intent service = new Intent("com.selririx.praiseandworshipsong.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", position);
						service.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);

						if (p != null)
							service.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_ID", p.id);

						service.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX", Audio448638_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							service.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", title);

						// The playlist manager's load intent for the saved playlist file is
						// wrapped as a PendingIntent and carried inside the play intent, so the
						// play request holds a way to load this playlist from that file.
						Intent loadIntent = Audio448638_PlaylistManager.createLoadIntent(this, "Audio448638_playlist.json");

						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						service.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);

						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the same URL, the autoplay flag set to true and the play
							// PendingIntent go to AudioCacheService as a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(selectedItem.url, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				break;

			// Group 12 downloads without autoplay. The same checks as group 11 apply: the item
			// must exist, be cacheable and not come from a live source.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadQuiet(selectedItem.url);
						}
						else {
							Intent downloadIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}

						break;
					}
				}

				break;

			case 13:
				// Pause
				if (playlist != null && cacheService != null) {
					// Cancelling a download needs the cache service bound; unlike the download and
					// delete groups there is no intent route, so with no cache service this choice
					// does nothing.
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
						break;
					}
				}

				break;

			// Groups 14 and 15 both play the chosen track through playTrack, exactly as a plain
			// row click does.
			case 14:
			case 15:
				// Play
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

					// Pause and stop act only when the service holds this same playlist and the
					// chosen row is its current track; in any other case the choice is consumed
					// with no effect.
					if (isPlayingThisPlaylist && playlist.isCurrentTrack(position)) {
						// startIndex is reset and autoplay switched off before each command, the
						// same pattern used by playTrack and the play button before starting the
						// service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						break;
					}
				}

				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlayingThisPlaylist && playlist.isCurrentTrack(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						break;
					}
				}

				break;

			case 18:
				// Replay
				if (audioService != null && playlist != null) {
					boolean replayed = false;
					boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

					// Replaying the service's current track seeks it to 0 and, with a cache
					// service, zeroes that track's stored progress; for any other track only the
					// stored progress is zeroed, which needs the cache service. The list is
					// redrawn only when something was reset.
					if (isPlayingThisPlaylist && playlist.isCurrentTrack(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						if (audioService != null)
							audioService.seekTo(0);

						if (cacheService != null) {
							String itemId = playlist.getTrackUrl(position);
							cacheService.setProgress(itemId, 0);
						}

						replayed = true;
					}
					else if (cacheService != null) {
						String itemId = playlist.getTrackUrl(position);
						cacheService.setProgress(itemId, 0);
						replayed = true;
					}

					if (replayed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
					}

					break;
				}

				break;

			// Group 19 deletes the cached copy of the track, directly through the bound cache
			// service or through a DELETE intent carrying the item's URL.
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(selectedItem.url);
						}
						else {
							Intent deleteIntent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", selectedItem.url);
							startService(deleteIntent);
						}

						break;
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Every group handled above returns true, including those whose checks left it doing
			// nothing; unknown groups and item id -1 go to the superclass instead.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" argument.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private static boolean enabled = true;

	/**
	 * The parent navigation candidates come from the activity_000_classes string array in the
	 * resources.
	 */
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448638_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the "listening to" share text for one item. The title comes first, then any artist,
	 * album and year in parentheses, then the URI if the item's URL may be shared. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title,
	 * only the URI is used. A non-empty result is passed through R.string.listening_to; with neither
	 * title nor URI the result is empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;

				// Worked example: no artist, album "B" and year "1999" give "Song (B, 1999)"; only
				// a year gives "Song (1999)"; with all three empty no parentheses are added.
				if (artistPresent || albumPresent || yearPresent) {
					title += " (";

					if (artistPresent) {
						title += artist;

						if (albumPresent)
							title += ", " + album;

						if (yearPresent)
							title += ", " + year;
					}
					else if (albumPresent) {
						title += album;

						if (yearPresent)
							title += ", " + year;
					}
					else if (yearPresent) {
						title += year;
					}

					title += ")";
				}

				// For a remote item the URL follows after one space, so "Song (A)" becomes "Song
				// (A) " followed by the item's URL.
				if (audioItem.isRemote()) {
					if (title.length() > 0)
						title += " ";

					title += audioItem.url;
				}

				text = title;
			}
			else {
				// This branch does not ask isRemote, so an item with no title is shared by its URL
				// whether it is remote or not; an empty URL leaves the text empty.
				String uri = audioItem.url;

				if (uri != null && uri.length() > 0)
					text = audioItem.url;
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Sets the item at trackIndex as a system sound. requestCode 1, 2 or 3 comes from the context
	 * menu group and maps to the ringtone, notification or alarm type of RingtoneManager. The
	 * pending fields are stored first because the permission dialog and the permission callback
	 * finish this work later.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is checked here in addition to the write-settings check made by
		// the caller; SetRingtoneService is started only when both are granted.
		boolean permissionGranted = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!permissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingRequestCode (1, 2 or 3) doubles as the
								// permission request code, so onRequestPermissionsResult can map
								// it back to the ringtone, notification or alarm type.
								ActivityCompat.requestPermissions(Audio448638.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Treat a cancelled dialog like tapping negative
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// Without a rationale the system permission dialog is asked for at once; its
				// answer arrives in onRequestPermissionsResult, which reads the pendingTrackIndex
				// stored above.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission is granted
			switch (requestCode) {
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// We're done
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the context menu group (1, 2 or 3), which maps to the ringtone,
		// notification or alarm type. The pending track index is cleared after every result,
		// including a refusal and codes handled by the superclass.
		switch (requestCode) {
			// If request is cancelled, the result arrays are empty.
			case 1: {
				// One permission was requested, so only the first result is checked; an empty
				// array, as after a cancelled request, counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// We're done
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The sound change waiting on a permission or on the write-settings screen: request code 1, 2
	 * or 3 and the track position, with -1 meaning none. Every path that sets or clears one of
	 * them does the same to the other.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
	 * and it is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	private CacheController pendingLoader;
	/**
	 * Name of the saved playlist used by load and save; expandPlaylist and the download action use
	 * the same literal name.
	 */
	private static final String PLAYLIST_FILENAME = "Audio448638_playlist.json";
	/**
	 * Cache file the cache service switches to as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The context menu shows the progress dialog, which then leads to DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog shown while track info is fetched; cancelling it
	 * cancels infoTask and removes the dialog.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Builds the controls and list, restores track-info and status fields from the bundle, then
	 * obtains a playlist. An expandable playlist is requested from the playlist manager, which
	 * replies later by broadcast; a fixed one is built here from the four resource arrays.
	 * broadcastManager must be set before onStart registers the receivers.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448638_activity_title);

		// Set while track info is being restored; the saved playlist is then loaded regardless of age
		boolean loadPlaylistSilently = false;

		// The music controls are inflated from a ViewStub; when inflation returns nothing the stub
		// is hidden so the empty area takes no space.
		ViewStub bottomAreaStub = (ViewStub)findViewById(R.id.music_controls);

		if (bottomAreaStub != null) {
			bottomAreaStub.setLayoutResource(R.layout.music_controls);
			// Keeps the inflated layout's own id instead of giving it the stub's id.
			bottomAreaStub.setInflatedId(View.NO_ID);

			if (bottomAreaStub.inflate() == null)
				bottomAreaStub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need this activity as their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		// R.id.recycler must exist in audio_main, because recyclerView is used here and in many
		// handlers without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// artResId starts at -1 and is filled once with the app name resource, which the share
		// fallbacks pass to AppNames.getName.
		if (artResId == -1)
			artResId = AppNames.getNameResId(this);

		// On recreation the track-info fields, status text and menu flags come back under the keys
		// written in onSaveInstanceState; an open info dialog or a restored infoItem makes the
		// playlist load below ignore the saved file's age.
		if (bundle != null) {
			loadPlaylistSilently = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loadPlaylistSilently;

			lastBadUrl = bundle.getString("LastBad7Html");
			infoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

			if (infoItem != null)
				loadPlaylistSilently = true;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");

			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// autoPlayTrack comes from the launching intent only on first creation, so a recreated
		// activity does not start the same track again; it is consumed later in onServiceConnected
		// or refreshList.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or expand the playlist unless the playlist manager is already busy

		pendingPlaylistRefresh = false;
		// Four parallel resource arrays describe the tracks; expandPlaylist passes the same four
		// ids to the playlist manager.
		final int FILES_RES_ID = R.array.Audio448638_track_files;
		final int TITLES_RES_ID = R.array.Audio448638_track_titles;
		final int DESCRIPTIONS_RES_ID = R.array.Audio448638_track_descriptions;
		final int TRACK_TYPES_RES_ID = R.array.Audio448638_track_types;

		if (Audio448638_PlaylistManager.isLoading(this) == false) {
			// isExpandable decides, from the track types and files, whether the playlist must be
			// built by the playlist manager in the background or can be built right here.
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Worked example: a fresh start with no info dialog gives fromHistory true and a
				// maximum age of DAY_IN_MILLIS, 86,400,000 ms; with the dialog showing or infoItem
				// restored the age passed is 0.
				boolean fromHistory = !showingTrackInfo && loadPlaylistSilently == false;
				// A day is the largest age a saved playlist may have when loaded here.
				loadPlaylist(fromHistory ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Uses the same name, source, modes and id values as expandPlaylist, with the
				// tracks read directly from the resource arrays; refreshList then shows it at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio448638/playlist_874762_495624_448638";
				Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();

				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// Restore the 'expandable' flag
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

			// Show progress while the playlist is being expanded
			if (Audio448638_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// While this screen is showing, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyThemeColors derive the active color from the toolbar theme until a
		// toolbar swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Inflates the list menu, then removes share or refresh where they do not apply. refreshItem
	 * is kept only while the refresh action is needed, and a refresh animation requested before
	 * the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
		        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		        if (shareMenuItem != null) {
			        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		}
		else {
			menu.removeItem(R.id.share);
		}

	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);

		    if (startProgressWhenReady)
		    	startRefreshAnimation();
	    }
	    else {
	    	refreshItem = null;
			menu.removeItem(R.id.refresh);
	    }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items left with handled false are also passed to the superclass, whose result is returned.
	 * The shuffle items always do this after changing the mode, and the repeat items only when
	 * there is no playlist.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;

		// This item always reports that there is no current track; it never scrolls the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

        // savePlaylistState stores the scroll position first; expandPlaylist then rebuilds the
        // tracks and starts the refresh animation, which the PLAYLIST_EXPANDED or expanding-error
        // broadcast stops.
        case R.id.refresh:
        	// Refresh the tracks in the background
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

	    case R.id.stop:
	    	if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
	    	}

	    	break;

        case R.id.share:
	        String message;
        	String listeningToText = "";

        	// With the service holding a track, its title (unless it is the no_track text) and,
        	// for a remote item, its URL form the message; otherwise the playlist's current item
        	// goes through buildListeningText; with neither, the app name is used.
        	if (audioService != null && audioService.hasTrack()) {
		        String trackName = audioService.getTrackTitle();
		        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
		        	listeningToText = getString(R.string.listening_to, trackName);

		        AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (listeningToText.length() > 0)
							listeningToText += " ";

						listeningToText += audioItem.url;
					}
				}
	        }
        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		listeningToText = buildListeningText(playlist.getCurrentItem());
	        }

        	message = listeningToText;

            if (message.length() == 0) {
	            String title = AppNames.getName(this, artResId);
	            message = getString(R.string.listening_to, title);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            break;

        default:
			handled = false;
			break;
       }

		if (handled == false) {
	        if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared, so the checks follow changes made with the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
        	SubMenu submenu = menuItem.getSubMenu();

        	if (submenu != null) {
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		int checkedId;

        		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        			checkedId = R.id.shuffle_mode_off;
        		else
        			checkedId = R.id.shuffle_mode_on;

                menuItem = submenu.findItem(checkedId);

                if (menuItem != null)
                	menuItem.setChecked(true);
        	}
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
        	SubMenu submenu = menuItem.getSubMenu();

        	if (submenu != null) {
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		// OFF is checked for any repeat mode not matched below.
        		int checkedId = R.id.repeat_mode_off;

        		switch (repeatMode) {
        		case ONE_TRACK:
        			checkedId = R.id.repeat_mode_single;
        			break;

        		case ALL_TRACKS:
        			checkedId = R.id.repeat_mode_all;
        			break;

        		case OFF:
        		default:
        			break;
        		}

                menuItem = submenu.findItem(checkedId);

                if (menuItem != null)
                	menuItem.setChecked(true);
        	}
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels a running metadata fetch, drops the info item, stops the blink timer and clears the
	 * service reference before the superclass tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		infoItem = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * On return with an expandable playlist, the manager's status picks the step: EXPANDED expands
	 * again, SAVED loads the file if it is at most a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio448638_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds AudioService once, with bindingPending preventing a second bind while one is in
	 * progress, and registers each of the three local receivers only if it is not yet registered;
	 * onStop undoes both. refreshPlayerUi shows the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindingPending == false) {
			bindingPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel in the bind intent.
			Intent intent = new Intent("com.selririx.praiseandworshipsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set receivers for state changed and track changed messages

		IntentFilter intentFilter;

		if (audioReceiver == null) {
			// Local broadcasts are matched by action, so these strings must equal those the audio
			// service sends.
			intentFilter = new IntentFilter("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds and unregisters what onStart set up, and clears titleView and seekBar so they are
	 * looked up again on the next refresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Audio448638_PlaylistManager.isSaving(this) == false)
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindingPending is included because bindService registers the connection at once;
		// unbinding only after onServiceConnected would leave a bind made while connecting in
		// place.
		if (serviceBound || bindingPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}

		// Remove receivers for state changed and track changed messages

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		stopRefreshAnimation();
	}

	/**
	 * Saves the fields onCreate reads back under the same keys. The scroll position is taken from
	 * the live dialog view only while the info dialog is showing; otherwise the last stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (infoItem != null)
			outState.putParcelable("GettingTrackInfo", infoItem);

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// After a delayed ad load signal, ads are loaded again into the same content ad container
		// as in onCreate.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause, so refreshList can scroll
		// back to the position later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission is now granted and a request is pending, setSoundWithPermission resumes it, which
	 * may still ask for storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Restart set sound procedure
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service only while
	 * its reference is set; previous and next go to the service only while it holds this playlist,
	 * and otherwise move this playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play) {
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
	    	}
		}
		else if (id == R.id.pause) {
	    	if (audioService != null) {
	    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
	    	}
		}
		else if (id == R.id.stop) {
	    	if (audioService != null) {
	    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
	    	}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (playlist != null) {
					// If the playlist is currently playing, the service will handle prev/next;
					// otherwise we must handle it here
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (playlist != null) {
					// If the playlist is currently playing, the service will handle prev/next;
					// otherwise we must handle it here
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
			// with its toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

        	// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
        	// each new mode.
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
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE for getShuffleMode, and shows message when it is
	 * not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from this
				// playlist's, so the same object just shuffled above is not shuffled twice; with
				// no local playlist it is always shuffled.
				boolean needsShuffle = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;

				if (needsShuffle)
					currentPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// commit writes synchronously, so the stored mode is already readable by
				// getShuffleMode when this method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, updates the icon, and stores the
	 * mode name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon tinted inactiveColor; SHUFFLE keeps the current
	 * drawable and tints it activeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

	    	switch (shuffleMode) {
	    	case SEQUENTIAL:
	    		Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	    		button.setImageDrawable(shuffleIcon);
	    		color = inactiveColor;
	    		break;

	    	case SHUFFLE:
	    		color = activeColor;
	    		break;

	    	default:
	    		shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	    		button.setImageDrawable(shuffleIcon);
	    		color = inactiveColor;
	    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    		return;
	    	}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
	 * the plain icon active. In ALL_TRACKS the colorPrimary filter is replaced by the SRC_IN
	 * filter set after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;

        	switch (repeatMode) {
        	case OFF:
        		Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
        		imageView.setImageDrawable(repeatIcon);
        		color = inactiveColor;
        		break;

        	case ONE_TRACK:
        		repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
        		imageView.setImageDrawable(repeatIcon);
        		color = activeColor;
        		break;

        	case ALL_TRACKS:
        		repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
    	        imageView.setImageDrawable(repeatIcon);
    	        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		color = activeColor;
        		break;

        	default:
        		repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
        		imageView.setImageDrawable(repeatIcon);
        		color = inactiveColor;
        		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        		return;
        	}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause when playing is true and the service holds
	 * this playlist, play in every other case. Missing button fields are looked up again first.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaylistIsActive = playing ? isPlayingThisPlaylist() : false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (thisPlaylistIsActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (thisPlaylistIsActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the bound service holds a playlist that isSamePlaylist matches, whatever its
	 * playback state; false with no service or no local playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, then reconciles
	 * playlists: a service with no or an empty playlist receives this one, and a service with the
	 * same playlist lends its instance to this activity and the adapter. A pending autoplay track
	 * or playlist refresh then starts playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder; the checks below still allow audioService to be
			// null afterwards.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(p)) {
					// Adopting the service's instance means shuffle order, current index and state
					// changed by the service show in this list without copying.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					PlaylistAdapter listAdapter = adapter != null ? (PlaylistAdapter)adapter : null;

					if (listAdapter != null)
						listAdapter.setPlaylist(p);
				}

				// autoPlayTrack is consumed once and set back to -1; it takes priority over a
				// pending refresh, which it also clears.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				}
				else if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The playlist goes to the manager through its static setLoadedPlaylist, not in the intent,
	 * which carries only the file name; the manager replies with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.SAVE", null, this, Audio448638_PlaylistManager.class);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio448638_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist built with this screen's name, source, modes and id but without
	 * tracks, then asks it to fill it from the four resource arrays and save it to the playlist
	 * file. PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final String EXPANDED_FILENAME = "Audio448638_playlist.json";
		final int FILES_RES_ID = R.array.Audio448638_track_files;
		final int TITLES_RES_ID = R.array.Audio448638_track_titles;
		final int DESCRIPTIONS_RES_ID = R.array.Audio448638_track_descriptions;
		final int TRACK_TYPES_RES_ID = R.array.Audio448638_track_types;

		Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448638_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio448638/playlist_874762_495624_448638";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Playlist p = builder.build();
		Audio448638_PlaylistManager.setLoadedPlaylist(p);

		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", EXPANDED_FILENAME);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * refreshAge is the largest age in milliseconds the saved file may have. The manager answers
	 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long refreshAge) {
		// Ask the playlist manager to load the saved playlist
		Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.LOAD", null, this, Audio448638_PlaylistManager.class);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAge);
		startService(intent);
	}

	/**
	 * Moves the playlist's current index, then starts playback only when the adapter has an item
	 * at index and the service reference is set; the index travels in the PLAY intent. If the bind
	 * was lost while the reference survived, it binds again with the same intent.
	 */
	private void playTrack(int index) {
		// Play the file at the indicated index

		if (playlist != null)
			playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter listAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
		AudioItem audioItem = listAdapter != null ? (AudioItem)listAdapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes refreshPlayerUi take the title from the service again,
			// since it does so whenever titleView is null.
			titleView = null;

			if (serviceBound)
				refreshPlayerUi();
			else {
				bindingPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Names the ringtone, notification and alarm types, the only values startSetRingtoneService
	 * receives. Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
        // Get the sound type name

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
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}

		return getString(resId);
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. With the service on this
	 * playlist and holding a track, the maximum is the duration and the progress the position,
	 * with -1 shown as 0:00, and the updater is scheduled while playing. Otherwise the controls
	 * are disabled and reset to no_track.
	 */
	private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
	        if (audioService != null && isPlayingThisPlaylist()) {
	        	seekBar.setEnabled(true);

		        if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

			        // The title is taken from the service only when titleView or statusText is
			        // unset or the title still reads no_track, so a status or error message
			        // already shown is kept.
			        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				        setTitleText(audioService.getTrackTitle());

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// If playing, start the seek position updater

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
		        }
		        else {
					seekBar.setProgress(0);
				}

		        // The listener is set on every refresh. Dragging seeks the service only while it
		        // holds this playlist, but the time label follows the thumb either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        	@Override
		        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        		// progress is the value to be set
		        		// fromUser says whether the change is from the user or just being set

		        		if (fromUser && audioService != null) {
		        			if (isPlayingThisPlaylist())
		        				audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
		        		}
		        	}

		        	@Override
		        	public void onStartTrackingTouch(SeekBar seekBar) {
		        		// Do nothing
		        	}

		        	@Override
		        	public void onStopTrackingTouch(SeekBar seekBar) {
		        		// Do nothing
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
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText mirrors the last title set; it is saved with the instance state and compared with
	 * no_track elsewhere. The view is looked up only when the field is null.
	 */
	private void setTitleText(String text) {
		// Set the title to use
        statusText = text;

        if (titleView == null)
 			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
 			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
        if (totalTimeView == null)
 			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed and reschedules itself every 1000 ms while
	 * the service plays; it stops once playback stops, the service is gone, or onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				// If still playing, keep checking
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stopping needs currentTimeView; the label is made visible again because a blink may have
	 * left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view. Before the menu exists it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu checks and which survives recreation in
	 * the saved state.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu isn't ready yet; start once it is
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call or gives the existing one the new playlist, scrolls to
	 * the position saved under listIndex, then consumes a pending autoplay track or pending
	 * refresh. Playback starts only when the service is stopped, or is paused on a different
	 * playlist.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The row layout is specific to this screen; this activity serves as the adapter's
			// click and context-menu listeners.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448638));
		}
		else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else {
				// With no autoplay track and no pending refresh the method returns here, before
				// the flag below is touched.
				if (!pendingPlaylistRefresh)
					return;

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}

			pendingPlaylistRefresh = false;
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.prepare();

				// When the service holds another instance than this activity's playlist, the
				// current track is carried over: the service playlist's own index if it still
				// points at the item being played, else that item is searched in the new list by
				// item and then by URL. For example, index 3 whose item matches is kept as 3.
				if (!currentPlaylist.equals(playlist)) {
					// A different playlist in the service is left alone, and newPlaylist is not
					// handed to the service.
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = currentPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The service's playback state is copied so the rows built from the new instance
				// show the current state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Resolves the stored path through the cache service and checks the file exists; false when
	 * the cache service is not bound or the path is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Handles replies from Audio448638_PlaylistManager. A loaded or expanded playlist is read from
	 * the manager's static slot, takes the stored modes, replaces this activity's playlist and
	 * goes to the service and list; a loaded one is saved back. A failed load falls back to
	 * expanding, and an expanding error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is true when the service holds no playlist or the same one, so the
				// new instance is handed to it as well; actual playback is not required.
				boolean wasPlaying = false;

				if (audioService != null) {
					Playlist p = audioService.getPlaylist();

					if (p == null || p.isSamePlaylist(playlist))
						wasPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio448638_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wereUpdating = false;

				if (audioService != null) {
					Playlist p = audioService.getPlaylist();

					if (p == null || p.isSamePlaylist(playlist))
						wereUpdating = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio448638_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wereUpdating) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws for a status name the enum does not know. Only
					// ERROR_EXPANDING needs a step, because the refresh animation runs while the
					// playlist expands.
					PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(statusName);

					switch (playlistManagerStatus) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	 * Reacts to audio service broadcasts only while the service holds this playlist. State changes
	 * drive buttons, blinking and seek bar; position changes move the seek bar; text changes set
	 * the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.STATE");
				intent.getIntExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state;

                // valueOf throws when the STATE extra is missing or unknown, so the service must
                // send a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(stateExtra);

       	        switch (state) {
       	        // Preparing shows the pause button, stops blinking and resets the position to 0:00
       	        // before playback begins.
       	        case Preparing:
		        	if (audioService != null)
		        		setTitleText(audioService.getTrackTitle());

		        	updatePlayPauseButtons(true);
                    stopBlinking();

		        	if (seekBar != null)
			        	seekBar.setProgress(0);

		        	setCurrentTimeText("0:00");
       	        	break;

       	        // Stopped resets the position and shows play; a title holding a status message
       	        // other than no_track is cleared to an empty string.
       	        case Stopped:
		        	if (seekBar == null)
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);

		        	if (seekBar != null)
	        			seekBar.setProgress(0);

	        		setCurrentTimeText("0:00");
    				updatePlayPauseButtons(false);
	                stopBlinking();

	                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                	setTitleText("");

       	        	break;

       	        // Playing goes through refreshPlayerUi, which sets the duration and schedules the
       	        // progress updater.
       	        case Playing:
		        	refreshPlayerUi();
		        	updatePlayPauseButtons(true);
                    stopBlinking();
       	        	break;

       	        // Paused shows the play button and starts blinking the current time.
       	        case Paused:
    				updatePlayPauseButtons(false);
	                startBlinking();
       	        	break;

       	        default:
       	        	break;
       	        }

                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                	adapter.notifyDataSetChanged();

				return;
			}

			if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");

				// Missing or empty text falls back to no_track.
				if (text != null && text.length() != 0) {
					// Special case - clear text if stopped and there's a status message
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}

				setTitleText(text);
				return;
			}

			if ("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
				return;
			}

			if ("com.selririx.praiseandworshipsong.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");

				if (msg != null)
					setTitleText(msg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs handling here

			if ("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checks: external storage mounted, a valid
	 * index, a source that is not live, and for the ringtone type a device with phone service.
	 * Each failed check shows a toast. The item, the playlist folder and the type travel as
	 * extras.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Set the audio file at the indicated index as the ringtone

		int resId;

		// First we need external storage

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// getSoundTypeName turns the type into the word used in the toast, such as
						// the ringtone string for TYPE_RINGTONE.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone can't be set on a device without phone service
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else {
					resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage is unavailable

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's own preferences,
	 * writing NO_POSITION as 0; refreshList scrolls back to it. The playback state name and
	 * current index are stored too when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the list position and other settings
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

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
	 * Named preferences for the shuffle and repeat modes, separate from the activity preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF as the default when nothing is stored. valueOf throws on an
	 * unknown name rather than returning null, so the fallbacks below apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        // Get the named ordinal element from preferences

		SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
        	String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
        	if (playlist != null)
        		repeatMode = playlist.repeatMode;
        	else if (audioService != null)
        		repeatMode = audioService.getRepeatMode();
        	else
        		repeatMode = Playlist.RepeatMode.OFF;
        }

		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        // Get the named ordinal element from preferences

		SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
        	String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
        	if (playlist != null)
        		shuffleMode = playlist.shuffleMode;
        	else if (audioService != null)
        		shuffleMode = audioService.getShuffleMode();
        	else
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return shuffleMode;
	}

    /**
     * True for any non-null URL that differs from lastBadUrl; a null URL is never new.
     */
    private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queuing behind it.
	 */
	private void showToast(String text) {
        if (text != null && text.length() > 0) {
		    if (toast == null)
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		    if (toast != null) {
			    toast.setText(text);
			    toast.show();
		    }
        }
	}

	/**
	 * Builds the lowercase event name audio_event.
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Both buttons go to one listener, which tells them apart by its button argument; back or a
	 * touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener confirmingListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, confirmingListener)
        	.setNegativeButton(android.R.string.cancel, confirmingListener)
        	.setOnCancelListener(cancelListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

	/**
	 * Before Android M there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package with request code 50, which onActivityResult matches. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.selririx.praiseandworshipsong"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Treat a cancelled dialog like tapping negative
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * An rgb of -1 means no swatch color; any other value colors the controls background. altRgb
	 * goes to applyThemeColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int altRgb) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout bottomArea = (LinearLayout)findViewById(R.id.music_controls);

			if (bottomArea != null)
				bottomArea.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(altRgb);
	}

	/**
	 * activeColor is rgb or, for -1, the contrast of the toolbar theme color; inactiveColor is the
	 * toolbar color blended with activeColor. Without the theme attribute activeColor keeps its
	 * value and inactiveColor equals it. Active tints play, pause, previous, next and the texts;
	 * inactive tints shuffle and repeat.
	 */
	private void applyThemeColors(int rgb) {
		// -1 means: derive the color from the toolbar theme
		if (rgb == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (resId != 0) {
				rgb = ThemeUtils.contrast(ThemeUtils.getThemeColor(this, resId));
				activeColor = rgb;
			}
		}
		else
			activeColor = rgb;

		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (resId != 0)
			inactiveColor = ThemeUtils.blend(ThemeUtils.getThemeColor(this, resId), activeColor);

        ImageView iconView = (ImageView)findViewById(R.id.play);

        if (iconView != null)
        	iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.pause);

        if (iconView != null)
        	iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        	textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        	textView.setTextColor(activeColor);

        iconView = (ImageView)findViewById(R.id.prev);

        if (iconView != null)
        	iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.next);

        if (iconView != null)
        	iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iconView != null)
        	iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.indicator_repeat);

        if (iconView != null)
        	iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        	textView.setTextColor(activeColor);
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background: pins are dropped
	 * when caching is off or the file is gone, downloaded items are pinned or reset to NONE,
	 * queued items start downloading, and the service's current item gets PLAYING, STREAMING or
	 * PAUSED. It returns whether anything changed so onPostExecute redraws.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads it without a check.
		 */
		Audio448638 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean sync = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cachingAllowed = CachePolicy.keepCached();
				boolean waitingAllowed = CachePolicy.downloadQueued();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, rows are compared with AudioItem.empty(); the
					// status update below also requires isPlayingThisPlaylist.
					AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// isCancelled is checked on every step, so the cancel issued in onStop ends
					// the loop early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null)
							continue;

						String itemId = playlistItem.url;
						boolean isActivePlaylistItem = playlistItem.isSameAs(audioItem);

						if (activity.cacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);

							if (cacheItem.pinned) {
								if (!(cachingAllowed && activity.cachedFileExists(cacheItem.filePath))) {
									activity.cacheService.setPinned(itemId, false);
									sync = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// Verify the file still exists

								if (cachingAllowed && activity.cachedFileExists(cacheItem.filePath)) {
									activity.cacheService.setPinned(itemId, true);
								}
								else {
									// The file we downloaded has been deleted
									activity.cacheService.setStatus(itemId, CacheItem.Status.NONE);
								}

								sync = true;
							}

							// Start downloading if there is a queued track

							CacheItem.Status itemStatus = cacheItem.status;

							// Queued items start downloading when the policy allows and the item
							// is cacheable and not live; a row marked PLAYING or STREAMING that is
							// not the service's current item of this playlist is set to STOPPED.
							if (waitingAllowed && itemStatus == CacheItem.Status.QUEUED) {
								if (playlistItem.isCacheable() && !playlistItem.source.isLive())
									activity.cacheService.downloadQuiet(playlistItem.url);
							}
							else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
								&& (!isPlayingThisPlaylist || !isActivePlaylistItem)) {
								// A cached track that is no longer playing
								activity.cacheService.setStatus(itemId, CacheItem.Status.STOPPED);
								sync = true;
							}
						}

						if (isPlayingThisPlaylist && isActivePlaylistItem) {
							CacheItem.Status status;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									status = CacheItem.Status.STREAMING;
								else
									status = CacheItem.Status.PLAYING;
							}
							else if (activity.audioService.isPaused()) {
								status = CacheItem.Status.PAUSED;
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// cache status and does not mark a change.
								continue;
							}

							activity.cacheService.setStatus(itemId, status);
							sync = true;
						}
					}
				}
				else {
					// Without the audio service, only pins and downloaded files are reconciled;
					// queued downloads and playback statuses are left alone.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null)
							continue;

						String itemId = playlistItem.url;

						if (activity.cacheService.hasItem(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);

							if (cacheItem.pinned) {
								if (cachingAllowed && activity.cachedFileExists(cacheItem.filePath))
									continue;

								activity.cacheService.setPinned(itemId, false);
							}
							else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;

								if (cachingAllowed && activity.cachedFileExists(cacheItem.filePath))
									activity.cacheService.setPinned(itemId, true);
								else
									activity.cacheService.setStatus(itemId, CacheItem.Status.NONE);
							}

							sync = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(sync);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean sync = (Boolean)result;

			// A cancelled task does not redraw, and nothing is redrawn when no record changed.
			if (!isCancelled() && sync && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// ==================  Track info support  ==================

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two track-info dialogs; the managed-dialog framework calls onPrepareDialog
		// each time one is shown. Closing the info dialog clears showingTrackInfo so it is not
		// restored after recreation.
		Dialog d = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can reach its
			// views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			d = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
		}

		case DIALOG_TRACK_INFO_PROGRESS: {
			d = new ProgressDialog(this);
			((ProgressDialog)d).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)d).setIndeterminate(true);

			((ProgressDialog)d).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling tears down only while a fetch is running; removeDialog discards
					// the dialog so the next show creates it again.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						infoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});

			break;
		}

		default:
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Do default stuff
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The info dialog is refilled from the trackInfo fields each time it is shown,
			// including after recreation.
			updateTrackInfoViews();

			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// Prepares the progress dialog by starting the right fetch for infoItem. Bundled
			// assets are read from the APK, other non-live URIs go through UrlMetadataTask, and
			// live streams through MetadataTask. With no item, the dialog is removed.
			if (infoItem != null) {
				if (!infoItem.source.isLive()) {
					// The item is held in a final local so the listener keeps it after
					// showTrackInfo clears infoItem.
					final AudioItem currentInfoItem = infoItem;
					infoItem = currentInfoItem;

					// A file has no stream stats; its tags go on the item, which the dialog shows.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							if (tags != null) {
								currentInfoItem.artist = tags.artist;
								currentInfoItem.album = tags.album;
								currentInfoItem.year = tags.year;
							}

							showTrackInfo(currentInfoItem, FetchedTrack.empty());
						}
					};

					// Bundled assets are opened relative to the playlist folder; for example
					// folder "tracks" and url "a.mp3" give "tracks/a.mp3".
					if (currentInfoItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;

						try {
							String uri = currentInfoItem.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with the
							// item's own fields; the post runs it later from the handler's queue.
							e.printStackTrace();
							infoTask = null;
							infoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(currentInfoItem, FetchedTrack.empty());
									}
								});
							}
						}
					}
					else {
						UrlMetadataTask fetchTask = new UrlMetadataTask(listener);
						infoTask = fetchTask;
						fetchTask.execute(new String[] { currentInfoItem.url });
					}
				}
				else {
					if (isNewUrl(infoItem.url)) {
						final AudioItem currentInfoItem = infoItem;
						infoItem = currentInfoItem;

						OnGotMetadataListener listener = new OnGotMetadataListener() {
							@Override
							public void onGotMetadata(FetchedTrack metadata) {
								showTrackInfo(currentInfoItem, metadata);
							}
						};

						// MetadataTask fetches the live URL and hands its FetchedTrack to
						// showTrackInfo, which shows the stream fields.
						MetadataTask metadataTask = new MetadataTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { currentInfoItem.url });
					}
					else {
						// Known bad URL: show what we have without fetching

						showTrackInfo(infoItem, FetchedTrack.empty());
					}
				}
			}
			else {
				// Kill the progress dialog if it is being shown
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}

			break;
		}
	}

	/**
	 * Fills the info layout from the trackInfo fields only while showingTrackInfo is true. Artist,
	 * album, year, stream stats and description each show heading, rule and text only when the
	 * field is non-empty; a missing title shows track_has_no_title.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (textView != null) {
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}

			// Set up the artist text

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Set up the album text

			heading = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Set up the year text

			heading = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Set up the shoutcast metadata text

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null)
					heading.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Set up the description text

			heading = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the text is laid out, restoring the
					// trackInfoScrollY saved with the instance state.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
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
				if (heading != null)
					heading.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the pending fetch, then posts the dialog work to handler, which was created on the
	 * main thread. There it closes the progress dialog, copies the item and any stream metadata
	 * into the trackInfo fields, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final FetchedTrack metadata) {
		clearPendingTrackInfo();

		// Show the track info dialog on the UI thread

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					hideTrackInfoProgress();

					// Rich stream fields are used only for real metadata. An empty result shows
					// just the item title, description and tags.
					if (metadata != null && metadata != FetchedTrack.empty()) {
						// FetchedTrack.empty() is compared by reference, so only that value counts
						// as having no stream metadata.
						String lineend = System.getProperty("line.separator");

						// Worked example: item title "Song" and stream title "Live" give "Song",
						// two line separators, then "Live".
						if (metadata.getTitle().length() > 0)
							trackInfoTitle = trackInfoItem.title + lineend + lineend + metadata.getTitle();
						else
							trackInfoTitle = trackInfoItem.title;

						// A metadata status of 0 reads as offline, any other value as online.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineend +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineend +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineend +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineend +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = trackInfoItem.artist;
					trackInfoAlbum = trackInfoItem.album;
					trackInfoYear = trackInfoItem.year;
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(trackInfoItem.url);
				}
			});
		}
	}

	/**
	 * Drops the references only; the task itself is not cancelled here.
	 */
	void clearPendingTrackInfo() {
		infoTask = null;
		infoItem = null;
	}

	void hideTrackInfoProgress() {
		// Kill the progress dialog if it is being shown
		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	}

	/**
	 * Item whose info is being fetched: set before the progress dialog is shown, saved across
	 * recreation, and cleared when info is shown or the fetch is cancelled.
	 */
	AudioItem infoItem;
	/**
	 * Running fetch, cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * isNewUrl compares against it to skip fetches; volatile makes a write from another thread
	 * visible here.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info dialog is open; saved across recreation so the dialog fields are
	 * restored and the playlist load skips its age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown in the info dialog, filled by showTrackInfo and saved with the instance state so
	 * the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * serviceBound is set in onServiceConnected; bindingPending covers the gap between bindService
	 * and that callback.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Switches for the context menu entries and the share menu item; each starts true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both playlist and service are ready; onCreate clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	private Toast toast = null;
	/**
	 * Toggles the current-time label between visible and invisible on each tick while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * -1 until onCreate fills it with the app name resource.
	 */
	int artResId = -1;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * Default tint before applyThemeColors runs: white with alpha 0xDF, 223 of 255.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Track to play once the service connects or the playlist is shown; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the activity on the main thread, so its posts run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * On connect the cache service switches to the shared cache file and preloads this screen's
	 * cache file; on disconnect the bound flag and pendingLoader are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.switchFile(CACHE_FILENAME);
			cacheService.preload("Audio448638_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
}
