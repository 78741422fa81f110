/*
 * Shows a grid of level thumbnails for one category, picked by the static puzzleCategoryIndex. The
 * arrow buttons move that index with wraparound and relaunch this activity, so onCreate rebuilds
 * the title and grid for the new category. onCreate works out a three-column layout from the
 * screen width, sets up PuzzleView and attaches a PuzzleAdapter for the category's levels. Music
 * plays while the screen is in front and is paused when it leaves, and the background bitmap is
 * freed before the activity finishes.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PuzzleActivity extends Activity
{
	/**
	 * Static, so a relaunched PuzzleActivity reads the category picked by the arrows; onCreate
	 * indexes both category lists with it, so it must stay between 0 and
	 * Game.levelCategories.size() - 1.
	 */
	public static int puzzleCategoryIndex = 0;
	
	/**
	 * Steps forward with wraparound: with three categories, index 2 becomes 3, fails the size
	 * check and resets to 0.
	 */
	public static void goRight() {
		puzzleCategoryIndex++;
		if (puzzleCategoryIndex >= Game.levelCategories.size()) puzzleCategoryIndex = 0;
	}
	
	/**
	 * Steps back with wraparound: index 0 becomes -1 and is set to the last category.
	 */
	public static void goLeft() {
		puzzleCategoryIndex--;
		if (puzzleCategoryIndex < 0) puzzleCategoryIndex = Game.levelCategories.size() - 1;
	}
	
	private PuzzleView puzzleView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout puzzleRootView = (LinearLayout) View.inflate(this, R.layout.puzzle, null);
		puzzleView = (PuzzleView) puzzleRootView.findViewById(R.id.puzzleView);
		puzzleView.setScrollingCacheEnabled(false);
		
		// Resources are loaded if needed before the category names and levels are read below.
		Game.ensureResourcesLoaded(this);
		
		final TextView puzzleTitleTextView = (TextView) puzzleRootView.findViewById(R.id.puzzleTitleTextView);
		puzzleTitleTextView.setTypeface(TitleScreen.LOWLY_BLOCKS_FONT);
		// Title size is 5% of the screen height, capped at 64 px: a 1920 px tall screen gives 96,
		// so 64 is used.
		puzzleTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)Math.min(dm.heightPixels * 0.05, 64));
		puzzleTitleTextView.setWidth(dm.widthPixels / 2);
		puzzleTitleTextView.setText(Game.levelCategoryNames.get(puzzleCategoryIndex));
		
		ImageButton puzzleLeftArrowImageButton = (ImageButton) puzzleRootView.findViewById(R.id.puzzleLeftArrow);
		puzzleLeftArrowImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goLeft();
				// With CLEAR_TOP and the default launch mode, the running instance is finished and
				// a new one is created, so onCreate runs again with the updated static index.
				Intent intent = (new Intent()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(PuzzleActivity.this, PuzzleActivity.class);
				startActivity(intent);
			}
		});
		ImageButton puzzleRightArrowImageButton = (ImageButton) puzzleRootView.findViewById(R.id.puzzleRightArrow);
		puzzleRightArrowImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goRight();
				Intent intent = (new Intent()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(PuzzleActivity.this, PuzzleActivity.class);
				startActivity(intent);
			}
		});
		
		puzzleView.createBackgroundBitmap(dm.widthPixels, dm.heightPixels);
		
		final int numColumns = 3;
		// On a 1080 px wide screen, spacing is 54 and the four gaps around three columns take 216,
		// leaving 864 and a column width of 288.
		final int spacing = (int) (dm.widthPixels * 0.05f);
		final int widthMinusSpacing = dm.widthPixels - (numColumns + 1) * spacing;
		final int miniPuzzleWidth = widthMinusSpacing / numColumns;
		
		puzzleView.setColumnWidth(miniPuzzleWidth);
		puzzleView.setNumColumns(numColumns);
		puzzleView.setHorizontalSpacing(spacing);
		puzzleView.setVerticalSpacing(spacing);
	    
		PuzzleAdapter puzzleAdapter = new PuzzleAdapter(this, miniPuzzleWidth, Game.levelCategories.get(puzzleCategoryIndex), puzzleView, this);
	    puzzleView.setAdapter(puzzleAdapter);
	    setContentView(puzzleRootView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passes this screen's root layout to the dimension helper on every resume;
		// PuzzleButtonView waits on that helper before it opens the game.
		AndroidScreenHeightMinusMenuBar.startGetWindowDimensionThread(this, findViewById(R.id.ThePuzzleLayout));
		// Rebuilds every thumbnail, so a level unlocked since the last visit shows its new state.
		puzzleView.invalidateViews();
		// Music restarts on each resume and is paused again in onPause.
		Game.gameLoop.getSoundPlayer().loopMusic(4);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Game.gameLoop.getSoundPlayer().pauseSounds();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
	
	@Override
	public void onBackPressed() {
		// The background bitmap made in onCreate is released before leaving; the exit menu item
		// does the same.
		puzzleView.deleteBackgroundBitmap();
		finish();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.settings:
			    {
			    	Intent intent = new Intent();
					intent.setClass(this, PreferencesActivity.class);
					startActivity(intent);
			    }
		        break;
	        case R.id.exit:
	        	puzzleView.deleteBackgroundBitmap();
	        	finish();
	        	break;
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }
}
