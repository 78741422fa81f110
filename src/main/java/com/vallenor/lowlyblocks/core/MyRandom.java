/*
 * Wraps java.util.Random so that draws can be recorded in a ring buffer of CAPACITY entries and
 * replayed. While rewound is positive, nextInt returns earlier recorded values instead of drawing
 * new ones.
 */
package com.vallenor.lowlyblocks.core;

import java.util.ArrayList;
import java.util.Random;

public class MyRandom
{
	private Random random = new Random();
	
	public static final int CAPACITY = 10000;
	
	public ArrayList<Integer> history = new ArrayList<Integer>(CAPACITY);
	
	public int randomIndex = 0;
	
	public int numRandomsUsed = 0;
	
	public int rewound = 0;
	
	private boolean recordHistory = false;
	
	public MyRandom(boolean recordHistory)
	{
		this.recordHistory = recordHistory;
	}
	
	public int nextInt(int range)
	{
		if (!recordHistory || rewound <= 0)
		{
			int returnInt = random.nextInt();
			
			// Negative raw draws are negated before the modulo is taken.
			if (returnInt < 0) returnInt *= -1;
			
			++numRandomsUsed;
			
			if (recordHistory)
			{
				// Once the history is full, the oldest draw is overwritten.
				if (randomIndex < history.size()) history.set(randomIndex, returnInt);
				else history.add(returnInt);
				++randomIndex;
				if (randomIndex >= CAPACITY) randomIndex = 0;
			}
			
			return returnInt % range;
		}
		else
		{
			// Replays forward from the history. With randomIndex 5 and rewound 2 it reads entry 3,
			// then entry 4, then goes back to fresh draws; randomIndex does not move during
			// replay.
			int returnInt = previousInt(range, rewound);
			
			--rewound;

			return returnInt;
		}
	}
	
	public int previousInt(int range, int howFarBack)
	{
		int index = randomIndex - howFarBack;
		
		while (index < 0) index += CAPACITY;
		
		return history.get(index) % range;
	}
	
	public void setSeed(long seed)
	{
		random.setSeed(seed);
		
		numRandomsUsed = 0;
		
		randomIndex = 0;
		
		history.clear();
	}
	
}
