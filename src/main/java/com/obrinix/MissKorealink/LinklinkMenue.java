/*
 * Runs every menu screen of the game inside one activity, and also handles the quit dialog,
 * sharing, background music, ads and sound settings. onCreate reads the sound flags from the
 * private "Linklink" preferences, then builds the shared inflater and menu stack before creating
 * the menu objects, because their constructors read both. Menus move forward through
 * MenuBase.EnterTo, which pushes the menu being left onto mMenuStack; the Back key pops it, and
 * with an empty stack opens the quit dialog. Whichever menu showed itself last becomes
 * mCurMenuList and receives activity results. The music service starts in onResume and stops in
 * onPause and onDestroy, each only while music is on.
 */
package com.obrinix.MissKorealink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obrinix.gamepop.PopularizeTask;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

public class LinklinkMenue extends Activity {
	
	int GAME_ID_QUICK = 0;
	int GAME_ID_INFINITE = 1;
	final int GAME_MODE_QUICK = 1 ;
	final int GAME_MODE_INFINITE = 2 ;
	final int RESULT_REQUEST = 85 ;
	/**
	 * Intent for MusicService, built once in onCreate with a "musicId" extra and reused by every
	 * start and stop call so they all address the same service.
	 */
	public Intent int_bgMusic;
	/**
	 * Track index from Random.nextInt(3), so always 0, 1 or 2.
	 */
	private int currenBgMusicInFront;
	// shared preferences
	public SharedPreferences mScoresStore = null;
	public LayoutInflater mInflater = null;
	/**
	 * Menus to return to on Back: EnterTo pushes the menu being left, and onKeyDown pops it and
	 * shows it again.
	 */
	public Stack<MenuBase> mMenuStack = null;
	/**
	 * Menu currently on screen, set by MenuBase.Showup; onActivityResult forwards results to it
	 * and drops them while it is null.
	 */
	public MenuBase  mCurMenuList = null;
	// sound controller

	public boolean mMusicOn = false;
	public boolean mSfxOn = false;
	public boolean mVibrateOn = false;

	// sound pool and audio manager
	public SoundPool mSoundPool = null;
	public int mClickSound = 0;

	/**
	 * Music stream volume as a ratio from 0.0 to 1.0, used as both the left and the right volume
	 * of every click sound.
	 */
	public float mVolume = 0.0f;

	// ---------------------------------------
	// Menu Views


	public MainMenuView mMainMenuView = null;
	public ClassicModeMenuView mClassicMenuView = null;
	public DiyModeMenuView mDiyMenuView = null;
	public HelpMenuView mHelpMenuView = null;
	public SettingsMenuView mSettingsMenuView = null;
	public DifficultySelect mDifficultySelectView = null;


	// score type
	public final int SCORE_QUICK = 1;
	public final int SCORE_INFINITE = 2;
	public int mScoreType = SCORE_QUICK;
	private Integer default_icon = R.drawable.defaulticon;
	String default_title = "Default title";
	String default_id = "Default ID";
	String default_more = "Default More";
	String SETTINGS_MUSIC_KEY;
	String SETTINGS_VIBRATE_KEY;
	String QUICK_SCORE_KEY;
	String QUICK_SCORE_RESUBMIT_KEY;
	String INFINITE_SCORE_KEY;
	String INFINITE_SCORE_RESUBMIT_KEY;
	String INFINITE_CHAINS_KEY;
	String QUICK_MAXCHAIN_KEY;
	String QUICK_LASTLEVEL_KEY;
	String INFINITE_LASTLEVEL_KEY;
	String QUICK_LEFTTIME_KEY;
	String PLAYER_NAME_KEY;
	String HINTDELAY_KEY;
	String QUICK_LASTSCORE_KEY;

	String InfoUrl = "http://www.popserver.example/gamepopularize/JewelsAttack/info.xml";
	String Iconurl ="http://www.popserver.example/gamepopularize/JewelsAttack/icon.png";
	private ArrayList<String>urls = new ArrayList<String>();

	private AdView adView;
	/**
	 * Set to true in confirmQuit when the task reports a positive result; from then on the promo
	 * image opens the task's id instead of default_id.
	 */
	private boolean getrecommandapp;
	PopularizeTask myTask = new PopularizeTask();
    private int screenWidth;  
    private int screenHeight; 
    /**
     * Icon size measured against a 320x480 reference screen; confirmQuit scales it to the real
     * screen size.
     */
    private int icon_org_width = 250;
    private int icon_org_height = 60;
    private Handler mhandler ;
	private String title = "Share Via" ;

    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.main);     
        // The switch has only a default branch, so any message sent to this handler is ignored.
        mhandler = new Handler()
        {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				default:
					break;
				}
			}
        };
        
        adView = (AdView)findViewById(R.id.adView);
		Resources res = getResources();
        
		Display display = getWindowManager().getDefaultDisplay(); 
		// Keeps the screen from turning off while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        int_bgMusic = new Intent().setClass(this, MusicService.class);  	   	
     	Random ran = new Random();
     	// The random track is fixed for the life of this activity, because the same intent is
     	// reused on every resume.
     	currenBgMusicInFront = ran.nextInt(3);
     	int_bgMusic.putExtra("musicId", currenBgMusicInFront);	
		// Get Inflate object first 
        mInflater = getLayoutInflater(); 
        // Created before the menus below because each MenuBase constructor copies this stack
        // reference.
        mMenuStack = new Stack<MenuBase>();
        mMenuStack.clear();
        


		// get preferences
		mScoresStore = getSharedPreferences("Linklink", MODE_PRIVATE);
		// sound settings
		mSfxOn = mScoresStore.getBoolean("sfxOn", true);
		mMusicOn = mScoresStore.getBoolean("soundOn", true);

		

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The cast to float comes before the division so the ratio is not cut to 0 by integer
		// division; for example, 10 of a maximum of 15 gives about 0.67.
		mVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mMusicOn = mScoresStore.getBoolean("soundOn", true);

		// The pool plays at most 3 streams at once on the music stream; the id returned by load is
		// what every later play call passes.
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		mClickSound = mSoundPool.load(this, R.raw.sound_click, 1);


		// Menus are built only after setContentView, mInflater and mMenuStack are ready, since
		// each constructor looks up R.id.layout_parent and copies those two fields.
		mMainMenuView = new MainMenuView(this);
		mClassicMenuView = new ClassicModeMenuView(this);
		mDiyMenuView = new DiyModeMenuView(this);
		mHelpMenuView = new HelpMenuView(this);
		mSettingsMenuView = new SettingsMenuView(this);
		mDifficultySelectView = new DifficultySelect(this);

		// The main menu is shown directly rather than through EnterTo, so the stack stays empty
		// and the first Back opens the quit dialog.
		mMainMenuView.Showup();

		getrecommandapp = false;

		urls.add(InfoUrl);
		urls.add(Iconurl);
		// Starts the task with the info and icon addresses; confirmQuit reads its result later,
		// each time it builds the dialog.
		myTask.execute(urls);

		// The default promo title, more text and id come from string resources and replace the
		// placeholder field values.
		default_title = res.getString(R.string.pop_def_title);
		default_more = res.getString(R.string.pop_def_more);
		default_id = res.getString(R.string.pop_def_id);

		
    }
    
    protected void onActivityResult(int requestCode, 
    		int resultCode, Intent data) {
		// Each result goes to the menu shown most recently, so the menu that launched the other
		// activity must still be current to handle it.
		if (mCurMenuList != null) {
			mCurMenuList.handleResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back pops and shows the previous menu and consumes the key. With an empty stack the quit
		// dialog opens and the key is consumed too, so the default handling does not finish the
		// activity behind it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!mMenuStack.isEmpty())
            {
            	mMenuStack.pop().Showup();
            	return true;
            }
            else
            {
            	confirmQuit();
            	return true;
            }	    
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirm quit dialog
	 */
	private void confirmQuit()
	{
		
		// A new dialog is built on every call; each button dismisses it, and only the yes button
		// also finishes the activity.
		final Dialog dl = new Dialog(this, R.style.myDialogTheme);
		dl.setContentView(R.layout.quit_dialog);
		View.OnClickListener clickListener = new
		View.OnClickListener() {
		public void onClick(View v) {
			
			if (mSfxOn) mSoundPool.play(mClickSound, mVolume, mVolume, 1, 0, 1.0f);

			switch(v.getId())
			{
			case R.id.btn_quit_share:
				share();
				dl.dismiss();
				break;
			case R.id.popimg:
				// Falls back to default_id unless getrecommandapp is true, which is set below when
				// the dialog is built after the task reports a positive result.
				String marketId = default_id;
				if(getrecommandapp)
				{
					marketId = myTask.getTaskId();
				}
				// Opens a market details link for the chosen package id with ACTION_VIEW.
				Uri uri = Uri.parse("market://details?id=" + marketId);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				dl.dismiss();
				break;
			case R.id.btn_quit_yes:
				dl.dismiss();
				finish();
				break;
			case R.id.btn_quit_no:
				dl.dismiss();
				break;
			default:
				break;
			}
} };
ImageButton btn_yes = (ImageButton) dl.findViewById
(R.id.btn_quit_yes);
btn_yes.setOnClickListener(clickListener);
ImageButton btn_no = (ImageButton) dl.findViewById
(R.id.btn_quit_no);
btn_no.setOnClickListener(clickListener);

ImageButton btn_share = (ImageButton) dl.findViewById
(R.id.btn_quit_share);
btn_share.setOnClickListener(clickListener);

ImageView img_pop = (ImageView) dl.findViewById
(R.id.popimg);
img_pop.setOnClickListener(clickListener);



// Scales the reference size to the screen; for example, a 480x800 screen gives 250*480/320 = 375
// by 60*800/480 = 100 pixels.
LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(icon_org_width * screenWidth / 320 ,
		icon_org_height * screenHeight / 480);
img_pop.setLayoutParams(iconParams);
// A positive result means a recommended app is available; if its id equals this package, the
// default icon is shown instead of the task bitmap.
if(myTask.getResult() > 0)
{
	getrecommandapp = true;
	if(myTask.getTaskId().equals(getPackageName()))
	{
		img_pop.setImageResource(default_icon);
		Log.e("tag", "Same APP , No need");
	}else{
		Log.d("tag", "Title = "+myTask.getTaskTitle());
		Log.d("tag", "ID = "+myTask.getTaskId());
		Log.d("tag", "More = "+myTask.getTaskMore());
		img_pop.setImageBitmap(myTask.getTaskBitmap());
	}
}else{
	
	System.out.println("return");
	

	Log.d("tag", "Title = "+default_title);
	Log.d("tag", "ID = "+default_id);
	Log.d("tag", "More = "+default_more);
	
	img_pop.setImageDrawable(getResources().getDrawable(default_icon));
}
dl.show();
	}

	/**
	 * Converts dp to pixels with the display density, truncating toward zero; for example, 55 at
	 * density 1.5 gives 82.
	 */
	public int paddingHeight(int height)
	{
		int pixels = (int) (height * getResources().getDisplayMetrics().density);
		System.out.println(pixels);
		return pixels;
	}

	private void share()
	{
		try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The subject and body are built from the app_name string and this package name, so
            // the shared text names the app that is running.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "A Casual game: " +getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "I just found a free cool Link Up Game: " + getResources().getString(R.string.app_name) + " on market. I highly recommend you to have a try. \n\n" + "http://market.android.com/details?id=" + getPackageName() + "\n\n" + "Wanderful UI and animation, Easy operation, More than 20 levels and 4 magic props, 24 lovely Zodiac icons and the secret trophies, Special DIY game Mode.");
            // Wraps the send intent in a chooser so the user picks the target app, with the title
            // field as its heading.
            startActivity(Intent.createChooser(shareIntent, title));
        }
        catch (Exception e)
        {
        }
	}



	protected void onDestroy()
	{
		// Frees the loaded click sound; the pool is not used after this point.
		if (mSoundPool != null) {
			mSoundPool.release();
		}

		// Stops the service only under the same mMusicOn condition that onResume uses to start it.
		if (mMusicOn) 
		{
			stopService (int_bgMusic);
		}
		// Saves DifficultySelect's current page under "lastPage", then resets "notRateInThisTime"
		// to false; each edit is committed on its own.
		mScoresStore.edit().putInt("lastPage", mDifficultySelectView.page).commit();

		mScoresStore.edit().putBoolean("notRateInThisTime", false).commit();

		if(myTask != null)
		{
			myTask = null;
		}
		if(adView != null)
		{
			adView.destroy();
		}


		super.onDestroy();
		
	}
	
	protected void onResume()
	{
		if(mMusicOn)
		{
			startService (int_bgMusic);
		}
		// Requests a new ad every time the activity resumes.
		adView.loadAd(new AdRequest());

		super.onResume();

	}
	protected void onPause()
	{
			// Stops the music while the activity is in the background; onResume starts it again.
			if(mMusicOn)
			{
				stopService (int_bgMusic);
			}


		super.onPause();
	}

	protected void onStart()
	{
		super.onStart();
	}
	protected void onStop()
	{
		super.onStop();
	}

}
