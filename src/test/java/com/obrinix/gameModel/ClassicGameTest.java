/*
 * Robolectric tests of a classic-mode game, driven through GameHarness on a 320x480 screen with
 * native graphics so the game's draw thread renders on a real bitmap. Each test deals a board with
 * arrange, taps cells, and uses await to drain the main looper until the game's thread and handler
 * messages produce the expected state. Results persist in the "Linklink" preferences as ratings,
 * levelThrough, countGameOver and needRate, which the tests read and preset. close stops the draw
 * thread and tears down the activity after each test.
 */
package com.obrinix.gameModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obrinix.MissKorealink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicGameTest {
	GameHarness game;

	@After
	public void close() {
		game.close();
	}

	@Test
	public void dealLinkMissScoreAndStreak() {
		game = GameHarness.classic(0);
		// A fresh deal fills all 72 inner cells; each species count being even means the board can
		// be cleared entirely in pairs.
		assertEquals(72, game.tiles());
		int[] counts = new int[24];
		for (ItemModel[] row : game.pool) {
			for (ItemModel item : row) {
				counts[item.getSpecies()] += item.isInscreen() ? 1 : 0;
			}
		}
		for (int c : counts) {
			assertEquals(0, c % 2);
		}
		// die(-1) is read under the pool lock because the draw thread also works on the pool.
		synchronized (game.pool) {
			assertFalse(game.view.die(-1));
		}

		// The board is (1,1)=1, (1,2)=2, (1,3)=1, (5,4)=2, (9,8)=3, (9,1)=3. Tapping two different
		// species leaves only the second picked, and no score is given.
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 2}, new int[] {1, 3, 1}, new int[] {5, 4, 2},
				new int[] {9, 8, 3}, new int[] {9, 1, 3});
		game.tap(1, 1);
		game.tap(1, 2);
		game.await(() -> !game.pool[1][1].isBePicked());
		assertTrue(game.pool[1][2].isBePicked());
		assertEquals(0, game.view.countScore);

		// (1,2) links with (5,4) for 20; that clears the row between (1,1) and (1,3), whose link
		// then adds 40, making 60.
		game.tap(5, 4);
		game.await(() -> !game.shown(1, 2) && !game.shown(5, 4));
		assertEquals(20, game.view.countScore);
		game.tap(1, 1);
		game.tap(1, 3);
		game.await(() -> !game.shown(1, 1) && !game.shown(1, 3));
		assertEquals(60, game.view.countScore);
		int alive = 0;
		// At least one score effect is still animating right after the links.
		for (EffectScore e : (EffectScore[]) GameHarness.get(game.view, "effectScores")) {
			alive += e.isAlive ? 1 : 0;
		}
		assertTrue(alive > 0);
		// The clock counts down, so waiting for countTime to fall shows it is running.
		int time = game.intField("countTime");
		game.await(() -> game.intField("countTime") < time);
	}

	@Test
	public void aBoardLeftWithoutAMoveIsReshuffled() {
		game = GameHarness.classic(0);
		// The 2x2 block 1,2 / 2,1 has no link. Once the 6s at (6,4),(6,5) go, the four tiles left
		// have no move, and the game is expected to reshuffle them.
		game.arrange(new int[] {1, 1, 1}, new int[] {1, 2, 2}, new int[] {2, 1, 2}, new int[] {2, 2, 1},
				new int[] {6, 4, 3}, new int[] {6, 5, 3});
		game.tap(6, 4);
		game.tap(6, 5);
		game.await(() -> {
			synchronized (game.pool) {
				return game.tiles() == 4 && !(Boolean) GameHarness.get(game.view, "linkTwoWillDis");
			}
		});
		synchronized (game.pool) {
			assertFalse(game.view.die(-1));
			int sum = 0;
			for (int[] c : new int[][] {{1, 1}, {1, 2}, {2, 1}, {2, 2}}) {
				assertTrue(game.shown(c[0], c[1]));
				sum += game.pool[c[0]][c[1]].getSpecies();
			}
			// A sum of 1+2+2+1=6 shows the same four species survive the reshuffle in the same
			// cells.
			assertEquals(6, sum);
		}
	}

	@Test
	public void emptyBoardWinsWithDialogRetryAndMenu() {
		game = GameHarness.classic(0);
		// A single pair, so linking it empties the board and wins.
		game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6});
		game.tap(4, 4);
		game.tap(4, 5);
		game.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The shown score is 20 for the link plus countTime rounded down to tens; for example, a
		// countTime of 1795 gives 20+1790 = " 1810".
		int score = 20 + game.intField("countTime") / 10 * 10;
		assertEquals(" " + score, ((TextView) dialog.findViewById(R.id.gameover_score)).getText().toString());
		assertTrue(((RatingBar) dialog.findViewById(R.id.gameover_scoreRating)).getRating() >= 1);
		String ratings = game.activity.getSharedPreferences("Linklink", 0).getString("ratings", "");
		// A win stores a non-zero rating for level 0 and sets the second levelThrough slot to 1.
		assertFalse(ratings.startsWith("0/"));
		assertTrue(game.activity.getSharedPreferences("Linklink", 0).getString("levelThrough", "").startsWith("1/1/"));

		// Retry redeals the full 72 tiles and dismisses the dialog.
		dialog.findViewById(R.id.gameover_regame).performClick();
		assertEquals(72, game.tiles());
		assertFalse(dialog.isShowing());
		game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6});
		game.tap(4, 4);
		game.tap(4, 5);
		game.await(() -> ShadowDialog.getLatestDialog() != dialog);
		// The menu button finishes the activity with RESULT_OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_menue).performClick();
		assertTrue(game.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
	}

	/**
	 * getLatestDialog keeps returning an old dialog, so the win is detected by a dialog other than
	 * the previous one.
	 */
	void win() {
		Dialog before = ShadowDialog.getLatestDialog();
		game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6});
		game.tap(4, 4);
		game.tap(4, 5);
		game.await(() -> ShadowDialog.getLatestDialog() != before);
	}

	@Test
	public void timeOutShowsTheGameOverDialog() {
		game = GameHarness.classic(0);
		synchronized (game.pool) {
			// Two ticks of time left, so the clock runs out on its own. Game over hides the next
			// button, rates 0 and shows the game-over logo.
			GameHarness.set(game.view, "countTime", 2);
		}
		game.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.gameover_next).getVisibility());
		assertEquals(0f, ((RatingBar) dialog.findViewById(R.id.gameover_scoreRating)).getRating(), 0);
		assertEquals(R.drawable.logo_gameover,
				shadowOf(((ImageView) dialog.findViewById(R.id.gameover_title)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void nextGoesOnButLevel19WantsTwoStarsOnAverage() {
		// From level 17, next moves on to 18 with a new 72-tile deal. At 18, next is refused with
		// a toast while the stored average is below two, and gameLevel stays 18.
		game = GameHarness.classic(17);
		win();
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_next).performClick();
		assertEquals(18, game.view.level);
		assertEquals(72, game.tiles());
		win();
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_next).performClick();
		assertEquals("Your average stars is less than two,need more stars", ShadowToast.getTextOfLatestToast());
		assertEquals(18, GameActivity.gameLevel);
		// With two stars on levels 0 to 18, the same dialog's next button now leads to level 19.
		game.activity.getSharedPreferences("Linklink", 0).edit()
				.putString("ratings", "2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/2/0/0/").commit();
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_next).performClick();
		assertEquals(19, game.view.level);
	}

	@Test
	public void thirdWinAsksForARatingThatOpensTheMarket() {
		// With countGameOver preset to 1, the first win still shows the normal dialog, and the
		// next win shows the rating prompt. Its rate button opens the market at the app's id and
		// stores needRate as false.
		RuntimeEnvironment.getApplication().getSharedPreferences("Linklink", 0).edit().putInt("countGameOver", 1).commit();
		game = GameHarness.classic(0);
		win();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gameover_menue));
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_regame).performClick();
		win();
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.rateingame_rate).performClick();
		Intent market = shadowOf(game.activity).getNextStartedActivity();
		assertEquals("market://details?id=com.obrinix.MissKorealink", market.getDataString());
		assertFalse(game.activity.getSharedPreferences("Linklink", 0).getBoolean("needRate", true));
	}
}
