package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist one intent at a time on
 * a worker thread. It records each status change in shared preferences so other components can
 * poll it, and it reports results as local broadcasts.
 */
public class Audioplayer_1603695631_978827fed6_PlaylistManager
  extends IntentService
{
  private static final String PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager";
  private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
  private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
  /**
   * Extra keys use a shorter prefix than the actions and broadcasts. Senders and receivers must
   * use these constants rather than building the names themselves.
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
  private static final String BROADCAST_PREFIX = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager" + ".broadcast";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  private volatile Playlist.PlaylistExpander m_playlistBuilder;
  private volatile Playlist.PlaylistLoader m_playlistFile;
  /**
   * Static, so it is shared by every instance and outlives the service. It is replaced by
   * setCurrentPlaylist and by the loaded and expanded broadcasts, and it is read by EXPAND and
   * SAVE.
   */
  private static Playlist m_currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager m_broadcastManager;
  private volatile PlaylistStatus m_status;
  private volatile boolean m_iscancelled;

  public Audioplayer_1603695631_978827fed6_PlaylistManager()
  {
    super("Audioplayer_1603695631_978827fed6_PlaylistManager");
    m_status = PlaylistStatus.UNKNOWN;
  }

  /**
   * These checks read the stored status, not m_status, so they work without a service instance.
   * They reflect the last status any instance wrote.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
   * name, because valueOf throws on any other value.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return PREFIX + ".";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    m_currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return m_currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while saving, because m_playlistFile then holds the playlist being written rather
    // than a load.
    if ((m_status != PlaylistStatus.SAVING) && (m_playlistFile != null) && ((m_playlistFile.isPending()) || (m_playlistFile.isRunning()))) {
      m_playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((m_playlistBuilder != null) && ((m_playlistBuilder.isPending()) || (m_playlistBuilder.isRunning()))) {
      m_playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str2 = paramIntent.getAction();
      if (ACTION_LOAD.equals(str2))
      {
        String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day (86400000 ms) count as stale. A value of 0
        // turns the age check off.
        long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        setStatus(PlaylistStatus.LOADING);
        if ((str5 != null) && (!"".equals(str5)))
        {
          Playlist localPlaylist2 = loadPlaylist(str5, l);
          // Cancellation is checked after the load returns. It counts whether it came from the
          // CANCEL flag or from a cancelled loader or expander, and it overrides whatever status
          // loadPlaylist set.
          if ((!m_iscancelled) && ((m_playlistFile == null) || (!m_playlistFile.isCancelled())) && ((m_playlistBuilder == null) || (!m_playlistBuilder.isCancelled())))
          {
            if (localPlaylist2 != null) {
              broadcastPlaylistLoaded(localPlaylist2, str5);
            } else {
              broadcastPlaylistNotLoaded(str5);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str5, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str5, null);
        }
      }
      else if (ACTION_EXPAND.equals(str2))
      {
        // The status is set before the null check, so pollers see EXPANDING even when it fails
        // right away.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str4 = localPlaylist1.id;
          int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String str3 = paramIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean bool2 = (!"".equals(str3)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist localPlaylist3 = null;
          if (m_iscancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            // Reported once here: the checks after expanding would report it again.
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              m_playlistBuilder = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (m_playlistBuilder != null)
              {
                // All four resource-id extras must name string arrays. A missing extra reads as 0.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                m_playlistBuilder.description = localPlaylist1.description;
                m_playlistBuilder.author = localPlaylist1.author;
                m_playlistBuilder.imageUrl = localPlaylist1.imageUrl;
                m_playlistBuilder.homepageUrl = localPlaylist1.homepageUrl;
                localPlaylist3 = m_playlistBuilder.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          // Cancellation wins over a built result, so a cancelled expansion never becomes current.
          if ((m_playlistBuilder != null) && (m_playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str4);
          }
          else if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist before the broadcast makes it
            // current.
            AudioService.onPlaylistExpanded(localPlaylist3);
            broadcastPlaylistExpanded(localPlaylist3);
            // Saving follows the broadcast, so the status goes EXPANDED, then SAVING, then SAVED
            // or ERROR_SAVING.
            if (bool2) {
              savePlaylist(localPlaylist3, str3);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str4);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      {
        String str1;
        if (ACTION_SAVE.equals(str2))
        {
          // Saves the current playlist. A null playlist or an empty filename ends in ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          Playlist localPlaylist4 = Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist;
          str1 = paramIntent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(localPlaylist4, str1);
        }
        else if (ACTION_CANCEL.equals(str2)) {
          // cancellation is handled in onStartCommand
        }
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so CANCEL can interrupt the job the
   * worker is running. The CANCEL intent is still queued but does nothing when handled. Nothing
   * here clears m_iscancelled, so it stays set for the rest of this instance's life.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      m_iscancelled = true;
      if (m_playlistFile != null) {
        m_playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (m_playlistBuilder != null) {
        m_playlistBuilder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * A max age of 0 disables the staleness check, so a file loads whatever its timestamp.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audioplayer_1603695631_978827fed6_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is cancelled, has an error, is stale or is missing. A cancelled
   * load sets CANCELLED_LOADING and a load with an error ERROR_LOADING. A missing file sets
   * NOT_FOUND and an IOException sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    m_playlistFile = new Playlist.PlaylistLoader();
    if (m_playlistFile == null) {
      return null;
    }
    PlaylistStatus localPlaylistStatus;
    try
    {
      long l1 = System.currentTimeMillis();
      m_playlistFile.load(this, paramString);
      if ((!m_playlistFile.isCancelled()) && (!m_playlistFile.hasFailed()))
      {
        // Age of the file. For example, now 10000 minus timestamp 4000 gives 6000. With a max age
        // of 5000 that file is STALE.
        long l2 = l1 - m_playlistFile.timestamp;
        // a positive max age rejects files older than it (or dated in the future)
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = m_playlistFile.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      else
      {
        setStatus(m_playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
      }
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localPlaylistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(localPlaylistStatus);
    return localPlaylist;
  }

  /**
   * Any null or empty input, or an IOException, ends in ERROR_SAVING plus an error broadcast
   * naming the file.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    int i;
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      i = 0;
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing m_playlistFile makes a later cancel or onDestroy act on this save.
      m_playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (m_playlistFile == null) {
        return;
      }
      i = 1;
    }
    if (i != 0) {
      try
      {
        m_playlistFile.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the field and the stored copy in step. The field feeds the broadcast extras, and the
   * stored copy feeds readStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    m_status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audioplayer_1603695631_978827fed6" + ".PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously on the worker thread, so the next step starts only after the
        // status is stored.
        localEditor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist paramPlaylist, String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Side effect: loading makes this playlist the current one before listeners hear about it.
    Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist = paramPlaylist;
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_PLAYLIST_ID, paramPlaylist.id);
    m_broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistNotLoaded(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so receivers can
    // tell why nothing was loaded.
    localIntent.putExtra(EXTRA_STATUS, m_status.name());
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    m_broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    m_broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistExpanded(Playlist paramPlaylist)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    localIntent.addCategory("android.intent.category.DEFAULT");
    Audioplayer_1603695631_978827fed6_PlaylistManager.m_currentPlaylist = paramPlaylist;
    localIntent.putExtra(EXTRA_PLAYLIST_ID, paramPlaylist.id);
    m_broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, m_status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    m_broadcastManager.sendBroadcast(localIntent);
  }
}
