package com.pridavo.lagunike.ardila.offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through {@link #setContentView()}, makes the
 * toolbar the action bar with an Up button when a parent screen is reachable, and hands the
 * toolbar's colours to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of the parent screens an activity names can be started. */
	public static class ParentChecker {
		/** True when any class named by the activity's parent class names can be loaded. */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app: try the next one
				}
			}
			return false;
		}
	}

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/** Called when ads may be loaded; the base has none to load. */
	public void onDelayedAdLoad() {
	}

	/** Receives the toolbar's background colour and its foreground colour (-1: take it from the theme). */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	/** Adds the base's own options after a screen's; it has none, so the menu is shown as it is. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return true;
	}
}
