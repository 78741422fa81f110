/*
 * Holds one snapshot of a player's six buttons (left, up, right, down, swap, raise) plus touch
 * swap and touch select targets. It converts the buttons to and from two compact forms: a
 * six-character '0'/'1' string and a bitmask byte. Neither form carries the touch fields; they are
 * copied only by the copy constructor and setFrom.
 */
package com.vallenor.lowlyblocks.core;

import java.util.HashMap;

public class ControlInput {
	/**
	 * Bit values used by getBitFlags and setFromBigFlags; left is the lowest bit, so left plus
	 * swap encodes as 0x01 | 0x10 = 0x11.
	 */
	public static final byte DOWN_FLAG = 0x08;
	public static final byte LEFT_FLAG = 0x01;
	public static final byte RAISE_FLAG = 0x20;
	public static final byte RIGHT_FLAG = 0x04;
	public static final byte SWAP_FLAG = 0x10;
	public static final byte UP_FLAG = 0x02;
	/**
	 * Static, so one map is shared by every instance rather than held per input.
	 */
	public static final HashMap<Integer, Integer> KEY_CODE_TO_TIME_PRESSED = new HashMap<Integer, Integer>();
	boolean down;
	boolean left;
	boolean raise;
	boolean right;
	boolean swap;
	boolean up;
	/**
	 * A touch swap names its row and the left column of the pair; the coordinates stay 0 while the
	 * flag is false.
	 */
	boolean touchSwap;
	int touchSwapRow;
	int touchSwapLeftCol;
	boolean touchSelectBlock;
	int touchSelectBlockRow;
	int touchSelectBlockCol;

	public ControlInput() {
		this.up = false;
		this.down = false;
		this.right = false;
		this.left = false;
		this.swap = false;
		this.raise = false;
		this.touchSwap = false;
		this.touchSwapRow = 0;
		this.touchSwapLeftCol = 0;
		this.touchSelectBlock = false;
		this.touchSelectBlockRow = 0;
		this.touchSelectBlockCol = 0;
	}

	/**
	 * Copies every field, touch coordinates included, so the new object can change without
	 * affecting other.
	 */
	public ControlInput(ControlInput other) {
		this.up = other.up;
		this.down = other.down;
		this.right = other.right;
		this.left = other.left;
		this.swap = other.swap;
		this.raise = other.raise;
		this.touchSwap = other.touchSwap;
		this.touchSwapRow = other.touchSwapRow;
		this.touchSwapLeftCol = other.touchSwapLeftCol;
		this.touchSelectBlock = other.touchSelectBlock;
		this.touchSelectBlockRow = other.touchSelectBlockRow;
		this.touchSelectBlockCol = other.touchSelectBlockCol;
	}

	/**
	 * Returns every field to the constructor's defaults, touch state included.
	 */
	public void reset() {
		this.up = false;
		this.down = false;
		this.right = false;
		this.left = false;
		this.swap = false;
		this.raise = false;
		this.touchSwap = false;
		this.touchSwapRow = 0;
		this.touchSwapLeftCol = 0;
		this.touchSelectBlock = false;
		this.touchSelectBlockRow = 0;
		this.touchSelectBlockCol = 0;
	}

	/**
	 * Reads characters 0 to 5 in the order left, up, right, down, swap, raise. Only '1' sets a
	 * button and any other character clears it; a string shorter than six characters throws
	 * StringIndexOutOfBoundsException. Touch fields keep their values. Example: "100010" sets left
	 * and swap only.
	 */
	public void setFromFlags(String flags) {
		if (flags.charAt(0) == '1') {
			this.left = true;
		} else {
			this.left = false;
		}
		if (flags.charAt(1) == '1') {
			this.up = true;
		} else {
			this.up = false;
		}
		if (flags.charAt(2) == '1') {
			this.right = true;
		} else {
			this.right = false;
		}
		if (flags.charAt(3) == '1') {
			this.down = true;
		} else {
			this.down = false;
		}
		if (flags.charAt(4) == '1') {
			this.swap = true;
		} else {
			this.swap = false;
		}
		if (flags.charAt(5) == '1') {
			this.raise = true;
		} else {
			this.raise = false;
		}
	}

	/**
	 * Inverse of setFromFlags, always six characters long: with left and swap held the result is
	 * "100010".
	 */
	public String getFlags() {
		String flagStr = "";
		if (this.left) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		if (this.up) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		if (this.right) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		if (this.down) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		if (this.swap) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		if (this.raise) {
			flagStr += "1";
		} else {
			flagStr += "0";
		}
		return flagStr;
	}
	
	/**
	 * Same field-by-field copy as the copy constructor, but into an existing object.
	 */
	public void setFrom(ControlInput other) {
		this.up = other.up;
		this.down = other.down;
		this.right = other.right;
		this.left = other.left;
		this.swap = other.swap;
		this.raise = other.raise;
		this.touchSwap = other.touchSwap;
		this.touchSwapRow = other.touchSwapRow;
		this.touchSwapLeftCol = other.touchSwapLeftCol;
		this.touchSelectBlock = other.touchSelectBlock;
		this.touchSelectBlockRow = other.touchSelectBlockRow;
		this.touchSelectBlockCol = other.touchSelectBlockCol;
	}

	/**
	 * Calls reset first, so any button whose bit is absent ends false and the touch fields are
	 * cleared, unlike setFromFlags. Bits above 0x20 are ignored.
	 */
	public void setFromBigFlags(byte flag) {
		this.reset();
		if ((flag & LEFT_FLAG) != 0) {
			this.left = true;
		}
		if ((flag & UP_FLAG) != 0) {
			this.up = true;
		}
		if ((flag & RIGHT_FLAG) != 0) {
			this.right = true;
		}
		if ((flag & DOWN_FLAG) != 0) {
			this.down = true;
		}
		if ((flag & SWAP_FLAG) != 0) {
			this.swap = true;
		}
		if ((flag & RAISE_FLAG) != 0) {
			this.raise = true;
		}
	}

	/**
	 * Inverse of setFromBigFlags: with up and raise held, b = 0x02 | 0x20 = 0x22, and the two top
	 * bits are never set.
	 */
	public byte getBitFlags() {
		byte b = 0;
		if (this.left) {
			b |= LEFT_FLAG;
		}
		if (this.up) {
			b |= UP_FLAG;
		}
		if (this.right) {
			b |= RIGHT_FLAG;
		}
		if (this.down) {
			b |= DOWN_FLAG;
		}
		if (this.swap) {
			b |= SWAP_FLAG;
		}
		if (this.raise) {
			b |= RAISE_FLAG;
		}
		return b;
	}
}
