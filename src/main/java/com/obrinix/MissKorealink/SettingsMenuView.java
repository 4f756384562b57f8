/*
 * Builds the settings screen from a layout, with two toggle images for background music and sound
 * effects and a back button. The constructor runs the init, which first draws each image from the
 * shared activity's current mMusicOn and mSfxOn flags. Each tap flips that flag on the activity,
 * swaps the image and saves the new value in mScoresStore. The music toggle also starts or stops
 * the music service. Back plays a click when effects are on, then returns through BackFrom.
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

public class SettingsMenuView extends MenuBase{
    private ImageButton mBtnBack = null;
    
    private TextView mPaddingText = null;
    private ImageView mcheckMusic_img;
    private ImageView mcheckSfx_img;
    //Constructor, prepare the view that shows up on Settings menu. 
    public SettingsMenuView(Context context) {
        super(context);
        SettingsMenuViewInit();
    }

    @Override
    protected boolean Prepare() {
        //nothing to prepare for the settings menu
        return true;
    }
    
    @Override
    protected void handleResult(int requestCode, int resultCode, Intent data) {
        //no results to handle for the settings menu
    }
    
    private void SettingsMenuViewInit(){
        //Inflate the view from file
        mLayout = (LinearLayout) mInflater.inflate(R.layout.settings_menu, null);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        mPaddingText = (TextView)mLayout.findViewById(R.id.text_settings_padding);
        // The spacer keeps full width, but its height comes from the activity's paddingHeight
        // rather than from the layout file.
        mPaddingText.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mActivity.paddingHeight(55)));
        
        mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
        
        mcheckMusic_img = (ImageView) mLayout.findViewById(R.id.check_music_img);
        mcheckSfx_img = (ImageView) mLayout.findViewById(R.id.check_sfx_img);
        // One listener serves both toggles and branches on the tapped view's id.
        View.OnClickListener imgClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch(v.getId()){
                case R.id.check_music_img:
                    // The click sound depends only on the effects flag and is played before the
                    // music state changes.
                    if(mActivity.mSfxOn){
                        mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
                    }
                    if(!mActivity.mMusicOn){
                        mcheckMusic_img.setImageResource(R.drawable.music_on);
                        mActivity.startService(mActivity.int_bgMusic);
                        mActivity.mMusicOn = true;
                    }else{
                        mcheckMusic_img.setImageResource(R.drawable.music_off);
                        mActivity.stopService(mActivity.int_bgMusic);
                        mActivity.mMusicOn = false;
                    }
                    // The music flag is saved under the key "soundOn", not under a music-named
                    // key. commit writes the change at once, so the choice persists before the tap
                    // returns.
                    mActivity.mScoresStore.edit().putBoolean("soundOn", mActivity.mMusicOn).commit();
                    
                    break;
                case R.id.check_sfx_img:
                    // The click plays on every tap of this toggle, before the flag flips, so it is
                    // heard when effects are switched off as well as on.
                    mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
                    if(!mActivity.mSfxOn){
                        mcheckSfx_img.setImageResource(R.drawable.sfx_on);
                        mActivity.mSfxOn = true;
                    }else{
                        mcheckSfx_img.setImageResource(R.drawable.sfx_off);
                        mActivity.mSfxOn = false;
                    }
                    mActivity.mScoresStore.edit().putBoolean("sfxOn", mActivity.mSfxOn).commit();
                    break;
                } 
            }
        };
        mcheckMusic_img.setOnClickListener(imgClickListener);
        mcheckSfx_img.setOnClickListener(imgClickListener);
        // The images are set once here from the flags as they stand when the view is built; later
        // taps keep them in step.
        if(mActivity.mMusicOn){
            mcheckMusic_img.setImageResource(R.drawable.music_on);
        }else{
            mcheckMusic_img.setImageResource(R.drawable.music_off);
        }
        if(mActivity.mSfxOn){
            mcheckSfx_img.setImageResource(R.drawable.sfx_on);
        }else{
            mcheckSfx_img.setImageResource(R.drawable.sfx_off);
        }
        //Setup button listeners for button: Back
        mBtnTouchListener = new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getAction()) {
                 case MotionEvent.ACTION_DOWN:
                     // The button shows its pressed look on ACTION_DOWN and goes back to its
                     // normal look on ACTION_UP.
                     showButton((ImageButton)v, false);
                     break;
                 case MotionEvent.ACTION_UP:
                     showButton((ImageButton)v, true);
                     break;
                 } 
                 // Returning false leaves the event unconsumed, so the click listener still fires
                 // after the press is shown.
                 return false;
            }
            
        };
        
        mBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActivity.mSfxOn){
                    mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
                }
               
                // BackFrom is given this menu instance.
                BackFrom(SettingsMenuView.this);
            }
        };        
        
        // Both listener fields are assigned above, ahead of this call.
        mBtnBack = SetButton(R.id.btn_settings_back);
        
        
        //Mark the view as initialised
        mInitFlag = true;
    }
}
