package com.vallenor.android.lowlyblocks;

import com.vallenor.lowlyblocks.core.Boards;

/**
 * Stores some parameters used for rendering game boards.  This is needed because
 * multiple boards can be drawn on screen at once, with different offsets and scales
 * for different players or orientations (portrait/landscape).
 *
 */
public class BoardRenderParameters {
	public static int player1XOffset = 0;
	public static int player1YOffset = 0;
	
	public static int player2XOffset = 0;
	public static int player2YOffset = 0;
	
	public static final int MIDDLE_OF_BOARDS_WIDTH = 10;
	
	public static int player1BlockRenderDimensionGL = 0;
	public static int player2BlockRenderDimensionGL = 0;
	
	public static boolean renderFullPlayer2Board = false;
	
	public static boolean player1Right = true;
	
	public static boolean singlePlayer = true;
	
	
	//Is this a two player board that is not just an "AI Test?"
	public static boolean isFullTwoPlayerBoard() {
		return (!singlePlayer && (renderFullPlayer2Board || !Boards.player2Board.isAI));
	}
	
	/**
	 * 
	 * @param glWidthTotal
	 * @param glHeightTotal
	 * @param topSpaceReservedPixels For divider line
	 */
	public static void setRenderParametersForBoards(int glWidthTotal, int glHeightTotal, int topSpaceReservedPixels) {
		// Single-player, or an AI opponent that is not drawn in full: player 1 fills the screen
		// and player 2 becomes a mini board. This is exactly the negation of
		// isFullTwoPlayerBoard().
		if (singlePlayer || (!renderFullPlayer2Board && Boards.player2Board.isAI)) {
			player1XOffset = 0;
			player1YOffset = 0;
			
			player1BlockRenderDimensionGL = (int)(((float)glWidthTotal) /  Boards.player1Board.blockWidth);
			// Only blockHeight-1 rows are fitted to the height. If they overflow, size blocks by
			// height and centre horizontally. For example, width 480 and blockWidth 6 give 80; if
			// 12 rows * 80 = 960 > 800, use 800/12 = 66, so extra = 480-396 = 84 and the x offset
			// is 42.
			if (player1BlockRenderDimensionGL * (Boards.player1Board.blockHeight-1) > glHeightTotal) {
				player1BlockRenderDimensionGL = (int)(((float)glHeightTotal) / (Boards.player1Board.blockHeight-1));
				float extraSpace = glWidthTotal - (player1BlockRenderDimensionGL * Boards.player1Board.blockWidth);
				player1XOffset = (int)extraSpace / 2;
			}

			// The mini board uses 15% of the block size and sits inside player 1's far corner
			// (largest x and y), 5 units in from both edges.
			player2BlockRenderDimensionGL = (int)(player1BlockRenderDimensionGL * 0.15f);
			
			//place player 2 board nicely on top of player 1 board
			
			player2XOffset = Math.round(player1XOffset + Boards.player1Board.blockWidth * player1BlockRenderDimensionGL - (Boards.player1Board.blockWidth*player2BlockRenderDimensionGL) - 5);
			player2YOffset = Math.round(((Boards.player1Board.blockHeight-1) * player1BlockRenderDimensionGL) - (Boards.player1Board.blockHeight-1) * player2BlockRenderDimensionGL - 5);
		}
		else {
			//each board gets half of the width left over after the middle gap
			int boardWidthGL = (glWidthTotal - MIDDLE_OF_BOARDS_WIDTH) / 2;
			
			player1BlockRenderDimensionGL = (int)(((float)boardWidthGL) /  Boards.player1Board.blockWidth);
			if (player1BlockRenderDimensionGL * (Boards.player1Board.blockHeight-1) > glHeightTotal) {
				player1BlockRenderDimensionGL = (int)(((float)glHeightTotal) / (Boards.player1Board.blockHeight-1));
			}
			
			player2BlockRenderDimensionGL = player1BlockRenderDimensionGL;
			
			player1XOffset = 0;
			player1YOffset = topSpaceReservedPixels;
			
			// Player 2 is right-aligned, so the middle gap takes whatever width the rounding
			// leaves.
			player2XOffset = glWidthTotal - player1BlockRenderDimensionGL * Boards.player1Board.blockWidth;
			player2YOffset = 0;
			
			// Both x and y are swapped, so the reserved top space always stays with the left-hand
			// board.
			if (player1Right) {
				int temp = player1XOffset;
				player1XOffset = player2XOffset;
				player2XOffset = temp;
				
				temp = player1YOffset;
				player1YOffset = player2YOffset;
				player2YOffset = temp;
			}
		}
	}
}
