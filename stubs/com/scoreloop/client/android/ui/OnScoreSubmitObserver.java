/*
 * Stand-in for the high-score service's client, which can't be had here (see the README).
 */
package com.scoreloop.client.android.ui;

/**
 * Told when a score handed to the manager has been submitted.
 */
public interface OnScoreSubmitObserver {
	int STATUS_SUCCESS = 0;
	
	void onScoreSubmit(int status, Exception error);
}
