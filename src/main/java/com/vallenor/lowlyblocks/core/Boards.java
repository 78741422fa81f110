/*
 * Keeps the two boards in static fields so every screen reaches the same instances. initBoards
 * replaces both, dropping any earlier state, and must run before either board is read.
 */
package com.vallenor.lowlyblocks.core;

/**
 * The two boards every mode plays on. The screens size them before a game.
 */
public class Boards
{
	public static Board player1Board;
	public static Board player2Board;
	
	public static void initBoards()
	{
		// The extra row holds row 0, the incoming row.
		player1Board = new Board(Board.PUZZLE_BOARD_WIDTH, Board.PUZZLE_BOARD_HEIGHT + 1);
		player2Board = new Board(Board.PUZZLE_BOARD_WIDTH, Board.PUZZLE_BOARD_HEIGHT + 1);
	}
}
