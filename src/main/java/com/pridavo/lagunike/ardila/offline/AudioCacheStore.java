package com.pridavo.lagunike.ardila.offline;

/**
 * The audio cache as AudioCacheService and its map offer it: a CacheItem for each URI, with its
 * path, download flag, status and priority.
 */
public interface AudioCacheStore {
  /** Hears each change of an item's status. */
  interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
  }

  void setListener(StatusListener listener);

  void setItemStatus(String fileName, CacheItem.Status status);

  void setItemPath(String fromUri, String toPath);

  void setItemDownloaded(String fromUri, boolean downloaded);

  boolean containsItem(String uri);

  boolean isCached(String fileName);

  CacheItem.Status getItemStatus(String fileName);

  String getItemPath(String fileName);

  String getItemName(String fileName);

  void setItemPriority(String fileName, int priority);

  String createItemPath(String fromUri);

  void setItemStatusAt(String fileName, int index, CacheItem.Status status);

  CacheItem getItem(String fromUri);

  String getCacheDirectory();
}
