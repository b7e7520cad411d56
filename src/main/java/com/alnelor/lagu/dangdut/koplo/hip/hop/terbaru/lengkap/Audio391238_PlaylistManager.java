/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time.
 * LOAD reads a playlist file, EXPAND rebuilds the current playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Each step records its progress both in the
 * instance field `status` and in shared preferences, so the static `getStatus` helpers can report
 * it from any `ContextWrapper`. Results go out as local broadcasts, and the static current
 * playlist is set before the matching broadcast is sent. CANCEL is handled in `onStartCommand` so
 * it can reach a loader or expander that is still working.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio391238_PlaylistManager extends IntentService {
   /**
    * Static and held for the whole process, so it outlives each service instance; EXPAND and SAVE
    * work on whatever the last successful LOAD or EXPAND stored here.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Mirrors the value persisted by `setStatus`; `broadcastError` and the NOT_LOADED broadcast
    * read it, so it must be set before either is sent.
    */
   private volatile PlaylistStatus status;
   /**
    * Set on the main thread by a CANCEL intent and read on the worker thread; it is never reset
    * within one instance.
    */
   private volatile boolean cancelled;
   /**
    * Holds the current load or save, so that a cancel request can set its state to CANCELLED.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;
   
   public Audio391238_PlaylistManager() {
      super("Audio391238_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * Sets the max age to 0, which turns off the staleness check in `loadPlaylist`. The
    * concatenated action equals the LOAD action that `onHandleIntent` tests for.
    */
   static Intent buildLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap." + "Audio391238." + "PlaylistManag" + "er.action.LOAD", null, context, Audio391238_PlaylistManager.class);
      intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * Covers the action and broadcast names. Extra keys use a different prefix that lacks the
    * Audio391238 segment.
    */
   public static String getActionPrefix() {
      return "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + '.';
   }
   
   static Playlist getCurrentPlaylist() {
      return Audio391238_PlaylistManager.currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      Audio391238_PlaylistManager.currentPlaylist = playlist;
   }
   
   /**
    * Reads the persisted status, so callers need no service instance. Without a STATUS entry it
    * returns UNKNOWN, and a stored name that matches no constant makes `valueOf` throw
    * `IllegalArgumentException`.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap." + "Audio391238" + '.' + "PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
         playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return playlistStatus;
   }
   
   static boolean isExpanding(ContextWrapper wrapper) {
      return ((getStatus(wrapper) == PlaylistStatus.EXPANDING));
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * Updates the in-memory field first and then the preference, so both readers agree once this
    * returns.
    */
   private void setStatus(PlaylistStatus playlistStatus) {
      status = playlistStatus;
      saveStatusPref("STATUS", playlistStatus);
   }
   
   private void saveStatusPref(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap." + "Audio391238" + '.' + "PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // `commit` writes synchronously, so a `getStatus` call made right after sees the new
            // value.
            editor.commit();
         }
      }
   }
   
   /**
    * Returns null if the header read was cancelled or failed, if the file is stale, missing or
    * unreadable, each with its own status. Only a full read marks the status FRESH.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null)
         try {
            // The time is taken before the load, so the time spent reading is not counted in the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if ((loader.isCancelled()) || (loader.hasFailed())) {
               setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
               return playlist;
            }
            // A max age of 0 or less skips the check. For example, with max age 86,400,000 and a
            // timestamp 90,000,000 ms before `now`, the age is over the limit and the result is
            // STALE. A timestamp later than `now` gives a negative age, which also counts as
            // stale.
            if (maxAgeMilliSecs > 0L) {
               long playlistAge = now - loader.timestamp;
               if ((playlistAge < 0L) || (playlistAge > maxAgeMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
               }
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before `onHandleIntent` stores the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
         } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      return playlist;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so CANCEL takes effect while the
      // worker thread is still busy with an earlier intent.
      if (intent != null) {
         String action = intent.getAction();
         if (("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".action.CANCEL").equals(action)) {
            cancelled = true;
            // ask a running load or save to stop
            if (loader != null)
               loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      // CANCEL is still passed on and queued here, but its branch in `onHandleIntent` does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A loader created for saving is left alone when the status is SAVING, so destroying the
      // service does not stop a save that is under way.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
         loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
         expander.cancel();
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the default max age is 24 hours (86,400,000 ms). Intents
            // from `buildLoadIntent` always carry 0.
            long maxAgeMilliSecs = intent.getLongExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            Playlist playlist = null;
            // A null or empty filename sets ERROR_LOADING and sends the error broadcast without
            // trying to load, with the filename extra left out when it is null.
            if ((filename != null) && (!"".equals(filename)))
               playlist = loadPlaylist(filename, maxAgeMilliSecs);
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // Cancellation is checked before success, so a playlist that loaded fully is dropped
            // if CANCEL arrived meanwhile. The expander test covers an earlier EXPAND run by the
            // same instance.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else if (playlist != null) {
               if (playlist != null) {
                  Intent notifyIntent = new Intent();
                  notifyIntent.setAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
                  notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // The static playlist is stored before the broadcast, so receivers that call
                  // `getCurrentPlaylist` see the new one.
                  Audio391238_PlaylistManager.setCurrentPlaylist(playlist);
                  notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
                  notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(notifyIntent);
               }
            } else {
               // Reached when `loadPlaylist` returned null. The STATUS extra says why, for example
               // STALE, NOT_FOUND or ERROR_LOADING.
               Intent notifyIntent = new Intent();
               notifyIntent.setAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
               notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS", status.name());
               notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(notifyIntent);
            }
         } else if (("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = Audio391238_PlaylistManager.getCurrentPlaylist();
            String currentPlaylistId = null;
            Playlist playlist = null;
            if (currentPlaylist != null) {
               currentPlaylistId = currentPlaylist.id;
               // All four resource ids must be supplied. Each missing extra defaults to 0, and
               // `getStringArray` throws `Resources.NotFoundException` for an id it cannot find.
               int filesResId = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String playlistFilename = intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME");
               // A null filename passes the empty-string test. `savePlaylist` then rejects it and
               // reports ERROR_SAVING.
               boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  // Reported once here: the checks after expanding would report it again.
                  return;
               } else if (currentPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Kept in a field so that CANCEL and `onDestroy` can call `cancel` on it
                     // while `expand` runs.
                     expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                     if (expander != null) {
                        String description = currentPlaylist.description;
                        String homepageUrl = currentPlaylist.homepageUrl;
                        String author = currentPlaylist.author;
                        String imageUrl = currentPlaylist.imageUrl;
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                        expander.description = description;
                        expander.author = author;
                        expander.homepageUrl = homepageUrl;
                        expander.imageUrl = imageUrl;
                        // The current playlist's id, title, description, author, homepage and
                        // image carry over. The tracks come from the four parallel resource
                        // arrays.
                        playlist = expander.expand(filenames, titles, descriptions, trackTypesStrings).build();
                     }
                  }
               }
               // A cancel seen after expanding wins over a built playlist, which is then neither
               // stored nor broadcast.
               if ((expander != null) && (expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     Intent notifyIntent = new Intent();
                     notifyIntent.setAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
                     notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     Audio391238_PlaylistManager.setCurrentPlaylist(playlist);
                     notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcaster.sendBroadcast(notifyIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                  // before PLAYLIST_SAVED or the error. Meanwhile the status moves on from
                  // EXPANDED to SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, playlistFilename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, currentPlaylistId);
            }
         } else if (("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".action.SAVE").equals(action)) {
            // With no current playlist, `savePlaylist` reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio391238_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME"));
         } else if (("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".action.CANCEL").equals(action)) {
         }
      } // end top level test intent != null
   } // end method onHandleIntent
  
   private void savePlaylist(Playlist playlist, String filename) {
      boolean success = false;
      // `setStatus(SAVING)` comes before the loader is reassigned, so an `onDestroy` during the
      // save sees SAVING and skips cancelling.
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         // Wraps the playlist in a loader used for writing. Storing it in the field lets a CANCEL
         // intent set its state.
         loader=new Playlist.PlaylistLoader(playlist);
         if(loader==null) return;
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            success = true;
            broadcastPlaylistSaved(filename);
         } catch(IOException e) {
            e.printStackTrace();
         }
      }
      // Every path without a successful write ends here: a null playlist, a null or empty
      // filename, or an `IOException`.
      if (!success) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   private void broadcastPlaylistSaved(String filename) {
      Intent notifyIntent = new Intent();
      notifyIntent.setAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
      notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(notifyIntent);
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent notifyIntent = new Intent();
      notifyIntent.setAction("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap" + '.' + "Audio391238" + '.' + "PlaylistManager" + ".broadcast.ERROR");
      notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Takes its status from the instance field, so each caller sets the failure status just
      // before calling. The filename and playlist id extras are added only when they are not null.
      notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         notifyIntent.putExtra("com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcaster.sendBroadcast(notifyIntent);
   } 
}
