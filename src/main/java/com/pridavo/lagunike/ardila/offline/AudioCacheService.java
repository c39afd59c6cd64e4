/*
 * Runs in the background as an Android Service that holds an in-memory cache map of audio items
 * and hands the heavy work to other services: FileDownloader fetches files, AudioCacheSaver writes
 * the map to a file, and AudioCacheLoader reads one back. Their results return as broadcasts to
 * three receivers registered in onCreate, which update the map and re-send the results under this
 * service's own action names. Clients either send start intents handled by onStartCommand or bind
 * and call the AudioCacheStore methods, which forward to cacheMap. Switching cache files relies on
 * shared state: requestLoad stores the new name in pendingFileName and saves the current map, and
 * the saver receiver then starts the pending load.
 */
package com.pridavo.lagunike.ardila.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Service to hold download and information of audio files.
public class AudioCacheService extends Service implements AudioCacheStore {
  /**
   * Handles results from the saver service, acting only when the file name equals savingFileName
   * so that a result for an earlier, superseded save is ignored. Every matching outcome (saved,
   * cancelled or error) clears the saving state and then starts any pending load, so a file switch
   * requested through requestLoad goes ahead even if the save failed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (SAVER_SAVED_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(savingFileName)) {
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(SAVED_BROADCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

          sendBroadcast(broadcastIntent);

          saving = false;
          savingFileName = "";

          // Example: with loadedFileName "a.dat", requestLoad("b.dat") sets pendingFileName to
          // "b.dat" and saves "a.dat"; when SAVED arrives for "a.dat", this starts loading
          // "b.dat". startLoading already clears pendingFileName when it matches, so the reset
          // below only confirms that.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);

            pendingFileName = "";
          }
        }
      } else if (SAVER_CANCELLED_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(savingFileName)) {
          // A cancelled save is re-sent as this service's CANCELLED_BROADCAST, the same action
          // used for a cancelled load.
          broadcastCancelled(fileName);

          saving = false;
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);

            pendingFileName = "";
          }
        }
      } else if (SAVER_ERROR_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(savingFileName)) {
          // broadcastError sends ERROR_BROADCAST with an empty file extra, so the failed file name
          // is not passed on.
          broadcastError();

          saving = false;
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);

            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * A null receiver means it is not registered; onCreate registers only null ones and onDestroy
   * unregisters and nulls them again.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  @Override
  public final void setListener(AudioCacheStore.StatusListener listener) {
    // The listener is read each time a status changes, so one set after onCreate or after a cache
    // load still receives later changes.
    statusListener = listener;
  }

  // Server onBind() method to provide binder so that clients can access Service.
  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  // Listener for status change.
  private AudioCacheStore.StatusListener statusListener;

  // Client onUnbind().
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // of them had unbound.
    return true;
  }

  // Handles intents including download request from clients.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // ACTION_START and ACTION_SET_ITEM do no work here; starting the service is enough to run
    // onCreate, which builds the map and registers the receivers.
    final String action = intent.getAction();

    if (action.equals(ACTION_START)) {
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);

      // A missing or empty name falls back to DEFAULT_FILENAME, so the default cache can be saved
      // or loaded without any extra.
      if (fileName == null || fileName.length() == 0)
        fileName = DEFAULT_FILENAME;

      saveCache(fileName);
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);

      if (fileName == null || fileName.length() == 0)
        fileName = DEFAULT_FILENAME;

      startLoading(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
    } else if (action.equals(ACTION_DOWNLOAD)) {
      // Missing overwrite or autoplay extras default to false, so a plain download request skips
      // items that are cached and present on disk.
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      final boolean overwrite =
          intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      final boolean autoplay =
          intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

      startDownload(fromUri, overwrite, autoplay);
    } else if (action.equals(ACTION_DELETE)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

      // Items are keyed by their source URI, so the URI serves as the file name for deleteItem.
      deleteItem(fromUri);
    }

    // START_NOT_STICKY: if the process is killed, Android does not recreate the service until a
    // new start intent arrives.
    return Service.START_NOT_STICKY;
  }

  // Creates the cache and registers the receivers.
  @Override
  public void onCreate() {
    // The application context is stored before any start command can reach startDownload or
    // deleteItem, which both call NetworkState.isAvailable().
    NetworkState.context = getApplicationContext();

    // The field initializer already builds a map; a new one is made only when the field is null,
    // as after onDestroy, or holds the shared EMPTY_MAP.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap();
    }

    // Each status change in the map becomes a STATUS_CHANGE_BROADCAST plus a direct listener call.
    // The loader receiver attaches the same wrapper whenever it replaces cacheMap, since a new map
    // has no listener.
    cacheMap.setListener(new AudioCacheStore.StatusListener() {
      @Override
      public void onStatusChanged(String fileName, CacheItem.Status status) {
        broadcastStatus(fileName, status);

        if (statusListener != null) {
          statusListener.onStatusChanged(fileName, status);
        }
      }
    });

    // The filter takes the four downloader result actions; FileDownloaderReceiver tells them apart
    // by action.
    if (downloaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter(DOWNLOADER_DOWNLOADED_BROADCAST);

      filter.addAction(DOWNLOADER_DOWNLOADING_BROADCAST);
      filter.addAction(DOWNLOADER_CANCELLED_BROADCAST);
      filter.addAction(DOWNLOADER_ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter =
        new IntentFilter(SAVER_SAVED_BROADCAST);

      filter.addAction(SAVER_CANCELLED_BROADCAST);
      filter.addAction(SAVER_ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);

        // The saving state is reset only when the receiver is newly registered, so a repeated
        // onCreate on a live receiver keeps a save in progress.
        saving = false;
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter(LOADER_LOADED_BROADCAST);

      filter.addAction(LOADER_CANCELLED_BROADCAST);
      filter.addAction(LOADER_ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);

        loading = false;
        loadingFileName = "";
      }
    }
  }

  // Registers a receiver for broadcasts sent from within this application.
  private void registerAppReceiver(BroadcastReceiver receiver,
                                   IntentFilter filter) {
    // From API 33 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out
    // of these receivers; older versions use the two-argument call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  // Service being destroyed.
  @Override
  public void onDestroy() {
    // Receivers go first, so the save started below cannot report back to this instance.
    // savingFileName is cleared before that save, so saveCache's same-file check cannot skip it.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);

      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);

      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);

      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }

    // When nothing was ever loaded, loadedFileName is "" and saveCache does nothing, so a map
    // built only in memory is not written here.
    saveCache(loadedFileName);

    // The listener is detached so the map stops calling into this service; with cacheMap null,
    // every store method then returns its default.
    if (cacheMap != null)
      cacheMap.setListener(null);

    cacheMap = null;
  }

  /**
   * Handles results from the loader service, again only for the name in loadingFileName. On LOADED
   * the parcelled map replaces the whole in-memory cache and becomes loadedFileName's contents.
   * Cancelled or failed loads leave cacheMap and loadedFileName unchanged. The old map is dropped
   * here without saving; requestLoad saves it before loading.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (LOADER_LOADED_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(loadingFileName)) {
          loadedFileName = fileName;

          // The loader's map arrives as a Parcelable extra and is cast back to AudioCacheMap.
          cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

          // Clearing the pending name stops a later save from loading this same file again.
          if (fileName.equals(pendingFileName))
            pendingFileName = "";

          cacheMap.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
              broadcastStatus(fileName, status);

              if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
              }
            }
          });

          // LOADED_BROADCAST goes out only after the new map and its listener are in place, so
          // clients reacting to it read the new cache.
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(LOADED_BROADCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

          sendBroadcast(broadcastIntent);

          loading = false;
          loadingFileName = "";
        }
      } else if (LOADER_CANCELLED_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);

          loading = false;
          loadingFileName = "";
        }
      } else if (LOADER_ERROR_BROADCAST.equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();

          loading = false;
          loadingFileName = "";
        }
      }
    }
  }

  // Saves cache toward file with specified name.
  private void saveCache(String fileName) {
    // Skipped for an empty name, a null map, or a name already being saved. Saving a different
    // file while one is running replaces savingFileName, so the first save's result is then
    // ignored by the saver receiver.
    if (fileName != null && fileName.length() > 0) {
      if (cacheMap != null && !fileName.equals(savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map travels to the saver as a Parcelable, so cacheMap must hold an AudioCacheMap
        // here.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheMap);
        intent.putExtra(EXTRA_FILENAME, fileName);

        saving = true;
        savingFileName = fileName;

        startService(intent);
      }
    }
  }

  // Saves status of downloading for the cache item.
  @Override
  public final void setItemStatus(String fileName, CacheItem.Status status) {
    // The store methods below forward to cacheMap; when it is null, as after onDestroy, setters do
    // nothing and getters return false, NONE, "" or an empty item.
    if (cacheMap != null)
      cacheMap.setItemStatus(fileName, status);
  }

  // Sets path on device for downloaded file of given URI.
  @Override
  public final void setItemPath(String fromUri, String toPath) {
    if (cacheMap != null)
      cacheMap.setItemPath(fromUri, toPath);
  }

  // Sets Downloaded flag for the cache item.
  @Override
  public final void setItemDownloaded(String fromUri, boolean downloaded) {
    if (cacheMap != null)
      cacheMap.setItemDownloaded(fromUri, downloaded);
  }

  // Checks if file with specified URI exists in cache already.
  @Override
  public final boolean containsItem(String uri) {
    if (cacheMap != null)
      return cacheMap.containsItem(uri);
    else
      return false;
  }

  // Checks completion status of files in cache.
  @Override
  public final boolean isCached(String fileName) {
    if (cacheMap != null)
      return cacheMap.isCached(fileName);
    else
      return false;
  }

  // Gets item status.
  @Override
  public final CacheItem.Status getItemStatus(String fileName) {
    if (cacheMap != null)
      return cacheMap.getItemStatus(fileName);
    else
      return CacheItem.Status.NONE;
  }

  // Gets pathname for cached file on device.
  @Override
  public final String getItemPath(String fileName) {
    if (cacheMap != null)
      return cacheMap.getItemPath(fileName);
    else
      return "";

  }

  // Gets cache item name.
  @Override
  public final String getItemName(String fileName) {
    if (cacheMap != null)
      return cacheMap.getItemName(fileName);
    else
      return "";
  }

  // Sets priority of item in cache.
  @Override
  public final void setItemPriority(String fileName, int priority) {
    if (cacheMap != null)
      cacheMap.setItemPriority(fileName, priority);
  }

  // Creates cache pathname for downloaded file of given URI.
  @Override
  public final String createItemPath(String fromUri) {
    if (cacheMap != null)
      return cacheMap.createItemPath(fromUri);
    else
      return "";
  }

  // Sets status for cache item with given fileName at given index.
  @Override
  public final void setItemStatusAt(String fileName, int index,
                                    CacheItem.Status status) {
    if (cacheMap != null)
      cacheMap.setItemStatusAt(fileName, index, status);
  }

  // Gets cache item for given URI, or an empty item when there is no cache.
  @Override
  public final CacheItem getItem(String fromUri) {
    if (cacheMap != null)
      return cacheMap.getItem(fromUri);
    else
      return CacheItem.emptyItem();
  }

  // Gets cache directory.
  @Override
  public final String getCacheDirectory() {
    if (cacheMap != null)
      return cacheMap.getCacheDirectory();
    else
      return "";
  }

  /**
   * saving and loading are set and cleared in step with savingFileName and loadingFileName.
   */
  private boolean saving;
  private boolean loading;
  /**
   * Name of the file the current map came from; "" until the first successful load.
   */
  private String loadedFileName = "";
  /**
   * savingFileName and loadingFileName start null and are set to "" in onCreate when the receivers
   * register; "" means nothing is in progress.
   */
  private String savingFileName;
  private String loadingFileName;
  /**
   * File to load once the current save reports back; "" means none.
   */
  private String pendingFileName = "";
  /**
   * Replaced wholesale by the loader receiver and set to null in onDestroy.
   */
  private AudioCacheStore cacheMap = new AudioCacheMap();
  private final Handler handler = new Handler();

  // Starts download of file from given URI unless it is already cached.
  public final boolean startDownload(String fromUri, boolean overwrite,
                                     boolean autoplay) {
    // Downloads when overwrite is set, when the item is not cached, or when it is cached but its
    // file is gone from disk. Example: overwrite false, cached, file exists gives the else branch
    // (READY plus ALREADY_IN_CACHE). Short-circuiting means the file check runs only for cached
    // items. Without a network, nothing changes and false is returned.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      if ((overwrite || !cacheMap.isCached(fromUri)) ||
          // Check if file is present, even if in cache.
          !(new File(cacheMap.getItemPath(fromUri))).exists()) {
        if (NetworkState.isAvailable()) {
          // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves the
          // item on, and only that status lets cancelDownload act.
          cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

          (new File(cacheMap.getCacheDirectory())).mkdirs();

          // A fresh path is created and stored even when an overwritten item already had one, and
          // that stored path is what the downloader writes to.
          String path = cacheMap.createItemPath(fromUri);

          cacheMap.setItemPath(fromUri, path);

          Intent intent = new Intent(AudioCacheService.this,
            FileDownloader.class);

          intent.putExtra(EXTRA_FROM_URI, fromUri);
          intent.putExtra(EXTRA_TO_PATH,
            cacheMap.getItemPath(fromUri));
          intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
          intent.putExtra(EXTRA_AUTOPLAY, autoplay);
          intent.putExtra(EXTRA_OVERWRITE, false);

          ArrayList<String> list = new ArrayList<String>();

          list.add("text/html");

          intent.putStringArrayListExtra(
            EXTRA_UNACCEPTABLE_MIME_TYPES, list);

          startService(intent);

          return true;
        }
      } else {
        // The item is cached and present on disk, so it is marked READY and its existing path is
        // announced with the caller's autoplay flag.
        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);

        String path = cacheMap.getItemPath(fromUri);

        Intent intent = new Intent();

        intent.setAction(ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(intent);

        return true;
      }
    }

    return false;
  }

  // Broadcasts cancel result.
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();

    intent.setAction(CANCELLED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    sendBroadcast(intent);
  }

  // Broadcasts status change.
  final void broadcastStatus(String uri, CacheItem.Status status) {
    // The status is sent as its enum name, so a receiver can turn it back with
    // CacheItem.Status.valueOf; EXTRA_FILE holds the item key.
    Intent intent = new Intent();

    intent.setAction(STATUS_CHANGE_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, uri);

    sendBroadcast(intent);
  }

  // Loads cache from given file, saving the currently loaded cache first.
  public final void requestLoad(String fileName) {
    // Three cases: with nothing loaded yet, loading starts at once; for another file, the current
    // cache is saved first and the saver receiver then loads the pending file; for the loaded file
    // itself, any pending switch is dropped. If a save of loadedFileName is already running,
    // saveCache skips and the pending load waits for that save's result.
    if (fileName.length() > 0) {
      if (loadedFileName == null || loadedFileName.length() == 0)
        startLoading(fileName);
      else if (!fileName.equals(loadedFileName)) {
        pendingFileName = fileName;

        saveCache(loadedFileName);
      } else {
        pendingFileName = "";
      }
    }
  }

  // Broadcasts Error result.
  final void broadcastError() {
    // Unlike the downloader error path, this carries no message and an empty file.
    Intent intent = new Intent();

    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");

    sendBroadcast(intent);
  }

  /**
   * Mirrors downloader progress into the map and re-sends it under this service's actions,
   * ignoring URIs the map does not contain, such as items from a cache replaced by a load.
   * Cancelled downloads get no direct re-send; their status change still goes out as
   * STATUS_CHANGE_BROADCAST through the map listener.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (DOWNLOADER_DOWNLOADING_BROADCAST.equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMap.containsItem(fromUri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);

            cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(DOWNLOADING_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, path);

            sendBroadcast(broadcastIntent);
          }
        }
      }

      // A separate if instead of else-if; an action equals only one constant, so at most one
      // branch still runs.
      if (DOWNLOADER_DOWNLOADED_BROADCAST.equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMap.containsItem(fromUri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);

            // The downloaded flag is set before the status, so code reacting to the DOWNLOADED
            // change sees the flag already set.
            cacheMap.setItemDownloaded(fromUri, true);
            cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

            boolean autoplay =
              intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(DOWNLOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

            sendBroadcast(broadcastIntent);
          }
        }
      } else if (DOWNLOADER_CANCELLED_BROADCAST.equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMap.containsItem(fromUri)) {
            cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
          }
        }
      } else if (DOWNLOADER_ERROR_BROADCAST.equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0) {
          if (cacheMap.containsItem(fromUri)) {
            cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

            // The downloader's message is passed on in EXTRA_FILE when present; otherwise the
            // generic error with an empty file is sent.
            final String errorString =
                intent.getStringExtra(EXTRA_ERROR_MESSAGE);

            if (errorString != null && errorString.length() > 0) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ERROR_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_FILE, errorString);

              sendBroadcast(broadcastIntent);
            } else
              broadcastError();
          }
        }
      }
    }
  }

  // Starts cache loading.
  final void startLoading(String fileName) {
    // Skipped for an empty name, a null map, or a file already loading; it does not compare with
    // loadedFileName, which requestLoad does.
    if (fileName != null && fileName.length() > 0) {
      if (!fileName.equals(loadingFileName) && cacheMap != null) {
        Intent intent =
            new Intent(AudioCacheService.this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        loading = true;
        loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }

  // Cancels file download with given fromUri.
  public final void cancelDownload(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      final CacheItem.Status status = cacheMap.getItemStatus(fromUri);

      // Only a DOWNLOADING item gets a cancel request to FileDownloader; every other status,
      // QUEUED included, is left as is.
      if (status == CacheItem.Status.QUEUED) {
        // Queued downloads are not cancelled.
      } else if (status == CacheItem.Status.DOWNLOADING) {
        Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
            null, getApplicationContext(), FileDownloader.class);

        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);

        startService(cancelIntent);
      }
    }
  }

  // Deletes downloaded file with given fileName.
  public final boolean deleteItem(String fileName) {
    // Returns true for any cached item and false when the map is null, the name is empty, the
    // network is unavailable or the item is not cached. A cached item with an empty path also
    // returns true, unchanged.
    if (cacheMap != null && fileName != null && fileName.length() > 0
      && NetworkState.isAvailable()) {
      if (cacheMap.isCached(fileName)) {
        final String path = cacheMap.getItemPath(fileName);

        if (path != null && path.length() > 0) {
          final File file = new File(path);

          // Nothing to delete on disk, so the item is marked not downloaded and READY at once.
          if (!file.exists()) {
            // Mark not downloaded.
            cacheMap.setItemDownloaded(fileName, false);
            cacheMap.setItemStatus(fileName, CacheItem.Status.READY);

            return true;
          }

          // Callback used by async task when delete operation is done.
          final class DeleteListener implements FileDeleteTask.DeleteCallback {
            /**
             * The URI and path are kept because the result arrives after deleteItem has returned.
             */
            final String fromUri;
            final String toPath;

            DeleteListener(String _fromUri, String _toPath) {
              fromUri = _fromUri;
              toPath = _toPath;
            }

            @Override
            public void onResult(boolean success) {
              if (success) {
                // Mark not downloaded, unless the service and its map are gone.
                setItemDownloaded(fromUri, false);
                setItemStatus(fromUri, CacheItem.Status.READY);

                Intent intent = new Intent();

                intent.setAction(DELETED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);

                sendBroadcast(intent);
              } else {
                // A failure sends ERROR_BROADCAST with a message naming the path and the item's
                // URI, unlike broadcastError.
                String errorMessage =
                  getString(R.string.unable_to_delete_file, toPath);

                Intent intent = new Intent();

                intent.setAction(ERROR_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                intent.putExtra(EXTRA_FILE, fromUri);

                sendBroadcast(intent);
              }
            }
          }

          DeleteListener deleteListener = new DeleteListener(fileName, path);

          // true is returned before the delete ends; the outcome arrives later as
          // DELETED_BROADCAST or ERROR_BROADCAST.
          new FileDeleteTask(deleteListener).execute(path);

          return true;
        }

        return true;
      }
    }

    return false;
  }

  // Default name of the cache file.
  private final static String DEFAULT_FILENAME =
    "com.pridavo.lagunike.ardila.offline_cache.dat";

  // Intent action values to communicate broadcasts results.
  public final static String ACTION_START =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.START";

  /**
   * Public broadcast actions that clients register for; each carries the CATEGORY_DEFAULT
   * category.
   */
  public final static String STATUS_CHANGE_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.STATUS_CHANGE";

  public final static String DOWNLOADED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.DOWNLOADED";

  public final static String DOWNLOADING_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.DOWNLOADING";

  public final static String CANCELLED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.CANCELLED";

  /**
   * Sent by startDownload when the requested file is already cached and present on disk.
   */
  private final static String ALREADY_IN_CACHE_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.ALREADY_IN_CACHE";

  public final static String ERROR_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.ERROR";

  public final static String LOADED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.LOADED";

  public final static String SAVED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.SAVED";

  public final static String DELETED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCache.broadcast.DELETED";

  // Intent action values to communicate requests/commands.
  public final static String ACTION_SAVE_CACHE =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.SAVE_CACHE";

  public final static String ACTION_LOAD_CACHE =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.LOAD_CACHE";

  public final static String ACTION_SET_ITEM =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.SET_ITEM";

  public final static String ACTION_DOWNLOAD =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.DOWNLOAD";

  private final static String ACTION_DELETE =
    "com.pridavo.lagunike.ardila.offline.AudioCache.action.DELETE";

  // Actions sent to and received from the downloader, saver and loader services.
  private final static String DOWNLOADER_ACTION_CANCEL =
    "com.pridavo.lagunike.ardila.offline.FileDownloader.action.CANCEL";

  /**
   * Actions the receivers filter on; they must match what FileDownloader, AudioCacheSaver and
   * AudioCacheLoader send.
   */
  private final static String DOWNLOADER_DOWNLOADED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.FileDownloader.broadcast.DOWNLOADED";

  private final static String DOWNLOADER_DOWNLOADING_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.FileDownloader.broadcast.DOWNLOADING";

  private final static String DOWNLOADER_CANCELLED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.FileDownloader.broadcast.CANCELLED";

  private final static String DOWNLOADER_ERROR_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.FileDownloader.broadcast.ERROR";

  private final static String SAVER_SAVED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheSaver.broadcast.SAVED";

  private final static String SAVER_CANCELLED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheSaver.broadcast.CANCELLED";

  private final static String SAVER_ERROR_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheSaver.broadcast.ERROR";

  private final static String LOADER_LOADED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheLoader.broadcast.LOADED";

  private final static String LOADER_CANCELLED_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheLoader.broadcast.CANCELLED";

  private final static String LOADER_ERROR_BROADCAST =
    "com.pridavo.lagunike.ardila.offline.AudioCacheLoader.broadcast.ERROR";

  // Extra key for service intent data.
  public final static String EXTRA_FILENAME =
    "com.pridavo.lagunike.ardila.offline.extra.FILENAME";

  /**
   * Private extra keys are shared with the helper services, which read and write extras under
   * these same strings.
   */
  private final static String EXTRA_FROM_URI =
    "com.pridavo.lagunike.ardila.offline.extra.FROM_URI";

  public final static String EXTRA_STATUS =
    "com.pridavo.lagunike.ardila.offline.extra.STATUS";

  public final static String EXTRA_ERROR_MESSAGE =
    "com.pridavo.lagunike.ardila.offline.extra.ERROR_MESSAGE";

  private final static String EXTRA_FILE =
    "com.pridavo.lagunike.ardila.offline.extra.FILE";

  private final static String EXTRA_TO_PATH =
    "com.pridavo.lagunike.ardila.offline.extra.TO_PATH";

  private final static String EXTRA_AUTOPLAY =
    "com.pridavo.lagunike.ardila.offline.extra.AUTOPLAY";

  private final static String EXTRA_OVERWRITE =
    "com.pridavo.lagunike.ardila.offline.extra.OVERWRITE";

  private final static String EXTRA_ACCEPT_HEADER =
    "com.pridavo.lagunike.ardila.offline.extra.ACCEPT_HEADER";

  private final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
    "com.pridavo.lagunike.ardila.offline.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Key under which the whole cache map passes between this service, the saver and the loader.
   */
  private final static String EXTRA_AUDIO_CACHE =
    "com.pridavo.lagunike.ardila.offline.extra.AUDIO_CACHE";
}
