/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, records each
 * step as a PlaylistStatus in shared preferences and announces results through local broadcasts.
 * onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources with a PlaylistExpander, and SAVE
 * and save-after-expand go through savePlaylist. The static currentPlaylist is the shared state:
 * EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it. CANCEL is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * so that the running handler can see it.
 */
package com.sydetro.billyraycyrus;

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

public class Audio513361_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance; setCurrentPlaylist also writes it from outside.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
    * the worker thread.
    */
   private volatile boolean cancelRequested;
   private LocalBroadcastManager localBroadcastManager;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Mirrors the last value writeStatus persisted; broadcastError and the not-loaded broadcast
    * send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio513361_PlaylistManager() {
      super("Audio513361_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, which checks only a positive max age.
    * Without this extra, onHandleIntent uses a default of one day.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.LOAD", null, context, Audio513361_PlaylistManager.class);
      intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null after a cancel, a failed loader, a stale file, a missing file or an IO error.
    * Only success writes FRESH and hands the playlist to AudioService; the caller then makes it
    * current. For example, with maxAgeMillis of 86,400,000 and a file timestamped two days before
    * now, age is 172,800,000, so the result is STALE. A cancelled or failed loader returns null
    * without writing a status, so LOADING stays.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.playlistLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // now is taken before the load, so the age counts from when loading began.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
               long age = now - this.playlistLoader.timestamp;
               // a positive max age rejects files that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.writeStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.playlistLoader.build(this);
               this.writeStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         // No broadcast is sent here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
         // status.
         this.writeStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Lets any component with a ContextWrapper query the persisted status. It gives UNKNOWN when
    * nothing has been stored. valueOf throws if the stored string is not an enum name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.sydetro.billyraycyrus.Audio513361.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      if(preferences != null) {
         if(preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.sydetro.billyraycyrus.Audio513361.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result = false;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   /**
    * A LOAD and an EXPAND both count as in progress.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
    * error broadcast. Success writes SAVED and broadcasts PLAYLIST_SAVED with the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.writeStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, fileName);
            this.writeStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.writeStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so a readStatus on another thread sees the new value once this
    * returns.
    */
   private void writeStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.sydetro.billyraycyrus.Audio513361.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is the in-memory status, so writeStatus must run first. Each caller in this
    * class does that.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, because every broadcast in the class goes through
      // it.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while status is SAVING. Any other pending or running loader is
      // stopped by setting its state directly.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.LOAD".equals(action)) {
            this.writeStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the intent lacks the extra.
            long maxAgeMillis = intent.getLongExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked after the load returns. It overrides a loaded playlist
               // and is reported as CANCELLED_LOADING.
               if(this.cancelRequested || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist changes only after AudioService has already received the
                     // playlist inside loadPlaylist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                  // LOADING when the loader failed.
                  notLoadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME", fileName);
                  this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.writeStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.EXPAND".equals(action)) {
            this.writeStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            Resources resources;
            String playlistId;
            Playlist expanded;
            if(source != null) {
               playlistId = source.id;
               // The ids default to 0. Each one must name a string array, because getStringArray
               // throws for an id it cannot find.
               int filesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME");
               // A missing extra gives null, which counts as having a file name here; savePlaylist
               // then rejects it with ERROR_SAVING.
               boolean hasFileName = !"".equals(fileName);
               boolean saveAfterExpanding = intent.getBooleanExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A cancel that arrived before expansion started skips the resource work.
               if(this.cancelRequested) {
                  this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
               } else if(source != null) {
                  resources = this.getResources();
                  if(resources != null) {
                     this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                     expanded = null;
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        // The expanded playlist keeps the source's play, repeat, sort and shuffle
                        // modes and its folder.
                        expander.playMode = source.playMode;
                        expander.repeatMode = source.repeatMode;
                        expander.sortOrder = source.sortOrder;
                        expander.shuffleMode = source.shuffleMode;
                        expander.path = source.folder;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // An expander cancelled during expansion wins over a built playlist.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.writeStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist, before currentPlaylist is replaced by
                  // it.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.localBroadcastManager.sendBroadcast(expandedIntent);
                  }

                  // savePlaylist then writes SAVING, followed by SAVED or ERROR_SAVING, which
                  // replaces EXPANDED.
                  if(hasFileName && saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else if(!this.cancelRequested) {
                  this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // EXPAND needs a current playlist to copy its id, title and modes from.
               this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist writes SAVING again before it validates its input.
            this.writeStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.sydetro.billyraycyrus.PlaylistManager.extra.FILENAME"));
         }

      }
   }

   /**
    * The CANCEL intent is still passed to super, so it reaches onHandleIntent later, which matches
    * no branch for it and does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // cancel is handled here so it takes effect while another intent is being processed
      if(intent != null && "com.sydetro.billyraycyrus.Audio513361.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
