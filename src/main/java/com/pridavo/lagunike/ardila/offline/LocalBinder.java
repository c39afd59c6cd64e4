package com.pridavo.lagunike.ardila.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; it holds the service it was made for. */
public class LocalBinder<S> extends Binder {
	final WeakReference<S> reference;

	public LocalBinder(S service) {
		this.reference = new WeakReference<S>(service);
	}
}
