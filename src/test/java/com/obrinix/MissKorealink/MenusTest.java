/*
 * Robolectric tests for the menus of LinklinkMenue: moving through the main menu and its stack of
 * menus, the difficulty selector and the page it keeps across launches, the help pages, the sound
 * settings and how they start and stop MusicService, and the level grid with its locks, stars and
 * launches. Images are compared by the resource id each drawable was created from, and shown
 * re-reads the container that holds the current menu. Preference strings are written straight into
 * mScoresStore to put the menus into a known state before each check.
 */
package com.obrinix.MissKorealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.obrinix.gameModel.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/**
	 * Robolectric's drawable shadow records the source resource id, so an image can be checked
	 * without comparing bitmaps.
	 */
	static int imageOf(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void back(Activity activity) {
		// Calls onKeyDown directly; the quit test below goes through dispatchKeyEvent instead.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static View shown(LinklinkMenue activity) {
		return activity.findViewById(R.id.layout_parent);
	}

	@Test
	public void mainMenuOpensEachMenuAndBackReturnsThenAsksToQuit() {
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		int[][] buttons = {{R.id.btn_mainmenu_start, R.id.select_img}, {R.id.btn_mainmenu_settings, R.id.check_music_img},
				{R.id.btn_mainmenu_help, R.id.help_pic}};
		// Each pair is a main-menu button and a view found only in the menu it opens.
		for (int[] b : buttons) {
			shown(activity).findViewById(b[0]).performClick();
			assertNotNull(shown(activity).findViewById(b[1]));
			back(activity);
			// Back from a submenu returns to the main menu and leaves the menu stack empty.
			assertSame(activity.mMainMenuView, activity.mCurMenuList);
			assertTrue(activity.mMenuStack.isEmpty());
		}
		assertNull(ShadowDialog.getLatestDialog());
		// A full down and up of the back key on the main menu opens a quit dialog without
		// finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void difficultySelectWrapsOpensItsMenuAndRemembersThePage() {
		ActivityController<LinklinkMenue> controller = Robolectric.buildActivity(LinklinkMenue.class).setup();
		LinklinkMenue activity = controller.get();
		shown(activity).findViewById(R.id.btn_mainmenu_start).performClick();
		View select = shown(activity);
		assertEquals(R.drawable.select_easy, imageOf(select, R.id.select_img));
		// The four pages wrap: "prev" from page 0 gives 3 (DIY), and "next" from 3 gives 0.
		select.findViewById(R.id.select_btn_prev).performClick();
		assertEquals(3, activity.mDifficultySelectView.page);
		assertEquals(R.drawable.select_diy, imageOf(select, R.id.select_img));
		select.findViewById(R.id.select_btn_next).performClick();
		assertEquals(0, activity.mDifficultySelectView.page);
		select.findViewById(R.id.select_btn_next).performClick();
		assertEquals(R.drawable.select_normal, imageOf(select, R.id.select_img));

		// Page 1 opens the classic level menu; back from there returns to the selector.
		select.findViewById(R.id.select_img).performClick();
		assertSame(activity.mClassicMenuView, activity.mCurMenuList);
		shown(activity).findViewById(R.id.clas_select_back).performClick();
		assertSame(activity.mDifficultySelectView, activity.mCurMenuList);
		// Two steps back from page 1 go 1 → 0 → 3, so the image now opens the DIY menu.
		select.findViewById(R.id.select_btn_prev).performClick();
		select.findViewById(R.id.select_btn_prev).performClick();
		select.findViewById(R.id.select_img).performClick();
		assertSame(activity.mDiyMenuView, activity.mCurMenuList);
		back(activity);
		select.findViewById(R.id.select_btn_back).performClick();
		assertSame(activity.mMainMenuView, activity.mCurMenuList);

		// The selected page outlives the activity: a fresh launch opens on page 3.
		controller.pause().stop().destroy();
		LinklinkMenue again = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		assertEquals(3, again.mDifficultySelectView.page);
		assertEquals(R.drawable.select_diy, imageOf(again.mDifficultySelectView.mLayout, R.id.select_img));
	}

	@Test
	public void helpPagesWrapBothWaysAndReopenAtTheFirst() {
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		shown(activity).findViewById(R.id.btn_mainmenu_help).performClick();
		View help = shown(activity);
		assertEquals(R.drawable.help1, imageOf(help, R.id.help_pic));
		// Help has six pages that wrap: "prev" from page 1 shows 6, and "next" from 6 shows 1.
		help.findViewById(R.id.btn_help_prev).performClick();
		assertEquals(R.drawable.help6, imageOf(help, R.id.help_pic));
		help.findViewById(R.id.btn_help_next).performClick();
		assertEquals(R.drawable.help1, imageOf(help, R.id.help_pic));
		help.findViewById(R.id.btn_help_next).performClick();
		assertEquals(R.drawable.help2, imageOf(help, R.id.help_pic));
		help.findViewById(R.id.btn_help_back).performClick();
		// The help pages were left on page 2, yet reopening them starts again at page 1.
		shown(activity).findViewById(R.id.btn_mainmenu_help).performClick();
		assertEquals(R.drawable.help1, imageOf(help, R.id.help_pic));
	}

	@Test
	public void settingsToggleMusicAndEffectsAndKeepThemForTheNextLaunch() {
		ActivityController<LinklinkMenue> controller = Robolectric.buildActivity(LinklinkMenue.class).setup();
		LinklinkMenue activity = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		// With default settings the launch starts MusicService.
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shown(activity).findViewById(R.id.btn_mainmenu_settings).performClick();
		View settings = shown(activity);
		assertEquals(R.drawable.music_on, imageOf(settings, R.id.check_music_img));
		assertEquals(R.drawable.sfx_on, imageOf(settings, R.id.check_sfx_img));

		// Turning music off stops the service and stores soundOn false; the effects toggle stores
		// sfxOn false in the same way.
		settings.findViewById(R.id.check_music_img).performClick();
		assertEquals(R.drawable.music_off, imageOf(settings, R.id.check_music_img));
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(activity.mScoresStore.getBoolean("soundOn", true));
		settings.findViewById(R.id.check_sfx_img).performClick();
		assertEquals(R.drawable.sfx_off, imageOf(settings, R.id.check_sfx_img));
		assertFalse(activity.mScoresStore.getBoolean("sfxOn", true));
		settings.findViewById(R.id.btn_settings_back).performClick();
		assertSame(activity.mMainMenuView, activity.mCurMenuList);
		controller.pause().stop().destroy();

		// Clears the record of started services, so the check below sees only starts from the
		// second launch, which starts none while soundOn is false.
		shadowOf(app).clearStartedServices();
		LinklinkMenue again = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(R.drawable.music_off, imageOf(again.mSettingsMenuView.mLayout, R.id.check_music_img));
		assertEquals(R.drawable.sfx_off, imageOf(again.mSettingsMenuView.mLayout, R.id.check_sfx_img));
		// Turning music back on starts the service and stores soundOn true.
		again.mSettingsMenuView.mLayout.findViewById(R.id.check_music_img).performClick();
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(again.mScoresStore.getBoolean("soundOn", false));
	}

	static LinklinkMenue openGrid(int page) {
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		// The page chosen here picks which block of levels the grid shows: page 0 starts at level
		// 0, and page 2 ends at level 20.
		activity.mDifficultySelectView.page = page;
		shown(activity).findViewById(R.id.btn_mainmenu_start).performClick();
		shown(activity).findViewById(R.id.select_img).performClick();
		return activity;
	}

	static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void levelGridShowsLocksAndStarsAndStartsUnlockedLevels() {
		LinklinkMenue activity = openGrid(0);
		// "ratings" holds one '/'-separated value per level; the first level gets 2 stars, and
		// that also sets its twostar background.
		activity.mScoresStore.edit().putString("ratings", "2/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/").commit();
		activity.mClassicMenuView.Showup();
		GridView grid = (GridView) shown(activity).findViewById(R.id.clas_select_board);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals(R.drawable.num1, imageOf(cell(grid, 0), R.id.select_leveltext));
		assertEquals(2f, ((RatingBar) cell(grid, 0).findViewById(R.id.select_ratingBar)).getRating(), 0);
		assertEquals(R.drawable.select_board_twostar, imageOf(cell(grid, 0), R.id.select_bottomP));
		// With no levels passed, cell 1 shows a lock, and clicking it starts nothing.
		assertEquals(R.drawable.achieve_lock, imageOf(cell(grid, 1), R.id.select_leveltext));

		ShadowActivity shadow = shadowOf(activity);
		grid.performItemClick(cell(grid, 1), 1, 1);
		assertNull(shadow.getNextStartedActivityForResult());
		grid.performItemClick(cell(grid, 0), 0, 0);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
		// Levels are sent 0-based, so cell 0 of page 0 starts level 0.
		assertEquals(0, started.intent.getIntExtra("level", -1));
		assertEquals(85, started.requestCode);

		// After the game result arrives, the grid reads this "levelThrough" string again, so cell
		// 1 shows its number instead of the lock.
		activity.mScoresStore.edit().putString("levelThrough", "1/1/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/").commit();
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(R.drawable.num2, imageOf(cell(grid, 1), R.id.select_leveltext));
	}

	@Test
	public void lastGridPageHoldsLevels18To20WithTheirDetails() {
		LinklinkMenue activity = openGrid(2);
		GridView grid = (GridView) shown(activity).findViewById(R.id.clas_select_board);
		assertEquals(3, grid.getAdapter().getCount());
		// The last page has a details image; clicking a locked cell only swaps that image and
		// starts no game.
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.clas_select_details).getVisibility());
		grid.performItemClick(cell(grid, 1), 1, 1);
		assertEquals(R.drawable.details2, imageOf(shown(activity), R.id.clas_select_details));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// With this "levelThrough" string, the first click on cell 2 shows details3 and the second
		// click starts level 20.
		activity.mScoresStore.edit().putString("levelThrough", "1/0/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/1/").commit();
		activity.mClassicMenuView.Showup();
		grid.performItemClick(cell(grid, 2), 2, 2);
		assertEquals(R.drawable.details3, imageOf(shown(activity), R.id.clas_select_details));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		grid.performItemClick(cell(grid, 2), 2, 2);
		assertEquals(20, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("level", -1));
	}
}
