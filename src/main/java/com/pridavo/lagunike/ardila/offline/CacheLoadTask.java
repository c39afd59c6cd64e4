package com.pridavo.lagunike.ardila.offline;

/** A pending load of the audio cache; the screen only keeps a reference to it. */
final class CacheLoadTask {
}
