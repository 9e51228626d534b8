/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. A load reads a file
 * through Playlist.PlaylistStorage and checks its age, an expand adds resource-array tracks to the
 * static current playlist through Playlist.PlaylistExpander, and a save writes the current
 * playlist. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static isLoading/isSaving helpers can read it from any context. Cancel
 * requests arrive on the main thread in onStartCommand and flag the storage and expander objects
 * the worker thread is using.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs one queued intent at a time on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread and may overlap it; that is why the fields they share are
 * volatile.
 */
public class Audioplayer_1614567837_6ccb5dac76_PlaylistManager
   extends IntentService
{
   /**
    * An action intent for starting a background service to load in a saved playlist.
    */
   final public static String ACTION_LOAD = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.action.LOAD";

   /**
    * An action intent for starting a background service to add tracks to a loaded playlist.
    */
   final public static String ACTION_EXPAND = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.action.EXPAND";

   /**
    * An action intent for starting a background service to save the loaded playlist.
    */
   final public static String ACTION_SAVE = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.action.SAVE";

   /**
    * An action intent for starting a background service to cancel an in-progress
    * loading, expanding or saving operation.
    */
   final public static String ACTION_CANCEL = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.action.CANCEL";

   /**
    * An action intent for a broadcast when a playlist has been loaded.
    */
   final public static String BROADCAST_PLAYLIST_LOADED = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.broadcast.PLAYLIST_LOADED";

   /**
    * An action intent for a broadcast when a playlist has been expanded.
    */
   final public static String BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   /**
    * An action intent for a broadcast when a playlist has been saved.
    */
   final public static String BROADCAST_PLAYLIST_SAVED = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * An action intent for a broadcast when a playlist has not been loaded.
    */
   final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   /**
    * An action intent for a broadcast of an error in loading, expanding or saving
    * a playlist.
    */
   final public static String BROADCAST_ERROR = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.broadcast.ERROR";

   /**
    * An extra containing a filename to use when loading a list of tracks from a saved playlist.
    */
   final public static String EXTRA_FILENAME = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.FILENAME";
   
   /**
    * An extra containing the tracks resource id to use when adding tracks
    * to a playlist.
    */
   final public static String EXTRA_FILES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.FILES_RES_ID";
   
   /**
    * An extra containing the track titles resource id to use when adding tracks
    * to a playlist.
    */
   final public static String EXTRA_TITLES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.TITLES_RES_ID";
   
   /**
    * An extra containing the track descriptions resource id to use when adding tracks
    * to a playlist.
    */
   final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
   /**
    * An extra containing the track types resource id to use when adding tracks
    * to a playlist.
    */
   final public static String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   /**
    * An extra containing a playlist ID to help identify a loaded, expanded or saved playlist.
    */
   final public static String EXTRA_PLAYLIST_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.PLAYLIST_ID";
   
   /**
    * An extra containing the status of a playlist.
    */
   final public static String EXTRA_STATUS = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.STATUS";
   
   /**
    * An extra containing the maximum age of a saved playlist to accept when loading it.
    */
   final public static String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * An extra containing an indicator that the playlist should be saved after
    * being expanded.
    */
   final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Name of the preferences file holding the playlist status.
    */
   final private static String PREFS_NAME = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager";
   
   /**
    * Preferences key for the last known playlist status.
    */
   final private static String PREFS_STATUS = "STATUS";
   
   /**
    * Our last playlist status.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Current playlist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Loads or saves the playlist file.
    */
   private volatile Playlist.PlaylistStorage storage;
   
   /**
    * Held in a field, like storage, so that onStartCommand and onDestroy can cancel it from the
    * main thread while the worker thread uses it.
    */
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * Set on the main thread by ACTION_CANCEL and read by the load and expand branches; nothing in
    * this class clears it, so it lasts for the life of this service instance.
    */
   private volatile boolean cancelled;
   
   /**
    * Every broadcast helper sends through this, so it must be set in onCreate before any intent is
    * handled.
    */
   private LocalBroadcastManager broadcastManager;
   
   public Audioplayer_1614567837_6ccb5dac76_PlaylistManager()
   {
      // IntentService uses this string to name its worker thread.
      super( "Audioplayer_1614567837_6ccb5dac76_PlaylistManager" );
   }
   
   /**
    * Builds an explicit load intent for this service. A max age of 0 makes loadPlaylist accept a
    * saved playlist of any age, because its check passes as soon as maxAgeMillisecs <= 0.
    */
   static Intent createLoadIntent(
      Context context,
      String filename )
   {
      Intent intent =
         new Intent( ACTION_LOAD, null, context, Audioplayer_1614567837_6ccb5dac76_PlaylistManager.class );
      intent.putExtra( EXTRA_FILENAME, filename );
      // Put explicitly because leaving the extra out gives onHandleIntent's one-day default
      // instead.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return intent;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }
   
   /**
    * Cancels a running load or expand when the service is torn down, but leaves storage alone
    * while the recorded status is SAVING, so a write in progress is not flagged as cancelled.
    */
   @Override
   public void onDestroy()
   {
      if ( status != PlaylistStatus.SAVING
         && storage != null
         && ( storage.isLoading() || storage.isSaving() ) )
      {
         storage.loadMode =
            Playlist.PlaylistStorage.LoadMode.CANCELLED;
      }
      if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Cancellation has to act here on the main thread: onHandleIntent processes intents in order,
    * so a cancel queued behind a long load would only be seen after that load had finished. The
    * cancel intent is still passed to super and queued, and onHandleIntent then ignores it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_CANCEL.equals( action ) )
         {
            cancelled = true;
            if ( storage != null )
            {
               storage.loadMode =
                  Playlist.PlaylistStorage.LoadMode.CANCELLED;
            }
            if ( expander != null )
            {
               expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling any running work a
            // second time.
            stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }
   
   /**
    * Each branch sets a starting status, does the work, then sets a final status and sends exactly
    * one loaded, not-loaded, expanded or error broadcast, plus a saved or error broadcast when a
    * save follows.
    */
   @Override
   protected void onHandleIntent( Intent intent)
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_LOAD.equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            final String filename =
               intent.getStringExtra( EXTRA_FILENAME );
            // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            long maxAgeMillisecs =
               intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L );
            // A null or empty filename fails at once. The error broadcast carries status
            // ERROR_LOADING, and no filename extra when the name is null.
            if ( filename == null || "".equals( filename ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
            else
            {
               Playlist playlist =
                  loadPlaylist( filename, maxAgeMillisecs );
               // Cancellation is checked after the load returns, so a playlist that was read
               // successfully is still discarded and reported as CANCELLED_LOADING if a cancel
               // arrived meanwhile.
               if ( cancelled ||
                  storage != null && storage.isCancelled()
                  || expander != null && expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else if ( playlist != null )
               {
                  broadcastPlaylistLoaded( playlist, filename );
               }
               else
               {
                  // Reached for STALE, NOT_FOUND and ERROR_LOADING, or with status still LOADING
                  // when storage reported an error without throwing. The broadcast carries the
                  // status name so receivers can tell these apart.
                  broadcastPlaylistNotLoaded( filename );
               }
            }
         }
         else if ( ACTION_EXPAND.equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            // Read once into a local so that a later change to the static field does not switch
            // which playlist this run expands.
            Playlist playlistToExpand = currentPlaylist;
            if ( playlistToExpand == null )
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
            else
            {
               String playlistId = playlistToExpand.id;
               Playlist expandedPlaylist = null;
               int filesResourceId =
                  intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
               int titlesResourceId =
                  intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
               int descriptionsResourceId =
                  intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
               int trackTypesResourceId =
                  intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
               final String filename =
                  intent.getStringExtra( EXTRA_FILENAME );
               // A save needs both a non-empty filename and the flag. A null filename still passes
               // this test, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding =
                  !"".equals( filename )
                  && intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING, false );
               if ( cancelled )
               {
                  // The expander is never built here, so expandedPlaylist stays null and the final
                  // else-if below skips a second error because cancelled is true.
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistToExpand.id );
               }
               else
               {
                  Resources resources = getResources();
                  if ( resources != null )
                  {
                     // Stored in the field before the long expand call so a cancel from
                     // onStartCommand or onDestroy can reach it while it runs.
                     expander =
                        new Playlist.PlaylistExpander(
                           playlistToExpand.id,
                           playlistToExpand.name );
                     String [] filesArray =
                        resources.getStringArray(
                           filesResourceId );
                     String [] titlesArray =
                        resources.getStringArray(
                           titlesResourceId );
                     String [] descriptionsArray =
                        resources.getStringArray(
                           descriptionsResourceId );
                     String [] trackTypesArray =
                        resources.getStringArray(
                           trackTypesResourceId );
                     // Carries the existing tracks, track position, shuffle and repeat settings
                     // into the expander before expand adds the tracks from the four resource
                     // arrays.
                     expander.tracks =
                        playlistToExpand.tracks;
                     expander.shuffle =
                        playlistToExpand.shuffle;
                     expander.trackIndex =
                        playlistToExpand.trackIndex;
                     expander.repeat =
                        playlistToExpand.repeat;
                     expandedPlaylist =
                        expander
                           .expand( filesArray, titlesArray,
                              descriptionsArray, trackTypesArray )
                           .build();
                  }
               }
               // Checked before the result so a cancelled expansion is never broadcast as
               // expanded, even if expand returned a playlist.
               if ( expander != null && expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else if ( expandedPlaylist != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );
                  // AudioService is notified with the expanded playlist. The broadcast that
                  // follows makes it current.
                  AudioService.onPlaylistExpanded(
                     expandedPlaylist );
                  broadcastPlaylistExpanded( expandedPlaylist );
                  // The save runs only after the expanded broadcast has made the playlist current;
                  // savePlaylist then moves the status through SAVING to SAVED or ERROR_SAVING.
                  if ( saveAfterExpanding )
                  {
                     savePlaylist( expandedPlaylist, filename );
                  }
               }
               else if ( !cancelled )
               {
                  // Reached when getResources returned null, so no expansion ran.
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
            }
         }
         else if ( ACTION_SAVE.equals( action ) )
         {
            // savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
            // playlist or no filename.
            setStatus( PlaylistStatus.SAVING );
            savePlaylist(
               currentPlaylist,
               intent.getStringExtra( EXTRA_FILENAME ) );
         }
         else if ( ACTION_CANCEL.equals( action ) )
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }
   
   /**
    * Static, so it is shared by every instance in the process. It is set by the loaded and
    * expanded broadcast helpers and through setCurrentPlaylist, and read by the expand and save
    * actions.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist( Playlist playlist )
   {
      currentPlaylist = playlist;
   }

   /**
    * Reads the persisted status, so it answers even when the service is not running, giving the
    * last recorded status, which can come from an earlier run.
    */
   static boolean isExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * Also true while expanding.
    */
   static boolean isLoading( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return
         status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Also true while expanding, since an expand can end with a save.
    */
   static boolean isSaving( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Prefix shared by this service's action and broadcast names.
    */
   static public String getIntentPrefix()
   {
      // Matches the start of the ACTION_ and BROADCAST_ constants only; the EXTRA_ constants use a
      // shorter prefix without the player segment.
      return "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567837_6ccb5dac76.PlaylistManager.";
   }
   
   /**
    * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus name; in this class only saveStatus writes the key,
    * and it always stores status.name().
    */
   static PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences settings =
         context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE );
      if ( settings != null && settings.contains( PREFS_STATUS ) )
      {
         result =
            PlaylistStatus.valueOf(
               settings.getString(
                  PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
      }
      return result;
   }
   
   /**
    * The field feeds the status extra of later broadcasts and the SAVING check in onDestroy; the
    * preference copy feeds the static readers.
    */
   private void setStatus( PlaylistStatus status )
   {
      this.status = status;
      saveStatus( PREFS_STATUS, status );
   }
   
   private void saveStatus( String pref, PlaylistStatus status )
   {
      SharedPreferences settings =
         getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE );
      if ( settings != null )
      {
         SharedPreferences.Editor editor = settings.edit();
         if ( editor != null )
         {
            editor.putString( pref, status.name() );
            // commit writes synchronously, so the new status is stored before this returns and
            // before any broadcast that follows it; a receiver that calls readStatus then sees the
            // matching status.
            editor.commit();
         }
      }
   }
   
   private void broadcastPlaylistLoaded( Playlist playlist, String filename )
   {
      if ( playlist != null )
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
         broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
         // Set before the broadcast is sent, so any receiver that calls getCurrentPlaylist gets
         // this playlist.
         setCurrentPlaylist( playlist );
         broadcastIntent.putExtra(
            EXTRA_FILENAME, filename );
         broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, playlist.id );
         broadcastManager.sendBroadcast( broadcastIntent );
      }
   }
   
   private void broadcastPlaylistExpanded( Playlist playlist )
   {
      if ( playlist != null )
      {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
         broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
         // Same ordering as the loaded case: the expanded playlist becomes current before
         // receivers are told.
         setCurrentPlaylist( playlist );
         broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, playlist.id );
         broadcastManager.sendBroadcast( broadcastIntent );
      }
   }
   
   /**
    * The filename extra is put even when null, unlike broadcastError.
    */
   private void broadcastPlaylistSaved( String filename )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
      broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcastIntent.putExtra(
         EXTRA_FILENAME, filename );
      broadcastManager.sendBroadcast( broadcastIntent );
   }
   
   private void broadcastPlaylistNotLoaded( String filename )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
      broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
      // At this point the status is one of STALE, NOT_FOUND, ERROR_LOADING or LOADING.
      broadcastIntent.putExtra(
         EXTRA_STATUS, status.name() );
      broadcastIntent.putExtra(
         EXTRA_FILENAME, filename );
      broadcastManager.sendBroadcast( broadcastIntent );
   }
   
   private void broadcastError( String filename, String playlistId )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( BROADCAST_ERROR );
      broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcastIntent.putExtra(
         EXTRA_STATUS, status.name() );
      // Null values are left out, so receivers asking for a missing extra get null from
      // getStringExtra.
      if ( filename != null )
      {
         broadcastIntent.putExtra(
            EXTRA_FILENAME, filename );
      }
      if ( playlistId != null )
      {
         broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, playlistId );
      }
      broadcastManager.sendBroadcast( broadcastIntent );
   }
   
   /**
    * Returns the playlist only when the file opened without cancellation or error and is young
    * enough; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
    * or left at LOADING. For example, with the one-day limit of 86,400,000 ms, a file saved 2
    * hours ago gives deltaTime 7,200,000 and is FRESH, while one saved 2 days ago is STALE.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
   {
      Playlist playlist = null;
      // Assigned to the field before opening the file so a cancel arriving during the open or the
      // read can flag this storage.
      storage = new Playlist.PlaylistStorage();
      try
      {
         // Taken before the open, so the time spent opening the file is not counted in the age.
         long currentTime = System.currentTimeMillis();
         storage.openFile( this, filename );
         if ( !storage.isCancelled() && !storage.hasError() )
         {
            long deltaTime = currentTime - storage.savedTimeMillis;
            // A negative deltaTime, meaning a saved time later than now, counts as STALE unless
            // the age check is disabled with maxAgeMillisecs <= 0.
            if ( maxAgeMillisecs <= 0L
               || ( deltaTime >= 0L && deltaTime <= maxAgeMillisecs ) )
            {
               playlist = storage.readPlaylist( this );
               setStatus( PlaylistStatus.FRESH );
               // AudioService is told here, before onHandleIntent checks for cancellation and
               // sends the loaded broadcast.
               AudioService.onPlaylistLoaded(
                  playlist );
            }
            else
            {
               setStatus( PlaylistStatus.STALE );
            }
         }
      }
      catch ( FileNotFoundException e )
      {
         // Caught before IOException because FileNotFoundException is a subclass; a missing file
         // is reported as NOT_FOUND rather than as a load error.
         setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         setStatus( PlaylistStatus.ERROR_LOADING );
      }
      return playlist;
   }
   
   /**
    * The null checks come first so no storage is created for an empty request. Any IOException
    * from the write becomes ERROR_SAVING with an error broadcast that carries the filename.
    */
   private void savePlaylist( Playlist playlist, String filename )
   {
      if ( playlist == null || filename == null || "".equals( filename ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
      else
      {
         setStatus( PlaylistStatus.SAVING );
         // Replaces the storage field, so cancel and onDestroy act on this save.
         storage = new Playlist.PlaylistStorage( playlist );
         try
         {
            storage.writePlaylist( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
         }
      }
   }
}
