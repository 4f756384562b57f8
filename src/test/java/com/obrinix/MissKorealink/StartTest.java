/*
 * Launching LinklinkMenue shows exactly one child in layout_parent, the main menu. Its start
 * button makes the difficulty view current and pushes one entry onto mMenuStack.
 */
package com.obrinix.MissKorealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsMainMenuAndStartOpensDifficultySelect() {
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		LinearLayout parent = (LinearLayout) activity.findViewById(R.id.layout_parent);
		assertEquals(1, parent.getChildCount());
		assertSame(activity.mMainMenuView, activity.mCurMenuList);
		// getClass() throws a NullPointerException if findViewById found nothing, so these lines
		// fail when a button is absent.
		parent.getChildAt(0).findViewById(R.id.btn_mainmenu_settings).getClass();
		parent.getChildAt(0).findViewById(R.id.btn_mainmenu_help).getClass();
		parent.getChildAt(0).findViewById(R.id.btn_mainmenu_start).performClick();
		assertSame(activity.mDifficultySelectView, activity.mCurMenuList);
		assertEquals(1, activity.mMenuStack.size());
	}
}
