/*
 * Robolectric tests for the DIY mode: the list of custom strings kept in preferences, adding with
 * input checks, selecting, deleting, starting the game with its extras, and writing game results
 * back into storage. openDiy gets to the DIY menu through the same clicks a player would make, and
 * the helpers build list rows through the adapter so that each check sees the current data. The
 * game-side tests run GameActivity through GameHarness and read the result intent it sends back.
 */
package com.obrinix.MissKorealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrinix.gameModel.GameActivity;
import com.obrinix.gameModel.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiyModeTest {

	static LinklinkMenue openDiy() {
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		// Page 3 of the difficulty selector is the DIY entry (MenusTest shows select_diy there),
		// so the click on select_img below opens the DIY menu.
		activity.mDifficultySelectView.page = 3;
		MenusTest.shown(activity).findViewById(R.id.btn_mainmenu_start).performClick();
		MenusTest.shown(activity).findViewById(R.id.select_img).performClick();
		// Runs the work posted to the main looper so the list is filled before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static ListView list(LinklinkMenue activity) {
		return (ListView) activity.findViewById(R.id.diy_select_list);
	}

	static View row(LinklinkMenue activity, int position) {
		ListView list = list(activity);
		// Passing no recycled view makes the adapter build a new row, so the row reflects the
		// current selection and progress.
		return list.getAdapter().getView(position, null, list);
	}

	static void click(LinklinkMenue activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void add(LinklinkMenue activity, String text) {
		click(activity, R.id.diy_select_add);
		// The latest dialog is the add dialog that the click above just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.diy_add_edit)).setText(text);
		dialog.findViewById(R.id.diy_add_ok).performClick();
	}

	@Test
	public void diyMenuListsAddsSelectsDeletesAndStarts() {
		LinklinkMenue activity = openDiy();
		assertEquals(1, list(activity).getAdapter().getCount());
		TextView first = (TextView) row(activity, 0).findViewById(R.id.diy_list_string);
		assertEquals("I Love this Link", first.getText().toString());
		Spanned spans = (Spanned) first.getText();
		// The 16-character built-in entry is stored with progress 8, so its first 8 characters
		// carry the foreground span and the highlight starts at index 8.
		ForegroundColorSpan done = spans.getSpans(0, 16, ForegroundColorSpan.class)[0];
		assertEquals(8, spans.getSpanEnd(done));
		BackgroundColorSpan current = spans.getSpans(0, 16, BackgroundColorSpan.class)[0];
		assertEquals(8, spans.getSpanStart(current));
		// Row icons follow progress: cup_ing for the entry in play, cup_uing for a new one, and
		// cup_com for a finished one (checked at the end of the third test).
		assertEquals(R.drawable.cup_ing, MenusTest.imageOf(row(activity, 0), R.id.diy_list_pic));

		add(activity, "AB C");
		assertEquals(2, list(activity).getAdapter().getCount());
		// A new entry becomes the current one, and its list position is stored under
		// currentPlayString.
		assertEquals(1, activity.mScoresStore.getInt("currentPlayString", -1));
		assertEquals(R.drawable.cup_uing, MenusTest.imageOf(row(activity, 1), R.id.diy_list_pic));
		list(activity).performItemClick(row(activity, 0), 0, 0);
		assertEquals(0, activity.mScoresStore.getInt("currentPlayString", -1));
		list(activity).performItemClick(row(activity, 1), 1, 1);
		row(activity, 1);

		click(activity, R.id.diy_select_start);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("gameMode", 0));
		assertEquals("AB C", started.intent.getStringExtra("currentString"));
		// A new entry starts at letter 1 with complete 0; gameMode 1 is the DIY game, and request
		// code 85 is also used by the level grid.
		assertEquals(1, started.intent.getIntExtra("currentPlaying", 0));
		assertEquals(0, started.intent.getIntExtra("complete", -1));
		assertEquals(85, started.requestCode);

		click(activity, R.id.diy_select_del);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Cancel in the confirm dialog leaves both entries in place.
		confirm.findViewById(R.id.diy_del_cancel).performClick();
		assertEquals(2, list(activity).getAdapter().getCount());
		click(activity, R.id.diy_select_del);
		ShadowDialog.getLatestDialog().findViewById(R.id.diy_del_ok).performClick();
		assertEquals(1, list(activity).getAdapter().getCount());
		// Stored entries are '!'-separated fields, each ending in '/'; after the delete, only the
		// built-in entry is left.
		assertEquals("0!I Love this Link!8!9!/", activity.mScoresStore.getString("diyStringContainer", ""));
		click(activity, R.id.diy_select_del);
		// With a single entry left, delete shows this toast instead of removing it.
		assertEquals("Can't be deleted", ShadowToast.getTextOfLatestToast());

		// The text holds '!' and '/', the same characters the stored string uses as separators,
		// and Showup reloads it unchanged.
		add(activity, "Hi! 1/2 100%");
		activity.mDiyMenuView.Showup();
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals("Hi! 1/2 100%", ((TextView) row(activity, 1).findViewById(R.id.diy_list_string)).getText().toString());
	}

	@Test
	public void addRefusesBadTextAndMoreThanThirtyEntries() {
		LinklinkMenue activity = openDiy();
		add(activity, "");
		// Empty text is refused quietly: the dialog stays open and no toast appears.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		add(activity, " A");
		assertEquals("First letter can't be space!", ShadowToast.getTextOfLatestToast());
		add(activity, "A ");
		assertEquals("Last letter can't be space!", ShadowToast.getTextOfLatestToast());
		// 51 characters, one more than the limit.
		add(activity, "123456789012345678901234567890123456789012345678901");
		assertEquals("No more than 50 words please!", ShadowToast.getTextOfLatestToast());
		// A non-ASCII letter is refused, even though it is a letter.
		add(activity, "Caf\u00e9");
		assertEquals("English letters, numbers and symbols only please!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(activity).getAdapter().getCount());
		// The built-in entry plus 29 added ones make 30, the maximum.
		for (int i = 1; i < 30; i++) {
			add(activity, "Entry " + i);
		}
		assertEquals(30, list(activity).getAdapter().getCount());
		Dialog last = ShadowDialog.getLatestDialog();
		click(activity, R.id.diy_select_add);
		assertEquals("Too many,please delete first", ShadowToast.getTextOfLatestToast());
		// The 31st add shows a toast and opens no new dialog.
		assertEquals(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void diyGameClearsTheGlyphAndItsResultSkipsSpaces() {
		LinklinkMenue activity = openDiy();
		activity.mScoresStore.edit().putBoolean("needRate", false).commit();
		add(activity, "AB C");
		row(activity, 1);
		click(activity, R.id.diy_select_start);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		GameHarness game = new GameHarness(started.intent);
		try {
			// The glyph table starts at character code 33, so 'A' is at index 32; bit b of byte
			// col (tested with 0x80 >> b) maps to board row b + 2 and column col + 1, and a set
			// bit means that cell starts cleared.
			byte[] glyph = GameActivity.bbuffer['A' - 33];
			int cleared = 0;
			for (int col = 0; col < 8; col++) {
				for (int bit = 0; bit < 8; bit++) {
					boolean set = (glyph[col] & (0x80 >> bit)) != 0;
					assertEquals(!set, game.shown(bit + 2, col + 1));
					cleared += set ? 1 : 0;
				}
			}
			// The inner board has 72 cells, so the remaining tiles are 72 minus the cleared ones.
			assertEquals(72 - cleared, game.tiles());

			// Sets up a board that the two taps at (4, 4) and (4, 5) finish, which brings up the
			// win dialog.
			game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6}, new int[] {9, 8, 2});
			game.tap(4, 4);
			game.tap(4, 5);
			game.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog won = ShadowDialog.getLatestDialog();
			won.findViewById(R.id.diygameover_next).performClick();
			// After "next", both the static and the view's currentPlaying move to letter 2, the
			// 'B' of "AB C".
			assertEquals(2, GameActivity.currentPlaying);
			assertEquals(2, game.view.currentPlaying);

			game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6});
			game.tap(4, 4);
			game.tap(4, 5);
			game.await(() -> ShadowDialog.getLatestDialog() != won);
			Dialog second = ShadowDialog.getLatestDialog();
			second.findViewById(R.id.diygameover_next).performClick();
			// Positions are 1-based here: in "AB C", position 3 is the space, so "next" from 2
			// jumps to 4.
			assertEquals("the space is skipped", 4, GameActivity.currentPlaying);

			game.arrange(new int[] {4, 4, 6}, new int[] {4, 5, 6});
			game.tap(4, 4);
			game.tap(4, 5);
			game.await(() -> ShadowDialog.getLatestDialog() != second);
			Dialog last = ShadowDialog.getLatestDialog();
			// On the last letter the win dialog hides its "next" button.
			assertEquals(View.GONE, last.findViewById(R.id.diygameover_next).getVisibility());
			last.findViewById(R.id.diygameover_menue).performClick();
			assertTrue(game.activity.isFinishing());
			Intent result = shadowOf(game.activity).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
			// The menu button finishes the game with RESULT_OK and complete 4, one for each
			// position of "AB C".
			assertEquals(4, result.getIntExtra("complete", 0));

			// Passing the result back to the menu updates the stored entry and turns its icon to
			// cup_com.
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
			assertEquals("0!I Love this Link!8!9!/1!AB C!4!4!/", activity.mScoresStore.getString("diyStringContainer", ""));
			assertEquals(R.drawable.cup_com, MenusTest.imageOf(row(activity, 1), R.id.diy_list_pic));
		} finally {
			game.close();
		}
	}

	@Test
	public void diyResultBehindASpaceMovesToTheNextLetter() {
		LinklinkMenue activity = openDiy();
		add(activity, "AB CD");
		row(activity, 1);
		// Position 3 is the space in "AB CD"; the stored entry must move on past it, as the string
		// below shows.
		Intent result = new Intent().putExtra("currentPlaying", 3).putExtra("complete", 2);
		activity.mDiyMenuView.handleResult(85, Activity.RESULT_OK, result);
		assertEquals("0!I Love this Link!8!9!/1!AB CD!3!4!/", activity.mScoresStore.getString("diyStringContainer", ""));
		// A cancelled result and an OK result with no data both leave storage untouched.
		activity.mDiyMenuView.handleResult(85, Activity.RESULT_CANCELED, result);
		activity.mDiyMenuView.handleResult(85, Activity.RESULT_OK, null);
		assertEquals("0!I Love this Link!8!9!/1!AB CD!3!4!/", activity.mScoresStore.getString("diyStringContainer", ""));
	}

	@Test
	public void diyTimeOutShowsTheLossDialog() {
		// The game starts at letter 1 with complete 0, the values expected in the result below.
		GameHarness game = GameHarness.diy("Hi", 1, 0);
		try {
			// Writes countTime while holding the pool's lock, leaving 2 on the timer so the game
			// times out soon.
			synchronized (game.pool) {
				GameHarness.set(game.view, "countTime", 2);
			}
			game.await(() -> ShadowDialog.getLatestDialog() != null);
			Dialog lost = ShadowDialog.getLatestDialog();
			assertEquals(View.GONE, lost.findViewById(R.id.diygameover_next).getVisibility());
			assertTrue(((TextView) lost.findViewById(R.id.diygameover_details)).getText().toString().contains("in time"));
			// The loss dialog does not end the game by itself; cancelling it finishes the activity
			// with the unchanged progress.
			assertFalse(game.activity.isFinishing());
			lost.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(game.activity.isFinishing());
			Intent result = shadowOf(game.activity).getResultIntent();
			assertEquals(1, result.getIntExtra("currentPlaying", -1));
			assertEquals(0, result.getIntExtra("complete", -1));
		} finally {
			game.close();
		}
	}

	@Test
	public void diyBackKeyReturnsTheProgress() {
		GameHarness game = GameHarness.diy("Hi", 2, 1);
		try {
			// Back returns RESULT_OK carrying the same position and complete count that the game
			// was started with.
			game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Intent result = shadowOf(game.activity).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(game.activity).getResultCode());
			assertEquals(2, result.getIntExtra("currentPlaying", 0));
			assertEquals(1, result.getIntExtra("complete", 0));
		} finally {
			game.close();
		}
	}
}
