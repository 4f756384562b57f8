/*
 * Tests of the in-game controls (tip, refresh, pause, back and the prop bonus), each on a classic
 * level-0 game from GameHarness. Buttons are pressed by touching at coordinates read from the
 * view's private location fields, and the board is read straight from the shared pool.
 */
package com.obrinix.gameModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.obrinix.MissKorealink.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameControlsTest {
	GameHarness game;

	@After
	public void close() {
		game.close();
	}

	void press(String button) {
		// The touch lands 20 and 12 pixels inside the button's stored top-left corner, read from
		// the fields named by the prefix plus "PicLocation_x" and "PicLocation_y".
		game.touch(game.intField(button + "PicLocation_x") + 20, game.intField(button + "PicLocation_y") + 12);
	}

	int[] species() {
		// Collects the 72 inner cells row by row, skipping the border ring, so arrays from two
		// calls compare position by position.
		int[] s = new int[72];
		int n = 0;
		for (int i = 1; i < game.pool.length - 1; i++) {
			for (int j = 1; j < game.pool[i].length - 1; j++) {
				s[n++] = game.pool[i][j].getSpecies();
			}
		}
		return s;
	}

	@Test
	public void tipPicksALinkablePairThatIsThenRemovedThreeTimesAGame() {
		game = GameHarness.classic(0);
		// Three linkable pairs: tipNum starts at 3, each press lowers it by one, and the tip
		// removes a pair. After the third tip, a fresh pair gets no tip, and 2 tiles remain after
		// about 650 ms.
		game.arrange(new int[] {2, 2, 1}, new int[] {7, 6, 1}, new int[] {4, 4, 2}, new int[] {4, 5, 2},
				new int[] {9, 1, 3}, new int[] {9, 8, 3});
		for (int tips = 2; tips >= 0; tips--) {
			int before = game.tiles();
			press("tip");
			assertEquals(tips, game.intField("tipNum"));
			game.await(() -> game.tiles() == before - 2);
		}
		game.arrange(new int[] {2, 2, 1}, new int[] {7, 6, 1});
		press("tip");
		game.frames(6);
		assertEquals(2, game.tiles());
	}

	@Test
	public void reshuffleKeepsTheTilesAndWorksOnceAGame() {
		game = GameHarness.classic(0);
		int[] before;
		// The snapshot and the press share the pool lock so the draw thread cannot change cells
		// between them.
		synchronized (game.pool) {
			before = species();
			press("refresh");
		}
		int[] after = species();
		assertEquals(0, game.intField("refreshNum"));
		// After the press the order differs but the sorted species match, so the tiles are kept;
		// with refreshNum at 0, a second press changes nothing.
		assertFalse(Arrays.equals(before, after));
		Arrays.sort(before);
		int[] sorted = after.clone();
		Arrays.sort(sorted);
		assertTrue(Arrays.equals(before, sorted));
		press("refresh");
		assertTrue(Arrays.equals(after, species()));
	}

	@Test
	public void pauseStopsTheClockAndMusicUntilResumed() {
		game = GameHarness.classic(0);
		// Cleared so that the next started service seen later is the one started by resuming.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		int x = game.intField("pauseButtonLoaction_x") + 5, y = game.intField("pauseButtonLocation_y") + 5;
		game.touch(x, y);
		assertTrue(game.view.pausing);
		// The music service is stopped on the frame after the pause, not in the touch itself.
		game.frames(1);
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		int time = game.intField("countTime");
		// While paused, a tap picks nothing, and the clock holds over about 350 ms.
		game.tap(4, 4);
		game.frames(3);
		assertEquals(time, game.intField("countTime"));
		assertFalse(game.pool[4][4].isBePicked());

		// A second touch on the same button resumes, restarts the clock and starts the music
		// service again.
		game.touch(x, y);
		assertFalse(game.view.pausing);
		game.await(() -> game.intField("countTime") < time);
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void backKeyReturnsToTheMenu() {
		game = GameHarness.classic(0);
		// The back key sets RESULT_OK, and onBackPressed then finishes the activity.
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
		game.activity.onBackPressed();
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void aStreakOfFiveBringsThePropThatGrantsItsBonus() {
		game = GameHarness.classic(0);
		// Rows 1 to 5 each hold a pair of species i in columns 1 and 2, giving five links in a
		// row. Row 9 holds 8, 9, 9, 8 in columns 5 to 8, so tapping (9,5) then (9,6) picks two
		// different species.
		int[][] tiles = new int[14][];
		for (int i = 0; i < 5; i++) {
			tiles[2 * i] = new int[] {i + 1, 1, i + 1};
			tiles[2 * i + 1] = new int[] {i + 1, 2, i + 1};
		}
		tiles[10] = new int[] {9, 5, 8};
		tiles[11] = new int[] {9, 6, 9};
		tiles[12] = new int[] {9, 7, 9};
		tiles[13] = new int[] {9, 8, 8};
		game.arrange(tiles);
		for (int i = 1; i <= 5; i++) {
			final int row = i;
			game.tap(row, 1);
			game.tap(row, 2);
			game.await(() -> !game.shown(row, 1));
		}
		assertFalse(game.view.props.isInscreen());
		game.tap(9, 5);
		game.tap(9, 6);
		game.await(() -> game.view.props.isInscreen());
		assertEquals(5, game.view.props.getHitNum());

		// Forcing species 0 makes the touched prop grant one extra tip, raising tipNum from 3 to
		// 4.
		game.view.props.species = 0;
		game.touch(game.view.props.getLocation_x() + 15, game.view.props.getLocation_y() + 15);
		assertTrue(game.view.props.isSecondState());
		game.await(() -> !game.view.props.isInscreen());
		assertEquals(4, game.intField("tipNum"));
	}

	@Test
	public void propBonusGrowsWithTheStreakAndTimeIsCapped() {
		game = GameHarness.classic(0);
		// The draw thread is halted so direct calls to propsEffectArr do not race with frames.
		game.halt();
		game.view.props.setHitNum(10);
		GameHarness.call(game.view, "propsEffectArr", new Class<?>[] {int.class}, 1);
		// At a hit count of 10, effect 1 adds 3 refreshes to the 1 given, effect 2 adds 150
		// points, and effect 3 adds 150 time. Time is capped at 1800, so 1700 becomes 1800 while
		// 100 becomes 250.
		assertEquals(1 + 3, game.intField("refreshNum"));
		int score = game.view.countScore;
		GameHarness.call(game.view, "propsEffectArr", new Class<?>[] {int.class}, 2);
		assertEquals(score + 150, game.view.countScore);
		GameHarness.set(game.view, "countTime", 1700);
		GameHarness.call(game.view, "propsEffectArr", new Class<?>[] {int.class}, 3);
		assertEquals(1800, game.intField("countTime"));
		GameHarness.set(game.view, "countTime", 100);
		GameHarness.call(game.view, "propsEffectArr", new Class<?>[] {int.class}, 3);
		assertEquals(250, game.intField("countTime"));
	}
}
