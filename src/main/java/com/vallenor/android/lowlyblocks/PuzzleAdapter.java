/*
 * Gives the puzzle grid one PuzzleButtonView per level in a category. The constructor rounds the
 * thumbnail size to whole block cells and builds the shared block bitmaps, the lock icon and the
 * number paint once. getView then passes those same objects to each new view it makes.
 */
package com.vallenor.android.lowlyblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vallenor.lowlyblocks.core.Block;
import com.vallenor.lowlyblocks.core.Level;

import java.util.ArrayList;

public class PuzzleAdapter extends BaseAdapter
{
	private Context mContext;
    private int miniPuzzleWidth;
    private int miniPuzzleHeight;
    private int blockPixelDimension;
    private Bitmap [] regularBlockBitmaps = new Bitmap[7];
    private Bitmap lockBitmap = null;
    private ArrayList<Level> levels;
    private PuzzleView puzzleView;
    private PuzzleActivity puzzleActivity;
    private Paint fontPaint;
  
    public PuzzleAdapter(Context c, int miniPuzzleWidth, ArrayList<Level> levels, PuzzleView puzzleView, PuzzleActivity puzzleActivity) {
        // Order matters: generateBitmaps reads mContext and the block and thumbnail sizes, so
        // these are set before it runs.
        mContext = c;
        this.miniPuzzleWidth = miniPuzzleWidth;
        this.levels = levels;
        // Width is rounded down to whole blocks, seven across and eleven high: 288 gives blocks of
        // 41, a width of 287 and a height of 451.
        blockPixelDimension = miniPuzzleWidth / 7;
        this.miniPuzzleWidth = (blockPixelDimension * 7);
        miniPuzzleHeight = (blockPixelDimension * 11);
        generateBitmaps();
        this.puzzleView = puzzleView;
        this.puzzleActivity = puzzleActivity;
    }
    /**
     * Replaces the list read by getCount and getView; it does not call notifyDataSetChanged.
     */
    public void setLevels(ArrayList<Level> levels) {
    	this.levels = levels;
    }
    
    private void generateBitmaps() {
    	final Bitmap mainSpriteSheetTexture = TextureUtils2D.loadBitmap(mContext, R.drawable.sprite_sheet);
    	
    	// Sprite sheet cells are 45 by 45 px; dstRect fills the whole temporary bitmap.
    	final Rect srcRect = new Rect(0, 0, 1, 1);
    	final Rect dstRect = new Rect(0, 0, 45, 45);
		
		final int j = Block.NORMAL_EXPRESSION;
		for (int i = 0; i < 7; i++) {
			// Copies cell i of the row given by Block.NORMAL_EXPRESSION: i = 2 takes x 90 to 135.
			srcRect.set(i * 45, 
						   j * 45, 
						   (i+1) * 45, 
						   (j+1) * 45
						   );
			Bitmap bitmap = Bitmap.createBitmap(45, 45, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(
					mainSpriteSheetTexture, 
					srcRect, 
					dstRect,
					null);
			// Each cell is scaled to one block, so the seven bitmaps index as 0 to 6.
			bitmap = Bitmap.createScaledBitmap(bitmap, blockPixelDimension, blockPixelDimension, true);
			regularBlockBitmaps[i] = bitmap;
		}

		// The lock icon is square, 60% of the rounded width: 287 gives 172.
		final int lockDimension = (int) (miniPuzzleWidth * 0.6f);
		final Bitmap lockTexture = TextureUtils2D.loadBitmap(mContext, R.drawable.lock);
		lockBitmap = Bitmap.createScaledBitmap(lockTexture, lockDimension, lockDimension, true);
		lockTexture.recycle();
		
		fontPaint = new Paint();
		fontPaint.setARGB(255, 0, 0, 0);
		// Number text is 14% of the thumbnail height: 451 gives about 63 px.
		fontPaint.setTextSize(miniPuzzleHeight * 0.14f);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(TitleScreen.LOWLY_BLOCKS_FONT);
		
		// Once all seven cells are drawn, the full sprite sheet is recycled; only the scaled
		// bitmaps stay in fields.
		mainSpriteSheetTexture.recycle();
		System.gc();
    }
  
    @Override
    public int getCount() {
        return levels.size();
    }
  
    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed; views are built from levels by position.
        return null;
    }
  
    @Override
    public long getItemId(int position) {
        return 0;
    }
  
    // create a new PuzzleButtonView for each item
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A new view is made on every call and convertView is ignored; each view reads its own
    	// lock state when it is built.
    	PuzzleButtonView puzzleButton = new PuzzleButtonView(mContext, 
    			blockPixelDimension, regularBlockBitmaps, lockBitmap, fontPaint, levels, position, puzzleView, puzzleActivity
    			);
    	
    	puzzleButton.setFocusable(true);
    	puzzleButton.setId(position);
        
        // Every cell gets the rounded size, seven blocks wide and eleven high.
        puzzleButton.setLayoutParams(new AbsListView.LayoutParams(miniPuzzleWidth, miniPuzzleHeight));
    	return puzzleButton;
    }
}
