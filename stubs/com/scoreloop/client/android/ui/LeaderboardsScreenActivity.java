/*
 * Stand-in for the high-score service's client, which can't be had here (see the README).
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the scores submitted so far, best first.
 */
public class LeaderboardsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ScoreloopManager.getSubmittedScores()));
		setContentView(list);
	}
}
