/*
 * Lists every request state: loading ends FRESH, STALE, NOT_FOUND, an error or a cancel, and
 * expanding and saving each have their own states.
 */
package clar.ghana.luna;

// The status of the playlist manager's last request, as kept in its shared preferences and sent
// in its broadcasts.
//
public enum LoadStatus {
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
