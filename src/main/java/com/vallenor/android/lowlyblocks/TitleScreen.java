/*
 * Runs the portrait title menu: it sizes the menu buttons from the display height, slides between
 * the main, one-player, two-player and tutorial menus, and starts the game, puzzle, settings and
 * leaderboard activities after setting shared static game state. Each slide pushes or pops a stack
 * of menu layouts, which is kept in step with a stack of their bottom buttons. A background thread
 * then drops a garbage-block sprite that pushes the old menu off screen while the new one follows
 * it down. A second thread bobs the logo inside a margin range that adjustLogo keeps below the
 * current bottom button. onCreate builds the menus and the sprite, onResume places the logo once
 * and starts its thread, and onPause stops that thread.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.MutableBoolean;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.ArrayList;

public class TitleScreen extends Activity {
	
	/**
	 * Button height as a share of display height: on a 1280 px tall display a button is (int)(1280
	 * * 0.1) = 128 px.
	 */
	public static final float MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS = 0.1f;
	/**
	 * Width-to-height ratio of a menu button: 128 px tall gives (int)(1280 * 0.1 * 3.064516) = 392
	 * px wide.
	 */
	private static final float BUTTON_ASPECT_RATIO = 3.064516f;
	/**
	 * Font applied by stylizeButton; this class only reads it, so buttons get whatever value it
	 * holds when onCreate runs.
	 */
	public static Typeface LOWLY_BLOCKS_FONT = null;
	/**
	 * Top padding of each menu layout as a share of height, 96 px on a 1280 px display; the slide
	 * uses the same amount as the overlap where the sprite rests on the pushed menu.
	 */
	public static final float MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS = 0.075f;
	
	/**
	 * Created once in onResume and then read by the logo thread and adjustLogo; it stays null
	 * until then, which startAnimateLogoThread checks.
	 */
	public static ImageView lowlyBlocksLogoImageView = null;
	/**
	 * Built in onCreate and hidden until the first menu change makes it visible.
	 */
	public static ImageView animateGarbageBlockImageView = null;
	
	/**
	 * Bottom button of the menu on screen; the logo thread keeps the logo below it. Click handlers
	 * set it before calling animateMenuChange, which may reset it from the stack.
	 */
	private Button currentBottomButton = null;
	
	/**
	 * Makes sure the logo, info button and studio logo are added only once per activity instance,
	 * although onResume runs on every return to this screen.
	 */
	private boolean logoPlaced = false;
	
	/**
	 * Cached display metrics; onResume replaces them so the sizes follow the current display.
	 */
	private DisplayMetrics dm = null;
	
	/**
	 * Button background scaled once in onCreate to the button size; every stylized button shares
	 * this one drawable, so it must exist before the first stylizeButton call.
	 */
	private BitmapDrawable buttonBitmapDrawable = null;
	
	/**
	 * Menus in the order they were opened: index 0 is the main menu and the last entry is the one
	 * shown.
	 */
	private ArrayList<LinearLayout> titleMenuStack = new ArrayList<LinearLayout>();
	/**
	 * Parallel to titleMenuStack: entry i is the bottom button of layout i, so the two lists are
	 * always pushed and popped together.
	 */
	private ArrayList<Button> titleMenuBottomButtonStack = new ArrayList<Button>();
	
	/**
	 * Running logo thread, or null when none runs; onPause clears it so the next onResume can
	 * start a new one.
	 */
	private AnimationThread animateLogoThread = null;
	
	/**
	 * True while a slide is running. animateMenuChange sets it and its thread clears it, which is
	 * why it is a final holder object the anonymous thread can write to.
	 */
	private final MutableBoolean menuChanging = new MutableBoolean(false);
	
    /**
     * Range the logo's top margin bobs within; while both are 0 the logo thread does not move the
     * logo.
     */
    private int minTopMargin, maxTopMargin;
    
    /**
     * Fills dm on first use, so callers get non-null metrics without depending on whether onResume
     * has run yet.
     */
    private DisplayMetrics getDisplayMetrics() {
    	if (dm == null) {
    		updateDisplayMetrics();

    	}
    	return dm;
    }
    
    /**
     * A new object each time, so later reads see the display as it is when this runs, not as it
     * was at creation.
     */
    private void updateDisplayMetrics() {
    	dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }
    
    /**
     * Sizes depend on height only: a 1280 px display gives 392 x 128 px and text of max(128 / 3,
     * 12) = 42 px. The 12 px floor matters on small displays: a 300 px display gives 30 px
     * buttons, 30 / 3 = 10, so the text is 12 px. Zero padding lets the text use the whole short
     * button instead of the default inset.
     */
    private void stylizeButton(Button b, DisplayMetrics dm) {
    	int buttonWidthPixels = (int) (dm.heightPixels * MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS * BUTTON_ASPECT_RATIO);
    	int buttonHeightPixels = (int) (dm.heightPixels * MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS);
        b.setTypeface(LOWLY_BLOCKS_FONT);
        b.getBackground().setAlpha(255);
        b.setWidth(buttonWidthPixels);
        b.setHeight(buttonHeightPixels);
        b.setBackgroundDrawable(buttonBitmapDrawable);
        
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(buttonHeightPixels / 3, 12));
        
        b.setPadding(0,0,0,0);
    }
    
    /**
     * Thread with a public stop flag; startAnimateLogoThread overrides run with a loop that checks
     * done, and onPause sets done to stop it.
     */
    private static class AnimationThread extends Thread {
    	public boolean done = false;
    	
    	@Override
    	public void run() {
    		
    	}
    }
    
    /**
     * Pushes or pops the menu stacks, then a separate thread moves three views down in 20 ms
     * frames until the sprite and the old menu are below the screen and the new menu sits at top
     * margin 0. Being synchronized, it shares the activity's lock with startAnimateLogoThread.
     */
    private synchronized void animateMenuChange(final LinearLayout currentLayout, final LinearLayout nextLayout, final int screenHeightPixels, final Button newBottomButton) {
    	// A second tap during an animation is dropped, so the stacks are not changed twice. The
    	// bottom button that tap set goes back to the one of the menu being shown.
    	if (menuChanging.value) {
    		currentBottomButton = titleMenuBottomButtonStack.get(titleMenuBottomButtonStack.size() - 1);
    		return;
    	}
    	
    	// Set before the stacks change, so a tap arriving while the thread runs is dropped by the
    	// check above.
    	menuChanging.value = true;
    	
    	//determine if the next screen exists on the stack
    	boolean containsNextLayout = false;
    	// Compares by identity, because each menu layout exists as a single view object.
    	for (LinearLayout l : titleMenuStack) {
    		if (l == nextLayout) {
    			containsNextLayout = true;
    			break;
    		}
    	}
    	
    	//manage the stack of layouts
    	if (containsNextLayout) {
    		//pop stuff off until we find the next layout
    		int i = titleMenuStack.size() - 1;
    		// Pops from the top until nextLayout is on top; with [main, tutorial] and nextLayout
    		// main, index 1 is removed and the loop stops at i = 0. The containsNextLayout check
    		// guarantees the loop finds it before running past index 0.
    		while (titleMenuStack.get(i) != nextLayout) {
    			titleMenuStack.remove(i);
    			titleMenuBottomButtonStack.remove(i);
    			i--;
    		}
    		
    		// On the back path the bottom button comes from the stack, which is how onBackPressed
    		// can pass null for newBottomButton.
    		currentBottomButton = titleMenuBottomButtonStack.get(i);
    	} else {
    		// Forward path: the new menu and its bottom button go on top of both stacks.
    		titleMenuStack.add(nextLayout);
    		titleMenuBottomButtonStack.add(newBottomButton);
    	}
    	
    	// Start step is 1% of the height, 12 px on a 1280 px display.
    	final int speed = (int) (screenHeightPixels * 0.01f);
    	
    	//animate slide off screen and the next one onto the screen
		final RelativeLayout.LayoutParams currentP = (RelativeLayout.LayoutParams)currentLayout.getLayoutParams();
		final RelativeLayout.LayoutParams nextP = (RelativeLayout.LayoutParams)nextLayout.getLayoutParams();
		final RelativeLayout.LayoutParams garbageP = (RelativeLayout.LayoutParams)animateGarbageBlockImageView.getLayoutParams();
		
		// All three views must be visible while they move; only the sprite starts hidden.
		animateGarbageBlockImageView.setVisibility(View.VISIBLE);
		currentLayout.setVisibility(View.VISIBLE);
		nextLayout.setVisibility(View.VISIBLE);
		
		// The sprite starts just above the top edge and the next menu starts above the sprite, so
		// the new menu follows the sprite down.
		garbageP.topMargin = -animateGarbageBlockImageView.getHeight();
		nextP.topMargin = -animateGarbageBlockImageView.getHeight() - nextLayout.getHeight();
		nextLayout.setLayoutParams(nextP);
		
		
		// One pixel past the screen height, so the done checks only pass once the view is fully
		// off screen.
		final int currentLayoutTargetTopMargin = screenHeightPixels + 1;
		final int garbageTargetTopMargin = screenHeightPixels + 1;
		
		new Thread() {
			public void run() {
				boolean done = false;
				int currentSpeed = speed;
				
				while (!done) {
					// Each view's done state is checked again every frame; the loop ends only when
					// all three are done.
					boolean nextLayoutDone = nextP.topMargin >= 0;
					boolean currentLayoutDone = currentP.topMargin >= currentLayoutTargetTopMargin;
					boolean garbageDone = garbageP.topMargin >= garbageTargetTopMargin;
					
					done = nextLayoutDone && currentLayoutDone && garbageDone;
					
					if (done) break;
					
					// The sprite keeps falling while either it or the old menu is unfinished,
					// because the old menu moves only when the sprite pushes it.
					if (!garbageDone || !currentLayoutDone) {
						garbageP.topMargin += currentSpeed;
						if (garbageP.topMargin >= garbageTargetTopMargin) {
							garbageP.topMargin = garbageTargetTopMargin;
							garbageP.bottomMargin = garbageP.topMargin + screenHeightPixels;
						}
						
						// Once the sprite's bottom passes the old menu's top plus the padding, the
						// menu is moved so the sprite rests in that padding. With a 1280 px
						// display and padding 96, a sprite bottom at 500 puts the menu top at 404.
						if (garbageP.topMargin + animateGarbageBlockImageView.getHeight() > currentP.topMargin + MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS * screenHeightPixels) {
							currentP.topMargin = garbageP.topMargin + animateGarbageBlockImageView.getHeight() - (int)(MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS * screenHeightPixels);
							currentP.bottomMargin = currentP.topMargin + screenHeightPixels;
						}
					}
					// The new menu moves at the same speed and is clamped to top margin 0, where
					// it rests.
					if (!nextLayoutDone) {
						nextP.topMargin += currentSpeed;
						if (nextP.topMargin >= 0) {
							nextP.topMargin = 0;
						}
					}
					
			        
					// The params are changed on this thread but applied on the UI thread, because
					// views may only be updated there.
					runOnUiThread(new Runnable() {
						public void run() {
							currentLayout.setLayoutParams(currentP);
							nextLayout.setLayoutParams(nextP);
							animateGarbageBlockImageView.setLayoutParams(garbageP);
						}
					});
					
					try {
						// About 50 frames per second.
						Thread.sleep(20);
					} catch (InterruptedException e) {}
					
					// Speeds up each frame: the compound assignment truncates 12 + 6.4 to 18, then
					// 24, so on a 1280 px display the step grows by 6 px per frame.
					currentSpeed += screenHeightPixels * 0.005;
				}
				
				// Cleared only after all three views reach their targets, so taps before then are
				// dropped.
				menuChanging.value = false;
			}
		}.start();
    }
    
    /**
     * Starts at most one logo thread, and only once the logo exists; onResume creates the logo
     * before calling this.
     */
    private synchronized void startAnimateLogoThread() {
    	
    	if (animateLogoThread != null) return;
    	
    	if (lowlyBlocksLogoImageView == null) return;

		
		animateLogoThread = new AnimationThread() {
			// true moves the logo up (top margin decreasing); the direction flips at each end of
			// the range.
			private boolean dir = true;
			
			// Number of 20 ms frames to wait between one-pixel moves.
			private int delayCounter = 0, delayTarget = 0;
			
			public void run() {
				while (!done) {
					final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)lowlyBlocksLogoImageView.getLayoutParams();
					
			        //keep the logo below the current bottom button
			        if (currentBottomButton != null) {
			        	// Every frame the range is recomputed from the current bottom button's
			        	// bottom edge, so the logo follows menu changes.
			        	int h = currentBottomButton.getBottom();
			        	
			        	adjustLogo(h);
			        }
					
					if (p != null) {
						delayCounter++;
						
						// Moves only after the range has been set and the wait count has passed.
						if ((minTopMargin != 0 || maxTopMargin != 0) && delayCounter >= delayTarget) {
							//slow the animation down towards the ends of its range
							float howFarFromMiddle = (float)Math.abs(0.5 - (float)(p.topMargin - minTopMargin)/(float)(maxTopMargin - minTopMargin)) / 0.5f;
							
							// Values outside 0 to 1, which happen when the range has moved and the
							// margin lies outside it, are set to 0.05.
							if (howFarFromMiddle < 0.0f) howFarFromMiddle = 0.05f;
							if (howFarFromMiddle > 1.0f) howFarFromMiddle = 0.05f;
							
							// Continuing the example: round(50 * 0.5 / 20) = round(1.25) = 1 frame
							// of wait before the next step.
							delayTarget = Math.round(50.0f * howFarFromMiddle / (float)(maxTopMargin - minTopMargin));
							
							//don't have it stop for too long
							if (delayTarget > 100) delayTarget = 0;
							
							delayCounter = 0;
							
							int logoHeight = lowlyBlocksLogoImageView.getHeight();
							
							// One pixel per step; reaching min or max reverses the direction.
							if (dir) {
								p.topMargin -= 1;
								
								if (p.topMargin <= minTopMargin) {
									dir = !dir;
								}
								
							} else {
								p.topMargin += 1;
								
								if (p.topMargin >= maxTopMargin) {
									dir = !dir;
								}
							}
							// Bottom margin is kept at top margin plus the logo height.
							p.bottomMargin = p.topMargin + logoHeight;
							
							if (lowlyBlocksLogoImageView == null) return;
							
							// Applied and redrawn on the UI thread, like the menu slide.
							runOnUiThread(new Runnable() {
								public void run() {
									lowlyBlocksLogoImageView.setLayoutParams(p);
									final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.TheTitleLayout);
									mainLayout.invalidate();
								}
							});
						}						
					}
					
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {}
				}
			}
		};
		
		animateLogoThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Fills dm, which the rest of this method reads directly.
        getDisplayMetrics();
        
        //make sure resources have been loaded
        Game.ensureResourcesLoaded(this);
        
        // Scaled to the same width and height stylizeButton gives the buttons; the full-size
        // bitmap is recycled once the scaled copy exists.
        Bitmap b = TextureUtils2D.loadBitmap(this, R.drawable.button);
    	buttonBitmapDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(b, (int) (dm.heightPixels * MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS * BUTTON_ASPECT_RATIO), (int) (dm.heightPixels * MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS), true));
    	b.recycle();
    	
    	// Portrait is requested before the layout is inflated.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.title);
    	
    	LinearLayout menuButtonsLayout = (LinearLayout) findViewById(R.id.menuButtonsLayout);
    	// Each of the four menus gets the same top padding, which the slide's push offset assumes.
    	menuButtonsLayout.setPadding(0, (int)(dm.heightPixels * MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS), 0, 0);
    	findViewById(R.id.player1Layout).setPadding(0, (int)(dm.heightPixels*MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS), 0, 0);
    	findViewById(R.id.player2Layout).setPadding(0, (int)(dm.heightPixels*MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS), 0, 0);
    	findViewById(R.id.tutorialLayout).setPadding(0, (int)(dm.heightPixels * MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS), 0, 0);
    	
    	// The stacks start with the main menu and its bottom button; this must happen before any
    	// slide or back press reads them.
    	titleMenuStack.add(menuButtonsLayout);
    	titleMenuBottomButtonStack.add((Button) findViewById(R.id.highScoresButton));
    	
    	((CroppedImageView)findViewById(R.id.TitleImageView)).createBackgroundBitmap(dm.widthPixels, dm.heightPixels);
        
        // Every menu button gets the same size, font and shared background.
        stylizeButton((Button) findViewById(R.id.endlessButton), dm);
        stylizeButton((Button) findViewById(R.id.puzzleButton), dm);
        stylizeButton((Button) findViewById(R.id.timeTrialButton), dm);
        
        stylizeButton((Button) findViewById(R.id.player1BattleButton), dm);
        stylizeButton((Button) findViewById(R.id.player2BattleButton), dm);
        
        stylizeButton((Button) findViewById(R.id.settingsButton), dm);
        stylizeButton((Button) findViewById(R.id.highScoresButton), dm);
        stylizeButton((Button) findViewById(R.id.player1MenuButton), dm);
        stylizeButton((Button) findViewById(R.id.player2MenuButton), dm);
        stylizeButton((Button) findViewById(R.id.singlePlayerMainMenuButton), dm);
        stylizeButton((Button) findViewById(R.id.twoPlayerMainMenuButton), dm);
        
        stylizeButton((Button) findViewById(R.id.tutorialButton), dm);
        stylizeButton((Button) findViewById(R.id.basicTutorialButton), dm);
        stylizeButton((Button) findViewById(R.id.chainsTutorialButton), dm);
        stylizeButton((Button) findViewById(R.id.battleTutorialButton), dm);
        stylizeButton((Button) findViewById(R.id.tutorialMainMenuButton), dm);
        
        //set the animate garbage block image view up
        final int animateGarbageBlockWidth = 6;
        final int animateGarbageBlockHeight = 3;
        int garbageBlockDimensionPixels = (int) (dm.widthPixels / animateGarbageBlockWidth / 1.5f);
        
        Bitmap[][] garbageBlockbitmaps = LowlyBlocksCanvasRenderer.loadGarbageBlockBitmaps(garbageBlockDimensionPixels, 0, null, this);
        
        Bitmap bitmap = Bitmap.createBitmap(animateGarbageBlockWidth * garbageBlockDimensionPixels, animateGarbageBlockHeight * garbageBlockDimensionPixels, Config.ARGB_8888);
        Canvas garbageBlockCanvas = new Canvas(bitmap);
        
        for (int r = 0; r < animateGarbageBlockHeight; r++) {
        	for (int c = 0; c < animateGarbageBlockWidth; c++) {
        		// The call writes its result into two shared holders that are read right after, so
        		// each cell's offsets come from the call just before them.
        		LowlyBlocksCanvasRenderer.getSpriteSheetOffsetsForGarbageBlock(animateGarbageBlockWidth, animateGarbageBlockHeight, 
        				r, c, LowlyBlocksCanvasRenderer.spriteSheetXOffsetUtil, LowlyBlocksCanvasRenderer.spriteSheetYOffsetUtil);
        		
        		int garbageBlockXIndex = LowlyBlocksCanvasRenderer.spriteSheetXOffsetUtil.value;
        		int garbageBlockYIndex = LowlyBlocksCanvasRenderer.spriteSheetYOffsetUtil.value;
        		
        		// Row r is drawn at row (height - r - 1), so row 0 is at the bottom of the bitmap.
        		garbageBlockCanvas.drawBitmap(garbageBlockbitmaps[garbageBlockXIndex][garbageBlockYIndex], c * garbageBlockDimensionPixels, (animateGarbageBlockHeight - r - 1) * garbageBlockDimensionPixels, null);
        	}
        }
        animateGarbageBlockImageView = new ImageView(this);
        animateGarbageBlockImageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        // Hidden until a menu slide makes it visible.
        animateGarbageBlockImageView.setVisibility(View.INVISIBLE);
        
        RelativeLayout l = (RelativeLayout)findViewById(R.id.TheTitleLayout);
        l.addView(animateGarbageBlockImageView);
        
        //set the margin for the garbage block
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)animateGarbageBlockImageView.getLayoutParams();
        // Centers the sprite: (720 - 480) / 2 = 120 px on a 720 px wide display.
        final int garbageBlockLeftMargin = (dm.widthPixels - animateGarbageBlockWidth * garbageBlockDimensionPixels) / 2;
        p.leftMargin = garbageBlockLeftMargin;
        
        Button puzzleButton = ((Button)findViewById(R.id.puzzleButton));
        // Opens puzzle category 0, then blocks until the screen height has been measured before
        // starting the puzzle activity.
        puzzleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//set the puzzle category to 0
				PuzzleActivity.puzzleCategoryIndex = 0;
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, PuzzleActivity.class);
                startActivity(i);
			}
		});
        
        Button endlessButton = ((Button)findViewById(R.id.endlessButton));
        // The render flags and board state are set before the game loop starts endless mode, and
        // the game activity starts only after the screen height is known.
        endlessButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				//start single player endless mode
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = false;
				BoardRenderParameters.singlePlayer = true;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(false, 0);
				
				Game.gameLoop.startSinglePlayerEndless();
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        Button tutorialButton = ((Button)findViewById(R.id.tutorialButton));
        tutorialButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				currentBottomButton = (Button) findViewById(R.id.tutorialMainMenuButton);
				// Submenu buttons set the new bottom button first, so the logo thread moves the
				// logo right away; animateMenuChange puts it back if a slide is already running.
				animateMenuChange((LinearLayout)findViewById(R.id.menuButtonsLayout), 
						(LinearLayout)findViewById(R.id.tutorialLayout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button timeTrialButton = ((Button)findViewById(R.id.timeTrialButton));
        timeTrialButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = false;
				BoardRenderParameters.singlePlayer = true;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(false, 0);
				
				Game.gameLoop.startSinglePlayerTimeTrial();
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        // Versus-AI mode draws the full second board and turns the single-player flag off.
        Button player1BattleButton = ((Button)findViewById(R.id.player1BattleButton));
        player1BattleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {		
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = true;
				BoardRenderParameters.singlePlayer = false;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(false, 0);
				
				//start the versus ai mode
				Game.gameLoop.startSinglePlayerVSAI();
				
				//start the game activity
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        // Two-human mode uses the same two-board render settings as versus AI.
        Button player2BattleButton = ((Button)findViewById(R.id.player2BattleButton));
        player2BattleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = true;
				BoardRenderParameters.singlePlayer = false;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(false, 0);
				
				Game.gameLoop.startMultiplayerBothHumans();
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        Button settingsButton = ((Button)findViewById(R.id.settingsButton));
        settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Also waits for the measured screen height before leaving the title screen.
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				Intent i = new Intent();
                i.setClass(TitleScreen.this, PreferencesActivity.class);
                startActivity(i);
			}
		});
        
        Button highScoresButton = ((Button)findViewById(R.id.highScoresButton));
        highScoresButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
		    	// Show the TOS dialog.
		    	ScoreloopManagerSingleton.get().askUserToAcceptTermsOfService(TitleScreen.this, new Continuation<Boolean>() {
		    		public void withValue(Boolean userAcceptedToS, final Exception exception) {
		    			if ((userAcceptedToS != null) && userAcceptedToS) {
		    				final ScoreloopManager scoreLoopManager = ScoreloopManagerSingleton.get();
		    				if (scoreLoopManager != null) {
		    					final boolean userRejectedToS = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
		    					if (!userRejectedToS) {
		    						scoreLoopManager.submitLocalScores(null);
		    					}
		    				}
		    				
		    				// Launch the leaderboards screen.
			    	    	final Intent launchLeaderboardsScreenIntent = new Intent(TitleScreen.this, LeaderboardsScreenActivity.class);
			    	    	startActivity(launchLeaderboardsScreenIntent);
		    			}
		    		}
		    	});
			}
		});
        
        Button player1MenuButton = ((Button)findViewById(R.id.player1MenuButton));
        player1MenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				currentBottomButton = (Button) findViewById(R.id.singlePlayerMainMenuButton);
				animateMenuChange((LinearLayout)findViewById(R.id.menuButtonsLayout), 
						(LinearLayout)findViewById(R.id.player1Layout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button player2MenuButton = ((Button)findViewById(R.id.player2MenuButton));
        player2MenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				currentBottomButton = (Button) findViewById(R.id.twoPlayerMainMenuButton);
				animateMenuChange((LinearLayout)findViewById(R.id.menuButtonsLayout), 
						(LinearLayout)findViewById(R.id.player2Layout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button singlePlayerMainMenuButton = ((Button)findViewById(R.id.singlePlayerMainMenuButton));
        singlePlayerMainMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Back-to-main buttons target a menu already on the stack, so animateMenuChange
				// takes its pop path.
				currentBottomButton = (Button)findViewById(R.id.highScoresButton);
				animateMenuChange((LinearLayout)findViewById(R.id.player1Layout),
						(LinearLayout)findViewById(R.id.menuButtonsLayout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button twoPlayerMainMenuButton = ((Button)findViewById(R.id.twoPlayerMainMenuButton));
        twoPlayerMainMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				currentBottomButton = (Button)findViewById(R.id.highScoresButton);
				animateMenuChange((LinearLayout)findViewById(R.id.player2Layout),
						(LinearLayout)findViewById(R.id.menuButtonsLayout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button tutorialMainMenuButton = ((Button)findViewById(R.id.tutorialMainMenuButton));
        tutorialMainMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				currentBottomButton = (Button)findViewById(R.id.highScoresButton);
				animateMenuChange((LinearLayout)findViewById(R.id.tutorialLayout),
						(LinearLayout)findViewById(R.id.menuButtonsLayout), dm.heightPixels, currentBottomButton);
			}
		});
        
        Button basicTutorialButton = ((Button)findViewById(R.id.basicTutorialButton));
        basicTutorialButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = false;
				BoardRenderParameters.singlePlayer = true;
				Boards.player1Board.setPuzzleMode(null);
				// The three tutorial buttons differ only in the tutorial index (0, 1 or 2) and in
				// the flag passed to startTutorial, which is true only for the battle tutorial.
				Boards.player1Board.setTutorial(true, 0);
				
				Game.gameLoop.startTutorial(false);
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        Button chainsTutorialButton = ((Button)findViewById(R.id.chainsTutorialButton));
        chainsTutorialButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = false;
				BoardRenderParameters.singlePlayer = true;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(true, 1);
				
				Game.gameLoop.startTutorial(false);
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        Button battleTutorialButton = ((Button)findViewById(R.id.battleTutorialButton));
        battleTutorialButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				//make sure resources have been loaded
				Game.ensureResourcesLoaded(TitleScreen.this);
				
				//initialize board rendering parameters
				BoardRenderParameters.renderFullPlayer2Board = false;
				BoardRenderParameters.singlePlayer = true;
				Boards.player1Board.setPuzzleMode(null);
				Boards.player1Board.setTutorial(true, 2);
				
				Game.gameLoop.startTutorial(true);
				
				//wait until the screen height is known
				AndroidScreenHeightMinusMenuBar.blockUntilNonZero();
				
				Intent i = new Intent();
                i.setClass(TitleScreen.this, GameActivity.class);
                startActivity(i);
			}
		});
        
        //the high scores button starts as the bottom button
        currentBottomButton = (Button) findViewById(R.id.highScoresButton);
    }
    
    /**
     * Computes the bobbing range below bottom edge h. With a 1280 px display, h = 700 and a 300 px
     * logo: free space 580, top 700 + 140 = 840, delta 15, min 833, max 848. If the logo at the
     * previous min would reach the screen bottom, delta is 0 and min equals max, so the logo stays
     * still.
     */
    private void adjustLogo(int h) {
        int logoOldHeight = dm.heightPixels - h;
        int logoHeight = lowlyBlocksLogoImageView.getHeight();
        int logoAnimateDelta = (int) (logoHeight * 0.05);
        
        int newTopMargin = h + (Math.max(0, logoOldHeight - logoHeight) / 2);
        
        //stop animating once the logo reaches the bottom of the screen
        if (minTopMargin + logoHeight >= dm.heightPixels) {
        	logoAnimateDelta = 0;
        }
        
        minTopMargin = newTopMargin - logoAnimateDelta / 2;
        maxTopMargin = minTopMargin + logoAnimateDelta;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

		// Setting done stops the logo thread after its current frame; clearing the field lets
		// onResume start a fresh one.
		Game.gameLoop.getSoundPlayer().pauseSounds();
		if (animateLogoThread != null) animateLogoThread.done = true;
		animateLogoThread = null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

        // Starts measuring the layout's height; the launch handlers wait for this to be non-zero.
        AndroidScreenHeightMinusMenuBar.startGetWindowDimensionThread(this, findViewById(R.id.TheTitleLayout));
        
        // Re-reads the metrics so sizes below use the current display.
        updateDisplayMetrics();
        
        
        Game.ensureResourcesLoaded(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Music is on unless the preference turns it off.
        boolean isMusicOn = prefs.getBoolean("music_on", true);
        
        Game.gameLoop.getSoundPlayer().enableMusic(isMusicOn);
        Game.gameLoop.getSoundPlayer().loopMusic(4);
        
        // Builds the logo, info button and studio logo once per instance.
        if (!logoPlaced) {
        	logoPlaced = true;
        	
        	int menuBarMinusStatusHeight = AndroidScreenHeightMinusMenuBar.menuBarHeight;
        	
        	//decode the image and scale it.
        	int buttonsBottom = (int) (dm.heightPixels * MENU_BUTTONS_PADDING_PERC_OF_HEIGHT_PIXELS + dm.heightPixels * MENU_BUTTON_HEIGHT_PERC_OF_HEIGHT_PIXELS * 5.0f);
        	Bitmap b = TextureUtils2D.loadBitmap(this, R.drawable.lowly_logo);
        	
        	float aspectRatio = ((float)b.getWidth()) / ((float)b.getHeight());
        	
        	int logoOldHeight = dm.heightPixels - buttonsBottom;
        	
        	int logoHeight = (int) (0.7f * (logoOldHeight));
        	int logoWidth = (int) (logoHeight * aspectRatio);
            
            int logoAnimateDelta = (int) (logoHeight * 0.05);
            int targetTopMargin = buttonsBottom + (logoOldHeight - logoHeight) / 2;
            
            minTopMargin = targetTopMargin - logoAnimateDelta / 2;
            maxTopMargin = minTopMargin + logoAnimateDelta;
        	
        	Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, logoWidth, logoHeight, true);
        	b.recycle();
        	
        	//Create a new image view and set its image to be the logo
        	lowlyBlocksLogoImageView = new ImageView(this);
        	lowlyBlocksLogoImageView.setBackgroundDrawable(new BitmapDrawable(getResources(), resizedBitmap));
        	
        	//Create layout parameters for the logo layout component
        	android.widget.RelativeLayout.LayoutParams p = new android.widget.RelativeLayout.LayoutParams(logoWidth, logoHeight);
        	p.leftMargin = (dm.widthPixels / 2) - (logoWidth / 2);
            p.topMargin = targetTopMargin;

            //Add the image view to the layout
            RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.TheTitleLayout);
            titleLayout.addView(lowlyBlocksLogoImageView, p);
            
            //add a information button to the bottom left
            b = TextureUtils2D.loadBitmap(this, R.drawable.info);
            
            //decode the image button and scale it
            int widthFromLogoToSideOfScreen = ((dm.widthPixels - logoWidth - 10) / 2);
            
            //use 15% of the width of the screen for the width of the button
            float buttonWidthPercentageOfWidthOfScreen = 0.15f;
            // Info button side is 15% of the width, or the gap beside the logo if smaller: on a
            // 720 px wide display with a 600 px logo, (720 - 600 - 10) / 2 = 55 beats 108.
            int buttonWidthPixels = (int) Math.min(dm.widthPixels * buttonWidthPercentageOfWidthOfScreen, widthFromLogoToSideOfScreen);
            
            
            Bitmap buttonResizedBitmap = Bitmap.createScaledBitmap(b, buttonWidthPixels, buttonWidthPixels, true);
        	b.recycle();
        	
        	//Create a new image button and set its image to be the info icon
        	ImageButton infoButton = new ImageButton(this);
        	infoButton.setImageBitmap(buttonResizedBitmap);
        	
        	//Create layout parameters for the info button
        	p = new android.widget.RelativeLayout.LayoutParams(buttonWidthPixels, buttonWidthPixels);
        	p.leftMargin = 5;
            // Bottom-left with a 5 px inset, raised by the menu bar height, or by a fixed 20 px on
            // the device type that check selects.
            p.topMargin = dm.heightPixels - buttonWidthPixels - 5 - (DeviceSpecificSettings.isKindleFire() ? 20 : menuBarMinusStatusHeight);
            
            //make the backgrounds transparent
            infoButton.setBackgroundColor(Color.TRANSPARENT);
            infoButton.setBackgroundDrawable(null);
            infoButton.setPadding(0, 0, 0, 0);
            
            //Add the image view to the layout
            titleLayout.addView(infoButton, p);
            
            // Built once and shown on each tap of the info button; the OK button has an empty
            // handler, so tapping it only closes the dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("About Lowly Blocks");
            alertDialog.setMessage("Lowly Blocks was programmed by Sam Rowe.  Artwork was provided by Bright Pixel Studio (http://www.artstudio.example).  Music was created by Pat D.\n\nContact the developer at developer@mail.example\n\nView tutorials for instructions on how to play.");
            
            infoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					alertDialog.show();
				}
            });
            
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            
            //add the artwork studio logo to the bottom right
            b = TextureUtils2D.loadBitmap(this, R.drawable.mv_logo_small);
        	
        	//set a new width for the button and the scaled version in relationship to that
            int mvLogoWidth = buttonWidthPixels;
        	// Same width as the info button, with the height keeping the image's aspect ratio.
        	int mvLogoHeight = (int) (mvLogoWidth * ((float)b.getHeight() / (float)b.getWidth()));
            
            
            Bitmap mvLogoResizedBitmap = Bitmap.createScaledBitmap(b, mvLogoWidth, mvLogoHeight, true);
        	b.recycle();
        	
        	//Create a new image button and set its image to be the studio logo
        	ImageButton mvLogoButton = new ImageButton(this);
        	mvLogoButton.setImageBitmap(mvLogoResizedBitmap);
        	
        	//Create layout parameters for the studio logo button
        	p = new android.widget.RelativeLayout.LayoutParams(mvLogoWidth, mvLogoHeight);
        	// Bottom-right with the same insets as the info button.
        	p.leftMargin = dm.widthPixels - buttonWidthPixels - 5;
            p.topMargin = dm.heightPixels - mvLogoHeight - 5 - (DeviceSpecificSettings.isKindleFire() ? 20 : menuBarMinusStatusHeight);
            
            //make the backgrounds transparent
            mvLogoButton.setBackgroundColor(Color.TRANSPARENT);
            mvLogoButton.setBackgroundDrawable(null);
            mvLogoButton.setPadding(0, 0, 0, 0);
            
            //Add the image view to the layout
            titleLayout.addView(mvLogoButton, p);
            
            // Opens the studio page in whatever app handles a view intent for the link.
            mvLogoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					String url = "http://artstudio.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
            });
        }
        
        // Runs on every resume; it returns at once if a logo thread is already running.
        startAnimateLogoThread();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}
    
    /**
     * Returns true for every item, including ones not handled.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.settings:
			Intent i = new Intent();
            i.setClass(this, PreferencesActivity.class);
            startActivity(i);
			break;
		case R.id.exit:
			this.finish();
			break;
		}

		return true;
	}
    
    /**
     * Back pops one menu while more than the main menu is stacked, passing null because the pop
     * path takes the bottom button from the stack; on the main menu it asks before exiting.
     */
    @Override
	public void onBackPressed() {
    	//check the stack if there's more than 1.  if so, that's what happens.  If less than 1, then open up "do you really want to exit?" dialog
    	if (titleMenuStack.size() > 1) {
    		//go back to the previous menu
    		animateMenuChange(titleMenuStack.get(titleMenuStack.size() - 1), titleMenuStack.get(titleMenuStack.size() - 2), dm.heightPixels, null);
    	} else {
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Exit?");
    		alertDialog.setMessage("Do you really want to exit?");


    		alertDialog.setButton("Exit", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {

    				//finish without animating
    				final Intent intent = getIntent();
    				overridePendingTransition(0, 0);
    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    				finish();
    				
    				overridePendingTransition(0, 0);
    			}
    		});

    		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});

    		alertDialog.show();
    	}
    	
        
	}
    
}
