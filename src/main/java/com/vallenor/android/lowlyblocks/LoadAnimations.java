/*
 * Reads a raw text resource line by line and, for each animation name, parses the trailing
 * integers and stores the array by reflection in the public static field of Block with the
 * matching name. After loading, Block's set...Animation methods play the loaded rows. A name with
 * no matching public field stops the load with an IOException that names the resource.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;

import com.vallenor.lowlyblocks.core.Block;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoadAnimations {
	/**
	 * Each line of the raw resource is an animation name followed by the expression rows it plays,
	 * for example "cleared 3 4 3 4". The rows go into Block's field named name + "AnimationOffsets".
	 * Blank lines and lines starting with '#' are skipped.
	 */
	public static void loadAnimations(Context context, int resourceID) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceID)));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] tokens = line.split("\\s+");
				int[] offsets = new int[tokens.length - 1];
				for (int i = 0; i < offsets.length; i++) {
					// A token that is not an integer throws NumberFormatException, which is not
					// caught here and reaches the caller as it is.
					offsets[i] = Integer.parseInt(tokens[i + 1]);
				}
				Block.class.getField(tokens[0] + "AnimationOffsets").set(null, offsets);
			}
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unknown animation in " + context.getResources().getResourceEntryName(resourceID), e);
		} finally {
			// Closing in finally releases the resource even when a line fails part way through the
			// file.
			reader.close();
		}
	}
}
