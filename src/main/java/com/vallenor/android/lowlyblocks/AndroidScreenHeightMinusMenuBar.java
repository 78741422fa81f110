/*
 * Finds the usable screen height below the menu bar. startGetWindowDimensionThread records the
 * display size and starts a background thread that polls the view's height every 10 ms until it is
 * non-zero. The thread then sets the menu bar height and the usable height. blockUntilNonZero lets
 * other code wait for that value, and needs the thread to have been started unless the height is
 * already known.
 */
package com.vallenor.android.lowlyblocks;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

public class AndroidScreenHeightMinusMenuBar
{

  public static volatile int screenHeightMinusMenuBar = 0;
  
 public static int screenHeightPortrait = 0;
 public static int screenWidthPortrait = 0;
 
 public static int menuBarHeight = 0;

  private static boolean setThreadRunning = false;
  
  /**
   * Sleeps in 10 ms steps while holding the class lock, so a concurrent
   * startGetWindowDimensionThread call waits until the height is set.
   */
  public synchronized static void blockUntilNonZero()
  {
    if(!setThreadRunning && screenHeightMinusMenuBar == 0)
    {
      throw new IllegalStateException("Trying to wait for screen height to be set without starting a thread to get screen height!");
    }
    
    while(screenHeightMinusMenuBar == 0)
    {
      try
      {
        Thread.sleep(10);
      }
      catch(InterruptedException e)
      {
      }
    }
  }
  
  public synchronized static void startGetWindowDimensionThread(final Activity activity,
      final View view)
  {
    // Once a height is known, later calls change nothing, not even the portrait dimensions.
    if(screenHeightMinusMenuBar != 0)
    {
      return;
    }
    
  	DisplayMetrics dm = new DisplayMetrics();
  	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
  	
  	screenHeightPortrait = dm.heightPixels;
  	screenWidthPortrait = dm.widthPixels;
    
    // Display size is refreshed before this check, but only one polling thread runs at a time.
    if(setThreadRunning)
    {
      return;
    }
    
    // Waits in the background until the view has been laid out and has a height
    Thread startupThread = new Thread()
    {
      public void run()
      {
        try
        {
          int viewHeight = 0;
          do
          {
            viewHeight = view.getHeight();            
            if (viewHeight == 0) {
              try
              {
                Thread.sleep(10);
              }
              catch(InterruptedException e)
              {
              }
            }            
          } while (viewHeight == 0);
          
          
          // Menu bar height is the display height minus the laid-out view height. It is set
          // first, so a caller that sees the height also sees it.
          menuBarHeight = screenHeightPortrait - viewHeight;
          // Volatile, so the loop in blockUntilNonZero sees this write.
          screenHeightMinusMenuBar = viewHeight;
          
          if(screenHeightMinusMenuBar == 0)
          {
            throw new IllegalStateException("AndroidScreenHeightMinusMenuBar.screenHeightMinusMenuBar is 0!");
          }
        }
        finally
        {
          setThreadRunning = false;
        }
      }
    };
    
    startupThread.start();
    // Marked running only after start returns; the thread's finally block clears it when the
    // thread ends.
    setThreadRunning = true;
  }
  
}
