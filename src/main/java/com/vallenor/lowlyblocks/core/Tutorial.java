/*
 * Scripts tutorial demonstrations as frame-timed data, and the static block builds every section
 * once when the class loads. Each section holds a starting board, rows fed in on raises, typed
 * texts, block swaps, stack-raise frames and pointer motions. TutorialText precomputes a pause for
 * each character and the frame at which each word finishes appearing, so swaps can be timed to cue
 * words. Pointer motions are derived afterwards from the swaps and raises. At run time, static
 * cursors walk the current section: advanceTutorial skips raises, motions and texts whose frames
 * have passed, usedSwap advances the swap cursor, and resetTutorial rewinds all of them.
 */
package com.vallenor.lowlyblocks.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Tutorial {
  /**
   * A single scripted pointer movement between two board cells over a frame interval, and pressed
   * says whether the pointer is held down for it. The builders in the static block set pressed for
   * swap drags and stack-raise drags. They leave it false for moves between cells and for most
   * waits, which use equal start and end cells.
   */
  public static class PointerMotion {
    public int startRow;
    public int startCol;
    public long startRoundFrame;
    
    public int endRow;
    public int endCol;
    public long endRoundFrame;
    
    public boolean pressed;
    
    @Override
    public String toString() {
      return "PointerMotion [startRow=" + startRow + ", startCol=" + startCol + ", endRow=" + endRow + ", endCol=" + endCol + ", startRoundFrame=" + startRoundFrame +
             ", endRoundFrame=" + endRoundFrame + "]";
    }

    public PointerMotion(int startRow, int startCol, long startRoundFrame, int endRow, int endCol, long endRoundFrame, boolean pressed) {
      this.startRow = startRow;
      this.startCol = startCol;
      this.startRoundFrame = startRoundFrame;
      this.endRow = endRow;
      this.endCol = endCol;
      this.endRoundFrame = endRoundFrame;
      this.pressed = pressed;
    }
  }
  
  /**
   * Text revealed one character at a time. The constructor precomputes a pause for every character
   * and the frame at which each word's last character appears, so scripted swaps can be timed
   * against individual words.
   */
  public static class TutorialText {
    /**
     * Frames to pause after a '.', '!' or '?' that is followed by a character that is not one of
     * those; TEXT_SHOW_DELAY is the pause after any other character.
     */
    public static final int SENTENCE_END_DELAY = 100;
    public static final int TEXT_SHOW_DELAY = 3;
    
    public String[] words;
    /**
     * Parallel to words: the frame at which each word's last character is revealed, counted from
     * roundFrame and taken before that character's own pause.
     */
    public long[] wordRoundFrames;
    /**
     * Count of characters currently visible, advanced by tickText; it ends at maxChars + 1.
     */
    public int numCharsToShow = 0;
    private int textTicker = 0;
    /**
     * Number of non-whitespace characters in the text, which is the sum of the word lengths.
     */
    public int maxChars;
    /**
     * charPause[n] is the number of ticks between revealing n characters and n + 1. Index 0 is
     * never written and stays 0, so the first tick reveals the first character.
     */
    public int[] charPause;
    
    /**
     * Frame at which typing starts.
     */
    public final long roundFrame;
    public final long endTextRoundFrame;
    public final long endRoundFrame;  // extra frames after the text is displayed for the player to react
    
    public static boolean isEndOfSentence(char c) {
      return (c == '.' || c == '!' || c == '?');
    }
    
    public TutorialText(String text, long roundFrameToStart, long extraFramesToShow, Map<String, Integer> wordPauseOverrides) {
      // Whitespace runs are dropped, so a doubled space in concatenated strings does not create an
      // empty word.
      words = text.trim().split("\\s+");
      wordRoundFrames = new long[words.length];
      // Both this string and the words drop every whitespace run, so index i here is the i-th
      // character across all words in order.
      String noSpaceText = text.trim().replaceAll("\\s+", "");
      maxChars = 0;
      for (int i = 0; i < words.length; i++) {
        maxChars += words[i].length();
      }
      charPause = new int[maxChars + 1];
      
      // Running frame totals: endRoundFrameCompute is the frame after the current character's
      // pause, and lastEndRoundFrameCompute is the frame at which the current character appears.
      long endRoundFrameCompute = roundFrameToStart;
      long lastEndRoundFrameCompute = 0;
      int w = 0, wChars = 0;
      // Worked example for "Hi. Go" starting at frame 30. The pauses after H, i, '.', G and o are
      // 3, 3, 100, 3 and 3, so charPause is [0, 3, 3, 100, 3, 3]. '.' appears at 36 and 'o' at
      // 139, which gives wordRoundFrames [36, 139] and endTextRoundFrame 142.
      for (int i = 0; i < maxChars; i++) {
        char c = noSpaceText.charAt(i);
        if (w < words.length) {
          // A word's frame is recorded only when the loop reaches the first character of the next
          // word, using the frame saved on the previous iteration.
          if (wChars >= words[w].length()) {
            wChars = 0;
            wordRoundFrames[w] = lastEndRoundFrameCompute;
            w++;
          }
        }
        
        int thisCharPause = TEXT_SHOW_DELAY;
        // An override is keyed by the exact word, punctuation included. It applies only after the
        // word's last character and wins over the sentence-end pause.
        if (wChars == words[w].length() - 1 && wordPauseOverrides != null && wordPauseOverrides.containsKey(words[w])) {
          thisCharPause = wordPauseOverrides.get(words[w]);
        } else if (isEndOfSentence(c) && i < noSpaceText.length() - 1 && !isEndOfSentence(noSpaceText.charAt(i + 1))) {
          thisCharPause = SENTENCE_END_DELAY;
        }        
        charPause[i + 1] = thisCharPause;
        
        lastEndRoundFrameCompute = endRoundFrameCompute;
        endRoundFrameCompute += charPause[i + 1];
        wChars++;
      }
      // The last word has no following character to trigger the recording above, so its frame is
      // stored here.
      wordRoundFrames[w] = lastEndRoundFrameCompute;
      
      this.roundFrame = roundFrameToStart;
      this.endTextRoundFrame = endRoundFrameCompute;
      // endTextRoundFrame is when the last pause ends. endRoundFrame adds the caller's extra
      // frames and is the value that section timing and cursor advancing compare against.
      this.endRoundFrame = endTextRoundFrame + extraFramesToShow;
    }
    
    /**
     * Rewinds only the reveal state; the precomputed frames do not change.
     */
    public void reset() {
      numCharsToShow = 0;
      textTicker = 0;
    }
    
    /**
     * Get frame when the given word is done being typed (first instance)
     */
    public long getEndFrameForWord(String word) {
      // Matching is exact and case-sensitive, punctuation included, so callers pass words like
      // "left..." as they appear. The returned frame is when that word's last character shows.
      for (int w = 0; w < words.length; w++) {
        if (words[w].equals(word)) {
          return wordRoundFrames[w];
        }
      }
      
      throw new IllegalArgumentException("Coudln't find word in text");
    }
    
    /**
     * Call once per frame. After the last character appears, one more charPause[maxChars] ticks
     * pass, numCharsToShow becomes maxChars + 1, and further calls return early.
     */
    public void tickText() {
      if (numCharsToShow > maxChars) {
        return;
      }
      
      textTicker += 1;
      // textTicker counts ticks since the last reveal. Because charPause[0] is 0, the first call
      // reveals one character.
      if (textTicker >= charPause[numCharsToShow]) {
        numCharsToShow += 1;
        textTicker = 0;
      }
    }
  }
  
  /**
   * One scripted exchange of the blocks at leftCol and leftCol + 1 in a row, due at roundFrame.
   */
  public static class TutorialSwap {
    public int row;
    public int leftCol;
    public long roundFrame;
    
    // false: left to right, true: right to left
    public boolean dir = false;
    /**
     * Frames between consecutive swaps of a move. The pointer builder also uses it as the length
     * of the drag, which is centred on roundFrame.
     */
    public int swapDelay;
    
    // Marks the last swap of a block move
    public boolean endOfSwipe = false;
    
    public TutorialSwap(int row, int leftCol, long roundFrame, boolean dir, int swapDelay) {
      this.row = row;
      this.leftCol = leftCol;
      this.roundFrame = roundFrame;
      this.dir = dir;
      this.swapDelay = swapDelay;
    }
  }
  
  /**
   * Everything scripted for one tutorial: the starting board, rows fed in on raises, texts, swaps,
   * stack-raise frames and pointer motions. The static block fills the lists, and the outer class
   * reads them through its cursors.
   */
  public static class TutorialSection {
    // Data arrays for lesson
    public ArrayList<TutorialSwap> swaps = new ArrayList<TutorialSwap>();
    public ArrayList<TutorialText> text = new ArrayList<TutorialText>();
    /**
     * Frames at which the stack is raised, appended in increasing order below.
     */
    public ArrayList<Long> stackRaises = new ArrayList<Long>();
    /**
     * advanceTutorial passes over these in list order by endRoundFrame, so they are appended with
     * increasing end frames.
     */
    public ArrayList<PointerMotion> pointerMotions = new ArrayList<PointerMotion>();
    
    // Initial board state and raise rows
    public ArrayList<int[]> board = new ArrayList<int[]>();
    public ArrayList<int[]> raiseRows = new ArrayList<int[]>();
    public int raiseStackIndex = 1;  // the first raise row is skipped
    
    // Frame after which the section is over
    public long sectionOverFrame = Long.MAX_VALUE;  
    
    /**
     * Checks only the last text and the last swap, so it relies on each list ending with its
     * latest item. An empty list counts as over, and a text or swap due exactly at roundFrame
     * keeps the section running.
     */
    public boolean sectionFinished(int roundFrame) {
      boolean textOver = true;
      if (text.size() > 0) {
        if (text.get(text.size() - 1).endRoundFrame >= roundFrame) {
          textOver = false;
        }
      }
      boolean swapsOver = true;
      if (swaps.size() > 0) {
        if (swaps.get(swaps.size() - 1).roundFrame >= roundFrame) {
          swapsOver = false;
        }
      }
      return textOver && swapsOver;
    }
    
    /**
     * Swaps and pointer motions carry no per-run state, so only the raise-row position and the
     * texts are rewound.
     */
    public void reset() {
      raiseStackIndex = 1;
      for (int i = 0; i < text.size(); i++) {
        text.get(i).reset();
      }
    }
    
    /**
     * Get next raise row in stack.
     */
    public int[] getNextRaiseRow() {
      // Returns the row at the current index, then advances the index. After reset, the first call
      // returns raiseRows.get(1) and the next returns raiseRows.get(2). Once the list is
      // exhausted, ArrayList.get throws IndexOutOfBoundsException; with two raise rows this
      // happens on the second call.
      int i = raiseStackIndex;
      raiseStackIndex += 1;
      return raiseRows.get(i);
    }
    
    public void addText(TutorialText tutorialText) {
      // Text may start exactly when the previous text's endRoundFrame is reached, but not earlier.
      // The static block below adds text straight to the list, so this check does not run there.
      if (text.size() > 0) {
        TutorialText previousTutorialText = text.get(text.size() - 1);
        if (previousTutorialText.endRoundFrame > tutorialText.roundFrame) {
          throw new IllegalArgumentException("tutorialText overlaps with previousTutorialText");
        }
      }
      text.add(tutorialText);
    }
    
    /**
     * Appends one swap per column step, each delay frames after the previous one, and marks the
     * last as endOfSwipe. It returns the frame one delay after that last swap. Example: row 3 from
     * column 5 to 3, start 100, delay 25 gives right-to-left swaps with leftCol 4 at 100 and
     * leftCol 3 at 125, and returns 150. Equal columns add nothing and return startFrame.
     */
    public long createMoveBlock(int row, int fromCol, int toCol, long startFrame, int delay) {
      long currentTime = startFrame;
      while (fromCol != toCol) {
        if (fromCol < toCol) {
          swaps.add(new TutorialSwap(row, fromCol, currentTime, false, delay));
          fromCol++;
        } else {
          // Moving left exchanges the block with the one on its left, so leftCol is the column
          // being moved into.
          swaps.add(new TutorialSwap(row, fromCol - 1, currentTime, true, delay));
          fromCol--;
        }
        
        // Mark the last swap of the move
        if (fromCol == toCol) {
          swaps.get(swaps.size() - 1).endOfSwipe = true;
        }
        
        currentTime += delay;
      }
      
      return currentTime;
    }
  }
  
  /**
   * Sections in the order the static block adds them: basics, combos and chains, then garbage
   * blocks.
   */
  public static ArrayList<TutorialSection> tutorialSections = new ArrayList<TutorialSection>();
  public static int currentSection = 0;
  
  /**
   * Cursors into the current section's swaps, texts, stack raises and pointer motions. They are
   * shared by all sections, so switching sections without resetTutorial keeps the old positions.
   */
  private static int currentSwap = 0;
  private static int currentTextIndex = 0;
  private static int currentRaiseIndex = 0;
  private static int currentPointerIndex = 0;
  
  public static TutorialSection getCurrentSection() {
    // Returns null once currentSection is past the last section.
    return currentSection < tutorialSections.size() ? tutorialSections.get(currentSection) : null;
  }
  
  private static void resetIndices() {
    currentSwap = 0;
    currentTextIndex = 0;
    currentRaiseIndex = 0;
    currentPointerIndex = 0;
  }
  
  public static void resetTutorial() {
    resetTutorial(currentSection);
  }
  
  public static void resetTutorial(int section) {
    // Resets the shared cursors and every section's text and raise-row position, not only the
    // chosen section. No swap is in progress or made yet; lastSwapDir keeps its value.
    resetIndices();
    swiping = false;
    lastSwapFrame = Integer.MIN_VALUE;
    currentSection = section;
    for (int i = 0; i < tutorialSections.size(); i++) {
      tutorialSections.get(i).reset();
    }
  }
  
  /**
   * Direction of the most recent swap passed through usedSwap; resetTutorial leaves it unchanged.
   */
  private static boolean lastSwapDir = false;
  
  /**
   * True while in the middle of a multi-swap block move
   */
  private static boolean swiping = false;
  /**
   * Frame of the most recent usedSwap call; Integer.MIN_VALUE means no swap since the last reset.
   */
  private static int lastSwapFrame = Integer.MIN_VALUE;
  
  /**
   * Whether the last swap was part of an unfinished block move
   */
  public static boolean showSelectedBlock() {
    return swiping;
  }
  
  public static int getLastSwapFrame() {
    return lastSwapFrame;
  }
  
  /**
   * Call once for each swap actually performed, in list order, because it reads the swap at the
   * cursor before advancing it. The cursor is not bounds-checked here, so a call after the
   * section's last swap throws IndexOutOfBoundsException. swiping stays true between the swaps of
   * one move and turns false on the swap marked endOfSwipe.
   */
  public static void usedSwap(int currentFrame) {
    if (tutorialSections.get(currentSection).swaps.get(currentSwap).endOfSwipe) {
      swiping = false;
    } else {
      swiping = true;
    }
    lastSwapFrame = currentFrame;
    lastSwapDir = tutorialSections.get(currentSection).swaps.get(currentSwap).dir;
    currentSwap += 1;
  }
  
  public static boolean lastSwapDir() {
    return lastSwapDir;
  }  
  
  /**
   * Long.MAX_VALUE stands for no raise left in the current section, or no current section.
   */
  public static long getNextRaiseFrame() {
    long nextRaiseFrame = Long.MAX_VALUE;
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
      if (section.stackRaises.size() > currentRaiseIndex) {
        nextRaiseFrame = section.stackRaises.get(currentRaiseIndex);
      }
    }
    
    return nextRaiseFrame;
  }
  
  /**
   * Only usedSwap moves this cursor; advanceTutorial never skips swaps by frame.
   */
  public static TutorialSwap getNextSwap() {
    TutorialSwap swap = null;
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
      if (section.swaps.size() > currentSwap) {
        swap = section.swaps.get(currentSwap);
      }
    }
    
    return swap;
  }
  
  public static PointerMotion getCurrentPointerMotion() {
    PointerMotion motion = null;
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
      if (section.pointerMotions.size() > currentPointerIndex) {
        motion = section.pointerMotions.get(currentPointerIndex);
      }
    }
    
    return motion;
  }
  
  /**
   * Skips stack raises, pointer motions and texts whose frame is strictly before
   * currentRoundFrame. A raise uses its own frame; motions and texts use their endRoundFrame.
   * Example: with raises at 100 and 150, frame 120 moves the raise cursor to index 1, and it stays
   * there until frame 151.
   */
  public static void advanceTutorial(int currentRoundFrame) {
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
  
      while (true) {
        if (section.stackRaises.size() > currentRaiseIndex && (section.stackRaises.get(currentRaiseIndex) < currentRoundFrame)) {
          currentRaiseIndex += 1;
        } else {
          break;
        }
      }
  
      while (true) {
        if (section.pointerMotions.size() > currentPointerIndex && (section.pointerMotions.get(currentPointerIndex).endRoundFrame < currentRoundFrame)) {
          currentPointerIndex += 1;
        } else {
          break;
        }
      }
  
      if (section.text.size() > currentTextIndex) {
        TutorialText text = section.text.get(currentTextIndex);
        while (true) {
          // text becomes null once the cursor passes the last entry, which ends the loop.
          if (text != null && (text.endRoundFrame < currentRoundFrame)) {
            currentTextIndex += 1;
            if (section.text.size() > currentTextIndex) {
              text = section.text.get(currentTextIndex);
            } else {
              text = null;
            }
          } else {
            break;
          }
        }
      }
    }
  }
  
  /**
   * Over when no section in range is selected or the frame is past sectionOverFrame. A section
   * that never sets sectionOverFrame keeps its Long.MAX_VALUE default and never ends here.
   */
  public static boolean isTutorialOver(int currentRoundFrame) {
    boolean finished = true;
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
      if (section.sectionOverFrame >= currentRoundFrame) { 
        finished = false;
      }
    }
    
    return finished;
  }
  
  /**
   * The text at the cursor is returned even before its roundFrame has arrived.
   */
  public static TutorialText getCurrentTutorialText() {
    TutorialText text = null;
    if (currentSection < tutorialSections.size()) {
      TutorialSection section = tutorialSections.get(currentSection);
      
      if (section.text.size() > currentTextIndex) {
        text = section.text.get(currentTextIndex);
      }
    }
    return text;
  }
  
  static {
    // Builds each section in turn. The board and raise rows come first, then texts chained so each
    // starts at the previous endRoundFrame, then swaps anchored to word frames, and finally
    // pointer motions derived from the swaps.
    TutorialSection section = new TutorialSection();

    //
    // Section 0, Basics
    //

    Map<String, Integer> wordPauseOverrides;

    // Board setup
    section.board.add(new int[]{6, 0, 4, 5, 2, 3, 6});
    section.board.add(new int[]{5, 1, 0, 0, 1, 5, 4});
    section.board.add(new int[]{1, 4, 3, 5, 2, 3, 6});
    section.board.add(new int[]{2, 6, 2, 0, 2, 6, 5});
    section.board.add(new int[]{1, 4, 2, 0, 6, 3, 4});
    section.board.add(new int[]{0, 1, 3, 5, 4, 2, 3});
    // Rows are listed in reverse index order; after this call the last listed row is at index 0.
    Collections.reverse(section.board);

    // Raise rows setup
    section.raiseRows.add(new int[]{3, 2, 4, 6, 1, 0, 5});
    // getNextRaiseRow starts from index 1, so the row added just above is never returned by it.
    section.raiseRows.add(new int[]{2, 3, 1, 0, 2, 2, 4});
    section.raiseRows.add(new int[]{3, 4, 4, 1, 3, 3, 0});
    section.raiseRows.add(new int[]{5, 1, 5, 2, 5, 4, 1});
    section.raiseRows.add(new int[]{6, 2, 2, 0, 1, 3, 2});
    section.raiseRows.add(new int[]{1, 1, 3, 3, 4, 0, 3});
    section.raiseRows.add(new int[]{3, 1, 5, 0, 5, 1, 4});
    section.raiseRows.add(new int[]{2, 0, 0, 2, 6, 2, 5});
    section.raiseRows.add(new int[]{2, 5, 0, 3, 2, 3, 4});
    section.raiseRows.add(new int[]{5, 5, 1, 4, 2, 5, 3});
    section.raiseRows.add(new int[]{0, 3, 2, 5, 1, 2, 2});
    section.raiseRows.add(new int[]{2, 4, 1, 4, 2, 5, 3});
    section.raiseRows.add(new int[]{0, 6, 2, 3, 1, 1, 2});

    // The first text starts typing at frame 30.
    long currentFrame = 30;

    //
    // Explain rules of the game
    //
    TutorialText tt = new Tutorial.TutorialText("Welcome to the Lowly Blocks tutorial! Let's go over the basic rules of the game.", currentFrame, 50, null);
    section.text.add(tt);
    currentFrame = tt.endRoundFrame;
    
    //
    // Move a block left and right
    //
    tt = new Tutorial.TutorialText("You can move any block by touching and dragging left or right. For example: left... right... back and forth...", currentFrame, 200, null);
    section.text.add(tt);
    currentFrame = tt.endRoundFrame;
    
    currentFrame = tt.endRoundFrame;
    // Each demonstration move starts at the frame its cue word finishes appearing.
    currentFrame = tt.getEndFrameForWord("left...");
    // The return value is discarded because the next move is anchored to its own cue word instead
    // of following this one.
    section.createMoveBlock(3, 5, 4, currentFrame, 25);
    currentFrame = tt.getEndFrameForWord("right...");
    section.createMoveBlock(2, 2, 3, currentFrame, 25);
    currentFrame = tt.getEndFrameForWord("forth...");
    // Sweeps the block in row 4 through six swaps to column 6 at 10 frames per swap, then back.
    // The second sweep is chained on the first sweep's returned frame.
    currentFrame = section.createMoveBlock(4, 0, 6, currentFrame, 10);
    currentFrame = section.createMoveBlock(4, 6, 0, currentFrame, 10);
    
    //
    // Create a successful match
    //
    wordPauseOverrides = new HashMap<String, Integer>();
    wordPauseOverrides.put("horizontal...", 250);
    wordPauseOverrides.put("vertical...", 200);
    // Starts when the previous text's extra frames end. The overrides hold the typing after each
    // cue word long enough for the move anchored to it.
    tt = new Tutorial.TutorialText("Align any 3 blocks of the same color horizontally or vertically to clear them. " +
                                 " For example: horizontal... and vertical...", 
                                 tt.endRoundFrame, 10, 
                                 wordPauseOverrides); 
    section.text.add(tt);
    
    currentFrame = tt.getEndFrameForWord("horizontal...");
    // Each move's returned end frame plus a gap becomes the next move's start.
    currentFrame = section.createMoveBlock(3, 0, 1, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(3, 5, 3, currentFrame, 25) + 50;
    currentFrame = tt.getEndFrameForWord("vertical...");
    currentFrame = section.createMoveBlock(3, 4, 2, currentFrame, 25) + 50;
    
    // The ten moves below begin 25 frames after this text finishes typing. Summing their swaps and
    // gaps, the last swap falls 1075 frames after that point, within the 1100 extra frames.
    // currentFrame ends 1200 frames after it, which is where the next text starts.
    tt = new Tutorial.TutorialText("Each block cleared awards points. Let's continue clearing blocks...", tt.endRoundFrame, 1100, null);
    section.text.add(tt);
    
    currentFrame = tt.endTextRoundFrame + 25;      
    currentFrame = section.createMoveBlock(1, 4, 1, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(3, 3, 5, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(5, 3, 2, currentFrame, 25) + 50;
    
    currentFrame = section.createMoveBlock(3, 6, 4, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(1, 1, 0, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(3, 0, 1, currentFrame, 25) + 100;
    
    currentFrame = section.createMoveBlock(2, 4, 6, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(3, 5, 6, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(1, 5, 4, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(2, 3, 4, currentFrame, 25) + 100;

    //
    // Explain stack raising
    //
    tt = new Tutorial.TutorialText("We are running low on blocks. You can raise the stack by dragging your finger up anywhere on the board. Let's raise the stack!",
                                   currentFrame, 200, null);
    section.text.add(tt);

    // Raises land 50 frames before this text finishes typing, when it finishes, and 50 frames
    // after.
    currentFrame = tt.endTextRoundFrame - (50 + 50);
    section.stackRaises.add(currentFrame + 50);
    section.stackRaises.add(currentFrame + 100);
    section.stackRaises.add(currentFrame + 150);
    
    tt = new Tutorial.TutorialText("Don't raise the stack too high! If the blocks touch the top of the board, it's game over!",
                                   tt.endRoundFrame, 300, null);
    section.text.add(tt);

    // Eight raises, 25 frames apart, starting exactly when this text finishes typing.
    currentFrame = tt.endTextRoundFrame - 25;
    section.stackRaises.add(currentFrame + 25);
    section.stackRaises.add(currentFrame + 50);
    section.stackRaises.add(currentFrame + 75);
    section.stackRaises.add(currentFrame + 100);
    section.stackRaises.add(currentFrame + 125);
    section.stackRaises.add(currentFrame + 150);
    section.stackRaises.add(currentFrame + 175);
    section.stackRaises.add(currentFrame + 200);

    tt = new Tutorial.TutorialText("The stack will raise slowly on it's own. Clear blocks quickly to avoid losing.",
                                   tt.endRoundFrame, 100, null);
    section.text.add(tt);
    
    tt = new Tutorial.TutorialText("That's it for the basics! Please view the other tutorials to learn more about Lowly Blocks!",
        tt.endRoundFrame, 200, null);
    section.text.add(tt);

    // Section ends after the last text
    section.sectionOverFrame = tt.endRoundFrame;
    
    // Derives the pointer path from the swaps, starting at cell (3, 3) and frame 0. Each drag
    // begins half a swapDelay before its swap's frame and lasts swapDelay frames, pressed, from
    // the column the block leaves to the one it enters. Before each drag the pointer travels from
    // the previous drag's end. With more than 25 frames per cell of row-plus-column distance, it
    // first idles so travel takes 25 frames per cell. If it would still arrive over 25 frames
    // early, it arrives 25 frames before the drag and holds.
    int lastRow = 3, lastCol = 3;
    long lastCompleteSwapFrame = 0;
    for (int i = 0; i < section.swaps.size(); i++) {
      TutorialSwap swap = section.swaps.get(i);
      int startCol = swap.dir ? swap.leftCol + 1 : swap.leftCol;
      int endCol = swap.dir ? swap.leftCol : swap.leftCol + 1;
      // Integer division: a 25-frame delay puts startFrame 12 frames before the swap's roundFrame.
      long startFrame = swap.roundFrame - swap.swapDelay / 2;

      float timeINeed = (Math.abs(swap.row - lastRow) + Math.abs(startCol - lastCol));
      float timeIMake = (startFrame - lastCompleteSwapFrame);
      // Example: the pointer is free at frame 0 on (3, 3), and the next swap is row 3, leftCol 4,
      // right to left, at frame 500 with delay 25. startFrame is 488 and the distance is 2 cells,
      // so it idles until 438, moves to (3, 5) by 463, holds until 488, and drags to (3, 4) until
      // 513.
      if (timeINeed / timeIMake < (1.0f / 25)) {
        // Idle in place so the pointer arrives just in time
        long waitStart = lastCompleteSwapFrame;
        lastCompleteSwapFrame = startFrame - (long)(timeINeed / (1.0f / 25));
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, waitStart, lastRow, lastCol, lastCompleteSwapFrame, false));
      }
      
      if (lastCompleteSwapFrame < startFrame - 25) {
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame - 25, false));
        lastCompleteSwapFrame = startFrame - 25;
        section.pointerMotions.add(new PointerMotion(swap.row, startCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      } else {
        // With 25 frames or fewer left, the pointer moves straight to the start cell, arriving as
        // the drag begins.
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      }
      
      section.pointerMotions.add(new PointerMotion(swap.row, startCol, startFrame, swap.row, endCol, startFrame + swap.swapDelay, true));
      
      lastRow = swap.row;
      lastCol = endCol;
      lastCompleteSwapFrame = startFrame + swap.swapDelay;
    }
    
    // The stack-raise demonstration continues from where the last swap drag ended.
    PointerMotion lastPointerMotion = section.pointerMotions.get(section.pointerMotions.size() - 1); 
    lastRow = lastPointerMotion.endRow;
    lastCol = lastPointerMotion.endCol;
    lastCompleteSwapFrame = lastPointerMotion.endRoundFrame;
    
    // Wait in place until just before the first stack raise
    long nextStackRaise = section.stackRaises.get(0);
    long fingerMoveTime = nextStackRaise - 25;
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, lastRow, lastCol, fingerMoveTime, false));
    
    // Move from starting spot to top of board
    for (int i = 0; i < 3; i++) {
      // Three pressed drags of two rows each, 50 frames apiece, starting 25 frames before the
      // first raise. The first three raises are 50 frames apart, so each drag spans exactly one of
      // them.
      section.pointerMotions.add(new PointerMotion(lastRow, lastCol, fingerMoveTime, lastRow + 2, lastCol, fingerMoveTime + 50, true));
      fingerMoveTime = fingerMoveTime + 50;
      lastRow += 2;
    }
    
    // Wait at top of board until a few stack raises have passed
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, fingerMoveTime, lastRow, lastCol, fingerMoveTime + 250, false));
    fingerMoveTime = fingerMoveTime + 250;
    long idleStart = fingerMoveTime;
    
    // Drop finger down to bottom of board after a few stack raises
    nextStackRaise = section.stackRaises.get(3) - 12;  // just before the fourth stack raise
    // An unpressed move back down to row 1, ending 12 frames before the fourth raise.
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, idleStart, 1, lastCol, nextStackRaise, false));
    fingerMoveTime = nextStackRaise;
    
    // Follow the stack raises up to the top of the stack
    lastRow = 1;
    // One pressed one-row drag per remaining raise, 25 frames each. Those raises are 25 frames
    // apart, so each drag starts 12 frames before its raise.
    for (int i = 3; i < section.stackRaises.size(); i++) {
      section.pointerMotions.add(new PointerMotion(lastRow, lastCol, fingerMoveTime, lastRow + 1, lastCol, fingerMoveTime + 25, true));
      fingerMoveTime = fingerMoveTime + 25;
      lastRow++;
    }
    // Final unpressed hold on the last row reached, ending 150 frames after the last drag.
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, idleStart, lastRow, lastCol, fingerMoveTime + 150, false));
    
    // Basics becomes section 0.
    tutorialSections.add(section);
    
    //
    // Section 1: Combos and Chains
    //
    
    section = new TutorialSection();
    
    //
    // Board setup
    //
    section.board.add(new int[]{6, 0, 4, 5, 2, 6, 6});
    section.board.add(new int[]{1, 0, 0, 3, 1, 5, 6});
    section.board.add(new int[]{1, 4, 2, 5, 6, 3, 0});
    section.board.add(new int[]{2, 3, 1, 4, 3, 1, 6});
    section.board.add(new int[]{1, 4, 2, 3, 6, 3, 6});
    section.board.add(new int[]{4, 1, 3, 4, 4, 2, 3});
    section.board.add(new int[]{1, 6, 2, 6, 6, 5, 0});
    // Same ordering as the first section: the last listed row ends up at index 0.
    Collections.reverse(section.board);

    // Raise rows setup
    section.raiseRows.add(new int[]{3, 2, 4, 6, 1, 0, 5});
    section.raiseRows.add(new int[]{2, 3, 1, 0, 2, 2, 4});
    section.raiseRows.add(new int[]{3, 4, 4, 1, 3, 3, 0});
    section.raiseRows.add(new int[]{5, 1, 5, 2, 5, 4, 1});
    section.raiseRows.add(new int[]{6, 2, 2, 0, 1, 3, 2});
    section.raiseRows.add(new int[]{1, 1, 3, 3, 4, 0, 3});
    section.raiseRows.add(new int[]{3, 1, 5, 0, 5, 1, 4});
    section.raiseRows.add(new int[]{2, 0, 0, 2, 6, 2, 5});
    section.raiseRows.add(new int[]{2, 5, 0, 3, 2, 3, 4});
    section.raiseRows.add(new int[]{5, 5, 1, 4, 2, 5, 3});
    section.raiseRows.add(new int[]{0, 3, 2, 5, 1, 2, 2});
    section.raiseRows.add(new int[]{2, 4, 1, 4, 2, 5, 3});
    section.raiseRows.add(new int[]{0, 6, 2, 3, 1, 1, 2});

    // Each section's timeline restarts at frame 30.
    currentFrame = 30;
    
    //
    // Welcome to tutorial
    //
    tt = new Tutorial.TutorialText("Welcome to the Combos and Chains tutorial! In order to score big points, you must know how " +
                                   "to make Combos and Chains.", 
                                   currentFrame, 50, null);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    //
    // Combos
    //
    wordPauseOverrides = new HashMap<String, Integer>();
    wordPauseOverrides.put("4...", 200);
    wordPauseOverrides.put("5...", 200);
    wordPauseOverrides.put("6...", 200);
    tt = new Tutorial.TutorialText("Let's first learn about Combos.  Combos are when you clear 4 or more blocks at the same time.  " + 
                                   "Watch closely as we create some Combos. 4... 5... 6...", 
                                   currentFrame, 50, 
                                   wordPauseOverrides);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    // The three combo moves start as their number words appear. Each move's two swaps take 50
    // frames, well inside the 200-frame override after its word.
    currentFrame = tt.getEndFrameForWord("4...");
    section.createMoveBlock(4, 2, 0, currentFrame, 25);
    currentFrame = tt.getEndFrameForWord("5...");
    section.createMoveBlock(5, 4, 6, currentFrame, 25);
    currentFrame = tt.getEndFrameForWord("6...");
    section.createMoveBlock(3, 1, 3, currentFrame, 25);
    
    //
    // Combos and chains
    // 
    currentFrame = tt.endRoundFrame;
    tt = new Tutorial.TutorialText("The more blocks you clear at once, the bigger the score! Now let's learn about Chains." +
                                   " Chains occur when clearing blocks cause other blocks to clear.", 
                                   currentFrame, 150,
                                   wordPauseOverrides);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    // The texts built above are unaffected, because TutorialText reads the map only in its
    // constructor and keeps no reference to it.
    wordPauseOverrides.clear();
    wordPauseOverrides.put("closely...", 500);
    wordPauseOverrides.put("2x!", 450);
    wordPauseOverrides.put("3x!", 150);
    tt = new Tutorial.TutorialText("Let's see some examples of Chains. Watch closely... 2x! 3x! Chains are harder to make than Combos, but " +
                                   "score much higher.  Each chain doubles the previous score.",
                                   currentFrame, 150, 
                                   wordPauseOverrides);                                   
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    // The chain demonstration starts 150 frames after "Watch" appears, while the long pause after
    // "closely..." holds the text.
    currentFrame = tt.getEndFrameForWord("Watch") + 150;
    currentFrame = section.createMoveBlock(2, 0, 1, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(2, 4, 3, currentFrame, 25) + 100;
    
    currentFrame = section.createMoveBlock(2, 1, 2, currentFrame, 25) + 150;
    currentFrame = section.createMoveBlock(2, 4, 5, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(4, 4, 5, currentFrame, 25) + 100;
    currentFrame = section.createMoveBlock(5, 4, 5, currentFrame, 25) + 100;
    
    tt = new Tutorial.TutorialText("Combos and Chains are also the key to winning battle mode. Be sure to view the battle mode " +
                                   "tutorial to see how!",
        tt.endRoundFrame, 250, 
        wordPauseOverrides);                                   
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    // The section ends when the closing text's extra frames run out.
    section.sectionOverFrame = currentFrame;
    
    // Same pointer derivation as in the first section, restarted from cell (3, 3) at frame 0.
    lastRow = 3;
    lastCol = 3;
    lastCompleteSwapFrame = 0;
    
    for (int i = 0; i < section.swaps.size(); i++) {
      TutorialSwap swap = section.swaps.get(i);
      int startCol = swap.dir ? swap.leftCol + 1 : swap.leftCol;
      int endCol = swap.dir ? swap.leftCol : swap.leftCol + 1;
      long startFrame = swap.roundFrame - swap.swapDelay / 2;

      float timeINeed = (Math.abs(swap.row - lastRow) + Math.abs(startCol - lastCol));
      float timeIMake = (startFrame - lastCompleteSwapFrame);
      if (timeINeed / timeIMake < (1.0f / 25)) {
        // Idle in place so the pointer arrives just in time
        long waitStart = lastCompleteSwapFrame;
        lastCompleteSwapFrame = startFrame - (long)(timeINeed / (1.0f / 25));
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, waitStart, lastRow, lastCol, lastCompleteSwapFrame, false));
      }
      
      if (lastCompleteSwapFrame < startFrame - 25) {
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame - 25, false));
        lastCompleteSwapFrame = startFrame - 25;
        section.pointerMotions.add(new PointerMotion(swap.row, startCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      } else {
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      }
      
      section.pointerMotions.add(new PointerMotion(swap.row, startCol, startFrame, swap.row, endCol, startFrame + swap.swapDelay, true));
      
      lastRow = swap.row;
      lastCol = endCol;
      lastCompleteSwapFrame = startFrame + swap.swapDelay;
    }
    
    // Do nothing except wait here
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, lastRow, lastCol, lastCompleteSwapFrame + 100, true));
    
    // Combos and chains becomes section 1.
    tutorialSections.add(section);
    
    //
    // Garbage blocks
    //
    
    section = new TutorialSection();
    
    //
    // Board setup
    //
    section.board.add(new int[]{1, 1, 0, 3, 1, 4, 5});
    section.board.add(new int[]{4, 3, 2, 1, 6, 3, 4});
    section.board.add(new int[]{4, 1, 0, 4, 4, 0, 4});
    section.board.add(new int[]{1, 4, 2, 3, 6, 3, 3});
    section.board.add(new int[]{4, 1, 2, 1, 4, 2, 3});
    section.board.add(new int[]{1, 6, 3, 1, 3, 4, 0});
    Collections.reverse(section.board);

    // Raise rows setup
    section.raiseRows.add(new int[]{3, 2, 4, 6, 1, 0, 5});
    // With only two raise rows, getNextRaiseRow can return one row in this section.
    section.raiseRows.add(new int[]{2, 3, 1, 0, 2, 2, 4});

    currentFrame = 30;
    
    //
    // Welcome to tutorial
    //
    tt = new Tutorial.TutorialText("Welcome to the Garbage Battle tutorial! In battle mode, you can attack your enemy " +
                                   "with garbage blocks. Create garbage blocks by making Combos or Chains.", 
                                   currentFrame, 100, null);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    //
    // Explain Garbage blocks
    //
    wordPauseOverrides = new HashMap<String, Integer>();
    wordPauseOverrides.put("go...", 250);
    wordPauseOverrides.put("Boom!", 100);
    tt = new Tutorial.TutorialText("Let's create a garbage block with a Chain. Here we go... Boom! Garbage blocks will turn into " +
                                   "regular blocks if a clearing block touches it.", 
                                   currentFrame, 100, 
                                   wordPauseOverrides);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    // The chain move starts 100 frames after "go..." appears, within the 250-frame pause after
    // that word.
    currentFrame = tt.getEndFrameForWord("go...") + 100;
    currentFrame = section.createMoveBlock(4, 0, 2, currentFrame, 25) + 100;
    
    //
    // Destroy and explain garbage blocks
    //
    wordPauseOverrides = new HashMap<String, Integer>();
    wordPauseOverrides.put("block...", 300);
    tt = new Tutorial.TutorialText("Let's clear this garbage block... Garbage blocks take time to fully transform.  " +
                                   "If you are quick you can even create Chains from garbage blocks!", 
                                   tt.endRoundFrame, 100, 
                                   wordPauseOverrides);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    // Clears the garbage 100 frames after "block..." appears.
    currentFrame = tt.getEndFrameForWord("block...") + 100;
    currentFrame = section.createMoveBlock(6, 5, 6, currentFrame, 25) + 100;
    
    //
    // Do more complicated chains/combos
    //
    wordPauseOverrides = new HashMap<String, Integer>();
    wordPauseOverrides.put("blocks...", 700);
    tt = new Tutorial.TutorialText("Let's create some more garbage blocks... Chains create bigger garbage blocks than Combos.  " +
                                   "Let's clear some more garbage blocks.", 
                                   tt.endRoundFrame, 850, 
                                   wordPauseOverrides);
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    
    // The first group of moves follows "blocks...". Its swaps fall at 100, 275 and 350 frames
    // after that word, all within its 700-frame pause.
    currentFrame = tt.getEndFrameForWord("blocks...") + 100;
    currentFrame = section.createMoveBlock(2, 1, 0, currentFrame, 25) + 150;
    currentFrame = section.createMoveBlock(3, 5, 4, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(3, 6, 5, currentFrame, 25) + 150;
    // Exact matching picks the text's final word "blocks.", not "blocks..." or "blocks", so this
    // group follows the end of typing rather than the first cue.
    currentFrame = tt.getEndFrameForWord("blocks.") + 100;
    currentFrame = section.createMoveBlock(6, 1, 2, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(4, 1, 0, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(6, 5, 4, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(5, 4, 3, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(4, 5, 3, currentFrame, 25) + 50;
    currentFrame = section.createMoveBlock(3, 3, 1, currentFrame, 25) + 50;
    
    tt = new Tutorial.TutorialText("When playing against an opponent, your garbage blocks will appear on the enemy's board instead of" +
                                   " yours. The more garbage blocks you send, the better chance you have to win!",
    tt.endRoundFrame, 300, 
    wordPauseOverrides);                                   
    section.text.add(tt);
    
    currentFrame = tt.endRoundFrame;
    section.sectionOverFrame = currentFrame;
    
    // Same pointer derivation again, restarted from cell (3, 3) at frame 0.
    lastRow = 3;
    lastCol = 3;
    lastCompleteSwapFrame = 0;
    
    for (int i = 0; i < section.swaps.size(); i++) {
      TutorialSwap swap = section.swaps.get(i);
      int startCol = swap.dir ? swap.leftCol + 1 : swap.leftCol;
      int endCol = swap.dir ? swap.leftCol : swap.leftCol + 1;
      long startFrame = swap.roundFrame - swap.swapDelay / 2;

      float timeINeed = (Math.abs(swap.row - lastRow) + Math.abs(startCol - lastCol));
      float timeIMake = (startFrame - lastCompleteSwapFrame);
      if (timeINeed / timeIMake < (1.0f / 25)) {
        // Idle in place so the pointer arrives just in time
        long waitStart = lastCompleteSwapFrame;
        lastCompleteSwapFrame = startFrame - (long)(timeINeed / (1.0f / 25));
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, waitStart, lastRow, lastCol, lastCompleteSwapFrame, false));
      }
      
      if (lastCompleteSwapFrame < startFrame - 25) {
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame - 25, false));
        lastCompleteSwapFrame = startFrame - 25;
        section.pointerMotions.add(new PointerMotion(swap.row, startCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      } else {
        section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, swap.row, startCol, startFrame, false));
      }
      
      section.pointerMotions.add(new PointerMotion(swap.row, startCol, startFrame, swap.row, endCol, startFrame + swap.swapDelay, true));
      
      lastRow = swap.row;
      lastCol = endCol;
      lastCompleteSwapFrame = startFrame + swap.swapDelay;
    }
    
    // Do nothing except wait here
    section.pointerMotions.add(new PointerMotion(lastRow, lastCol, lastCompleteSwapFrame, lastRow, lastCol, lastCompleteSwapFrame + 100, true));
    
    // Garbage blocks becomes section 2.
    tutorialSections.add(section);
  }
}
