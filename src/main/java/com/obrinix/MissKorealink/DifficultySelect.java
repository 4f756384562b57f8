/*
 * Lets the player cycle through four difficulty pages, 0 to 3, shown as easy, normal, hard and DIY
 * images. Tapping the image enters the matching menu. The public page field is read by
 * ClassicModeMenuView in Prepare to choose which levels to list. The starting page comes from
 * "lastPage" in mActivity.mScoresStore and defaults to 0.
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

public class DifficultySelect extends MenuBase {
	/**
	 * Current difficulty page, from 0 to 3; ClassicModeMenuView reads it directly.
	 */
	public int page;
	private ImageButton mBtnBack = null;
	private ImageButton mBtnPrev = null;
	private ImageButton mBtnNext = null;
	private ImageView mDifficultPic = null;
	private TextView mPaddingText = null;
	
	
	public DifficultySelect(Context context) {
		super(context);
		this.difficultySelectViewInit();
	}
	
	private void difficultySelectViewInit(){
		
		page=mActivity.mScoresStore.getInt("lastPage", 0);
		mLayout = (LinearLayout) mInflater.inflate(R.layout.difficulty_select, null);
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		mPaddingText = (TextView) mLayout.findViewById(R.id.text_difficultselect_padding);
		mPaddingText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				this.mActivity.paddingHeight(55)));
		
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.fading_anim);
		mDifficultPic=(ImageView) mLayout.findViewById(R.id.select_img);
		mDifficultPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pages 0 to 2 share the classic level menu; page 3 opens the DIY menu instead.
				if(page!=3){
				EnterTo(mActivity.mClassicMenuView);
				}else{
					EnterTo(mActivity.mDiyMenuView);
				}
			}
		});
		mBtnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton) v, false);
					break;

				case MotionEvent.ACTION_UP:
					showButton((ImageButton) v, true);
					break;

				default:
					break;
				}

				// Returning false lets the click listener still receive the tap.
				return false;
			}
		};
		
		mBtnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mActivity.mSfxOn) {
					mActivity.mSoundPool.play(
							mActivity.mClickSound,
							mActivity.mVolume,
							mActivity.mVolume, 1, 0,
							1.0f);
				}

				switch (v.getId()) {
				case R.id.select_btn_back:

					BackFrom(DifficultySelect.this);
					break;

				case R.id.select_btn_prev:
					// Both arrows wrap around: prev from 0 goes to 3, and next from 3 tests 3+1<4,
					// which is false, so it goes to 0.
					page=(page-1>=0)?page-1:3;
					setimage(page);
					break;
					
				case R.id.select_btn_next:
					page=(page+1<4)?page+1:0;
					setimage(page);
					break;
				default:
					break;
				}

			}
		};
		
		mBtnBack=SetButton(R.id.select_btn_back);
		mBtnNext=SetButton(R.id.select_btn_next);
		mBtnPrev=SetButton(R.id.select_btn_prev);
		// Shows the image for the restored page, so the picture matches page before any arrow is
		// pressed.
		setimage(page);
		
		mInitFlag = true;
	}
	/**
	 * Results from other activities are ignored here.
	 */
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data) {
		//DoNoting;
		
	}

	@Override
	protected boolean Prepare() {
		//DoNoting
		
		return true;
	}
	
	private void setimage(int page){
		// The parameter hides the field, and any value outside 0 to 3 falls back to the easy
		// image.
		int id=R.drawable.select_easy;
		if(page==0)
		{
			id=R.drawable.select_easy;
		}else if(page==1){
			id=R.drawable.select_normal;
		}else if(page==2){
			id=R.drawable.select_hard;
		}else if(page==3){
			id=R.drawable.select_diy;
		}
		mDifficultPic.setImageResource(id);
	}

}
