package com.pridavo.lagunike.ardila.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache: a CacheItem for each URI and the directory their files go to. It tells its
 * listener when an item's status changes. It travels in intents as a Parcelable; writeTo and
 * readFrom keep it in a file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

  private final HashMap<String, CacheItem> items;
  private String cacheDirectory;
  private StatusListener listener;

  public AudioCacheMap() {
    this(null, new HashMap<String, CacheItem>());
  }

  private AudioCacheMap(String cacheDirectory, HashMap<String, CacheItem> items) {
    this.cacheDirectory = cacheDirectory;
    this.items = items;
  }

  @Override
  public void setListener(StatusListener listener) {
    this.listener = listener;
  }

  // The item of uri, added when missing.
  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);

    if (item == null)
      items.put(uri, item = new CacheItem());
    return item;
  }

  @Override
  public void setItemStatus(String fileName, CacheItem.Status status) {
    CacheItem item = item(fileName);

    if (item.status != status) {
      item.status = status;

      if (listener != null)
        listener.onStatusChanged(fileName, status);
    }
  }

  // Sets the status of the item and its place (priority) in the download order.
  @Override
  public void setItemStatusAt(String fileName, int index, CacheItem.Status status) {
    item(fileName).priority = index;
    setItemStatus(fileName, status);
  }

  @Override
  public void setItemPath(String fromUri, String toPath) {
    item(fromUri).path = toPath;
  }

  @Override
  public void setItemDownloaded(String fromUri, boolean downloaded) {
    item(fromUri).downloaded = downloaded;
  }

  @Override
  public void setItemPriority(String fileName, int priority) {
    item(fileName).priority = priority;
  }

  @Override
  public boolean containsItem(String uri) {
    return items.containsKey(uri);
  }

  @Override
  public boolean isCached(String fileName) {
    return getItem(fileName).downloaded;
  }

  @Override
  public CacheItem.Status getItemStatus(String fileName) {
    return getItem(fileName).status;
  }

  @Override
  public String getItemPath(String fileName) {
    return getItem(fileName).path;
  }

  // The name of the item's file in the cache directory.
  @Override
  public String getItemName(String fileName) {
    return new File(getItemPath(fileName)).getName();
  }

  @Override
  public CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);

    return item != null ? item : CacheItem.emptyItem();
  }

  // The same URI always gets the same file, so a new download replaces the old one.
  @Override
  public String createItemPath(String fromUri) {
    String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();

    return new File(getCacheDirectory(), name).getPath();
  }

  // "audio" in the app's cache directory, fixed when first asked and kept with the map.
  @Override
  public String getCacheDirectory() {
    if (cacheDirectory == null)
      cacheDirectory = new File(NetworkState.context.getCacheDir(), "audio").getPath();
    return cacheDirectory;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(cacheDirectory);
    dest.writeSerializable(items);
  }

  void writeTo(ObjectOutputStream out) throws IOException {
    out.writeObject(cacheDirectory);
    out.writeObject(items);
  }

  @SuppressWarnings("unchecked")
  static AudioCacheMap readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
    return new AudioCacheMap((String) in.readObject(), (HashMap<String, CacheItem>) in.readObject());
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    @SuppressWarnings("unchecked")
    public AudioCacheMap createFromParcel(Parcel in) {
      return new AudioCacheMap(in.readString(), (HashMap<String, CacheItem>) in.readSerializable());
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
