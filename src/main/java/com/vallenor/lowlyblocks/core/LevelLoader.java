/*
 * Parses a text stream of puzzles into Level objects one line at a time, keyed by each line's
 * first character. '!' starts a new level with its description, '#' sets the move count, 'R' adds
 * a board row, '^' sets the id and '&' lists the solution swaps. A level is stored when the next
 * '!' arrives or the stream ends, and ids must not repeat.
 */
package com.vallenor.lowlyblocks.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LevelLoader
{
	//keywords
	private static final char NUM_MOVES = '#';
	private static final char LEVEL_DESCRIPTION = '!';
	private static final char ROW = 'R';
	private static final char ID = '^';
	private static final char SOLUTION = '&';
	
	/**
	 * Maps row characters to block types; '.' is empty (-1), and any other character is read as a
	 * single digit.
	 */
	public static final Map<Character, Integer> charToBlockType =
		new HashMap<Character, Integer>();
	
	static
	{
		charToBlockType.put('.', -1);
	}
	
	
	//each id must be unique
	public static final ArrayList<Level> loadLevels(BufferedReader reader,
			String levelNamePrefix)
		throws IOException
	{
		ArrayList<Level> levels = new ArrayList<Level>();
		
		String line = reader.readLine();
		int numMoves = 1;
		String levelDescription = null;
		ArrayList<int[]> rows = null;
		String id = null;
		ArrayList<PuzzleSolutionSwap> solution = null;
		
		Set<String> idSet = new HashSet<String>();
		
		int puzzleCount = 0;
		
		while (line != null)
		{
			// Lines of one character or fewer are skipped; each longer line is split into its
			// keyword and its trimmed text.
			if (line.length() > 1)
			{
				char c = line.charAt(0);
				line = line.substring(1, line.length()).trim();
				if (c == LEVEL_DESCRIPTION)
				{
					// The count is raised before the previous level is stored, so that level is
					// named with count - 1; the second '!' line, for example, stores a level named
					// prefix + " #1".
					++puzzleCount;
					if (rows != null)
					{
						if (idSet.contains(id))
						{
							throw new IllegalArgumentException("Level ids are not unique!: " + id);
						}
						idSet.add(id);
						
						Level level = new Level(levelNamePrefix + " #" + (puzzleCount - 1),
								rows,
								levelDescription,
								numMoves,
								solution);
						levels.add(level);
					}
					levelDescription = line;
					rows = new ArrayList<int[]>();
				}
				else if (c == NUM_MOVES)
				{
					numMoves = Integer.parseInt(line);
				}
				else if (c == ROW)
				{
					//count the length
					int numCols = line.length();
					int[] row = new int[numCols];
					
					for (int i = 0; i < line.length(); ++i)
					{
						Integer type = charToBlockType.get(line.charAt(i));
						if (type == null)
						{
							type = Integer.parseInt(line.substring(i, i + 1));
						}
						row[i] = type;
					}
					// Each row is inserted at the front, so the last R line in the file becomes
					// row 0.
					rows.add(0, row);
				}
				else if (c == ID)
				{
					id = line;
				}
				else if (c == SOLUTION)
				{
					solution = new ArrayList<PuzzleSolutionSwap>();
					// Swaps are separated by '|'; each one is 'row,col', optionally followed by
					// '-' and a board hash.
					String[] cells = line.split("\\|");
					for (String cellString2 : cells)
					{
						String[] hashCodeTokens = cellString2.split("-");
						String cellString = hashCodeTokens[0];
						String[] tokens = cellString.split(",");
						int row = Integer.parseInt(tokens[0]);
						int col = Integer.parseInt(tokens[1]);
						PuzzleSolutionSwap cell = new PuzzleSolutionSwap(row, col);
						
						if (hashCodeTokens.length > 1)
						{
							String noLineHash = hashCodeTokens[1];
							String newHash = "";
							// The hash text is cut into seven-character pieces joined by newlines,
							// and the trailing newline is trimmed.
							for (int i = 0; i < noLineHash.length(); i += 7)
							{
								newHash += noLineHash.substring(i, i + 7) + '\n';
							}
							newHash = newHash.trim();
							
							cell.boardHashForSwap = newHash;
						}
						
						solution.add(cell);
					}
				}
			}
			
			line = reader.readLine();
		}
		
		// The last level's id is checked against the ids already stored; it is not added to the
		// set because no level follows it.
		if (idSet.contains(id))
		{
			throw new IllegalArgumentException("Level ids are not unique!: " + id);
		}
		
		if (rows != null)
		{
			Level level = new Level(levelNamePrefix + " #" + puzzleCount,
					rows,
					levelDescription,
					numMoves,
					solution);
			levels.add(level);
		}
		
		return levels;
	}
}
