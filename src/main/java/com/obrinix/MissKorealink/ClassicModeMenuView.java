/*
 * Lists the levels of one difficulty page as a grid of lock, number and star cells, and starts
 * GameActivity for the level the player picks. Prepare reads the "levelThrough" and "ratings"
 * strings from mActivity.mScoresStore, splits them on "/" and takes the page from the difficulty
 * selector. MyAdapter then maps each cell to the overall level index page*9+position, and the
 * click listener uses the same index. After a game returns with RESULT_OK, handleResult reloads
 * both strings and rebuilds the adapter so locks and stars refresh.
 */
package com.obrinix.MissKorealink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obrinix.gameModel.GameActivity;

public class ClassicModeMenuView extends MenuBase {
	
	private ImageButton mImgBtnBack;
	private String levelThrough,ratingString;
	private String[] levelThroughArray,ratingArray;
	private int selectPic;
	/**
	 * Number images for grid positions 0 to 8; the adapter picks by position within the page, so
	 * every page shows 1 to 9.
	 */
	private int[] numberContainer={R.drawable.num1,R.drawable.num2,R.drawable.num3,R.drawable.num4,R.drawable.num5,
			R.drawable.num6,R.drawable.num7,R.drawable.num8,R.drawable.num9};
	
	private GridView mGridView;
	private int page;
	private ImageView details;
	private TextView mPaddingText = null;
	private Context context;
	private String defLevelThrough;
	
	public ClassicModeMenuView(Context context) {
		super(context);
		this.context=context;
		page=0;
		// One slash-separated flag per level, where "0" means locked; by default only indexes 0
		// and 9, the first levels of pages 0 and 1, are open. split drops the trailing empty
		// field, leaving 21 entries.
		defLevelThrough="1/0/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/";
		this.classicModeMenuViewInit();
	}

	private void classicModeMenuViewInit() {

		mLayout = (LinearLayout) mInflater.inflate(R.layout.classic_select, null);
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		mPaddingText = (TextView) mLayout.findViewById(R.id.text_classselect_padding);
		mPaddingText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				this.mActivity.paddingHeight(55)));
		
		mGridView=(GridView) mLayout.findViewById(R.id.clas_select_board);
	
		details=(ImageView) mLayout.findViewById(R.id.clas_select_details);
		
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.fading_anim);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Locked levels below 18 ignore clicks; levels from 18 on show their details first
				if (!(page*9+position<18&&levelThroughArray[page*9+position].equals("0"))){
					// A locked cell at index 18 or more only swaps the details image; selectPic
					// keeps the grid position so a later tap can tell whether the same cell was
					// chosen twice.
					if(page*9+position>=18&&levelThroughArray[page*9+position].equals("0")){
						showDetais(page*9+position);
						selectPic=position;
					}else if(page*9+position>=18&&selectPic!=position){
						showDetais(page*9+position);
						selectPic=position;
					}else{
				    Intent intent = new Intent();
			    	intent.setClass(mActivity,GameActivity.class);
			    	// GameActivity receives the overall index, e.g. page 1, position 4 sends level
			    	// 13; its result comes back through handleResult.
			    	intent.putExtra("level", page*9+position);
			    	mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					}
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

				// Returning false leaves the event unconsumed, so the click listener still runs
				// after the press and release calls.
				return false;
			}
		};

		mBtnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click sound plays before the id is checked, for every button handled here,
				// whenever sound effects are on.
				if (mActivity.mSfxOn) {
					mActivity.mSoundPool.play(
							mActivity.mClickSound,
							mActivity.mVolume,
							mActivity.mVolume, 1, 0,
							1.0f);
				}

				switch (v.getId()) {
				case R.id.clas_select_back:

					BackFrom(ClassicModeMenuView.this);
					break;

				
				default:
					break;
				}

			}
		};
		
		mImgBtnBack=SetButton(R.id.clas_select_back);
		
		// -1 matches no grid position, so the first tap on any late level shows its details.
		selectPic=-1;
		mInitFlag = true;
	
	}
	
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful return that carries an intent refreshes the board; any other result
		// keeps the old arrays and adapter.
		if(requestCode == mActivity.RESULT_REQUEST && resultCode ==
				Activity.RESULT_OK && null != intent){
			
			  levelThroughArray = null;
			  levelThrough =mActivity.mScoresStore.getString("levelThrough",defLevelThrough);
			  levelThroughArray = levelThrough.split("/");
			  ratingArray = null;
			  ratingString =mActivity.mScoresStore.getString("ratings","0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/");
			  ratingArray = ratingString.split("/");
		      
			  // A new adapter is set instead of reusing the old one, so every cell is rebuilt from
			  // the reloaded arrays.
			  mGridView.setAdapter(new MyAdapter());
		}
		
	}
	
	@Override
	protected boolean Prepare() {
	
		levelThrough =mActivity.mScoresStore.getString("levelThrough",defLevelThrough);
		ratingString =mActivity.mScoresStore.getString("ratings","0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/");
		// page must be known before the adapter is set, because getCount and every array index
		// depend on it.
		page=mActivity.mDifficultySelectView.page;
	
		levelThroughArray = levelThrough.split("/");
		ratingArray = ratingString.split("/");
		
		// Only page 2 holds levels 18 to 20, which have details images, so the image is hidden on
		// the other pages.
		if(page==2){
			details.setVisibility(View.VISIBLE);
		}else{
			details.setVisibility(View.GONE);
		}
		page=mActivity.mDifficultySelectView.page;
	
		mGridView.setAdapter(new MyAdapter());
		
		return true;
	}
	private void showDetais(int num){
		// Indexes other than 18 to 20 leave the current details image unchanged.
		switch(num){
		case 18:
			details.setImageResource(R.drawable.details1);
			break;
		case 19:
			details.setImageResource(R.drawable.details2);
			break;
		case 20:
			details.setImageResource(R.drawable.details3);
			break;
		}
	}

	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Page 2 has three cells, indexes 18 to 20, matching the 21 entries of the default
			// strings; the other pages have nine.
			return (page!=2)?9:3;

		}

		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // A new cell is inflated on every call, and convertView is not reused.
		    View view=LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.frame_layout_style, null);
		    ImageView achImageView=((ImageView)view.findViewById(R.id.select_bottomP));
		    ImageView levelImg=((ImageView)view.findViewById(R.id.select_leveltext));

			// A locked cell gets the lock image and the plain board; an open one shows its 1-to-9
			// number.
			if(levelThroughArray[page*9+position].equals("0")){
				levelImg.setImageResource(R.drawable.achieve_lock);
				achImageView.setImageResource(R.drawable.select_board);
			}else{
				levelImg.setImageResource(numberContainer[position]);
			}
	
			RatingBar ratingBar	=(RatingBar)view.findViewById(R.id.select_ratingBar);
			ratingBar.setRating(Integer.parseInt(ratingArray[page*9+position]));
			
			// A rating of 1 to 3 picks the matching star board, even on a locked cell. With no
			// stars, an open cell gets the zero-star board and a locked one keeps the plain board.
			if(ratingArray[page*9+position].equals("1"))
			achImageView.setImageResource(R.drawable.select_board_onestar);
			else if(ratingArray[page*9+position].equals("2"))
			achImageView.setImageResource(R.drawable.select_board_twostar);
			else if(ratingArray[page*9+position].equals("3"))
			achImageView.setImageResource(R.drawable.select_board_threestar);
			else if(!levelThroughArray[page*9+position].equals("0"))
				achImageView.setImageResource(R.drawable.select_board_zerostar);
			return view;
		}
	}

}
