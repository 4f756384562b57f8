/*
 * Shows six help pages in one image view, with previous and next buttons that wrap around and a
 * back button that hands control to BackFrom. mPage picks the picture in updateDisplay, and
 * Prepare resets to the first page each time the menu is prepared.
 */
package com.obrinix.MissKorealink;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpMenuView extends MenuBase {
	
	private ImageButton mBtnBack = null;
	private ImageButton mBtnPrev = null;
	private ImageButton mBtnNext = null;
	private ImageView mImage = null;
	/**
	 * Current page index, from 0 to 5, one for each help drawable.
	 */
	private int mPage = 0;
	private TextView mPaddingText = null;

	public HelpMenuView(Context context) {
		super(context);
		
		HelpMenuViewInit();
	}
	
	private void HelpMenuViewInit() {
		mLayout = (LinearLayout) mInflater.inflate(R.layout.help_menu, null);
	
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		mPaddingText = (TextView) mLayout.findViewById(R.id.text_help_padding);
		mPaddingText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				mActivity.paddingHeight(55)));
		
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.fading_anim);
		
		mImage = (ImageView) mLayout.findViewById(R.id.help_pic);
		
		// Swaps the button image while pressed; returning false lets the click listener still
		// fire.
		mBtnTouchListener=new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton)v, false);
					break;
				case MotionEvent.ACTION_UP:
					showButton((ImageButton)v, true);
					break;
				}
				return false;
			}
		};
		mBtnClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mActivity.mSfxOn)
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
				switch (v.getId())
				{
				case R.id.btn_help_prev:
					// Wraps around: previous on page 0 goes to page 5.
					mPage = (mPage - 1 >= 0) ? mPage - 1 : 5;
					updateDisplay();
					break;
				case R.id.btn_help_back:
					BackFrom(HelpMenuView.this);
					break;
				case R.id.btn_help_next:
					// Wraps around: next on page 5 goes back to page 0.
					mPage = (mPage + 1 <= 5) ? mPage + 1 : 0;
					updateDisplay();
					break;
				}
			}
		};
		
		mBtnBack = SetButton(R.id.btn_help_back);
		mBtnPrev = SetButton(R.id.btn_help_prev);
		mBtnNext = SetButton(R.id.btn_help_next);
		
		mInitFlag = true;
	}

	@Override
	protected boolean Prepare() {
		mPage = 0;
		updateDisplay();
		return true;
	}

	/**
	 * The help screen starts no activities, so there is no result to handle.
	 */
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {
	}
	
	private void updateDisplay()
	{
		// Pages 0 to 5 show help1 to help6; any other value leaves the current image unchanged.
		if (mPage == 0) {
			mImage.setImageResource(R.drawable.help1);
		} else if (mPage == 1) {
			mImage.setImageResource(R.drawable.help2);
		} else if (mPage == 2) {
			mImage.setImageResource(R.drawable.help3);
		} else if (mPage == 3) {
			mImage.setImageResource(R.drawable.help4);
		} else if (mPage == 4) {
			mImage.setImageResource(R.drawable.help5);
		} else if (mPage == 5) {
			mImage.setImageResource(R.drawable.help6);
		}
	}
}
