/*
 * Background service that loads, expands and saves a playlist on request, reporting progress
 * through a persisted status value and broadcasts. Each intent action runs on the IntentService
 * worker thread. LOAD reads a file and rejects it when too old. EXPAND builds a new playlist from
 * four string-array resources plus the current playlist's settings and can save it afterwards.
 * SAVE writes the current playlist. The static current playlist is the hand-off point: LOAD and
 * EXPAND replace it before broadcasting, and EXPAND and SAVE read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander, so it works
 * while the worker is busy.
 */
package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348168_PlaylistManager extends IntentService {
	public Audio348168_PlaylistManager() {
		super("Audio348168_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the app in
	 * the same process; it is null until a LOAD or EXPAND succeeds or someone sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancellation, staleness, a missing file or an I/O error. Each case except
	 * cancellation records its own status; on cancellation the status stays LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;
		
		try {
			// The time is taken before loading, so the file's age is measured from the moment of
			// the request, not after a slow read.
			long currentMillisecs = System.currentTimeMillis();
			playlistFile.load(this, filename);
				
			if (playlistFile.isCancelled() || playlistFile.isCancelling())
				// cancelled			
				return null;			
			
			long diff = currentMillisecs - playlistFile.savedTimeMillis;			
			// Example with the one-day default: a file saved 25 hours ago gives diff > 86400000,
			// so it is STALE. A save time in the future (negative diff) is stale too, and a maxAge
			// of 0 or less turns the check off.
			if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				Playlist playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
		} catch (FileNotFoundException exc) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * A null or empty name or a null playlist is reported as ERROR_SAVING with a broadcast,
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the playlist file object alone so a write
		// in progress is not flagged cancelled.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// notify app that the playlist was saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// sets the status of the playlist building process and records it in shared preferences (for
	// long-running processes the service may have been killed while loading or expanding in the
	// background, so need to update shared pref)
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds the STATUS extra of broadcasts; the preference copy is what the
		// static readers see.
		this.status = status;
		
		// update shared preferences
		SharedPreferences pref = getSharedPreferences("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a reader in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last persisted status and returns UNKNOWN when none was ever written, so it works
	 * even when no service instance exists.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * The current status goes into every error broadcast so receivers can tell load, expand, save
	 * and cancel failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The cancel state is set directly on the loader, which load() checks through
		// isCancelled/isCancelling.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			// cancels the loader if still running
			if (playlistFile.isRunning() || playlistFile.isStarted()) // running or pending
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null) {
			// cancels the expander if still running
			if (expander.isRunning() || expander.isStarted()) // running or pending			
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if ("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.action.LOAD".equals(action)) {						
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 * 60 * 60 * 1000, one day.
			long maxAgeMillisecs = intent.getLongExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// cancelled is set from onStartCommand on the main thread, so it can change while
				// loadPlaylist runs here.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||  
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);				
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// set the current playlist before broadcasting so that receivers can use it
						if (playlist != null) {
							// notify app that the playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);	
						}
					} else {
						// notify app that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here holds why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);						
					}					
				}
			}
		} else if ("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist currentPlaylist = getCurrentPlaylist();			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is kept in a local so later failure broadcasts still name it.
			String currentPlaylistId = currentPlaylist.id;
			
			Playlist playlist = null;
			
			// All four ids default to 0, which getStringArray cannot resolve, so callers must
			// supply every one of them.
			int filesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving; a null one passes this test and later fails in
			// savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				// read the string arrays from resources
				Resources resources = getResources();
				
				if (resources != null) {
					// expand the playlist
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// The expanded playlist inherits folder, artist, extension and album
						// defaults from the current one.
						expander.folder = currentPlaylist.folder;
						expander.defaultArtist = currentPlaylist.defaultArtist;
						expander.fileExtension = currentPlaylist.fileExtension;
						expander.defaultAlbum = currentPlaylist.defaultAlbum;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			
			// The expander can be cancelled from the main thread during expand, so this check
			// follows it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// set the current playlist before broadcasting so that receivers can use it
				if (playlist != null) {
					// notify app that the playlist was expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcastIntent);						
				}
				
				// Saving happens after the EXPANDED broadcast, so receivers hear of the expansion
				// even if the save fails.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);					
			}
		} else if ("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING); 
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME"));
		} else if ("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.action.CANCEL".equals(action)) {
					
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL act on work already
	 * running. The CANCEL intent is still passed to super and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * volatile because these are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist;
}
