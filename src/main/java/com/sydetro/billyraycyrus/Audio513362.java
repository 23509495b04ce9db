/*
 * An Android screen that lists one playlist's audio tracks and drives playback through
 * AudioService, with play, pause, stop, previous and next buttons, shuffle and repeat toggles, a
 * seek bar, and a per-track context menu for ringtones, sharing, caching and track details.
 * onStart binds the service and registers local broadcast receivers, and onStop unbinds and
 * unregisters them, so service and playlist events reach the UI only between those two calls. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Audio513362_PlaylistManager, whose broadcasts hand it back before it is synced to the service.
 * Shuffle and repeat choices persist in one shared preferences file, and the list scroll position
 * in the activity's own preferences. Track details use two dialogs: id 3 is a progress dialog
 * whose preparation starts a fetch task, and id 2 shows the result.
 */
package com.sydetro.billyraycyrus;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * The same instance serves as click listener for the control buttons and as both TrackListAdapter
 * listeners; refreshPlaylistView passes `this` three times when it creates the adapter, and
 * onClick, onItemClick and onCreateItemContextMenu receive the callbacks.
 */
public class Audio513362 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener {
	/**
	 * Example: title "Song", artist "A" and album "B" give "Song (A, B)". A shareable url is
	 * appended after a space. Without a title only the url is used, and a null item yields the
	 * format with empty text.
	 */
	private String buildListeningText(AudioItem item) {
		// Stays empty for a null item or for an item with neither title nor url, so the result is
		// then the listening_to format with empty text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String composer = item.composer;
				String artist = item.artist;
				String album = item.album;

				boolean composerExists = composer != null && composer.length() > 0;
				boolean artistExists = artist != null && artist.length() > 0;
				boolean albumExists = album != null && album.length() > 0;

				if (composerExists || artistExists || albumExists) {
					title = title + " (";
					// The composer comes first, then the artist, then the album, each joined by ",
					// ". For example, composer "C", artist "A" and no album give "Song (C, A)";
					// only an album "B" gives "Song (B)".
					if (composerExists) {
						title = title + composer;
						if (artistExists) {
							title = title + ", " + artist;
						}
						if (albumExists) {
							title = title + ", " + album;
						}
					} else if (artistExists) {
						title = title + artist;
						if (albumExists) {
							title = title + ", " + album;
						}
					} else if (albumExists) {
						title = title + album;
					}
					title = title + ")";
				}

				// This check only runs when a title exists; an item with a url but no title takes
				// the else branch and shares the bare url.
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}

				text = title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}

		// The result always passes through this format resource, so callers never get the raw text
		// back.
		return getString(R.string.listening_to, text);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio513362_activity_title);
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
		// The class names come from a string array resource rather than from code, so the parent
		// list changes with the resources.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentHelper is static, so every instance of this screen shares one ParentNavigation
		// object.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the same
	 * numbers used as context menu group ids and as permission request codes. The pair is stored
	 * in fields first, because the rationale dialog and onRequestPermissionsResult both run later
	 * and need to know which track and which type were asked for.
	 */
	private void applyWithStoragePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Any code other than 1 to 3 matches no case, so nothing is set but the pending pair
			// is still cleared below.
			switch (requestCode) {
			case 1:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clearing the pending pair after a direct apply keeps onActivityResult and
			// onRequestPermissionsResult from acting on a request that is already done.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would
				// happen if the user denied the request previously, but didn't
				// check the "Don't ask again" checkbox.
				String message = getString(R.string.file_save_permission_request);
				// The dialog listener reads permissionRequestCode from the field rather than the
				// parameter; the two match because the field was set at the top of this method.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. The result of this
									// request is handled in a callback, that is,
									// onRequestPermissionsResult(), below.
									ActivityCompat.requestPermissions(
											Audio513362.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Don't request the permission; forget the
									// pending request.
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Don't request the permission; forget the
								// pending request.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				// Request the permission. The result of this request is handled in
				// a callback, that is, onRequestPermissionsResult(), below.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 belongs to the system write-settings screen opened by
		// requestWriteSettingsAndApply. Returning from it re-checks the permission, and only when
		// it is now granted does the stored request continue into the storage permission step.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Both halves of the pending pair must be set; a pair cleared by a cancelled
				// dialog leaves nothing to resume.
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					applyWithStoragePermission(permissionRequestCode,
							permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}

		// The superclass sees every result, including code 50, after this screen has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Send the back key through to the super class.
		super.onBackPressed();
	}

	/**
	 * Each button maps to one branch by view id. Play, pause and stop send intents to the
	 * service's own action strings, while previous and next either drive the service or, when the
	 * service holds another playlist, only move the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands this screen's playlist to the service before starting it, so pressing
			// play always switches the service to this list, starting at its current index.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// startIndex is reset to 0 wherever a playlist is handed to the service or
					// paused or stopped from this screen.
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the track index extra falls back to 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
					startService(intent);

					String action = getEventAction();
					String label = getActivityTitleForAnalytics();
				}
			} else {
				if (viewId == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (viewId == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					} else {
						// When the service plays this playlist, the service moves to the previous
						// track. Otherwise only the local current index moves back and the list is
						// redrawn, so the highlighted row changes without starting playback.
						if (viewId == R.id.prev) {
							if (isPlayingCurrentPlaylist()) {
								Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.skipToPrevious();

									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (viewId == R.id.next) {
								if (isPlayingCurrentPlaylist()) {
									Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);

										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								// The toggle reads the stored preference, not the playlist field,
								// so it flips whatever mode was last saved; SEQUENTIAL becomes
								// SHUFFLE and any other mode becomes SEQUENTIAL.
								if (viewId == R.id.indicator_shuffle) {
									Playlist.ShuffleMode mode = getShuffleModeSetting();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS
									// and back to OFF. For example, a stored ONE_TRACK becomes
									// ALL_TRACKS and shows the repeating_all_songs toast.
									if (viewId == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatModeSetting();

										switch (mode) {
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
	public void onItemClick(int position) {
		// Negative positions are ignored, so a row click that has no valid adapter position starts
		// nothing.
		if (position < 0)
			return;

		playTrack(position);

		String action = getEventAction();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position;
	 * onContextItemSelected reads both back. No menu is built for a missing playlist or an index
	 * outside it.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info (group 6) is offered only when the row has an item, because the
				// handler needs the item itself to fetch its details.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; notification and alarm entries depend only
			// on their own flags.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position written in onCreateItemContextMenu; -1 means no row and
		// goes straight to the superclass.
		int id = item.getItemId();
		if (id != -1) {
			AudioItem audioItem = null;

			// Each case returns true once its group is recognised, whether or not work was done.
			// Only cases that break, namely a successful group 11 download and groups 14 and 15,
			// reach the shared tail after the switch.
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm share one flow: when system settings can't yet be
			// written, the settings screen is requested first, and onActivityResult later resumes
			// with applyWithStoragePermission using the same code and row.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(1, id);
					} else {
						requestWriteSettingsAndApply(1, id);
					}
					return true;
				}
				return true;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(2, id);
					} else {
						requestWriteSettingsAndApply(2, id);
					}
					return true;
				}
				return true;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(3, id);
					} else {
						requestWriteSettingsAndApply(3, id);
					}
					return true;
				}
				return true;

			// The message comes from buildListeningText, with the app name as fallback, and goes
			// out as a plain text ACTION_SEND chooser target.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String message = buildListeningText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}

				}
				return true;

			// Download and then play. A PendingIntent that plays this row through AudioService is
			// built first and handed to the cache service, which can fire it once the file is
			// ready.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from RequestCodes.next,
							// because Android reuses an existing PendingIntent when the request
							// code and intent match, which would merge requests for different
							// tracks.
							int requestCode = RequestCodes.next();
							String audioTrackTitle = audioItem.title;

							// The play intent carries the row index, the playlist id, the
							// manager's action prefix and the title, so the service can find the
							// track when the intent fires later, even if this screen is gone.
							Intent playIntent = new Intent(
									"com.sydetro.billyraycyrus.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.sydetro.billyraycyrus.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra(
									"com.sydetro.billyraycyrus.extra.PLAYLIST_MANAGER_PREFIX",
									Audio513362_PlaylistManager.getActionPrefix());

							if (audioTrackTitle != null
									&& audioTrackTitle.isEmpty() == false) {
								playIntent.putExtra("com.sydetro.billyraycyrus.extra.TITLE",
										audioTrackTitle);
							}

							// A second PendingIntent that loads the saved playlist JSON travels
							// inside the play intent, letting the service reload the playlist
							// before playing.
							Intent loadIntent = Audio513362_PlaylistManager.createLoadIntent(
									this, "Audio513362_playlist.json");
							playIntent.putExtra(
									"com.sydetro.billyraycyrus.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes
											.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent
									.getService(this, requestCode, playIntent,
											0);
							if (pendingIntent != null) {
								// When the cache service is bound it is called directly; otherwise
								// an explicit DOWNLOAD intent starts AudioCacheService with the
								// url, the autoplay flag and the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true,
											pendingIntent);
								} else {
									Intent intent = new Intent(
											"com.sydetro.billyraycyrus.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.sydetro.billyraycyrus.extra.FROM_URI",
											audioItem.url);
									intent.putExtra(
											"com.sydetro.billyraycyrus.extra.AUTOPLAY", true);
									intent.putExtra(
											"com.sydetro.billyraycyrus.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							// Live streams and items that aren't cacheable skip the download and
							// return true below without reaching this break.
							break;
						}
					}
				}
				return true;

			// Same eligibility rule as group 11, but the download has no autoplay and no
			// PendingIntent.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.url);
							} else {
								Intent intent = new Intent(
										"com.sydetro.billyraycyrus.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.sydetro.billyraycyrus.extra.FROM_URI",
										audioItem.url);
								intent.putExtra(
										"com.sydetro.billyraycyrus.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				return true;

			// Cancelling needs a bound cache service; there is no intent fallback here, so without
			// the binding the menu choice does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				return true;

			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(id);
				break;

			// Pause here and stop (17) act only when the row is the current track of the playlist
			// the service holds. The start index and auto-play flag are reset first.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSelectedPlaylist = (playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(id));
						if (isSelectedPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				return true;

			case 17:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSelectedPlaylist = (playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(id));
						if (isSelectedPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				return true;

			// Rewind. When the row is the service's current track, the service seeks to 0 and the
			// cached position is reset; for any other row only the cached position is reset, which
			// needs a bound cache service.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSelectedPlaylist = (playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(id));
						boolean done = false;

						if (isSelectedPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition( playlist.getUrl(id), 0);
							}
							done = true;
						} else {
							if (cacheService != null) {
								cacheService
										.setPlaybackPosition(playlist.getUrl(id), 0);
								done = true;
							}
						}

						// The list is redrawn only when a position was actually reset, so the row
						// can show its new progress.
						if (done) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return true;
						}

					}
				}
				return true;

			// Deleting goes through the bound cache service when present, otherwise through an
			// explicit DELETE intent carrying the item's url.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent(
									"com.sydetro.billyraycyrus.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.sydetro.billyraycyrus.extra.FROM_URI",
									audioItem.url);
							startService(intent);
						}
						return true;
					}
				}
				return true;

			// The item is parked in pendingTrackInfoItem and progress dialog 3 is shown;
			// onPrepareDialog for id 3 then starts the fetch for that item.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}

			// Reached only by cases that break out of the switch, which then report the item as
			// handled.
			String action = getEventAction();
			String label = getActivityTitleForAnalytics();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is kept in a field because onStart registers and onStop unregisters three
		// receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title.
		this.setToolbarTitle(R.string.Audio513362_activity_title);

		// The media controls will be included only if the view stub for it
		// wasn't replaced already.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout instead of
			// taking one from the stub. After inflation the stub is no longer found, so this runs
			// once per view hierarchy.
			viewStub.setInflatedId(View.NO_ID);
			View mediaControlsLayout = viewStub.inflate();
			if (mediaControlsLayout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons switches
		// their visibility on every state change.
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

		// Later methods call recyclerView.getAdapter() directly, so the layout set by
		// setContentView must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme colour as unset; the field's initial value is -1, so this runs on
		// each creation.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;

		// The keys read here match those written in onSaveInstanceState, restoring the track info
		// dialog, the status text and the refresh flags after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical in onSaveInstanceState or the value is
			// lost across recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// The item is saved only while a fetch is pending, so its presence means a fetch was
			// running when the old instance went away.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text also writes it into the title view at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request; refreshPlaylistView and the service connection treat
			// any index of 0 or more as a track to start.
			int defaultTrackIndex = -1;
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", defaultTrackIndex);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is off on every creation; only the AutoPlayTrack extra can
		// trigger playback from here.
		autoPlayPending = false;

		// When the playlist manager isn't loading, the playlist is either loaded (expandable) or
		// built right away from the resource arrays. When it is loading, its broadcasts deliver the
		// playlist, so only the flags and the spinner are restored here.
		if (Audio513362_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// The boolean returned from the track types and files arrays selects the path: true
			// sends a load request to the manager, false builds the playlist right here.
			playlistExpandable = Playlist.loadFromResources(this,
					R.array.Audio513362_track_types,
					R.array.Audio513362_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Restored track info state switches the request from a one-day age limit to 0, as
				// the comment below describes.
				boolean fresh = false;
				if (showingTrackInfo || gettingTrackInfo) {
					fresh = false;
				} else {
					fresh = true;
				}

				// A one-day limit. When the restored state shows track info was visible or being
				// fetched, 0 is passed instead.
				long maxAge = fresh ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// The expander builds the playlist synchronously from the four resource arrays
				// under the asset folder, using the stored shuffle and repeat modes and this class
				// name as the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio513362/playlist_952380_679314_513362";
				expander = expander.withResources(this,
						R.array.Audio513362_track_files,
						R.array.Audio513362_track_titles,
						R.array.Audio513362_track_descriptions,
						R.array.Audio513362_track_types);

				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleModeSetting();
				expander.repeatMode = getRepeatModeSetting();
				expander.id = this.getClass().getName();
				playlist = expander.build();

				// No manager broadcast follows this path, so the list must be drawn here.
				refreshPlaylistView();

			}
		} else {
			// A recreated activity already restored both flags from the bundle; only a fresh start
			// computes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.loadFromResources(this,
						R.array.Audio513362_track_types,
						R.array.Audio513362_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner runs only while the manager expands, not while it merely loads.
			boolean refresh = Audio513362_PlaylistManager.isExpanding(this);
			if (refresh) {
				startRefreshAnimation();
			}
		}

		// Volume controls should be used for media playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, mainLayout);

		// The display rotation at creation time is kept in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a real colour.
		applyThemeColors(-1);

	}

	/**
	 * Dialog 3 is the fetch progress dialog and dialog 2 the track info dialog; both are created
	 * once by the framework and refilled in onPrepareDialog before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch, forgets the pending item and removes
			// the dialog, so the next showDialog(3) creates and prepares it again. With no task
			// running, back-cancel does nothing here.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			return progress;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill in its fields
			// and onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			// OK and cancel both clear showingTrackInfo, so a closed dialog isn't brought back
			// after recreation.
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed (progressPending) is started now that refreshMenuItem is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// false is passed to the superclass's three-argument overload as its showAsActions
		// argument.
		final boolean showAsActions = false;
		return super.onCreateOptionsMenu(inflater, menu, showAsActions);
	}

	/**
	 * The banner is shown again once the delayed ad load arrives.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Call the inherited method.
		super.onDelayedAdLoad();

		LinearLayout mainLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, mainLayout);
	}

	/**
	 * A running fetch is cancelled so its listener doesn't post dialogs to a dead screen.
	 * Unbinding happens in onStop; here only the service reference is dropped.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * isHandled decides the return value: true stops here, false passes the item to the superclass
	 * and returns its answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			isHandled = true;
			break;

		// The shuffle choices leave isHandled false, so the item is also passed to
		// super.onOptionsItemSelected after the mode changes.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The repeat choices act, and count as handled, only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		// This choice only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast
					.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
			isHandled = true;
			break;

		// The scroll position is saved first, then the manager is asked to rebuild the playlist;
		// the result arrives as PLAYLIST_EXPANDED.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			String action = getEventAction();
			String label = getActivityTitleForAnalytics();
			isHandled = true;
			break;

		// Prefers the service's now-playing text while the service has a track, skipping the
		// no_track placeholder, then appends the item's shareable url. Falls back to the local
		// current item, then to the app name.
		case R.id.share:
			AudioItem audioItem = null;
			String audioTrackTitle = "";

			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				audioTrackTitle = audioService.getTrackTitle();
				if (audioTrackTitle != null && audioTrackTitle.length() > 0) {
					if (!audioTrackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								audioTrackTitle);
					}
				}

				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl() == true) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + audioItem.url;
				}
			} else {
				// Without a service track the local current item is used, and only when the
				// playlist has a current index other than -1.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					message = buildListeningText(audioItem);
				}
			}

			// Reached when the service title is the no_track placeholder and the item has no url,
			// or when neither the service nor the playlist offers a track.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(
						this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(intent);
			isHandled = true;
			break;
		}

		if (isHandled == false) {
			boolean superHandled = super.onOptionsItemSelected(item);
			if (superHandled) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The list position and playlist state are saved on every pause so refreshPlaylistView can
	 * restore the scroll when the screen is built again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		// retainingInstance is set only in onRetainCustomNonConfigurationInstance and cleared
		// here, so it is true from a retain call until the next pause.
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch that will later
	 * fill those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					text.setText(((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream stats, description) follows
				// the same rule: with text, its heading, divider line and text are shown; with
				// null or empty text, all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted rather than applied at once, because the
						// description has to be laid out before a restored offset such as
						// trackInfoScrollY of 400 can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;

			// A null item happens when the dialog is restored without a saved pending item; the
			// branch below then removes the dialog with an internal error toast.
			if (item != null) {
				if (item.type.isLiveStream()) {

					// A live stream is fetched only when its url differs from lastBadHtml;
					// otherwise empty details are shown at once.
					if (isNewHtml(item.url)) {
						pendingTrackInfoItem = item;

						// The listener compares identity with pendingTrackInfoItem. When the
						// dialog was cancelled, or another item replaced this one, the result is
						// dropped and only the progress dialog is removed.
						AudioTrackDetailsListener listener = new AudioTrackDetailsListener() {

							@Override
							public void onAudioTrackDetails(
									String url, TrackDetails details, boolean fromUrl) {
								if (item == pendingTrackInfoItem) {
									showTrackInfo(item, details);
								} else {
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						// The task is stored in trackInfoTask before it starts, so a dialog cancel
						// or onDestroy can cancel it.
						ShoutcastFetchTask trackInfoFetchTask = new ShoutcastFetchTask(
								listener);
						trackInfoTask = trackInfoFetchTask;
						trackInfoFetchTask.execute(item.url);
					} else {
						showTrackInfo(item, TrackDetails.empty());
					}
				} else {

					pendingTrackInfoItem = item;
					// Asset items are opened through the AssetManager; other non-stream items are
					// read by url.
					if (item.isAsset()) {

						AudioTrackDetailsListener listener = new AudioTrackDetailsListener() {

							@Override
							public void onAudioTrackDetails(
									String url, TrackDetails details, boolean fromUrl) {
								if (item == pendingTrackInfoItem) {
									showTrackInfo(item, details);
								} else {
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						AssetFetchTask assetTask = new AssetFetchTask(
								listener);
						trackInfoTask = assetTask;
						try {
							String filePath = item.url;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "a" and url "b.mp3" give "a/b.mp3". A dialog restored
							// while the playlist still loads takes the folder every playlist here has.
							String basePath = playlist != null ? playlist.folder
									: "Audio513362/playlist_952380_679314_513362";
							if (basePath != null && !"".equals(basePath)) {
								filePath = basePath + "/" + filePath;
							}
							AssetManager manager = getAssets();
							// openFd throws IOException when the asset doesn't exist or is stored
							// compressed; the catch then clears the fetch state and reports the
							// failure.
							AssetFileDescriptor afd = manager.openFd(filePath);

							assetTask.execute(afd);
						} catch (IOException e) {
							// The failure path clears the task and pending item first so a late
							// callback can't show details, then posts the dialog removal and the
							// error toast.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										String message = getString(R.string.error_unable_to_fetch_track_info);
										Toast.makeText(Audio513362.this, message,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						AudioTrackDetailsListener listener = new AudioTrackDetailsListener() {

							@Override
							public void onAudioTrackDetails(
									String url, TrackDetails details, boolean fromUrl) {
								if (item == pendingTrackInfoItem) {
									// Content streams pass null details to showTrackInfo, so only
									// the item's own title and description are shown, whatever the
									// task delivered.
									showTrackInfo(item, null);
								} else {
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						ContentStreamFetchTask trackInfoFetchTask = new ContentStreamFetchTask(
								listener);
						trackInfoTask = trackInfoFetchTask;
						trackInfoFetchTask.execute(item.url);
					}
				}
			} else {
				// Removal is posted instead of done inline, so the dialog being prepared is
				// removed after this preparation call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							String message = getString(R.string.internal_error);
							Toast
									.makeText(Audio513362.this, message,
											Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

	}

	/**
	 * The radio item matching each stored preference is checked just before the menu opens, so the
	 * submenus always mirror the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		int resId;

		if (menuItem != null) {
			submenu = menuItem.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleModeSetting();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}

				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatModeSetting();

				// OFF is preset so the variable has a value before the switch; the switch then
				// sets the item for each of the three modes.
				resId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}

				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The codes match the ones passed to requestPermissions in applyWithStoragePermission. A
		// grant applies the stored track; a denial or an empty result array does nothing.
		switch (requestCode) {
		case 1:
			// If such a request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If such a request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If such a request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending pair is cleared for every result, including codes passed to the superclass,
		// so a stale request can't be resumed later.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed on restart: an EXPANDED status starts a new
		// expansion, SAVED reloads with a one-day limit, and any other status leaves the playlist
		// alone.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio513362_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {

					long maxAge = DateUtils.DAY_IN_MILLIS;

					loadPlaylistWithMaxAge(maxAge);
				}
			}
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState. This bundle will be
		// passed to onCreate if the process is killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only while a fetch is running, which onCreate relies on to
		// detect an interrupted fetch.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView
					.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStartRequested blocks a second bind between bindService and the connection
		// callback; onStop resets both flags after unbinding.
		if (!serviceBound && !serviceStartRequested) {
			// Start the service if it's not already started.
			serviceStartRequested = true;
			Intent intent = new Intent("com.sydetro.billyraycyrus.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START intent's extras reach it
			// through the binding, and onServiceConnected finishes the setup.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so start and stop always pair.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydetro.billyraycyrus.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sydetro.billyraycyrus.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sydetro.billyraycyrus.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sydetro.billyraycyrus.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sydetro.billyraycyrus.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}

		// The ringtone receiver listens for the RINGTONE_SET and ERROR broadcasts of
		// SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sydetro.billyraycyrus.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here,
		// including those for requests sent from onCreate before this registration.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start the service isn't bound yet, so this draws the idle state;
		// onServiceConnected draws it again once the binding arrives.
		updatePlayerUi();
	}

	/**
	 * onStop mirrors onStart: the playlist is saved, background work cancelled, the service
	 * unbound and every receiver unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager already saves or expands, so two writes to the same
		// file don't overlap.
		if (playlistExpandable) {
			if (!Audio513362_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next lookup find them fresh; a null trackTitleView
		// also lets updatePlayerUi replace the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Called when the toolbar colours are known.
	 *
	 * @param toolbarColor
	 *            colour for the music controls background, or -1 to keep the
	 *            current one.
	 * @param accentColor
	 *            colour for the player controls and texts, or -1 to use the
	 *            toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// The music controls background is recoloured only when a real toolbar colour arrives.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * audio_main is the layout that onCreate searches for the controls stub, the recycler view and
	 * the ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs from the fetch listeners. All dialog and view work is posted to the handler, which was
	 * created along with the activity on the main thread.
	 */
	void showTrackInfo(AudioItem item, final TrackDetails details) {
		// Clearing the task and pending item before posting means a second callback for the same
		// item fails the identity check and only removes the progress dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// TrackDetails.empty() is compared by identity, as a sentinel for no details.
					// With real details the song title goes under the item title after a blank
					// line; for example, "Radio" and song "Tune" give "Radio", an empty line, then
					// "Tune".
					if (details != null && details != TrackDetails.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String title;
						if (details.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + details.getSongTitle();

						} else {
							title = item.title;
						}
						// The stream block lists status (online when serverStatus isn't 0),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, one per line.
						String shoutcast = "";
						shoutcast = getString(details.serverStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								details.currentListeners, details.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,details.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,details.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,details.bitrate);

						trackInfoTitle = title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcast;
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}

					// A new dialog always starts scrolled to the top; only a recreated one
					// restores trackInfoScrollY.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Both modes use the same shuffle icon and differ only in tint: SHUFFLE uses activeColor,
	 * SEQUENTIAL inactiveColor, and any other value gets the inactive tint at once.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color = 0;
		int resId = R.drawable.ic_shuffle_black_24dp;

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(resId));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(resId));
					button.setColorFilter(inactiveColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied in order to the local playlist, the service's playlist, the indicator
	 * and the preference, then optionally announced by toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist is reshuffled only when isSameOrder reports that it differs from
		// the local one; with no local playlist it is always reshuffled.
		Playlist temp = null;
		if (audioService != null) {
			temp = audioService.getPlaylist();
		}

		if (temp != null) {
			temp.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!temp.isSameOrder(playlist)) {
						temp.shuffle();
					}
				} else {
					temp.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// The mode's enum name is stored under PLAYLIST_MODE, the key getShuffleModeSetting reads;
		// commit writes synchronously.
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
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK end up tinted activeColor
	 * and OFF inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		int color = 0;
		int resId = R.drawable.ic_repeat_black_24dp;

		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(resId));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				view.setImageDrawable(getResources().getDrawable(resId));
				color = activeColor;
				break;
			case OFF:
				view.setImageDrawable(getResources().getDrawable(resId));
				color = inactiveColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(resId));
				view.setColorFilter(inactiveColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// The service, the local playlist, the indicator and the REPEAT_MODE preference all
		// receive the same mode, so a later getRepeatModeSetting agrees with what the service
		// uses.
		if (audioService != null) {
			audioService.setRepeat(mode);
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
	 * Show a confirmation dialog to prompt the user for an action.
	 *
	 * @param prompt
	 *            Provides the prompt for the action.
	 * @param listener
	 *            Handler for the dialog's buttons.
	 * @param cancelListener
	 *            Handler called when the prompt is cancelled.
	 */
	private void showConfirmDialog(String prompt,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so callers tell OK from cancel by the `which`
		// argument; the separate cancel listener covers back-press or outside touch.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while audio plays from this screen's playlist; in every other case the
		// play button is visible instead. Exactly one of the two is shown.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null url counts as not new, so a live stream without a url skips the fetch and shows empty
	 * details.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void requestWriteSettingsAndApply(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// Explain why the system settings screen is opened.
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" data uri makes the settings screen open on this app's
							// write-settings switch.
							intent.setData(Uri.parse("package:" + "com.sydetro.billyraycyrus"));
							// Request code 50 sends the return to onActivityResult, which checks
							// the permission again and resumes the stored request.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service. If the service already holds a playlist that doesn't match
	 * this screen's, the swap happens only when that playlist isSamePlaylist as newPlaylist. Any other
	 * playlist is left with the service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist temp = audioService.getPlaylist();
			if (temp != null) {
				// When the service already holds this screen's playlist, no index carrying is
				// needed and the service simply receives newPlaylist.
				if (!temp.isSameAs(playlist)) {
					if (!temp.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carries the service's current track across. The service playlist's index is
					// used only if it still points at the item the service is playing. Otherwise
					// the item is looked up in newPlaylist, first by identity and then by url. A
					// result of -1 leaves newPlaylist's index as it was.
					int index = temp.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(temp.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into newPlaylist whenever the service had
				// a playlist, so the list can show it.
				newPlaylist.playbackState = audioService.getState();
			}
			// newPlaylist replaces the service's playlist unless the early return above fired.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queueing many
	 * toasts.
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

	private void applyThemeColors(int accentColor) {
		// -1 takes the primary text colour of the toolbar theme; when the theme attribute is
		// missing, activeColor keeps its previous value.
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
						themeResId));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}

		// The inactive colour is derived from the active one through the toolbar theme's secondary
		// text colour, or equals it when no theme is found.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		final int color = activeColor;

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView view2 = (TextView) findViewById(R.id.track_title);
		if (view2 != null) {
			view2.setTextColor(color);
		}

		view2 = (TextView) findViewById(R.id.time_current);
		if (view2 != null) {
			view2.setTextColor(color);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them for the current mode.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view2 = (TextView) findViewById(R.id.time_total);
		if (view2 != null) {
			view2.setTextColor(color);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, valid row, not a live stream, and a
	 * phone radio for ringtones. The first failure shows a toast naming the sound type and stops.
	 */
	private void setAsRingtoneOfType(int trackIndex, int ringtoneType) {

		boolean isStorageMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (!isStorageMounted) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony()
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// The work is handed to SetRingtoneService with the item, the playlist folder and the
			// type; its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_TYPE",ringtoneType);

			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; the lookup is retried while it is still missing.
	 */
	private void setTotalTimeText(String str) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	private void playTrack(int trackIndex) {
		// The local index moves first, even when playback can't start, so the list highlight
		// follows the tapped row.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;

		RecyclerView recyclerView = this.recyclerView;
		// The item comes from the adapter; when the adapter has no item for the index, or the
		// service isn't bound, nothing is played.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				// The service receives this screen's playlist with autoplay off, then a play
				// intent for the chosen index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.sydetro.billyraycyrus.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// A null title view makes the next updatePlayerUi replace the title with the
				// service's track title.
				trackTitleView = null;

				// When not yet bound, the same play intent is used to bind; once bound, the UI
				// refreshes directly.
				if (!serviceBound) {
					serviceStartRequested = true;
					int flags = Context.BIND_AUTO_CREATE;
					bindService(intent, playerConnection, flags);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String str) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types the context menu offers are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String result = "";
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		result = getString(resId);
		return result;
	}

	/**
	 * statusText mirrors the shown title so it survives recreation and can be compared with the
	 * no_track placeholder in the receivers.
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
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// The expander gets the asset path, the stored modes and the class-name id but no resource
		// arrays; those travel as resource ids in the intent extras.
		Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio513362_PlaylistManager.class);

		// Build an expanding playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio513362/playlist_952380_679314_513362";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.id = this.getClass().getName();

		Playlist tempPlaylist = expander.build();
		// The manager reads this static current playlist while it expands, so it must be set
		// before the intent is sent.
		Audio513362_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio513362_track_files);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio513362_track_titles);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio513362_track_descriptions);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio513362_track_types);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME",
				"Audio513362_playlist.json");
		// The manager saves right after expanding, so the next start can load the file instead of
		// expanding again.
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created the first time and only gets the new playlist afterwards. The saved
	 * scroll row is restored, then any pending auto-play request runs once the service is bound.
	 */
	private void refreshPlaylistView() {

		boolean recreateAdapter = false;

		RecyclerView recyclerView = this.recyclerView;

		if (recyclerView == null) {
			return;
		} else {
			if (recyclerView.getAdapter() == null) {
				recreateAdapter = true;
			}
		}

		if (recreateAdapter) {
			int resId = R.layout.audio_list_row_audio513362;

			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, resId));
		} else {

			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is the row saved by savePlaylistState, with 0 (the top) when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}

		// Without a bound service the auto-play request stays pending; onServiceConnected runs it
		// when the binding arrives.
		if (playlist != null && audioService != null) {
			boolean play = false;

			// An explicit track plays when the service is stopped, or paused on another playlist.
			// For example, a service paused on this same playlist keeps its paused track. The
			// index is used up either way.
			if (autoPlayTrackIndex >= 0) {
				Playlist temp = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(temp);

				if (audioService.isStopped()) {
					play = true;
				} else {
					if (audioService.isPaused()) {
						play = !isSamePlaylist;
					}
				}
				if (play) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				Playlist temp = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(temp);

				if (audioService.isStopped()) {
					play = true;
				} else {
					if (audioService.isPaused()) {
						play = !isSamePlaylist;
					}
				}
				if (play) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this shared file; the list position uses the activity's own
	 * preferences from getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sydetro.billyraycyrus.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default is OFF; a stored name that isn't a RepeatMode constant makes valueOf
			// throw IllegalArgumentException.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		// The playlist, service and OFF fallbacks apply only when getPrefs returns null; otherwise
		// the stored or default name wins.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeat();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatModeSetting, with SEQUENTIAL as the default under the PLAYLIST_MODE
	 * key.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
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
			} else {
				if (audioService != null) {
					mode = audioService.getShuffle();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list or no row fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// The playback state name and current track index are saved only when a
					// playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true whenever the service's playlist isSamePlaylist as this screen's, whether audio
	 * is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {

		if (audioService == null || playlist == null) {
			return false;
		}

		Playlist temp = audioService.getPlaylist();
		boolean isPlaying = playlist.isSamePlaylist(temp);
		return isPlaying;
	}

	/**
	 * Check if the app can write to system settings.
	 *
	 * @return true if the app can write to system settings.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		// Before Android 6.0 (API 23) apps could write system settings without this check, so the
		// result is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// Only a reported phone type of NONE means no telephony; a missing TelephonyManager counts
		// as having it.
		if (telephony != null
				&& (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			return false;

		return true;
	}

	/**
	 * Start the refresh action animation, or defer it until the menu item exists.
	 */
	private void startRefreshAnimation() {
		// With no refresh menu item yet, progressPending asks onCreateOptionsMenu to start the
		// animation once the item exists; the flag is also saved across recreation.
		boolean deferStart = true;

		if (refreshMenuItem != null) {
			deferStart = false;

			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressPending = deferStart;
	}

	/**
	 * Stop the refresh action animation.
	 */
	private void stopRefreshAnimation() {
		// progressPending is cleared even when there is no menu item, so a later menu creation
		// doesn't restart the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The active path runs
	 * only when the service holds this screen's playlist; otherwise every control is reset to
	 * idle.
	 */
	private void updatePlayerUi() {

		// The seek bar is looked up again on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Progress runs in the same units as getDuration and getPosition, and
					// TimeFormatter turns both into text; -1 from either shows "0:00".
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown text only when no title view is cached,
					// no status is known, or the placeholder is showing, so a newer now-playing
					// text is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int trackTime = audioService.getPosition();

					String str = "0:00";
					if (trackTime != -1) {
						seekBar.setProgress(trackTime);
						str = TimeFormatter.format(trackTime);
					} else {
						seekBar.setProgress(0);

					}
					setCurrentTimeText(str);

					str = "0:00";
					trackTime = audioService.getDuration();
					if (trackTime != -1) {
						str = TimeFormatter.format(trackTime);
					}
					setTotalTimeText(str);

					// progressUpdater refreshes the position after one second and keeps
					// rescheduling itself while the service plays.
					if (audioService.isPlaying()) {

						int delayInMillisecs = 1000;

						seekBar.postDelayed(progressUpdater, delayInMillisecs);
					}
				} else {

					seekBar.setProgress(0);
				}

				// Only changes made by the user seek, and only while the service holds this
				// playlist; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							boolean isPlaying = isPlayingCurrentPlaylist();
							if (isPlaying) {
								audioService.seekTo(progress);
							}

							String str = TimeFormatter.format(progress);
							setCurrentTimeText(str);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);

			} else {

				// Idle state: disabled bar, zero times, play button, placeholder title, blinking
				// stopped, and a list redraw to clear row states.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView recyclerView = this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ask the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.action.SAVE", null,
				this, Audio513362_PlaylistManager.class);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME",
				"Audio513362_playlist.json");
		// The manager saves the playlist set here, so it must be set before the SAVE intent is
		// sent.
		Audio513362_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void stopBlink() {
		// Stopping leaves the time visible, so it never stays hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void loadPlaylistWithMaxAge(long maxAge) {

		Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.action.LOAD", null, this,
				Audio513362_PlaylistManager.class);
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME",
				"Audio513362_playlist.json");
		// The age limit is passed in milliseconds; the manager answers with PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
		intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate then asks AppInfo for the theme colour.
	 */
	int themeColor = -1;
	/**
	 * -1 means no pending permission request; the code is 1 to 3 for the sound type.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Row index waiting for the permission result, or -1 when none.
	 */
	private int permissionTrackIndex = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * This screen's playlist. It can be replaced by the manager's loaded playlist or by the
	 * service's own object when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Set by the connection callback; onDestroy drops it, but onServiceDisconnected does not.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection;
	private boolean serviceBound = false;
	/**
	 * True from a bind request until onStop unbinds, preventing duplicate binds.
	 */
	private boolean serviceStartRequested = false;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheSyncTask cacheSyncTask;

	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Identity token for the running fetch; a listener result applies only while its item is still
	 * this exact object.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Compared by isNewHtml: a live stream whose url equals this value skips the fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * The running fetch task, kept so a dialog cancel or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;


	/**
	 * These flags gate which context menu and options menu entries are offered and handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private BlinkTimer blinkTimer;

	/**
	 * Next visibility the blink runnable applies to the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Whether the playlist comes from the playlist manager; it decides refresh availability,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing the first row once playlist and service are both ready.
	 */
	private boolean autoPlayPending;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Runnable progressUpdater;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; true only for manager-backed playlists.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted by the fetch listeners run
	 * there.
	 */
	private final Handler handler = new Handler();
	private AsyncTask pendingPlaylistTask;

	private int displayRotation = -1;

	private String statusText;

	/**
	 * Row to auto-play from the launching intent, or -1; cleared once used.
	 */
	private int autoPlayTrackIndex = -1;
	private int toolbarColor;

	private static AndromoActivity.ParentNavigation parentHelper = new AndromoActivity.ParentNavigation();
	private SeekBar seekBar;

	private static boolean defaultFlag;

	static {
		defaultFlag = true;
	}
	{
		// The instance initializer builds the service connections, the blink timer and the
		// progress updater before any lifecycle method runs.
		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder serviceBinder) {

				// The service arrives through the binder's serviceRef; the code after this allows
				// for it being null.
				ServiceBinder binder = (ServiceBinder) serviceBinder;
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;

				updatePlayerUi();

				// A paused service playing this playlist makes the current time blink.
				if (audioService != null && isPlayingCurrentPlaylist()) {
					AudioService.State state = audioService.getState();
					if (state == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}

					}
				}

				// A service with no playlist, or an empty one, receives this screen's playlist
				// without autoplay; otherwise the service's playlist is adopted when it is the
				// same one.
				if (playlist != null && audioService != null) {
					Playlist temp = audioService.getPlaylist();
					if (temp == null || temp.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						adoptServicePlaylist(temp);
					}

					// An explicit track index wins over autoPlayPending, and both are cleared
					// after playing.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				// Set the shuffle and repeat mode indicators.
				updateShuffleIndicator(getShuffleModeSetting());
				updateRepeatIndicator(getRepeatModeSetting());
			}

			// When the playlists match, this screen takes the service's playlist object, so both
			// share one current index and the list shows it.
			protected boolean adoptServicePlaylist(Playlist temp) {
				if (playlist.isSamePlaylist(temp)) {
					playlist = temp;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					RecyclerView recyclerView = Audio513362.this.recyclerView;
					TrackListAdapter adapter = (TrackListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(temp);
					}

					return true;
				}
				return false;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// The cache service is taken from the binder, then pointed at the shared cache
				// file and given this screen's own cache file to merge in and delete.
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheServiceBound = true;

				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteCache("Audio513362_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				cacheServiceBound = false;
				pendingPlaylistTask = null;
			}
		};

		// Each tick flips currentTimeView between visible and invisible. stopBlink leaves it
		// visible.
		blinkTimer = new BlinkTimer(new Runnable() {

			@Override
			public void run() {

				if (currentTimeView != null) {
					int visibility = blinkVisible ? View.VISIBLE
							: View.INVISIBLE;
					currentTimeView.setVisibility(visibility);

					blinkVisible = !blinkVisible;
				}

			}

		});

		progressUpdater = new Runnable() {
			@Override
			public void run() {

				// Runs once per second while playing; it stops rescheduling itself when the
				// service is no longer playing.
				if (audioService != null) {
					if (seekBar != null) {
						int trackTime = audioService.getPosition();

						String str = "0:00";
						if (trackTime != -1) {
							seekBar.setProgress(trackTime);
							str = TimeFormatter.format(trackTime);
						} else {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(str);

						if (audioService.isPlaying()) {

							int delayInMillisecs = 1000;

							seekBar.postDelayed(progressUpdater,
									delayInMillisecs);
						}
					}
				}
			}
		};
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sydetro.billyraycyrus.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.sydetro.billyraycyrus.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces this
	 * screen's playlist, gets the stored modes and is synced to the service; a missing saved
	 * playlist starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This local variable shadows the field, which the code reaches through
			// Audio513362.this.playlist.
			Playlist playlist = null;

			boolean applyToService = false;

			if ("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				applyToService = true;

				// && binds tighter than ||. The playlist is applied to the service only when the
				// service exists and holds either no playlist or one that isSamePlaylist as the local
				// playlist. This is checked before this.playlist is replaced below, so the
				// comparison is against the previous playlist.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(Audio513362.this.playlist)) {
					applyToService = false;
				}

				// The modes come from preferences, so the ones stored in the loaded playlist are
				// replaced by the user's saved choice.
				Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();

				// The manager hands the playlist through its static current playlist, not through
				// the intent.
				playlist = Audio513362_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio513362.this.playlist = playlist;

					Audio513362.this.playlist.repeatMode = currentRepeatMode;
					Audio513362.this.playlist.shuffleMode = currentShuffleMode;

					// syncServicePlaylist may already give the playlist to the service;
					// applyToService, decided against the previous playlist, can hand it over
					// again below.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// The loaded playlist is saved again right away.
					savePlaylist();

					if (applyToService) {
						audioService.setPlaylist(Audio513362.this.playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the tracks are expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				applyToService = true;

				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(Audio513362.this.playlist)) {
					applyToService = false;
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();

				playlist = Audio513362_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio513362.this.playlist = playlist;

					Audio513362.this.playlist.repeatMode = currentRepeatMode;
					Audio513362.this.playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if (applyToService) {
						audioService.setPlaylist(Audio513362.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not the manager had a playlist ready.
				stopRefreshAnimation();
			} else if ("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.sydetro.billyraycyrus.Audio513362.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusAsString = intent
						.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS");
				if (statusAsString != null) {
					// A status name that isn't a PlaylistStatus constant makes valueOf throw; only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusAsString);

					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}

					case ERROR_LOADING:
					case ERROR_SAVING: {}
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
	 * Mirrors service events in the UI, but only while the service holds this screen's playlist;
	 * events for any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isPlayingList = isPlayingCurrentPlaylist();
			if (!isPlayingList) {
				return;
			}

			if ("com.sydetro.billyraycyrus.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.sydetro.billyraycyrus.extra.STATE");
				int playerType = intent.getIntExtra("com.sydetro.billyraycyrus.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with valueOf, so a missing or unknown name throws;
				// after any recognised state the list is redrawn.
				switch (AudioService.State.valueOf(stateName)) {
				// Paused keeps the title and position and makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// Playing refreshes the whole player UI, which also restarts the one-second
				// progress updates.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();

					break;

				// Stopped clears the title unless it already shows the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing shows the pause button before audio starts, so the user can cancel the
				// start.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);

					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				RecyclerView recyclerView = Audio513362.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.sydetro.billyraycyrus.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent
							.getIntExtra("com.sydetro.billyraycyrus.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.sydetro.billyraycyrus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the placeholder. While the service is stopped and a real title
				// is already shown, new text blanks the title instead.
				String nowPlayingText = intent
						.getStringExtra("com.sydetro.billyraycyrus.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.sydetro.billyraycyrus.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.sydetro.billyraycyrus.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the track title with the message text.
				String errorMessage = intent
						.getStringExtra("com.sydetro.billyraycyrus.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache service's records for every playlist item in line with the files on disk
	 * and the service's playback state. It runs in the background, returns whether anything
	 * changed, and onPostExecute redraws the list when it did.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio513362 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshNeeded = false;

			// Nothing is checked without both a playlist and a cache service, and the result is
			// then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Kept download flags need Wi-Fi here: off Wi-Fi every file check is skipped, so
				// flagged items lose their flag and DOWNLOADED items are reset to NONE.
				boolean wifi = NetworkUtils.isWifi();
				boolean mobileAllowed = NetworkUtils.isMobileDownloadAllowed();
				boolean isSelectedPlaylist = false;

				Playlist temp = null;
				AudioItem currentItem = null;

				if (activity.audioService != null) {
					temp = activity.audioService.getPlaylist();
					isSelectedPlaylist = activity.playlist.isSamePlaylist(temp);

					if (isSelectedPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// For another playlist the empty item stands in as current, so isSameTrack
						// matches no real row.
						currentItem = AudioItem.empty();
					}

					int cnt = activity.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							// Items the cache service doesn't know are skipped for cache checks,
							// but can still be the current track below.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);

								// A downloaded flag is kept only when on Wi-Fi and the file
								// exists; otherwise it is cleared.
								if (cacheItem.downloaded) {
									boolean downloaded = false;
									if (wifi
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(
												activity.cacheService.getItemPath(cacheItem.fileName));
										if (f.exists()) {
											downloaded = true;
										}
									}

									if (!downloaded) {
										activity.cacheService.setItemFlag(uri, false);
										refreshNeeded = true;
									}
								} else {
									// An item in DOWNLOADED state without the flag gets the flag when
									// on Wi-Fi and its file exists, and is reset to NONE otherwise.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										boolean downloaded = false;
										if (wifi
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File f = new File(
													activity.cacheService.getItemPath(cacheItem.fileName));
											if (f.exists()) {
												downloaded = true;
											}
										}

										if (downloaded) {
											activity.cacheService
													.setItemFlag(
															uri,
															true);
										} else {
											activity.cacheService
													.setItemStatus(
															uri,
															CacheItem.Status.NONE);
										}

										refreshNeeded = true;
									}
								}

								CacheItem.Status cacheState = cacheItem.status;

								// With mobile downloads allowed, a QUEUED item is queued again. Other
								// items left PLAYING or STREAMING are set to STOPPED unless they
								// are the service's current track.
								if (!mobileAllowed
										|| cacheState != CacheItem.Status.QUEUED) {
									if (cacheState == CacheItem.Status.PLAYING
											|| cacheState == CacheItem.Status.STREAMING) {
										if (!isSelectedPlaylist
												|| !isCurrentItem) {
											activity.cacheService
													.setItemStatus(
															uri,
															CacheItem.Status.STOPPED);
											refreshNeeded = true;
										}
									}
								} else {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.requestDownload(item.url);
										}
									}
								}
							}

							// The current track's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it untouched.
							if (isSelectedPlaylist && isCurrentItem) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.Status.STREAMING);
									} else {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.Status.PLAYING);
									}
									refreshNeeded = true;

								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.Status.PAUSED);
										refreshNeeded = true;

									}
								}
							}
						}
					}

				} else {
					// Without a service only the download flags and DOWNLOADED states are checked;
					// playback statuses are left as they are.
					int cnt = activity.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);

								if (cacheItem.downloaded) {
									boolean downloaded = false;
									if (wifi
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(
												activity.cacheService.getItemPath(cacheItem.fileName));
										if (f.exists()) {
											downloaded = true;
										}
									}

									if (!downloaded) {
										activity.cacheService.setItemFlag(uri, false);
										refreshNeeded = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										boolean downloaded = false;
										if (wifi
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File f = new File(
													activity.cacheService.getItemPath(cacheItem.fileName));
											if (f.exists()) {
												downloaded = true;
											}
										}

										if (downloaded) {
											activity.cacheService
													.setItemFlag(
															uri,
															true);
										} else {
											activity.cacheService
													.setItemStatus(
															uri,
															CacheItem.Status.NONE);
										}

										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			}

			// The result is boxed because the task's generic types are Object.
			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshNeeded = (Boolean) result;
			boolean cancelled = isCancelled();

			// A cancelled task never redraws, even when it had already changed records.
			if (!cancelled) {
				if (refreshNeeded) {
					if (activity.recyclerView != null) {
						RecyclerView recyclerView = activity.recyclerView;
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
