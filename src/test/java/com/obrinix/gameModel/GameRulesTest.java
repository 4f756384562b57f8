/*
 * Tests of the game's rules, called directly through reflection or awaited through GameHarness.
 * linkJudge is checked for paths of up to two turns, including through the empty border ring. Each
 * level's tile shift after a link is checked against expected cells. getRating thresholds and the
 * slash-separated ratings and levelThrough strings written by storeString are also checked.
 * Several tests set the static GameActivity.gameLevel before their calls.
 */
package com.obrinix.gameModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	GameHarness game;

	@After
	public void close() {
		// shift closes and nulls game itself, so it may already be null here.
		if (game != null) {
			game.close();
		}
	}

	/**
	 * Points carry (row, column) and are checked under the pool lock.
	 */
	boolean links(int r1, int c1, int r2, int c2) {
		synchronized (game.pool) {
			return (Boolean) GameHarness.call(game.view, "linkJudge", new Class<?>[] {Point.class, Point.class},
					new Point(r1, c1), new Point(r2, c2));
		}
	}

	@Test
	public void linkRuleAllowsAtMostTwoTurnsAlsoAroundTheBorder() {
		game = GameHarness.classic(0);
		game.halt();
		// straight
		game.arrange(new int[] {5, 2, 1}, new int[] {5, 6, 1});
		assertTrue(links(5, 2, 5, 6));
		assertFalse("the same cell", links(5, 2, 5, 2));
		// one turn, blocked at both corners
		game.arrange(new int[] {2, 2, 1}, new int[] {6, 5, 1});
		assertTrue(links(2, 2, 6, 5));
		game.arrange(new int[] {2, 2, 1}, new int[] {6, 5, 1}, new int[] {2, 5, 3}, new int[] {6, 2, 3});
		assertTrue("two turns through the middle", links(2, 2, 6, 5));
		// two turns around the top border
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 2}, new int[] {1, 3, 1});
		assertTrue(links(1, 1, 1, 3));
		// walled in: no path with two turns
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 2}, new int[] {2, 1, 2}, new int[] {2, 2, 1});
		assertFalse(links(1, 1, 2, 2));
		assertFalse(links(1, 2, 2, 1));
		// three turns needed
		game.arrange(new int[] {3, 3, 1}, new int[] {3, 4, 2}, new int[] {2, 3, 2}, new int[] {4, 3, 2},
				new int[] {3, 2, 2}, new int[] {6, 6, 1}, new int[] {6, 5, 2}, new int[] {5, 6, 2},
				new int[] {7, 6, 2}, new int[] {6, 7, 2});
		assertFalse(links(3, 3, 6, 6));
	}

	/** Deals the tiles, links the first two and waits for the level's shift. */
	void shift(int level, int[][] tiles, int[][] expected) {
		game = GameHarness.classic(level);
		game.arrange(tiles);
		game.tap(tiles[0][0], tiles[0][1]);
		game.tap(tiles[1][0], tiles[1][1]);
		game.await(() -> {
			synchronized (game.pool) {
				// Waits until the pending link is finished and only the expected number of tiles
				// is left, so the shift has been applied.
				return !(Boolean) GameHarness.get(game.view, "linkTwoWillDis") && game.tiles() == expected.length;
			}
		});
		synchronized (game.pool) {
			for (int[] e : expected) {
				assertTrue(level + ": " + e[0] + "," + e[1], game.shown(e[0], e[1]));
				assertEquals(e[2], game.pool[e[0]][e[1]].getSpecies());
			}
		}
		game.close();
		game = null;
	}

	@Test
	public void eachLevelShiftsTheTilesItsWay() {
		// The inner grid is 9 rows by 8 columns. Level 0 leaves tiles in place; 4 and 14 slide the
		// remaining row pair left or right, and 6 and 16 slide the column pair up or down.
		int[][] row = {{1, 1, 1}, {1, 2, 1}, {1, 3, 2}, {1, 4, 2}};
		int[][] column = {{1, 1, 1}, {2, 1, 1}, {3, 1, 2}, {4, 1, 2}};
		shift(0, row, new int[][] {{1, 3, 2}, {1, 4, 2}});
		shift(4, row, new int[][] {{1, 1, 2}, {1, 2, 2}});
		shift(14, row, new int[][] {{1, 7, 2}, {1, 8, 2}});
		shift(6, column, new int[][] {{1, 1, 2}, {2, 1, 2}});
		shift(16, column, new int[][] {{8, 1, 2}, {9, 1, 2}});
		// Levels 1 and 11 push the pair apart to the two ends of the line, level 3 moves (2,3) to
		// (1,1), and level 8 draws (1,3) and (9,8) to (4,4) and (5,5).
		shift(1, new int[][] {{1, 1, 1}, {1, 2, 1}, {1, 3, 2}, {1, 6, 2}}, new int[][] {{1, 1, 2}, {1, 8, 2}});
		shift(11, new int[][] {{1, 1, 1}, {2, 1, 1}, {3, 1, 2}, {6, 1, 2}}, new int[][] {{1, 1, 2}, {9, 1, 2}});
		shift(3, new int[][] {{1, 1, 1}, {1, 2, 1}, {2, 3, 2}, {9, 8, 2}}, new int[][] {{1, 1, 2}, {9, 8, 2}});
		shift(8, new int[][] {{1, 1, 1}, {1, 2, 1}, {1, 3, 2}, {9, 8, 2}}, new int[][] {{4, 4, 2}, {5, 5, 2}});
	}

	@Test
	public void ratingThresholdsFollowTheLevelTime() {
		game = GameHarness.classic(0);
		Class<?>[] types = {int.class, int.class, int.class};
		// At level 0, a second argument above 2420 gives 3 stars, above 1660 gives 2, and 1660
		// gives 1; a type of 1 gives 0 however large the value. At level 18 the 3-star line is
		// 4540.
		assertEquals(3, GameHarness.call(game.activity, "getRating", types, 0, 2421, 0));
		assertEquals(2, GameHarness.call(game.activity, "getRating", types, 0, 2420, 0));
		assertEquals(2, GameHarness.call(game.activity, "getRating", types, 0, 1661, 0));
		assertEquals(1, GameHarness.call(game.activity, "getRating", types, 0, 1660, 0));
		assertEquals(0, GameHarness.call(game.activity, "getRating", types, 0, 9999, 1));
		GameActivity.gameLevel = 18;
		assertEquals(2, GameHarness.call(game.activity, "getRating", types, 18, 4540, 0));
		assertEquals(3, GameHarness.call(game.activity, "getRating", types, 18, 4541, 0));
	}

	/**
	 * Presets both strings, runs storeString, and returns both strings as read back.
	 */
	String[] store(String ratings, String through, int level, int score, int type) {
		SharedPreferences prefs = game.activity.getSharedPreferences("Linklink", 0);
		prefs.edit().putString("ratings", ratings).putString("levelThrough", through).commit();
		GameHarness.call(game.activity, "storeString", new Class<?>[] {int.class, int.class, int.class}, level, score, type);
		return new String[] {prefs.getString("ratings", ""), prefs.getString("levelThrough", "")};
	}

	@Test
	public void storeStringKeepsTheBestRatingAndUnlocksByTheRules() {
		game = GameHarness.classic(0);
		String none = "0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/";
		String start = "1/0/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/";
		// With gameLevel 3, a win at level 4 writes rating 3 into slot 3 and sets levelThrough
		// slot 4; a later weaker score of 10 does not lower slot 3.
		GameActivity.gameLevel = 3;
		assertArrayEquals(new String[] {"0/0/0/3/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/", "1/0/0/0/1/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/"},
				store(none, start, 4, 5000, 0));
		assertEquals("0/0/0/3/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/",
				store("0/0/0/3/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/", start, 4, 10, 0)[0]);
		GameActivity.gameLevel = 0;
		// A type of 1 changes neither string.
		assertArrayEquals("lost: no rating, no unlock", new String[] {none, start}, store(none, start, 0, 5000, 1));

		GameActivity.gameLevel = 17;
		// From gameLevel 17 the win sets slot 18 in levelThrough. A type of -1 with all twos sets
		// slot 19, and with all threes sets slot 20; one rating of 1 among the twos leaves only
		// slot 18 set.
		assertTrue(store("0/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/0/", start, 18, 10, 0)[1].endsWith("/1/0/0/"));
		String twos = "2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/1/0/0/";
		assertTrue(store(twos, start, 3, 0, -1)[1].endsWith("/0/1/0/"));
		String threes = "3/3/3/3/3/3/3/3/3/3/3/3/3/3/3/3/3/3/1/1/0/";
		assertTrue(store(threes, start, 3, 0, -1)[1].endsWith("/0/0/1/"));
		assertTrue("19 needs two stars everywhere", store(twos.replaceFirst("2", "1"), start, 3, 0, -1)[1].endsWith("/1/0/0/"));
	}
}
