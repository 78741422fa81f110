/*
 * Checks that both renderers draw what a running game holds: a block's sprite, the score, and,
 * after switching to the first puzzle, the reset button and the moves-left text. The canvas test
 * draws into a bitmap through draw and reads pixels back with blockColour and hasColour. The
 * OpenGL test gives the renderer a proxy GL10 from glStandIn that records each quad's texture and
 * first texture coordinate, then searches that record with drew and count. Board reads that must
 * match a drawn frame happen while holding GameLoop.gameLock, so the game thread cannot change the
 * board in between.
 */
package com.vallenor.android.lowlyblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vallenor.lowlyblocks.core.Board;
import com.vallenor.lowlyblocks.core.Boards;
import com.vallenor.lowlyblocks.core.GameLoop;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Draws a running game's frames with both renderers. The device's OpenGL can't be had here, so
 * the OpenGL renderer draws through glStandIn, a GL10 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	
	/**
	 * Runs after every test so that a game thread started by one test cannot keep changing the
	 * shared boards during the next.
	 */
	@After
	public void stopGame() {
		Game.ensureGameThreadIsNotRunning();
	}
	
	/** Starts an endless game from the title; later turns it into the first puzzle as its grid does. */
	static GameActivity startEndless(String graphics) {
		OnePlayerTest.setGraphics(graphics);
		TitleScreen title = App.startToTitle();
		return App.press(title, R.id.endlessButton, GameActivity.class);
	}
	
	static void switchToFirstPuzzle(Board board) {
		synchronized (GameLoop.gameLock) {
			board.setPuzzleMode(Game.levelCategories.get(0));
			board.setPuzzleIndex(0);
			Game.gameLoop.startSinglePlayerEndless();
			board.requestReset = true;
		}
		App.waitFor(() -> board.isPuzzleMode() && board.gameFrame > 2);
	}
	
	/** The colour the sprite sheet gives a block of this type with its normal face. */
	static int blockColour(Bitmap sheet, int type) {
		// Samples a single sheet pixel at x = sprite offset * 45 + 22 and y = 22; for a type whose
		// offset is 2, that is pixel (112, 22).
		return sheet.getPixel(LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[type] * 45 + 22, 22);
	}
	
	/**
	 * Searches the half-open rectangle [left, right) by [top, bottom) for an exact colour match.
	 * The bounds are clamped to the bitmap, so a rectangle partly off the frame is searched only
	 * where it overlaps, and one wholly outside returns false.
	 */
	static boolean hasColour(Bitmap frame, int colour, int left, int top, int right, int bottom) {
		for (int y = Math.max(0, top); y < Math.min(frame.getHeight(), bottom); y++) {
			for (int x = Math.max(0, left); x < Math.min(frame.getWidth(), right); x++) {
				if (frame.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Test
	public void canvasRendererDrawsTheRunningGame() {
		GameActivity game = startEndless("Low");
		Board board = Boards.player1Board;
		App.waitFor(() -> !board.inPrematch);
		// The activity's private renderer is read by reflection so the test can call drawFrame
		// itself rather than wait for the view to draw.
		LowlyBlocksCanvasRenderer renderer = ReflectionHelpers.getField(game, "canvasRenderer");
		Bitmap sheet = TextureUtils2D.loadBitmap(game, R.drawable.sprite_sheet);
		int dim = BoardRenderParameters.player1BlockRenderDimensionGL;
		// For a screen 800 pixels high, a board 12 rows high and dim 40, top is 800 - 11 * 40 =
		// 360; the score and moves-left checks search bands measured from there.
		int top = renderer.screenHeightPixels - (board.blockHeight - 1) * dim;
		
		Bitmap frame;
		float[] cell;
		int type;
		// Drawing the frame, locating the cell and reading its type share one hold of the lock, so
		// the type compared is the one that was drawn.
		synchronized (GameLoop.gameLock) {
			frame = draw(renderer, board);
			cell = App.cellPoint(game, board, 1, 0);
			type = board.board.get(1)[0].type;
		}
		assertEquals(blockColour(sheet, type), frame.getPixel((int) cell[0], (int) cell[1]));
		// Any pure white pixel in the left third of the band one block tall starting at top counts
		// as score text having been drawn.
		assertTrue("score", hasColour(frame, Color.WHITE, 0, top, frame.getWidth() / 3, top + dim));
		
		switchToFirstPuzzle(board);
		frame = draw(renderer, board);
		int resetX = ReflectionHelpers.getField(game, "resetButtonX");
		int resetY = ReflectionHelpers.getField(game, "resetButtonY");
		int resetDim = ReflectionHelpers.getField(game, "resetButtonDim");
		// Samples a point a twentieth of the button's size in from its left edge and halfway down;
		// with resetDim 80, that is 4 pixels right of resetButtonX and 40 below resetButtonY.
		int reset = frame.getPixel(resetX + resetDim / 20, resetY + resetDim / 2);
		// The sampled pixel must be reddish, with its red channel more than 50 above its blue.
		assertTrue("reset button", Color.red(reset) > Color.blue(reset) + 50);
		assertTrue("moves left", hasColour(frame, Color.WHITE, 0, top + dim / 2, frame.getWidth() / 2, top + 2 * dim));
	}
	
	static Bitmap draw(LowlyBlocksCanvasRenderer renderer, Board board) {
		Bitmap frame = Bitmap.createBitmap(480, renderer.screenHeightPixels, Bitmap.Config.ARGB_8888);
		// The frame is 480 pixels wide and as tall as the renderer's screen; swapBuffers supplies
		// the board's render state, drawn at player one's offsets and block size.
		renderer.drawFrame(new Canvas(frame), board.swapBuffers(), BoardRenderParameters.player1XOffset, BoardRenderParameters.player1YOffset,
				false, BoardRenderParameters.player1BlockRenderDimensionGL, false, false, false);
		return frame;
	}
	
	/** What a GL stand-in was asked to draw: each quad's texture and the first corner of its texture coordinates. */
	static class Quad {
		int texture;
		float u, v;
	}
	
	/** Stands in for the device's OpenGL, which can't be had here: names textures and notes every quad drawn. */
	static GL10 glStandIn(List<Quad> quads) {
		int[] state = new int[2]; // next texture name, bound texture
		// These are one-element arrays so the handler lambda can change them; texCoords keeps the
		// buffer from the latest glTexCoordPointer call, to be read when elements are drawn.
		Buffer[] texCoords = new Buffer[1];
		// Every GL10 call reaches this handler, but only the four methods named below change any
		// state.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures":
				// glGenTextures(n, names, offset) fills n names from the offset with 1, 2, 3 and
				// so on, so every texture the renderer creates gets a distinct non-zero name.
				for (int i = 0; i < (Integer) args[0]; i++) {
					((int[]) args[1])[(Integer) args[2] + i] = ++state[0];
				}
				break;
			case "glBindTexture":
				state[1] = (Integer) args[1];
				break;
			case "glTexCoordPointer":
				// The buffer is the fourth argument of glTexCoordPointer(size, type, stride,
				// pointer).
				texCoords[0] = (Buffer) args[3];
				break;
			case "glDrawElements":
				// Each six indices are taken as one quad, so a call drawing 12 indices records two
				// quads. Quad q's first corner is read at positions q*8 and q*8+1, which relies on
				// eight coordinate values per quad.
				for (int q = 0; q < (Integer) args[1] / 6; q++) {
					Quad quad = new Quad();
					quad.texture = state[1];
					// An IntBuffer is read by reinterpreting each int's bits as a float.
					quad.u = texCoords[0] instanceof FloatBuffer ? ((FloatBuffer) texCoords[0]).get(q * 8) : Float.intBitsToFloat(((IntBuffer) texCoords[0]).get(q * 8));
					quad.v = texCoords[0] instanceof FloatBuffer ? ((FloatBuffer) texCoords[0]).get(q * 8 + 1) : Float.intBitsToFloat(((IntBuffer) texCoords[0]).get(q * 8 + 1));
					quads.add(quad);
				}
				break;
			}
			Class<?> type = method.getReturnType();
			// Returns 0 or false for int and boolean results, and null otherwise, because a proxy
			// that returns null for a primitive return type throws a NullPointerException.
			return type == int.class ? 0 : type == boolean.class ? false : null;
		});
	}
	
	/**
	 * True if some recorded quad used this texture and its first corner is within 1e-4 of (u, v)
	 * in both coordinates; the tolerance absorbs float rounding in the coordinates the renderer
	 * computes.
	 */
	static boolean drew(List<Quad> quads, int texture, float u, float v) {
		for (Quad quad : quads) {
			if (quad.texture == texture && Math.abs(quad.u - u) < 1e-4 && Math.abs(quad.v - v) < 1e-4) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The tests compare this count with the amount of text they expect to have been drawn with
	 * that texture.
	 */
	static int count(List<Quad> quads, int texture) {
		int n = 0;
		for (Quad quad : quads) {
			n += quad.texture == texture ? 1 : 0;
		}
		return n;
	}
	
	@Test
	public void openGLRendererLoadsThePlaceholderArtAndDrawsTheRunningGame() {
		OnePlayerTest.setGraphics("High");
		TitleScreen title = App.startToTitle();
		// The controller is kept so the test can pause and resume the activity itself.
		ActivityController<GameActivity> controller = App.pressForController(title, R.id.endlessButton, GameActivity.class);
		GameActivity game = controller.get();
		LowlyBlocksOpenGLRenderer renderer = ReflectionHelpers.getField(game, "openGLRenderer");
		List<Quad> quads = new ArrayList<Quad>();
		GL10 gl = glStandIn(quads);
		Board board = Boards.player1Board;
		
		// Paused before its renderer loads, the game waits for its resume.
		controller.pause();
		// The surface callbacks are made by hand, with the proxy and a 480 by 800 surface.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 800);
		int frame = board.gameFrame;
		MenusTest.SystemClockSleep.sleep(300);
		// An unchanged gameFrame across 300 ms of real time shows that the paused game did not
		// advance.
		assertEquals("paused", frame, board.gameFrame);
		controller.resume();
		App.waitFor(() -> !board.inPrematch);
		
		// The eleven chain glyphs lie three to an atlas row, so the atlas holds four rows.
		AndroidOpenGLTextRenderer chainText = ReflectionHelpers.getField(renderer, "chainTextRenderer");
		assertTrue("chain atlas", (int) ReflectionHelpers.getField(chainText, "bitmapHeight") >= 4 * chainText.getTextHeight());
		int sheet = ReflectionHelpers.getField(renderer, "mainSpriteSheetTexture");
		// Both texture names are the ones the proxy handed out, so quads can be matched to the
		// sheet and to the score text.
		int scoreText = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "scoreTextRenderer"), "texID");
		
		quads.clear();
		int type;
		synchronized (GameLoop.gameLock) {
			renderer.onDrawFrame(gl);
			type = board.board.get(1)[0].type;
		}
		// The expected first corner is u = offset * 45 / 1024 + 0.5 / 1024 and v = 0.5 / 1024; for
		// an offset of 2, u is 90.5 / 1024, about 0.0884.
		assertTrue("block", drew(quads, sheet, LowlyBlocksOpenGLRenderer.regularBlockSpriteOffset[type] * 45f / 1024 + 0.5f / 1024, 0.5f / 1024));
		assertTrue("score", count(quads, scoreText) >= 5);
		
		switchToFirstPuzzle(board);
		quads.clear();
		renderer.onDrawFrame(gl);
		assertTrue("reset button", drew(quads, sheet, 0.5f / 1024, 405.5f / 1024));
		// Expects at least one quad for each non-space character of "Moves: 1" followed by the
		// puzzle name; for a name "Ab c", the string becomes "Moves:1Abc", which needs 10 quads.
		assertTrue("moves left", count(quads, scoreText) >= ("Moves: 1" + board.swapBuffers().puzzleName).replace(" ", "").length());
	}
}
