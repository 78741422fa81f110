/*
 * Splits a unit-square background into six parts, two columns by three rows. Each part's edges are
 * expressed in the space left after xFracCut is cut from the left and right and yFracCut from the
 * top and bottom. Parts are listed row by row, left to right.
 */
package com.vallenor.android.lowlyblocks;

import java.util.ArrayList;

public class BackgroundCoordinates {

	public static class BackgroundPart {
		public float left;
		public float top;
		public float right;
		public float bottom;
		public int animation = 0;
		
		@Override
		public String toString() {
			return "BackgroundPart [left=" + left + ", top=" + top + ", right="
					+ right + ", bottom=" + bottom + "]";
		}
		
	}
	
	public static float[] X_DIVIDES = new float[] {
		0.55f, 1.0f
	};
	
	public static float[] Y_DIVIDES = new float[] {
		0.2f, 0.6f, 1.0f
	};
	
	public static ArrayList<BackgroundPart> getBackgroundPartsForCrop(float xFracCut, float yFracCut) {
		ArrayList<BackgroundPart> backgroundParts = new ArrayList<BackgroundPart>();
		
		float top = 0;
		float bot = 0;
		float left = 0;
		float right = 0;
		for (float yDivide : Y_DIVIDES) {
			bot = yDivide;
			left = 0;
			for (float xDivide : X_DIVIDES) {
				right = xDivide;
				
				BackgroundPart part = new BackgroundPart();
				
				// Calculate adjusted (cropped) coordinates
				if (left == 0) {
					part.left = 0;
				} else {
					// Outer edges stay at 0 or 1; inner edges are remapped and then clamped.
					// Example: xFracCut 0.1 moves the 0.55 divide to (0.55-0.1)/0.8 = 0.5625, and
					// yFracCut 0.25 sends the 0.2 divide to -0.1, which is clamped to 0.
					part.left = (left-xFracCut)/(1.0f-2*xFracCut);
					part.left = Math.max(0, Math.min(1, part.left));
				}
				if(right == 1) {
					part.right = 1;
				} else {
					part.right = (right-xFracCut)/(1.0f-2*xFracCut);
					part.right = Math.max(0, Math.min(1, part.right));
				}
				if (top == 0) {
					part.top = 0;
				} else {
					part.top = (top-yFracCut)/(1.0f-2*yFracCut);
					part.top = Math.max(0, Math.min(1, part.top));
				}
				if (bot == 1) {
					part.bottom = 1;
				} else {
					part.bottom = (bot-yFracCut)/(1.0f-2*yFracCut);
					part.bottom = Math.max(0, Math.min(1, part.bottom));
				}
				
				backgroundParts.add(part);
				
				left = right;
			}
			top = bot;
		}
		
		return backgroundParts;
	}
}
