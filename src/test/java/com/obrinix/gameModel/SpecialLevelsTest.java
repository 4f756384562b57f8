/*
 * Robolectric tests that drive the game through GameHarness on a small screen to check the special
 * rules of classic levels 18, 19 and 20, and that the board and clock survive a screen-off or
 * pause. Each test builds its own harness, arranges or reads the tile pool, taps cells and polls
 * until the view's state changes before it asserts on the pool or on private fields read by
 * reflection.
 */
package com.obrinix.gameModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialLevelsTest {
	GameHarness game;

	/**
	 * Runs after every test, so each test must assign game before anything can throw.
	 */
	@After
	public void close() {
		game.close();
	}

	@Test
	public void level18RevealsTheSecondLayerOnce() {
		game = GameHarness.classic(18);
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 1}, new int[] {9, 7, 5}, new int[] {9, 8, 5});
		// The tile edits are made while holding the pool's lock, the same lock that any other code
		// synchronizing on the pool would take.
		synchronized (game.pool) {
			GameSurfaceView.itemPoolCopy[1][1].inite(18, 7);
			GameSurfaceView.itemPoolCopy[1][2].inite(18, 7);
		}
		game.tap(1, 1);
		game.tap(1, 2);
		game.await(() -> game.shown(1, 1) && game.pool[1][1].getSpecies() == 7 && game.shown(1, 2));
		assertEquals(7, game.pool[1][2].getSpecies());
		game.tap(1, 1);
		game.tap(1, 2);
		game.await(() -> !game.shown(1, 1) && !game.shown(1, 2));
		// Letting a few frames pass shows the removed pair stays gone and does not come back as a
		// second layer; with four arranged tiles, two are left.
		game.frames(3);
		assertFalse(game.shown(1, 1));
		assertEquals(2, game.tiles());
	}

	@Test
	public void level18IsWonWhenOneTileIsLeftOverItsOwnPartner() {
		game = GameHarness.classic(18);
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 1}, new int[] {5, 5, 3});
		synchronized (game.pool) {
			GameSurfaceView.itemPoolCopy[1][1].setSecondUsed(true);
			GameSurfaceView.itemPoolCopy[1][2].setSecondUsed(true);
			GameSurfaceView.itemPoolCopy[5][5].inite(18, 3);
		}
		game.tap(1, 1);
		game.tap(1, 2);
		game.await(() -> ShadowDialog.getLatestDialog() != null);
		// The draw thread must still be running once the win dialog is shown.
		assertTrue(((Thread) GameHarness.get(game.view, "th")).isAlive());
		assertEquals(1, game.tiles());
	}

	static int face(ItemModel item) {
		return (Integer) GameHarness.get(item, "speciesTemp");
	}

	@Test
	public void level19TurnsTilesFaceDownAndHoldsClockAndTapsUntilTheLast() {
		game = GameHarness.classic(19);
		int time = game.intField("countTime");
		game.tap(1, 1);
		assertFalse(game.pool[1][1].isBePicked());
		// The clock must not have moved while the tiles were turning, and the last tile at (9, 8)
		// has not yet reached 21 when the first has.
		game.await(() -> face(game.pool[1][1]) == 21);
		assertEquals(time, game.intField("countTime"));
		assertTrue(face(game.pool[9][8]) != 21);
		game.await(() -> (Boolean) GameHarness.get(game.view, "countRoteFinish"));
		for (int i = 1; i <= 9; i++) {
			for (int j = 1; j <= 8; j++) {
				assertEquals(21, face(game.pool[i][j]));
			}
		}
		int col = 2;
		// Scans row 1 from column 2 for the first tile whose species differs from (1, 1), so the
		// two taps never match and both tiles turn back to 21.
		while (game.pool[1][col].getSpecies() == game.pool[1][1].getSpecies()) {
			col++;
		}
		final int other = col;
		game.tap(1, 1);
		assertEquals(game.pool[1][1].getSpecies(), face(game.pool[1][1]));
		game.tap(1, other);
		assertEquals(game.pool[1][other].getSpecies(), face(game.pool[1][other]));
		game.await(() -> face(game.pool[1][1]) == 21 && face(game.pool[1][other]) == 21);
		assertTrue(game.intField("countTime") < time);
	}

	@Test
	public void level20BringsThePropEvery52Frames() {
		game = GameHarness.classic(20);
		assertFalse(game.view.props.isInscreen());
		game.await(() -> game.view.props.isInscreen());
		assertEquals(0, game.view.props.getHitNum());
		// At least 51 clock counts must have passed by the time the prop first appears.
		assertTrue(GameActivity.timeContainerClassic[20] - game.intField("countTime") >= 51);
	}

	/**
	 * Row-major snapshot of 11 rows by 10 columns: index i reads pool[i / 10][i % 10], so i = 57
	 * is cell (5, 7). Tiles not on screen read as -1.
	 */
	int[] board() {
		int[] s = new int[110];
		for (int i = 0; i < 110; i++) {
			ItemModel item = game.pool[i / 10][i % 10];
			s[i] = item.isInscreen() ? item.getSpecies() : -1;
		}
		return s;
	}

	@Test
	public void screenOffStopsTheDrawThreadAndUnlockResumesTheSameBoard() {
		game = GameHarness.classic(0);
		int[] dealt = board();
		game.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The clock is read only after the draw thread has exited, so frames(2) must leave it
		// unchanged.
		game.await(() -> game.view.stopGame && !((Thread) GameHarness.get(game.view, "th")).isAlive());
		int time = game.intField("countTime");
		game.frames(2);
		assertEquals(time, game.intField("countTime"));

		game.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		game.await(() -> game.intField("countTime") < time);
		assertArrayEquals(dealt, board());

		// The thread is captured before pause so that the wait below checks this exact thread and
		// not one started on resume.
		Thread drawing = (Thread) GameHarness.get(game.view, "th");
		game.controller.pause();
		game.await(() -> !drawing.isAlive());
		game.controller.resume();
		game.createSurface();
		int paused = game.intField("countTime");
		game.await(() -> game.intField("countTime") < paused);
		assertArrayEquals(dealt, board());
	}
}
