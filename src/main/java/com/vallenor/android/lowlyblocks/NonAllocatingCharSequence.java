/*
 * A CharSequence backed by a reusable char array that can be rewritten in place with digits or a
 * minutes:seconds time, so text changes without new strings. The array grows only when a write
 * lands past its end. clear resets the length but keeps the capacity.
 */
package com.vallenor.android.lowlyblocks;

public class NonAllocatingCharSequence implements CharSequence {
	private char[] buffer;
	private int size;
	
	public NonAllocatingCharSequence(int initialCapacity) {
		buffer = new char[initialCapacity];
		size = 0;
	}
	
	/**
	 * Reads the array directly, so any index below capacity returns a stored char even past
	 * length.
	 */
	public char charAt(int index) {
		return buffer[index];
	}

	public int length() {
		return size;
	}

	public CharSequence subSequence(int start, int end) {
		throw new UnsupportedOperationException();
	}

	public void clear()	{
		size = 0;
	}
	
	public void put(int index, char c) {
		// Capacity doubles until it exceeds index; for example, capacity 4 and index 9 grows 4 to
		// 8 to 16.
		if (buffer.length <= index) {
			int newCapacity = buffer.length;
			while (newCapacity <= index) {
				newCapacity = 2 * newCapacity;
			}
			
			char[] newBuffer = new char[newCapacity];
			for (int i=0; i < size; i++) {
				newBuffer[i] = buffer[i];
			}
			
			buffer = newBuffer;
		}
		
		buffer[index] = c;
		// size is one past the highest index written, so writing below it leaves the length
		// unchanged.
		if (index+1 > size) {
			size = index+1;
		}
	}
	
	public void setToInteger(int integer) {
		clear();
		setToInteger(0, integer);
	}
	
	/**
	 * Writes at startIndex without clearing. 305 is first stored as '5','0','3' and then reversed
	 * to "305"; zero gives a single '0' because the loop body runs before the check.
	 */
	public void setToInteger(int startIndex, int integer) {
		int numDigitsPut = 0;
		int remainingNumber = integer;
		
		//Fill in the digits from least significant to most significant
		while (true) {
			put(startIndex + numDigitsPut, (char)((remainingNumber % 10) + 48));
			numDigitsPut++;
			remainingNumber /= 10;
			if (remainingNumber <= 0) {
				break;
			}
		}
		
		//Reverse!
		int numPairsToSwap = numDigitsPut / 2;
		
		for (int i=0; i < numPairsToSwap; i++) {
			char temp = buffer[startIndex + i];
			buffer[startIndex + i] = buffer[startIndex + numDigitsPut - i - 1];
			buffer[startIndex + numDigitsPut - i - 1] = temp;
		}
	}
	
	/**
	 * Minutes get no leading zero but seconds always take two digits, so 7 and 5 give "7:05".
	 */
	public void setToTimeString(int minutes, int seconds) {
		clear();
		
		int i=0;
		int tensMinutes = minutes / 10;
		int onesMinutes = minutes % 10;
		if (tensMinutes > 0) {
			put(i++, (char)(tensMinutes+48));
		}
		put(i++, (char)(onesMinutes+48));
		
		put(i++, ':');
		
		int tensSeconds = seconds / 10;
		int onesSeconds = seconds % 10;
		put(i++, (char)(tensSeconds+48));
		put(i++, (char)(onesSeconds+48));
	}
}
