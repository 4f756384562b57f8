/*
 * Builds the main menu from R.layout.main_menu and routes its three buttons to the difficulty,
 * settings and help menus through EnterTo, so each of those targets pushes the main menu for Back
 * to return to. The layout, listeners and button wiring are all made once in the constructor, and
 * Prepare always allows showing.
 */
package com.obrinix.MissKorealink;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainMenuView extends MenuBase {
	private final String DEBUG_TAG = "MenuBase"; 
	
	private ImageButton mQuickGameBtn = null;
	private ImageButton mSettingsBtn = null;
	private ImageButton mHelpBtn = null;

	private TextView mPaddingText = null;


	
	public MainMenuView(Context context) {
		super(context);
		
		MainMenuViewInit();
	}
	
	private void MainMenuViewInit()
	{


		// Inflated without a parent; MenuBase.Showup attaches it to the shared parent layout each
		// time this menu is shown.
		mLayout  =  (LinearLayout) mInflater.inflate(
				R.layout.main_menu, null);
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT
				));

		// padding text height
		mPaddingText = 
			(TextView) mLayout.findViewById(R.id.text_mainmenu_padding);
		// The spacer height is 27 + 28 = 55 dp, converted to pixels by paddingHeight; at density 2
		// that is 110 pixels.
		mPaddingText.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 
						mActivity.paddingHeight(27 + 28)));


		// Fade in animation
		mLayoutAnimation =
			AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);

		// Shows the pressed image on down and the normal one on up through MenuBase.showButton;
		// returning false leaves the event unconsumed so the click listener still fires.
		mBtnTouchListener = new OnTouchListener() {

			// press button / release button
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton)v, false);
					break;
				case MotionEvent.ACTION_UP:
					showButton((ImageButton)v, true);
					break;
				default:
					break;
				}

				return false;
			}
		};

		mBtnClickListener = new OnClickListener() {

			// Click button event
			public void onClick(View v) {

				// Play click sound
				if (mActivity.mSfxOn)
					mActivity.mSoundPool.play(mActivity.mClickSound, 
							mActivity.mVolume, 
							mActivity.mVolume, 
							1, 
							0, 
							1.0f);

				// Any other id falls through with no action, but the click sound has already
				// played.
				switch (v.getId()) {
				case R.id.btn_mainmenu_start:
					EnterTo(mActivity.mDifficultySelectView);
					break;
				
				case R.id.btn_mainmenu_settings:
					EnterTo(mActivity.mSettingsMenuView);
					break;
				case R.id.btn_mainmenu_help:
					EnterTo(mActivity.mHelpMenuView);
					break;
				}
			}
		};



		// SetButton returns null unless both listeners and mLayout are already set, which is why
		// they are assigned above this point.
		mQuickGameBtn = SetButton(R.id.btn_mainmenu_start);


		mSettingsBtn = SetButton(R.id.btn_mainmenu_settings);
		mHelpBtn = SetButton(R.id.btn_mainmenu_help);

		mInitFlag = true;
	}
	
	/**
	 * Always true, so Showup succeeds whenever mLayout exists.
	 */
	protected boolean Prepare()
	{
		
		return true;
	}


	protected void handleResult(int requestCode, int resultCode, Intent data) {
	}



}
