/*
 * Second splash screen, using the same timer, touch and flag pattern as the first, but moving on
 * to TitleScreen. Resources are checked on each resume and again just before the launch.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class SplashScreenActivity2 extends Activity
{
	private DisplayMetrics dm = null;
	private boolean nextActivityLaunched = false;
	/**
	 * Synchronized with onPause; the first caller sets the flag and the others return without
	 * launching.
	 */
	private synchronized void nextActivity() {
		if (!nextActivityLaunched) {
			nextActivityLaunched = true;
	    	// Runs on the calling background thread, so a touch that ends the splash early still
	    	// waits for loading before the title screen opens.
	    	Game.ensureResourcesLoaded(this);
	    	Intent intent = new Intent();
			intent.setClass(this, TitleScreen.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
		setContentView(R.layout.splash2);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Cleared so that a return after a pause can move on again.
    	nextActivityLaunched = false;
    	AndroidScreenHeightMinusMenuBar.startGetWindowDimensionThread(this, findViewById(R.id.TheSplash2Layout));
    	// Also checked on the main thread on each resume.
    	Game.ensureResourcesLoaded(this);
    	new Thread() {
    		@Override
    		public void run() {
    			try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {}
    			AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
    			nextActivity();
    		}
    	}.start();
    }
    
    /**
     * Marks the next screen as launched, so the timer started in onResume opens nothing while the
     * user is elsewhere; the next onResume clears it and starts a new timer.
     */
    @Override
    protected synchronized void onPause() {
    	super.onPause();
    	nextActivityLaunched = true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	new Thread() {
    		@Override
    		public void run() {
	    		nextActivity();
    		}
    	}.start();
    	
    	return true;
    }
    
    @Override
	public void onBackPressed() { }
}
