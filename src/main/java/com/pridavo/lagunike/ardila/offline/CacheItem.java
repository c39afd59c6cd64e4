package com.pridavo.lagunike.ardila.offline;

import java.io.Serializable;

/** One entry of the audio cache: where the file of a URI is kept and how its download stands. */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  public String path = "";
  public boolean downloaded;
  public Status status = Status.NONE;
  public int priority;

  // A fresh item for a URI that is not in the cache.
  static CacheItem emptyItem() {
    return new CacheItem();
  }
}
