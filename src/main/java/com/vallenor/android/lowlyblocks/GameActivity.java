/*
 * Hosts a game session. On creation it reads the shared preferences, sizes both boards from the
 * display metrics, attaches AI players, resets the boards and adds either an OpenGL or a canvas
 * drawing view. Touches are routed to a board, converted from screen pixels into board rows and
 * columns, and queued on the static Boards as select, swap or raise actions for the game loop to
 * consume. onPause stops the game thread and pauses sounds. onResume starts a helper thread that
 * waits for the renderer to load before resuming them, and offers a restart if board settings
 * changed since creation. Score submissions from the board are posted to the main thread and
 * passed to Scoreloop only when a network is active.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vallenor.lowlyblocks.core.AIFast;
import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.LowlyBlocksEndOfTutorialHandler;
import com.vallenor.lowlyblocks.core.LowlyBlocksHighScoreSubmitter;
import com.vallenor.lowlyblocks.core.Tutorial;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.ArrayList;

/**
 * Acts as the board's score submitter and end-of-tutorial handler, and as Scoreloop's submit
 * observer, so finished games and tutorials call back into this activity.
 */
public class GameActivity extends Activity implements LowlyBlocksHighScoreSubmitter, OnScoreSubmitObserver, LowlyBlocksEndOfTutorialHandler {

    
    /**
     * Each registered callback runs at the end of onCreate, after the renderer's view has been
     * added to the game layout.
     */
    public static interface GameActivityOnCreateCallBack {
    	public void onGameActivityCreate(Activity activity, FrameLayout gameLayout);
    }
    
    /**
     * Each registered callback runs at the start of onDestroy, before the superclass teardown.
     */
    public static interface GameActivityOnDestroyCallBack {
    	public void onGameActivityDestroy(Activity activity, FrameLayout gameLayout);
    }
	
    /**
     * These static lists outlive any one activity, so every callback added runs for every game
     * activity created or destroyed; nothing here removes entries.
     */
    public static ArrayList<GameActivityOnCreateCallBack>  gameOnCreateCallbacks  = new ArrayList<GameActivityOnCreateCallBack>(); 
    public static ArrayList<GameActivityOnDestroyCallBack> gameOnDestroyCallbacks = new ArrayList<GameActivityOnDestroyCallBack>();
        
	private FrameLayout gameLayout             = null;    
	
    private boolean usesOpenGLRenderer         = false;
	
	private LowlyBlocksOpenGLRenderer openGLRenderer = null;
	private CanvasSurfaceView canvasSurfaceView      = null;
	private LowlyBlocksCanvasRenderer canvasRenderer = null;
	
    private GLSurfaceView glSurface;
    /**
     * Pointer ids at or above this bound are ignored, because they would index past the
     * per-pointer arrays.
     */
    private static final int MAX_NUM_TOUCHES = 10;
    private int touchesDown = 0;
    
    /**
     * Both raise thresholds are replaced in onCreate with one eighth of the board height and one
     * eighth of the screen width.
     */
    private int stackRaisePixelThreshold     = 20;
    private int notRaisingStackThreshold     = 20;

    /**
     * Pixels kept free above the boards; subtracted from the board height and from upside-down y
     * coordinates.
     */
    public static int RESERVED_TOP_PIXELS    = 0;
    private int boardHeightPixels            = 0;
    /**
     * Screen y of player 1's board bottom edge, used as the origin when converting upright touches
     * to board coordinates and when placing the reset button.
     */
    private int bottomOfPlayer1Board         = 0;
    
    /**
     * Square reset button in screen pixels, computed in onCreate and hit-tested only in puzzle
     * mode.
     */
    private int resetButtonX                 = 0;
    private int resetButtonY                 = 0; 
    private int resetButtonDim               = 0;
    
    //used to determine if settings have changed the board configuration
    private int currentBoardWidth                      = 0;
    private int currentBoardHeight                     = 0;
    private int currentAutoRaisePerc                   = 0;
    private boolean currentRenderFullPlayer2Board      = false;
    private boolean currentRightHanded                 = true;
    private boolean currentExplodingLift               = false;
    private int currentAIDifficulty                    = 3;
    private int currentNumberOfBlockTypes              = 5;
    /**
     * "High" selects the OpenGL renderer; any other value selects the canvas renderer.
     */
    private String currentGraphicsQuality              = "High";
    
    // Set between onPause and onResume, so a renderer that loads while paused starts nothing.
    private volatile boolean paused = false;

    /**
     * Set on a puzzle-mode press inside the reset button and cleared on every lift, so a reset
     * needs the press and the release on the button.
     */
    private boolean resetButtonDown = false;
    private int resetButtonDownX    = 0;
    private int resetButtonDownY    = 0;
    
    /**
     * Indexed by pointer id. The last-position arrays are the anchor for the raise gesture, moved
     * only on press, on lift, or when a raise fires.
     */
    private int [] pointerToX     = new int[MAX_NUM_TOUCHES];
    private int [] pointerToY     = new int[MAX_NUM_TOUCHES];
    private int [] pointerToLastX = new int[MAX_NUM_TOUCHES];
    private int [] pointerToLastY = new int[MAX_NUM_TOUCHES];
    /**
     * Board 1 or 2, fixed when the pointer goes down, so a drag that crosses onto the other board
     * still acts on the first one.
     */
    private int [] pointerToBoard = new int[MAX_NUM_TOUCHES];
    
    /**
     * Bound to the main looper so submitScore can be called from the game thread and still reach
     * UI and Scoreloop code on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Compares the current preferences with the values snapshotted in onCreate and returns true on
     * any difference. board_height and auto_raise_perc fall back to 0 on a parse failure, matching
     * how onCreate records them.
     */
    private boolean settingsEffectingBoardChanged() {
    	
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	int boardWidth    = Integer.parseInt(sharedPrefs.getString("board_width", "7"));
        int boardHeight   = 0;
        try {
        	boardHeight   = Integer.parseInt(sharedPrefs.getString("board_height", "0"));
        } catch (Exception e) {}
        
        int persistedAutoRaisePerc = 0;
        try {
        	persistedAutoRaisePerc = Integer.parseInt(sharedPrefs.getString("auto_raise_perc", "0"));
        } catch (Exception e) {}
        
    	return boardWidth != currentBoardWidth ||
    		   boardHeight != currentBoardHeight ||
			(currentRenderFullPlayer2Board != sharedPrefs.getBoolean("cpu_fullboard", false)) ||
			(currentRightHanded != sharedPrefs.getBoolean("right_handed", true)) ||
			(currentAIDifficulty != Integer.parseInt(sharedPrefs.getString("cpu_difficulty", "3"))) || 
			(currentNumberOfBlockTypes != Integer.parseInt(sharedPrefs.getString("numberOfColors", "5"))) ||
			!sharedPrefs.getString("graphics", "High").equals(currentGraphicsQuality) ||
			currentExplodingLift != sharedPrefs.getBoolean("exploding_lift", false) ||
			currentAutoRaisePerc != persistedAutoRaisePerc;			
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {    
    	
        super.onCreate(savedInstanceState);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // finish() only schedules the activity to close, so the rest of onCreate still runs after
        // either check.
        if (!Game.resourcesLoaded) {
        	finish();
        }
        
        if (AndroidScreenHeightMinusMenuBar.screenHeightMinusMenuBar == 0) {
        	finish();
        }
        
        //need to insure drawables created
        Game.ensureResourcesLoaded(this);
        
        // Registers this activity so onScoreSubmit shows its toast when Scoreloop reports back.
        ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
        
        //stop sounds until this activity is fully loaded
        Game.gameLoop.getSoundPlayer().stopSounds();   
        
        // load preferences, if the player wants the CPU fullboard to persist, do so
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Render flags are stored in static BoardRenderParameters for the renderers, and also kept
        // here for later comparison on resume.
        BoardRenderParameters.renderFullPlayer2Board = sharedPrefs.getBoolean("cpu_fullboard", false);
        currentRenderFullPlayer2Board                = BoardRenderParameters.renderFullPlayer2Board;
        BoardRenderParameters.player1Right           = sharedPrefs.getBoolean("right_handed", true);
        currentRightHanded                           = BoardRenderParameters.player1Right;
        currentGraphicsQuality                       = sharedPrefs.getString("graphics", "High");
        
        //do not allow screen orientation changes for two player
        if (BoardRenderParameters.singlePlayer || (!BoardRenderParameters.renderFullPlayer2Board && Boards.player2Board.isAI))
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        else 
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        /* --- setup view ---*/ 
        int menuBarHeight = AndroidScreenHeightMinusMenuBar.menuBarHeight;  
      
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        
        // Height available to the boards. Example: 800 px screen, 50 px menu bar and 0 reserved
        // gives 750 px, with the board bottom at y 750.
        boardHeightPixels = dm.heightPixels - menuBarHeight - RESERVED_TOP_PIXELS;
            
        bottomOfPlayer1Board = dm.heightPixels - menuBarHeight;
        
        // On Kindle Fire both the usable height and the board bottom move up by 20 px.
        if (DeviceSpecificSettings.isKindleFire()) {
	        boardHeightPixels -= 20;
	        bottomOfPlayer1Board -= 20;
        }
                
        //load player 1 board settings
        int boardWidth    = Integer.parseInt(sharedPrefs.getString("board_width", "7"));    
        
        // A stored height of 0, or an unparsable one, means the height is derived from the block
        // size below.
        int boardHeight   = 0;
        try {
        	boardHeight   = Integer.parseInt(sharedPrefs.getString("board_height", "0"));
        } catch (Exception e) {}
    
        currentAIDifficulty          = Integer.parseInt(sharedPrefs.getString("cpu_difficulty", "3")); 
        currentBoardWidth            = boardWidth;
        // Holds the raw preference, so auto height stays 0 here and matches the raw value read in
        // settingsEffectingBoardChanged.
        currentBoardHeight           = boardHeight;
        currentNumberOfBlockTypes    = Integer.parseInt(sharedPrefs.getString("numberOfColors", "5"));
        currentExplodingLift         = sharedPrefs.getBoolean("exploding_lift", false);
        try {
        	currentAutoRaisePerc     = Integer.parseInt(sharedPrefs.getString("auto_raise_perc", "0"));
        } catch (Exception e) {}
        
        // Both boards start with the same number of block colours.
        Boards.player1Board.numStartingBlockColors = currentNumberOfBlockTypes;     
        Boards.player2Board.numStartingBlockColors = currentNumberOfBlockTypes;
        
        //restore most recently set values of these settings
        Boards.player1Board.setExplodingLift(currentExplodingLift);     
        Boards.player2Board.setExplodingLift(currentExplodingLift);
        
        Boards.player1Board.setAutoRaisePerc(currentAutoRaisePerc);
        Boards.player2Board.setAutoRaisePerc(currentAutoRaisePerc);
        
       //fix widths in case of Puzzle and enforce required widths/heights in tutorial
        if (Boards.player1Board.isPuzzleMode() || Boards.player1Board.isTutorial()) {
        	// Forced after currentBoardWidth was recorded, so the override does not count as a
        	// changed setting on resume.
        	boardWidth = 7;
        }
        
        /* width and height of a block dictated by width of device and board width setting */	
        int blockRenderDimensionGL        = 0;
   	 	int boardWidthPixels              = dm.widthPixels;
   	 	boolean isAutoHeight              = false;

   	 	// Auto height: the board gets the full screen width when only player 1's board is shown
   	 	// full size, otherwise half the width less a 10 px gap. Example: 480 px wide and 7 columns
   	 	// gives a 68 px block.
   	 	if (boardHeight == 0) {
   	 		isAutoHeight = true;
   	 		//get height/width conforming to current width
   	 		if (BoardRenderParameters.singlePlayer || (!BoardRenderParameters.renderFullPlayer2Board && Boards.player2Board.isAI))
   	 			//player 1 will use full screen width
   	 			boardWidthPixels = dm.widthPixels;
   	 		else
   	 			boardWidthPixels = (int) ( (dm.widthPixels - 10)/2.0f );
   	 		
   	 		blockRenderDimensionGL = (int) (boardWidthPixels / (float) boardWidth);    
   	 	}
   	 		
   	 	if (boardHeight == 0) {
   	 		//now get height conforming to current block size and current width
   	 		int newHeight = boardHeightPixels / blockRenderDimensionGL;
   	 		boardHeight = newHeight;
   	 	}
   	 	
   	 	// With an explicit height this is the first block size computed, taken from the full
   	 	// screen width.
   	 	blockRenderDimensionGL = (int) (boardWidthPixels / (float) boardWidth);
   	 				
        // Wasted area is the two side margins plus the bottom strip, with their overlap corners
        // subtracted once. Example (480x750, 7 columns): 11 rows at 68 px wastes 2*2*750 + 2*480 -
        // 8 = 3952; 12 rows at 62 px wastes 2*23*750 + 6*480 - 276 = 37104, so the height stays
        // 11.
        if (isAutoHeight || Boards.player1Board.isPuzzleMode()) {
        	//calculate empty screen real estate with current set height
            int widthSpaceX = (boardWidthPixels - (boardWidth * blockRenderDimensionGL))/2;
            int heightSpaceY = boardHeightPixels - blockRenderDimensionGL * boardHeight;
            int realEstateBefore = 2*widthSpaceX*boardHeightPixels + heightSpaceY*boardWidthPixels - 2*widthSpaceX*heightSpaceY; 
            
            //then calculate with height incremented by one
            blockRenderDimensionGL = boardHeightPixels / (boardHeight+1);    
            widthSpaceX = (boardWidthPixels - (boardWidth * blockRenderDimensionGL))/2;
            heightSpaceY = boardHeightPixels - blockRenderDimensionGL * (boardHeight+1);            
            int realEstateAfter = 2*widthSpaceX*boardHeightPixels + heightSpaceY*boardWidthPixels - 2*widthSpaceX*heightSpaceY; 
            
            //see which gives us less wasted space
            if (realEstateAfter < realEstateBefore)
            	boardHeight += 1;
        }     
	           
        //note boardHeight is always 1 greater than the number of blocks that are actually drawn
        //this is needed so that when scrolling we can draw empty space instead of the next row of 
        //new blocks that the board randomly adds as the board scrolls up.
        if (boardHeight < 11 && (Boards.player1Board.isPuzzleMode() || Boards.player1Board.isTutorial())) 
        	boardHeight = 11;
        
        Boards.player1Board.blockWidth    = boardWidth;
        Boards.player1Board.blockHeight   = boardHeight+1;
        Boards.player2Board.blockWidth    = boardWidth;
        Boards.player2Board.blockHeight   = boardHeight+1;
        
        // Only player 1's board reports scores to this activity.
        Boards.player1Board.setHighScoreSubmitter(this);
                
        // Each AI board gets a fresh AIFast on every creation, set to the stored difficulty.
        if (Boards.player1Board.isAI) {
        	Boards.player1Board.setAI(new AIFast(Boards.player1Board));
        	Boards.player1Board.ai.setDifficulty(currentAIDifficulty);
        }
                
        if (Boards.player2Board.isAI) {
        	Boards.player2Board.setAI(new AIFast(Boards.player2Board));
        	Boards.player2Board.ai.setDifficulty(currentAIDifficulty);
        }
        
        Boards.player1Board.round = 0;
        Boards.player2Board.round = 0;
     
        Boards.player1Board.requestReset = true;
        Boards.player2Board.requestReset = true;
        
        //if tutorial or puzzle mode
        if (Boards.player1Board.isTutorial() || Boards.player1Board.isPuzzleMode()) {  
        	// Tutorial and puzzle boards report completion to endOfTutorial, and tutorial state is
        	// reset for this session.
        	Boards.player1Board.setEndOfTutorialHandler(this);
        	Tutorial.resetTutorial();
        }
    
        Boards.player1Board.resetBoard();
        Boards.player2Board.resetBoard();
        
        Boards.player1Board.fillBackBuffer();
        Boards.player2Board.fillBackBuffer();
        
        // The reset button placement below reads the offsets and player 1's block size from
        // BoardRenderParameters after this call.
        BoardRenderParameters.setRenderParametersForBoards(dm.widthPixels, boardHeightPixels, RESERVED_TOP_PIXELS);
        
        //need to reserve room for reset button        
        resetButtonDim = (int) (AndroidLoadImages.RESET_BUTTON_DIMENSION_FRAC_BOARD_HEIGHT * 
          		BoardRenderParameters.player1BlockRenderDimensionGL * (Boards.player1Board.blockHeight-1));
        // Right edge of player 1's board, minus the button size, minus a 5 px inset.
        resetButtonX = BoardRenderParameters.player1XOffset + BoardRenderParameters.player1BlockRenderDimensionGL * (Boards.player1Board.blockWidth) - resetButtonDim - 5;
        // Top of the visible board rows (blockHeight - 1 of them) plus a 5 px inset, so the button
        // sits in the board's top-right corner.
        resetButtonY = bottomOfPlayer1Board - 
        		  ( Boards.player1Board.blockHeight - 1 ) * BoardRenderParameters.player1BlockRenderDimensionGL 
        		  - BoardRenderParameters.player1YOffset + 5;
        
        // Example: 750 px board and 480 px screen give a 93 px vertical raise threshold and a 60
        // px horizontal drift limit.
        stackRaisePixelThreshold  = boardHeightPixels/8;
        notRaisingStackThreshold  = dm.widthPixels/8;
        
        setContentView(R.layout.game);    
        
        gameLayout = (FrameLayout) findViewById(R.id.game_layout);
        
        //GL renderer
        if ("High".equals(currentGraphicsQuality)) {
        	usesOpenGLRenderer   = true;
        	openGLRenderer       = new LowlyBlocksOpenGLRenderer(this);     	
        	openGLRenderer.heightGLUnits = dm.heightPixels;    	
        	openGLRenderer.widthGLUnits  = dm.widthPixels;    	
        	glSurface    = new GLSurfaceView(this);  	   
        	glSurface.setRenderer(openGLRenderer);	
        	gameLayout.addView(glSurface);  	
        } else {
        	//canvas renderer
        	canvasSurfaceView    = new CanvasSurfaceView(this);
        	canvasRenderer       = new LowlyBlocksCanvasRenderer();    
        	//only pass renderer target screen data since canvas dimensions not yet determined at this point
        	canvasRenderer.screenHeightPixels = bottomOfPlayer1Board;
        	canvasRenderer.screenWidthPixels  = dm.widthPixels;   	
        	// Textures are loaded now; onResume waits for isLoaded before starting the game.
        	canvasRenderer.loadTextures(this);     	
        	canvasSurfaceView.setRenderer(canvasRenderer);  	   	    	
        	gameLayout.addView(canvasSurfaceView);    	
        }
        
        // Callbacks see the layout with the game view already inside it.
        for (GameActivityOnCreateCallBack callback : gameOnCreateCallbacks)
			callback.onGameActivityCreate(this, gameLayout);    	
    }
    
    /**
     * Always board 1 in single player or against an AI; otherwise the touch's x alone decides.
     * With player 1 on the right, anything left of its offset is board 2; otherwise anything at or
     * right of player 2's offset is board 2.
     */
    private int getBoardForCoordinates(int x, int y) {
    	if (BoardRenderParameters.singlePlayer)
    		return 1;
    	
    	if (Boards.player2Board.isAI)
    		return 1;
    	
    	if (BoardRenderParameters.player1XOffset > BoardRenderParameters.player2XOffset) {
    		if (x < BoardRenderParameters.player1XOffset) 
    			return 2;
    		else
    			return 1;
       	} else {    		
       		if (x >= BoardRenderParameters.player2XOffset)
       			return 2;
       		else	   
       			return 1;
    	}
    }
    
    /**
     * Raise gesture: a drag of more than stackRaisePixelThreshold from the anchor, with horizontal
     * drift under notRaisingStackThreshold, queues one raise and moves the anchor. Each further
     * threshold-length drag queues another. Tutorial boards never get raises. Every move, raise or
     * not, also queues a swap toward the touched cell.
     */
    private void handleTouchMoveEvent( int pointerID, final float x, final float y, MotionEvent e ) {

    	int diffY = pointerToLastY[ pointerID ] - (int) y;
    	
    	//the meaning of diffY positive diff is different for player2 in landscape mode, so flip it
    	if (pointerToBoard[pointerID] != 1)
    		diffY *= -1;

	    // Horizontal drift is measured from the same anchor, so a diagonal swipe that wanders too
	    // far sideways never raises.
	    int diffX = Math.abs( (int) x - pointerToLastX[pointerID] );

		if ( diffX < notRaisingStackThreshold ) {
			if ( diffY > stackRaisePixelThreshold ) {
				if (pointerToBoard[pointerID] == 1) {
					synchronized( Boards.player1Board.keyQueue ) {
						if (!Boards.player1Board.isTutorial())
							Boards.player1Board.keyQueue.addLast(Boards.player1Board.raise);
					}
				}else {
					synchronized( Boards.player2Board.keyQueue ) {
						if (!Boards.player2Board.isTutorial())
							Boards.player2Board.keyQueue.addLast(Boards.player2Board.raise);
					}
				}
				pointerToLastY[pointerID] = (int) y;
				pointerToLastX[pointerID] = (int) x;
			}
		}
				
		if (pointerToBoard[pointerID] == 1){
			Board playerBoard = Boards.player1Board;
			
			int gameX = screenXToGameX((int)x, playerBoard, BoardRenderParameters.player1XOffset, BoardRenderParameters.player1BlockRenderDimensionGL, false);
			int gameY = screenYToGameY((int)y, playerBoard, BoardRenderParameters.player1YOffset, false);
									
			// Rows count upward from the board bottom, shifted by one; columns are plain pixel
			// offsets divided by block size.
			int row = (gameY/BoardRenderParameters.player1BlockRenderDimensionGL) + 1;
			int col = gameX/BoardRenderParameters.player1BlockRenderDimensionGL;
				
			Boards.player1Board.enqueueTouchScreenSwap(row, col);
			
		}else {
			Board playerBoard = Boards.player2Board;
			
			// Player 2's board is treated as upside down only when a human plays it.
			int gameX = screenXToGameX((int)x, playerBoard, BoardRenderParameters.player2XOffset, BoardRenderParameters.player2BlockRenderDimensionGL, !playerBoard.isAI);
			int gameY = screenYToGameY((int)y, playerBoard, BoardRenderParameters.player2YOffset, !playerBoard.isAI);
									
			int row = (gameY/BoardRenderParameters.player2BlockRenderDimensionGL) + 1;
			int col = gameX/BoardRenderParameters.player2BlockRenderDimensionGL;
			
			Boards.player2Board.enqueueTouchScreenSwap(row, col);
		}
	}
    
    /**
     * Distance into the board in pixels, less the stack's current scroll. The scroll is converted
     * from stackRaiseCount by player 1's block size over Block.DIMENSION. Upright boards measure
     * up from the board bottom; upside-down boards measure down from the reserved top. Example:
     * bottom 750, touch y 700, no scroll and offset 0 give 50, which is row 50 / 68 + 1 = 1.
     */
    public int screenYToGameY(int y, Board board, int boardYOffset, boolean isUpsideDown) {    
    	return (isUpsideDown ? 
    			(y - RESERVED_TOP_PIXELS - (int) (board.stackRaiseCount * (BoardRenderParameters.player1BlockRenderDimensionGL / (float) Block.DIMENSION))
    			) :
    			(bottomOfPlayer1Board - y - (int) (board.stackRaiseCount * (BoardRenderParameters.player1BlockRenderDimensionGL / (float) Block.DIMENSION)) - BoardRenderParameters.player1YOffset));
    }

    /**
     * Upside-down boards mirror x about the board's right edge, so column 0 sits at the opposite
     * side of the screen.
     */
    public int screenXToGameX(int x, Board board, int boardXOffset, int blockRenderDimension, boolean isUpsideDown) {
    	return isUpsideDown ? 
    			(board.blockWidth * blockRenderDimension + boardXOffset - x)
    			: (x - boardXOffset);
    }
	
    /**
     * Bounds are inclusive on all four sides.
     */
    public boolean isTouchInResetButton(int x, int y) {
		
		return x >= resetButtonX && x <= resetButtonX + resetButtonDim &&
			   y >= resetButtonY && y <= resetButtonY + resetButtonDim;		
	}
    
	/**
	 * Pointer down/up (5 and 6) are shifted by 5 onto down/up (0 and 1), so every finger follows
	 * the single-touch path. The pointer index is taken from the high bits of the action. Ids of
	 * 10 or more are consumed without effect.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
					
		int action = e.getAction();
		 
		//strip the pointer index bits from the action
		action = action & MotionEvent.ACTION_MASK;
		
		//treat secondary pointer down/up like primary down/up
    	if (action >= MotionEvent.ACTION_POINTER_DOWN && action <= MotionEvent.ACTION_POINTER_UP)
    		action = action - 5;
		
		//calculate the pointer ID for this event
		int index = e.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerID  = e.getPointerId( index );        	
		
		if ( pointerID >= MAX_NUM_TOUCHES ) 
			return true;
		
		{          
			 
			int pointerIndex = e.findPointerIndex(pointerID);    
			
			final float x = e.getX(pointerIndex);
			final float y = e.getY(pointerIndex);
			
			// Every active pointer's position is recorded, not only the one that caused the event.
			for (int i = 0; i < e.getPointerCount(); i++) {
				int id = e.getPointerId(i); 
				if (id <  MAX_NUM_TOUCHES) {	    					    				
					pointerToX[id] = (int) e.getX(i);
					pointerToY[id] = (int) e.getY(i);
				}
			}
			
			// A press picks the pointer's board, sets its raise anchor, stops any swap in progress
			// and selects the touched cell.
			if (action == MotionEvent.ACTION_DOWN) {
			
				if (Boards.player1Board.isPuzzleMode() && isTouchInResetButton((int)x, (int)y)) {
					resetButtonDown = true;
					resetButtonDownX = (int) x;
					resetButtonDownY = (int) y;
				}
				
				pointerToBoard[pointerID] = getBoardForCoordinates((int) x, (int) y);
				pointerToLastX[pointerID] = (int) x;
				pointerToLastY[pointerID] = (int) y;
				
				if (pointerToBoard[pointerID] == 1){	
					
					Board playerBoard = Boards.player1Board;
					
					int gameX = screenXToGameX((int)x, playerBoard, BoardRenderParameters.player1XOffset, BoardRenderParameters.player1BlockRenderDimensionGL, false);
					int gameY = screenYToGameY((int)y, playerBoard, BoardRenderParameters.player1YOffset, false);
					
					int row = (gameY/BoardRenderParameters.player1BlockRenderDimensionGL) + 1;
					int col = gameX/BoardRenderParameters.player1BlockRenderDimensionGL;

					playerBoard.stopTouchSwapping();
					playerBoard.enqueueTouchSelectBlock(row, col);					
				}else {		
					
					Board playerBoard = Boards.player2Board;
					
					int gameX = screenXToGameX((int)x, playerBoard, BoardRenderParameters.player2XOffset, BoardRenderParameters.player2BlockRenderDimensionGL, !playerBoard.isAI);
					int gameY = screenYToGameY((int)y, playerBoard, BoardRenderParameters.player2YOffset, !playerBoard.isAI);
										
					int row = (gameY/BoardRenderParameters.player2BlockRenderDimensionGL) + 1;
					int col = gameX/BoardRenderParameters.player2BlockRenderDimensionGL;
					
					playerBoard.stopTouchSwapping();
					playerBoard.enqueueTouchSelectBlock(row, col);
				}
				
				touchesDown++;           	        
				return true;        	
			}
			
			// Reset fires only when the press began on the button and the lift is still on it,
			// within 15 px of the press on each axis.
			if (action == MotionEvent.ACTION_UP) {		
				
				if (Boards.player1Board.isPuzzleMode() && resetButtonDown && isTouchInResetButton((int)x, (int)y) && 
					Math.abs(resetButtonDownX - (int) x) < 15 && Math.abs(resetButtonDownY - (int) y) < 15) {
					Boards.player1Board.requestReset = true;
				}
				
				resetButtonDown = false;
				
				touchesDown--;
				pointerToLastX[pointerID] = (int) x;
				pointerToLastY[pointerID] = (int) y;				
				

				// Selecting (-1, -1) after stopping swaps ends this pointer's interaction with its
				// board.
				if (pointerToBoard[pointerID] == 1){
					
					Boards.player1Board.stopTouchSwapping();
					
					Boards.player1Board.enqueueTouchSelectBlock(-1, -1);
				}else {
					
					Boards.player2Board.stopTouchSwapping();
					
					Boards.player2Board.enqueueTouchSelectBlock(-1, -1);
				}				
			
				// Any lift, on either board, lets a finished game reset.
				Boards.player1Board.requestResetIfGameOver = true;
				Boards.player2Board.requestResetIfGameOver = true;
				
				return true;
			}
			
			if (action == MotionEvent.ACTION_MOVE) {		
				
				// Historical samples are replayed oldest first, so a fast swipe still passes
				// through every cell and raise step it crossed. The final loop then applies the
				// current positions.
				int historySize = e.getHistorySize();
				for (int h = 0; h < historySize; h++) {				
					for (int i = 0; i < e.getPointerCount(); i++) {					
						
						int id = e.getPointerId(i); 
						if (id <  MAX_NUM_TOUCHES) {
							pointerToX[id] = (int) e.getHistoricalX(i, h);
							pointerToY[id] = (int) e.getHistoricalY(i, h);      

							int localPointerID = e.getPointerId(i);  	        
							handleTouchMoveEvent( localPointerID, pointerToX[localPointerID], pointerToY[localPointerID], e  );

						}
					}    				
				}							
				for (int i = 0; i < e.getPointerCount(); i++) {
					int localPointerID = e.getPointerId(i);            
					if (localPointerID <  MAX_NUM_TOUCHES) 
						handleTouchMoveEvent( localPointerID, (int) e.getX(i), (int) e.getY(i), e  );
				}
				return true;
			}		
			return true;
		}	   
   }
    
    /**
     * Destroy callbacks run while the layout is still attached, before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
    	
    	for (GameActivityOnDestroyCallBack callback : gameOnDestroyCallbacks)
			callback.onGameActivityDestroy(this, gameLayout);
    	  	
    	super.onDestroy();
    }
    
    @Override
    protected void onStop() {    	    	
    	super.onStop();   
    }
    
    /**
     * The game thread stops while the dialog is open. Restart, Cancel and dismissal restart it;
     * Exit leaves it stopped and finishes.
     */
    @Override
    public void onBackPressed() {
    	       
        Game.ensureGameThreadIsNotRunning();
    	
    	AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(GameActivity.this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Choose an action");      
        alertDialog.setButton("Restart", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tutorial restart re-enters the current tutorial section before the reset is
				// requested.
				if (Boards.player1Board.isTutorial())
					Boards.player1Board.setTutorial(true, Tutorial.currentSection);			
				Boards.player1Board.requestReset = true;
			    Boards.player2Board.requestReset = true;
			    Game.ensureGameThreadRunning();				
			}       	
        });
        alertDialog.setButton3("Exit Game", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
													
				Intent intent = getIntent();
		    	overridePendingTransition(0, 0);
		   		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		   			
		   		Game.ensureGameThreadIsNotRunning();
		   		GameActivity.this.finish();
			}       	
        });
        alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Game.ensureGameThreadRunning();
			}       	
        });
        
    	//if dialog is dismissed, continue where we left off
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				Game.ensureGameThreadRunning();				
			}        	
        });
        alertDialog.show();
    }
    
    /**
     * paused is cleared before the loader thread starts so the thread can tell whether a later
     * onPause happened while it waited.
     */
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	paused = false;
    	
    	Game.ensureResourcesLoaded(this);

    	
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean soundOn = sharedPrefs.getBoolean("sound_effects_on", true);
        boolean musicOn  = sharedPrefs.getBoolean("music_on", true);
        
        Game.gameLoop.getSoundPlayer().enableMusic(musicOn);
        Game.gameLoop.getSoundPlayer().enableSounds(soundOn);
        
        //wait for the renderer to load before resuming sounds and the game thread
        new Thread() {
     		
     		@Override
     		public void run() {
     			
     			// Polls the renderer every 20 ms; an interrupted sleep is ignored and polling
     			// continues.
     			boolean loaded = false;
     			if (usesOpenGLRenderer)
     				loaded = openGLRenderer.isLoaded();
     			else
     				loaded = canvasRenderer.isLoaded();
     					
     			while (!loaded) {
     				 	
     		       	try {
     					Thread.sleep(20);
     				} catch (InterruptedException e) {
     				}
     						
     		       	if (usesOpenGLRenderer)
     					loaded = openGLRenderer.isLoaded();
     		       	else
     		       		loaded = canvasRenderer.isLoaded();	       	
     			}
     			
     			// Paused meanwhile: the next onResume waits again and starts them.
     			if (paused) return;
     						    						
     			Game.gameLoop.getSoundPlayer().resumeSounds();
     			Game.ensureGameThreadRunning();

     		}	
     	}.start();
     	
    	if (usesOpenGLRenderer)
    		glSurface.onResume();

    	// The current* values are only set in onCreate, so Cancel keeps the present game and the
    	// prompt returns on every resume until the activity restarts.
    	if (settingsEffectingBoardChanged()) {    	
	    	
	    	AlertDialog alertDialog;
	        alertDialog = new AlertDialog.Builder(GameActivity.this).create();
	        alertDialog.setTitle("Restart game?");
	        alertDialog.setMessage("Board settings have changed.  Would you like to restart the game and apply new settings?");
	        
	        // Restart relaunches the same intent with animations suppressed, so onCreate rereads
	        // every setting.
	        DialogInterface.OnClickListener restartClickListener = new DialogInterface.OnClickListener() {
	         	public void onClick(DialogInterface dialog, int which) {
	         		
	         		//restart the activity to pick up new settings
	       			Intent intent = getIntent();
	       			overridePendingTransition(0, 0);
	       			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       			GameActivity.this.finish();
	       			overridePendingTransition(0, 0);
	       			GameActivity.this.startActivity(intent);
	         	}       	
	        };
	        
	        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
	         	public void onClick(DialogInterface dialog, int which) {
        	
	         	}
	        };
	        alertDialog.setButton("Restart", restartClickListener);
	        alertDialog.setButton2("Cancel", cancelClickListener);
	        alertDialog.show();			    	
    	}

    }
    
    /**
     * Setting paused keeps a still-waiting loader thread from starting sounds and the game thread
     * after the activity has left the foreground.
     */
    @Override
    protected void onPause() {
    	
    	super.onPause();
    	paused = true;
    	
    	if (usesOpenGLRenderer)
    		glSurface.onPause();
    	
    	Game.ensureGameThreadIsNotRunning();
    	
    	Game.gameLoop.getSoundPlayer().pauseSounds();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Settings opens the preferences screen; returning triggers onResume's change check. Exit
     * stops the game thread before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
    	switch (item.getItemId()) {
        case R.id.settings:
            Intent i = new Intent();
            i.setClass(GameActivity.this, PreferencesActivity.class);
            startActivity(i);
            break;
        case R.id.exit:
        	
	   		Game.ensureGameThreadIsNotRunning();
        	
            finish();
            break;

    	}
    		

        return true;
    }

	/**
	 * The same toast is shown whatever status or error Scoreloop reports.
	 */
	@Override
	public void onScoreSubmit(int status, Exception error) {
		
		Toast.makeText(this, "High Score Submitted", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * On the main thread the score is sent to Scoreloop only when a network is active, a manager
	 * exists and the user has not rejected the terms; otherwise it is dropped.
	 */
	@Override
	public void submitScore(final long score, final int scoreType) {
		
		/* Must update high score on UI thread */
		
		mHandler.post(new Runnable() {            
            @Override
            public void run() {     
            	
        		ConnectivityManager manager = (ConnectivityManager) GameActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo info = manager.getActiveNetworkInfo();
        		
        		if (info != null) {
        		
	        		ScoreloopManager scoreLoopManager = ScoreloopManagerSingleton.get();
	        		
        			if (scoreLoopManager != null) {
        				boolean rejectedTermsOfService = ScoreloopManagerSingleton.get().userRejectedTermsOfService(null);
        				if (!rejectedTermsOfService)
        					scoreLoopManager.onGamePlayEnded(Double.valueOf(score), Integer.valueOf(scoreType));
        			}
        		}
        		
            }
		});
	}

	/**
	 * Finishes the activity for any tutorial index.
	 */
	@Override
	public void endOfTutorial(int tutorialIndex) {
		
		finish();
	}

}
