package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vallenor.lowlyblocks.core.BoardRenderState;
import com.vallenor.lowlyblocks.core.Boards;

/**
 * A SurfaceView drawn by its own thread. Surface callbacks and lifecycle calls only set flags on
 * that thread and wake it.
 */
public class CanvasSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder mHolder;

	private CanvasThread mCanvasThread;
	
	/**
	 * The render thread reads and clears this under its own lock. It starts true, so the first
	 * pass calls sizeChanged even with 0x0 before surfaceChanged arrives.
	 */
	private boolean mSizeChanged = true;
	/**
   * Standard View constructor. In order to render something, you
   * must call {@link #setRenderer} to register a renderer.
   * @param context
   */
	public CanvasSurfaceView(Context context) {
    	super(context);
    	init();
	
	}
	
	public CanvasSurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
           
	}
	
	private void init() {
    	// Install a SurfaceHolder.Callback so we get notified when the
    	// underlying surface is created and destroyed.
    	mHolder = getHolder();
    	mHolder.addCallback(this);
    	mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	/**
	 * Set the renderer. A CanvasThread is automatically created and
	 * started.
	 * @param renderer the renderer to use to perform drawing.
	 */
	public void setRenderer(Renderer renderer) {
		// Must run before any surface callback, pause, resume, focus or event call, since they all
		// dereference mCanvasThread.
		mCanvasThread = new CanvasThread(mHolder, renderer);
		mCanvasThread.start();
	}
	
	public static interface Renderer {
	    /**
	     * Draw the current frame.
	     * This method is responsible for drawing the current frame.
	     */
	    void drawFrame(Canvas c, BoardRenderState brs, int xOffset, int yOffset, 
	    boolean doWriteStrings, int blockLength, boolean isMiniBoard, boolean player2OffsetFromBase, boolean isUpSideDown);



	    /**
	     * Called to inform the renderer of the surface's size. This method is
	     * called after the surface is created and whenever
	     * the surface size changes.
	     * @param width
	     * @param height
	     */
		void sizeChanged(int width, int height);
	}
	
	class CanvasThread extends Thread {
		CanvasThread(SurfaceHolder holder, Renderer renderer) {
			mRenderer = renderer;
			mSurfaceHolder = holder;
        	setName("CanvasThread");
		}
		
		public void run(){
			while (!mDone) {
				boolean tellRendererSurfaceChanged = false;
				int w = 0;
				int h = 0;
				synchronized(this) {
					if (mEvent != null) {
						// The event runs on every loop pass while the lock is held, and stays set
						// until clearEvent().
						mEvent.run();
                    }
					// Waits while paused, unfocused or without a surface. mDone ends the wait so
					// requestExitAndWait can finish.
					if (needToWait()) {
						while (needToWait()) {
							try {
								wait();
								} 
							catch (InterruptedException e) {
								// ignore
								}
						}
					}
					if (mDone) {
						return;
					}
					// Copied under the lock so that sizeChanged and drawing run outside it and do
					// not block the UI thread's setters.
					tellRendererSurfaceChanged = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false;
				}
				if (tellRendererSurfaceChanged) {
					mRenderer.sizeChanged(w, h);
				}
				
				//Swap buffers for all boards and get a ref
				//to the board render state
				
				if (w > 0 && h > 0) {	
					// Both boards swap on every frame, even when player 2 is not drawn. A null
					// state from player 1 skips the whole frame.
					BoardRenderState brs = Boards.player1Board.swapBuffers();
					BoardRenderState brs2 = Boards.player2Board.swapBuffers();
					if (brs != null) {
						Canvas canvas = mSurfaceHolder.lockCanvas();
						if (canvas != null) {
							canvas.drawColor(0xFF000000);
							mRenderer.drawFrame(canvas, brs, BoardRenderParameters.player1XOffset, BoardRenderParameters.player1YOffset, false, BoardRenderParameters.player1BlockRenderDimensionGL, false, false, false);
							// Player 2 is drawn only outside puzzle mode and only when it is
							// player 1's opponent.
							if (brs2 != null && !brs.isPuzzleMode && Boards.player1Board.enemyBoard == Boards.player2Board) {
								boolean miniBoard = true;
								if (BoardRenderParameters.renderFullPlayer2Board) {
									miniBoard = false;
								}
								boolean isUpSideDown = false;
								// A human player 2 is always drawn full size and upside down,
								// regardless of renderFullPlayer2Board.
								if (!brs2.isAI) {
									isUpSideDown = true;
									miniBoard = false;
								}
								mRenderer.drawFrame(canvas, brs2, BoardRenderParameters.player2XOffset, BoardRenderParameters.player2YOffset, false, BoardRenderParameters.player2BlockRenderDimensionGL, miniBoard, true, isUpSideDown);
							}
							mSurfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
		
		private boolean needToWait() {
			return (mPaused || (!mHasFocus) || (!mHasSurface) || mContextLost)
			&& (!mDone);

			}
		
		public void surfaceCreated() {
			synchronized (this) {
        	mHasSurface = true;
        	mContextLost = false;
        	notify();
			}
		}
        
		public void surfaceDestroyed() {
			synchronized (this) {
	        	mHasSurface = false;
	        	notify();
        	}
		}
        
		public void onPause() {
			synchronized (this) {
	    		mPaused = true;
			}
		}
        
		public void onResume() {
			synchronized (this) {
	    		mPaused = false;
	    		notify();
			}
		}
        
		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
	    		mHasFocus = hasFocus;
	    		// Losing focus needs no notify, because the loop checks needToWait() on its next
	    		// pass.
	    		if (mHasFocus == true) {
	    			notify();
	    		}
			}
		}
		
		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}
		
		public void requestExitAndWait() {
	    	// don't call this from this thread or it is a guaranteed
	    	// deadlock!
	    	synchronized(this) {
	    		mDone = true;
	    		notify();
	    	}
	    	try {
	    		join();
	    	} catch (InterruptedException ex) {
	    		// Restores the interrupt flag that join() cleared.
	    		Thread.currentThread().interrupt();
	    	}
    	}
		
		public void setEvent(Runnable r) {
			synchronized(this) {
				mEvent = r;
			}
		}
		
		public void clearEvent() {
			synchronized (this) {
				mEvent = null;
			}
		}
	    private boolean mDone = false;
	    
	    long timeBefore = 0;
	    private boolean mPaused;
	    private boolean mHasFocus;
	    private boolean mHasSurface;
	    private boolean mContextLost;
	    private Runnable mEvent;
	    private int mWidth = 0;
	    private int mHeight = 0;
	    private Renderer mRenderer;
	    private SurfaceHolder mSurfaceHolder;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCanvasThread.surfaceCreated();
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCanvasThread.surfaceDestroyed();
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mCanvasThread.onWindowResize(w, h);
		
	}
	
	
	public void onPause() {
		mCanvasThread.onPause();
	}
	public void onResume() {
		mCanvasThread.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mCanvasThread.onWindowFocusChanged(hasFocus);
	}
	public void setEvent(Runnable r) {
		mCanvasThread.setEvent(r);
	}
	
	public void clearEvent() {
		mCanvasThread.clearEvent();
	}

	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		// This call makes sure the thread gets stopped as soon as this view 
		// component gets detached from its window.
	  	mCanvasThread.requestExitAndWait();
	} 
	
	protected void stopDrawing() {
		mCanvasThread.requestExitAndWait();
	}
}
