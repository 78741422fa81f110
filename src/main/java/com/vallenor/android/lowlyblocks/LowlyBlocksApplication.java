/*
 * Sets up crash reporting through ACRA, which shows a toast, and the Scoreloop client when the
 * process starts, then shuts Scoreloop down in onTerminate.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Application;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes( 
		formKey = "ACRA_FORM_KEY_PLACEHOLDER",
		forceCloseDialogAfterToast = false,
		resToastText = R.string.crash_toast_text,
		mode = ReportingInteractionMode.TOAST
		)
public class LowlyBlocksApplication extends Application {
	private static final String LOWLY_BLOCKS_SCORE_LOOP_GAME_SECRET = "SCORELOOP_GAME_SECRET_PLACEHOLDER";

	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		// ACRA is set up first in onCreate, so it is in place for the rest of startup.
		super.onCreate();
		try {
			// A failure here is only printed, so the app still starts without Scoreloop.
			ScoreloopManagerSingleton.init(this, LOWLY_BLOCKS_SCORE_LOOP_GAME_SECRET);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		ScoreloopManagerSingleton.destroy();
	}
}
