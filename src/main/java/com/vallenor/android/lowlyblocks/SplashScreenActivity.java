/*
 * First splash screen, which loads game resources on a background thread. Each resume starts a
 * thread that waits 4 seconds and then for the screen dimensions before moving on to
 * SplashScreenActivity2. A touch moves on at once, and the synchronized flag makes sure only one
 * launch happens.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashScreenActivity extends Activity
{
	private boolean nextActivityLaunched = false;
	
	/**
	 * Synchronized with onPause, so the timer, touch threads and the pause cannot interleave the
	 * flag check; the first caller wins.
	 */
	private synchronized void nextActivity() {
		if (!nextActivityLaunched) {
			nextActivityLaunched = true;
	    	Intent intent = new Intent();
			intent.setClass(this, SplashScreenActivity2.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		new Thread() {
			@Override
			public void run() {
				Game.loadResources(SplashScreenActivity.this);
			}
		}.start();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Cleared so that coming back to this screen can move on again.
    	nextActivityLaunched = false;
    	AndroidScreenHeightMinusMenuBar.startGetWindowDimensionThread(this, findViewById(R.id.TheSplashLayout));
    	new Thread() {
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
    		public void run() {
	    		nextActivity();
    		}
    	}.start();
    	
    	return true;
    }
    
    @Override
	public void onBackPressed() { }
}
