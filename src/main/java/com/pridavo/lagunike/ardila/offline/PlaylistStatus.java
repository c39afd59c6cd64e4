package com.pridavo.lagunike.ardila.offline;

/**
 * Where a playlist manager's work stands: loading, expanding or saving, and how the last of these
 * ended. The managers keep it in shared preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
