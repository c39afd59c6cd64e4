package com.pridavo.lagunike.ardila.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays Android's part for the screen's bindings: Robolectric alone connects a bound client to no service. */
final class AppHost {
	// Held here: the services' binders keep only weak references to them
	static AudioService player;
	static AudioCacheService cache;

	/** Makes the audio and cache services and hands their binders to the clients that bind them; returns the audio service. */
	static AudioService bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName), cacheName, cache.onBind(null));
		return player;
	}

	/** Hands the intents started for the audio service to it, as Android does. */
	static void deliverStarts() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 0);
			}
		}
	}
}
