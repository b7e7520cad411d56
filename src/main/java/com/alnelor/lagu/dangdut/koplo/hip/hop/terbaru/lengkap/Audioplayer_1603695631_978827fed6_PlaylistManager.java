/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding the current playlist from resource string arrays, and saving it to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under "STATUS", so the static helpers can read progress from any ContextWrapper. Results go out
 * as local broadcasts, and loaded or expanded playlists become the static current playlist that
 * later expand and save jobs read. Cancel intents are caught in onStartCommand on the main thread,
 * which flags cancellation and cancels the active loader or expander; the worker checks these
 * after its step.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603695631_978827fed6_PlaylistManager
  extends IntentService
{
  /**
   * Action names are built from this prefix; getPrefix returns it with a trailing dot.
   */
  private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager";
  private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
  private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
  /**
   * Extra keys use a shorter namespace than the actions, so receivers must read extras with
   * exactly these constants.
   */
  private static final String EXTRA_FILENAME = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager" + ".extra.STATUS";
  /**
   * These actions are sent through LocalBroadcastManager, so only receivers registered in this
   * process get them.
   */
  private static final String BROADCAST_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager" + ".broadcast";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  /**
   * Written by the worker thread and read on the main thread by onStartCommand and onDestroy to
   * cancel work in progress.
   */
  private volatile Playlist.PlaylistExpander m_playlistBuilder;
  /**
   * Holds the loader for a load job and is replaced by a wrapping loader for a save job, so it
   * reflects whichever file job ran last.
   */
  private volatile Playlist.PlaylistLoader m_playlistFile;
  /**
   * Shared across service instances. Set when a load or expand succeeds, or through
   * setCurrentPlaylist, and read by the expand and save jobs.
   */
  private static Playlist m_currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager m_broadcastManager;
  /**
   * In-memory copy of the last status written; the error and not-loaded broadcasts send its name
   * as EXTRA_STATUS.
   */
  private volatile PlaylistStatus m_status;
  /**
   * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean m_iscancelled;

  public Audioplayer_1603695631_978827fed6_PlaylistManager()
  {
    super("Audioplayer_1603695631_978827fed6_PlaylistManager");
    // Only the field is set here; the stored status keeps whatever the last job wrote until
    // setStatus runs.
    m_status = PlaylistStatus.UNKNOWN;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    // Reads the persisted status, so it works while the service is not running.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one in saveStatus. valueOf throws
    // IllegalArgumentException if the stored string is not a PlaylistStatus constant.
    SharedPreferences prefs = context.getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix()
  {
    return PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    m_currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return m_currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, so every broadcast helper can rely on it.
    m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During a save the loader is left running so the file write can finish. In any other state a
    // pending or running loader is marked cancelled.
    if ((m_status != PlaylistStatus.SAVING) && (m_playlistFile != null) && ((m_playlistFile.isPending()) || (m_playlistFile.isRunning()))) {
      m_playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((m_playlistBuilder != null) && ((m_playlistBuilder.isPending()) || (m_playlistBuilder.isRunning()))) {
      m_playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day count as stale. A value of 0
        // turns the age check off.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        setStatus(PlaylistStatus.LOADING);
        // A null or empty filename goes straight to ERROR_LOADING, and the error broadcast carries
        // that filename.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A load counts as cancelled if the flag is set, the loader was cancelled, or an
          // expander left from an earlier expand in this instance was cancelled.
          if ((!m_iscancelled) && ((m_playlistFile == null) || (!m_playlistFile.isCancelled())) && ((m_playlistBuilder == null) || (!m_playlistBuilder.isCancelled())))
          {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              // The not-loaded broadcast carries the status loadPlaylist set, such as STALE,
              // NOT_FOUND or ERROR_LOADING.
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else
          {
            // Replaces whatever status loadPlaylist set, such as FRESH, because the result is
            // thrown away.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          // Each id defaults to 0 when the extra is absent, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, but savePlaylist then reports ERROR_SAVING instead
          // of saving.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expanded = null;
          if (m_iscancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            // Reported once here: the checks after expanding would report it again.
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander is seeded with the current playlist's id and title, and its other
              // metadata is copied before expand receives the four parallel arrays.
              m_playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (m_playlistBuilder != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                m_playlistBuilder.description = currentPlaylist.description;
                m_playlistBuilder.author = currentPlaylist.author;
                m_playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                m_playlistBuilder.homepageUrl = currentPlaylist.homepageUrl;
                expanded = m_playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
              }
            }
            else
            {
              expanded = null;
            }
          }
          // A cancel arriving through onStartCommand while expand ran is caught here, before the
          // result is used.
          if ((m_playlistBuilder != null) && (m_playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist before the broadcast makes it
            // current.
            AudioService.onPlaylistExpanded(expanded);
            broadcastPlaylistExpanded(expanded);
            if (saveAfterExpanding) {
              // Saving moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      {
        if (ACTION_SAVE.equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // The save job writes the static current playlist; the intent supplies only the
          // filename.
          Playlist playlist = Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist;
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
          // cancellation is handled in onStartCommand
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so cancellation reaches a job that is
    // already busy on the worker. The intent is still passed to super and later reaches
    // onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      m_iscancelled = true;
      if (m_playlistFile != null) {
        m_playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (m_playlistBuilder != null) {
        m_playlistBuilder.cancel();
      }
      // Stopping leads to onDestroy, which again cancels any loader or expander that is still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603695631_978827fed6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so files created through this intent are never
    // reported as STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is cancelled, has an error, is stale or is missing. A cancelled
   * load sets CANCELLED_LOADING and a load with an error ERROR_LOADING. A missing file sets
   * NOT_FOUND and an IOException sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    m_playlistFile = new Playlist.PlaylistLoader();
    if (m_playlistFile == null) {
      return null;
    }
    PlaylistStatus status;
    try
    {
      // The clock is read before loading, so time spent in load does not count toward the age. For
      // example, with a one-day max age of 86,400,000 ms, a timestamp 90,000,000 ms before now
      // gives an age over the limit, and the result is STALE.
      long now = System.currentTimeMillis();
      m_playlistFile.load(this, filename);
      if ((!m_playlistFile.isCancelled()) && (!m_playlistFile.hasFailed()))
      {
        long age = now - m_playlistFile.timestamp;
        // a positive max age rejects files older than it (or dated in the future)
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = m_playlistFile.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only about fresh playlists, before the loaded broadcast is sent.
        AudioService.onPlaylistLoaded(playlist);
      }
      else
      {
        setStatus(m_playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException must be caught before IOException, its superclass, for a missing
      // file to be reported as NOT_FOUND.
      status = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      status = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(status);
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean canSave;
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING, and SAVING is
    // never set.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      canSave = false;
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // With SAVING already set, onDestroy leaves this loader alone.
      m_playlistFile = new Playlist.PlaylistLoader(playlist);
      if (m_playlistFile == null) {
        return;
      }
      canSave = true;
    }
    if (canSave) {
      try
      {
        m_playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the shared error path below, which both the rejected input and an
        // IOException reach.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    m_status = status;
    // The field and the stored status are updated together, so broadcasts and readStatus agree.
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current playlist is set before sending, so receivers calling getCurrentPlaylist see the
    // new one.
    Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist = playlist;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    m_broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    m_broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    m_broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist = playlist;
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    m_broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
    // Extras are added only when non-null, so receivers must handle a missing filename or playlist
    // id.
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    m_broadcastManager.sendBroadcast(broadcastIntent);
  }
}
