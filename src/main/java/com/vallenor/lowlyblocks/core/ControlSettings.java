/*
 * Keeps the key codes for two players in static, changeable holders and copies them onto the two
 * boards in Boards. Code can change a holder's value at any time, but a board only sees the change
 * once pushSettingsIntoBoards runs again, because that method copies the current values instead of
 * sharing the holders.
 */
package com.vallenor.lowlyblocks.core;

import java.awt.event.KeyEvent;

public class ControlSettings  {
	/**
	 * Player one defaults to W, A, S, D to move, L to swap and semicolon to raise.
	 */
	public static MutableInteger left = new MutableInteger(KeyEvent.VK_A);
	public static MutableInteger up = new MutableInteger(KeyEvent.VK_W);
	public static MutableInteger right = new MutableInteger(KeyEvent.VK_D);
	public static MutableInteger down = new MutableInteger(KeyEvent.VK_S);
	public static MutableInteger swap = new MutableInteger(KeyEvent.VK_L);
	public static MutableInteger raise = new MutableInteger(KeyEvent.VK_SEMICOLON);

	/**
	 * Player two defaults to the arrow keys, Insert to swap and Delete to raise.
	 */
	public static MutableInteger left2 = new MutableInteger(KeyEvent.VK_LEFT);
	public static MutableInteger up2 = new MutableInteger(KeyEvent.VK_UP);
	public static MutableInteger right2 = new MutableInteger(KeyEvent.VK_RIGHT);
	public static MutableInteger down2 = new MutableInteger(KeyEvent.VK_DOWN);
	public static MutableInteger swap2 = new MutableInteger(KeyEvent.VK_INSERT);
	public static MutableInteger raise2 = new MutableInteger(KeyEvent.VK_DELETE);
	
	/**
	 * Both Boards.player1Board and Boards.player2Board must already exist, or the first assignment
	 * to that board throws NullPointerException.
	 */
	public static void pushSettingsIntoBoards() {
		Boards.player1Board.left = ControlSettings.left.value;
		Boards.player1Board.up = ControlSettings.up.value;
		Boards.player1Board.right = ControlSettings.right.value;
		Boards.player1Board.down = ControlSettings.down.value;
		Boards.player1Board.swap = ControlSettings.swap.value;
		Boards.player1Board.raise = ControlSettings.raise.value;
		
		Boards.player2Board.left = ControlSettings.left2.value;
		Boards.player2Board.up = ControlSettings.up2.value;
		Boards.player2Board.right = ControlSettings.right2.value;
		Boards.player2Board.down = ControlSettings.down2.value;
		Boards.player2Board.swap = ControlSettings.swap2.value;
		Boards.player2Board.raise = ControlSettings.raise2.value;
	}
}
