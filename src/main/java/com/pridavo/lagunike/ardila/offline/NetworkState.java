package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from its ConnectivityManager. The callers pass no Context:
 * AudioCacheService hands over the application context when it is created.
 */
final class NetworkState {
  static Context context;

  static boolean isAvailable() {
    NetworkInfo info = ((ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

    return info != null && info.isConnected();
  }

  static boolean canDownload() {
    return isAvailable();
  }

  static boolean canQueue() {
    return isAvailable();
  }
}
