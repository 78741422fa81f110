/*
 * Stand-in for the high-score service's client, which can't be had here (see the README).
 * Scores are kept in memory instead of being sent anywhere.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.scoreloop.client.android.core.model.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoreloopManager {
	/**
	 * Every score submitted, as {score, mode}.
	 */
	private static final List<long[]> submittedScores = new ArrayList<long[]>();
	
	private OnScoreSubmitObserver observer = null;
	private Boolean termsAccepted = null;
	
	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		this.observer = observer;
	}
	
	/**
	 * Asks once with a dialog; the answer is kept and handed straight to later asks.
	 */
	public void askUserToAcceptTermsOfService(Activity activity, final Continuation<Boolean> continuation) {
		if (termsAccepted != null) {
			continuation.withValue(termsAccepted, null);
			return;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				termsAccepted = which == DialogInterface.BUTTON_POSITIVE;
				continuation.withValue(termsAccepted, null);
			}
		};
		new AlertDialog.Builder(activity)
			.setTitle("High Scores")
			.setMessage("Accept the high-score service's terms of service?")
			.setPositiveButton("Accept", answer)
			.setNegativeButton("Reject", answer)
			.show();
	}
	
	public boolean userRejectedTermsOfService(Continuation<Boolean> continuation) {
		return Boolean.FALSE.equals(termsAccepted);
	}
	
	public void onGamePlayEnded(Double score, Integer mode) {
		synchronized (submittedScores) {
			submittedScores.add(new long[] { score.longValue(), mode });
		}
		// The observer hears of success at once, on the caller's thread, whereas Scoreloop reports
		// only after its upload finishes.
		if (observer != null) {
			observer.onScoreSubmit(OnScoreSubmitObserver.STATUS_SUCCESS, null);
		}
	}
	
	/**
	 * Every score is submitted as its game ends, so none waits here; the continuation runs at once.
	 */
	public void submitLocalScores(Runnable continuation) {
		if (continuation != null) {
			continuation.run();
		}
	}
	
	/**
	 * The scores as "score (mode n)" lines, best first.
	 */
	static List<String> getSubmittedScores() {
		List<long[]> sorted;
		synchronized (submittedScores) {
			sorted = new ArrayList<long[]>(submittedScores);
		}
		Collections.sort(sorted, new Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				return Long.compare(b[0], a[0]);
			}
		});
		List<String> lines = new ArrayList<String>();
		for (long[] entry : sorted) {
			lines.add(entry[0] + " (mode " + entry[1] + ")");
		}
		return lines;
	}
}
