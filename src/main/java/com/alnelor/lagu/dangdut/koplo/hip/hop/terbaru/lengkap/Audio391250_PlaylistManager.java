package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio391250_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix; extras use EXTRA_PREFIX, which lacks the
	 * "Audio391250." segment, so senders and receivers must use these constants rather than
	 * literal strings.
	 */
	private static final String ACTION_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391250.PlaylistManager.";

	// Name of the shared preferences that hold the status
	private static final String PREFS_NAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio391250.PlaylistManager";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * ACTION_PREFIX is a compile-time constant, so it is set before this initializer runs and the
	 * result has the same form as BROADCAST_PREFIX + "PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Set only by a CANCEL intent and never cleared, so every later intent handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	// Shared, static playlist reference
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio391250_PlaylistManager() {
		super("Audio391250_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist
	 * file without an age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio391250_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age. When the extra is
		// absent, onHandleIntent uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the prefix of this service's actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		final String statusVarName = "STATUS";

		if (sharedPref != null && sharedPref.contains(statusVarName)) {
			// The enum constant name is what gets stored, so renaming a PlaylistStatus constant
			// makes valueOf throw for values already saved.
			status = PlaylistStatus.valueOf(sharedPref.getString(statusVarName, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Static access method for setting the shared playlist to the
	 * given playlist.
	 *
	 * @param p (Playlist)
	 * @see Playlist
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	/**
	 * Static access method for getting the playlist currently shared
	 * through the PlaylistManager.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


	/**
	 * Sets the status in the field as well as the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}

	private void putStatus(String statusVarName, PlaylistStatus status) {

		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Write the status to shared prefs
		if (sharedPref != null) {

			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(statusVarName, status.name());
				// commit() writes synchronously, so a readStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Static access method for checking whether the currently managed playlist is
	 * being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static access method for checking whether the currently managed playlist is
	 * being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static acccess method for checking whether the currently managed playlist is being 
	 * saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loads are stopped here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @return the loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long now = -1L;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Record the time when this started
				now = System.currentTimeMillis();
				// This will throw IOException if files are inaccessible
				loader.load(this, filename);
				// See if the loader was cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is in milliseconds. A negative age means the timestamp is in the
					// future, and the next test treats that as stale.
					long age = now - loader.timestamp;
					// See if the loaded playlist is too old
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// This is null when the playlist is stale, missing, failed to load or was cancelled, and the
		// status tells which.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that the playlist has been saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// Broadcast that the playlist has been loaded
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before broadcasting so that receivers calling
			// getSharedPlaylist see this playlist.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			// Include the playlist id in the intent
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// Broadcast that the playlist has been expanded
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			// Include the playlist id in the intent
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error together with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// Broadcast that the playlist has not been loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, maxAgeMillis);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel flags are checked after loading because onStartCommand can set
					// them on the main thread while the load runs.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four array resource ids must be supplied. With the default of 0,
					// getStringArray finds no resource and throws.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist expanded = null;
					// A CANCEL received earlier stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once here: the checks after expanding would report it again.
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(typesResId);
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.homepageUrl = playlist.homepageUrl;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first, and savePlaylist may replace it with ERROR_SAVING if the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore CANCEL here - it is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs right away on the main thread.
			// onHandleIntent would only see it after the queued work has finished.
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation so that queued and running work stops
				cancelled = true;
				// Cancel a running loader or expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop this IntentService from running any more actions
				stopSelf();
			}
		}
		// The super call still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
