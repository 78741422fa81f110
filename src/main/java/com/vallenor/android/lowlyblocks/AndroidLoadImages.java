package com.vallenor.android.lowlyblocks;

//TODO: Use Android specific values, don't pollute the core project
// But then they in theory can't be static?  Or move this stuff into AndroidBlocks

public class AndroidLoadImages {
	//GUI
	  // Background
	  public static final float BACKGROUND_IMAGE_ASPECT_RATIO = 1.0f*1024/750;
	  /**
	   * The background fills 750 of the sheet's 1024 pixels across, so u spans about 0.732, while
	   * v spans the full height.
	   */
	  public static final float BACKGROUND_IMAGE_U_WIDTH = 750 / 1024.0f;
	  public static final float BACKGROUND_IMAGE_V_WIDTH = 1.0f;
	  private static final int BACKGROUND_IMAGE_REAL_WIDTH = 750;
	  private static final int BACKGROUND_IMAGE_REAL_HEIGHT = 1024;
	  
	  //XXX: Hacky!  Assumes background image is a fixed width and in position 0,0 in the sprite sheet
	  
	// Position/Reset Buttons
	  public static final int RESET_BUTTON_SPRITE_SHEET_X = 0;
	  /**
	   * The reset button is a 132 pixel square at (0, 405); the pointer starts at x 134, just past
	   * it.
	   */
	  public static final int RESET_BUTTON_SPRITE_SHEET_Y = 405;
	  
	  public static final int RESET_BUTTON_SPRITE_SHEET_DIMENSION = 132;
	  
	  /**
	   * Button side as a fraction of board height, so a 1000 pixel board gives 100 pixel buttons.
	   */
	  public static final float RESET_BUTTON_DIMENSION_FRAC_BOARD_HEIGHT = 0.10f;
	  

	// Pointer
	  public static final int POINTER_SPRITE_SHEET_X = 134;
	  public static final int POINTER_SPRITE_SHEET_Y = 405;
	
	  //TODO: Get rid of this and movement cursor direction, just show as pressed...?  is there a halo?
	  public static final int POINTER_SPRITE_SHEET_WIDTH = 180;
	  
	  public static final int POINTER_SPRITE_SHEET_HEIGHT = 245;
	  
	  /**
	   * The pointer is drawn two blocks tall; alphas run 0 to 1, and a pressed pointer shrinks to
	   * 87%.
	   */
	  public static final float POINTER_HEIGHT_MULT_BLOCK_DIMENSION = 2.0f;
	  public static final float POINTER_UP_ALPHA = 0.4f;
	  public static final float POINTER_DOWN_ALPHA = 0.9f;
	  public static final float POINTER_DOWN_SIZE_FRAC = 0.87f;
 
	 
	// Angel
	  static final int ANGEL_SPRITE_SHEET_WIDTH = 90;
	  static final int ANGEL_SPRITE_SHEET_HEIGHT = 72;

	  
	// Blocks
	  static final int BLOCK_DIMENSION_PIXELS_ON_SPRITE_SHEET = 45;
	  
	  

}
