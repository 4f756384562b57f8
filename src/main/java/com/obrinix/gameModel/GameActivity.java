/*
 * Runs one round of the puzzle game in a GameSurfaceView and reacts to the commands that view
 * reports through its completion listener. In level mode (gameMode 0) a finished round updates the
 * best star rating and the unlocked levels, both stored as slash-separated strings in the
 * "Linklink" preferences, and then opens a win or loss dialog. In every other mode the round plays
 * one character of currentString, and tempPlaying and tempCompelete are handed back to the caller
 * as "currentPlaying" and "complete" extras. Background music runs in MusicService through one
 * shared intent that each dialog button restarts with a different track. A screen-off receiver
 * pauses the view, and after enough wins a rating prompt may follow the result dialog.
 */
package com.obrinix.gameModel;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obrinix.MissKorealink.MusicService;
import com.obrinix.MissKorealink.R;

import java.util.Random;

public class GameActivity extends Activity {

	/**
	 * Explicit intent for MusicService. The same object is used for every start and stop, and its
	 * "musicId" extra is overwritten before a restart so that the next track differs.
	 */
	private Intent bg_music_int ;
	private MybroadcastReceiver myB;
	/**
	 * Always in 0..3: it is drawn with nextInt(4) in onCreate and redrawn by the dialog buttons.
	 */
	private int currentBgMusicId;
	/**
	 * Set once in onCreate from the default display. They are static so that code outside this
	 * activity can read them.
	 */
	public static int screenWidth, screenHeight;
	// document standard
	public static int standard_width = 320, standard_height = 480,
			standard_frameboard = 20, standard_surfaceview = 355,
			standard_surAndGroup = 50, standard_progress_x = 20,
			standard_progress_y = 410, standard_gameName = 50,
			standard_gamePlace_w = 350, standard_gamePlace_h = 385,
			standard_pause_x = 20, standard_pause_y = 360, standard_reset_x = 70,
			standard_reset_y = 382, standard_hint_x = 190,
			standard_hint_y = 382, standard_level_x = 80, standard_level_y = 378,
			standard_score_x = 195, standard_score_y = 378,
			standard_hint_number_x = 270, standard_hint_number_y = 402,
			standard_refresh_number_x = 160, standard_refresh_number_y = 402;

	private AbsoluteLayout.LayoutParams lay;
	private GameSurfaceView game_surfaceview;
	/**
	 * Command codes passed to onComplete by the surface view. The switch takes no action for
	 * CMDUPLOADSCORE.
	 */
	public final static int CMDUPLOADSCORE = 0, CMDGAMEWIN = 1, CMDGAMEOVER = 2,
			CMDGAMEWINDIY = 3, CMDGAMEOVERDIY = 4, CMDPLAYBACKGROUNDMUSIC = 5,
			CMDSTOPBACKGROUNDMUSIC = 6, CMDINITGAMEERROR = 7;

	private SharedPreferences sharedPreferences;

	/**
	 * Stays -1 until initAllView reads the "gameMode" extra, which defaults to 0 (level mode).
	 */
	public static int gameMode = -1;
	public static String currentString;
	/**
	 * String-mode progress returned to the caller. Only a won round moves them, in
	 * showDiyGameOver, so replaying an earlier character does not lower them.
	 */
	private int tempPlaying, tempCompelete;
	public static int gameType;
	public static int gameLevel;
	/**
	 * 1-based position in currentString: the character being played is
	 * currentString.charAt(currentPlaying - 1).
	 */
	public static int currentPlaying;

	private boolean needRate;
	/**
	 * Incremented and committed on every win in either mode. A value of 3 or more lets the rating
	 * prompt appear.
	 */
	private int countGameOver;
	/**
	 * Read from the "sfxOn" key. It only decides whether onResume reads the system volume; music
	 * start and stop are gated by the separate "soundOn" key.
	 */
	public static boolean soundOn;
	private AdView adView;
	/**
	 * Indexed by gameLevel, 0..20 (21 entries). getRating derives its star thresholds from the
	 * entry.
	 */
	public static int[] timeContainerClassic = { 1800, 1200, 1800, 1200, 1800,
			1200, 1800, 1800, 1200, 1800, 1200, 1800, 1200, 1800, 1200, 1800,
			1800, 1200, 3000, 3000, 900 };

	// BBUFFER
	public static byte[][] bbuffer = { { 0x00, 0x00, 0x00, 0x00, (byte) 0xfa,
			0x00, 0x00, 0x00 }, // !
			{ 0x00, 0x00, 0x00, (byte) 0xc0, 0x00, (byte) 0xc0, 0x00, 0x00 }, // "
			{ 0x00, 0x00, 0x48, (byte) 0xfc, 0x48, (byte) 0xfc, 0x48, 0x00 }, // #
			{ 0x00, 0x00, 0x64, (byte) 0x92, (byte) 0xfe, (byte) 0x92, 0x4C,
					0x00 }, // $
			{ 0x00, 0x00, (byte) 0xc6, (byte) 0xc8, 0x10, 0x26, (byte) 0xc6,
					0x00 }, // %
			{ 0x00, 0x00, 0x6c, (byte) 0x92, (byte) 0xaa, 0x44, 0x0a, 0x00 }, // &
			{ 0x00, 0x00, 0x00, 0x00, (byte) 0xc0, 0x00, 0x00, 0x00 }, // '
			{ 0x00, 0x00, 0x00, 0x00, 0x7c, (byte) 0x82, 0x00, 0x00 }, // (
			{ 0x00, 0x00, 0x00, (byte) 0x82, 0x7c, 0x00, 0x00, 0x00 }, // )
			{ 0x00, 0x00, 0x50, 0x20, (byte) 0xf8, 0x20, 0x50, 0x00 }, // *
			{ 0x00, 0x00, 0x10, 0x10, 0x7c, 0x10, 0x10, 0x00 }, // +
			{ 0x00, 0x00, 0x00, 0x1a, 0x1c, 0x00, 0x00, 0x00 }, // ，
			{ 0x00, 0x00, 0x10, 0x10, 0x10, 0x10, 0x10, 0x00 }, // -
			{ 0x00, 0x00, 0x00, 0x00, 0x06, 0x06, 0x00, 0x00 }, // 。
			{ 0x00, 0x00, 0x02, 0x0c, 0x30, (byte) 0xc0, 0x00, 0x00 }, // /
			{ 0x00, 0x00, 0x7c, (byte) 0x8a, (byte) 0x92, (byte) 0xa2, 0x7c,
					0x00 }, // 0
			{ 0x00, 0x00, 0x00, 0x00, 0x42, (byte) 0xfe, 0x02, 0x00 }, // 1
			{ 0x00, 0x00, 0x42, (byte) 0x86, (byte) 0x8a, (byte) 0x92, 0x62,
					0x00 }, // 2
			{ 0x00, 0x00, 0x44, (byte) 0x82, (byte) 0x92, (byte) 0x92, 0x6C,
					0x00 }, // 3
			{ 0x00, 0x00, 0x18, 0x28, 0x4A, (byte) 0xfe, 0x0a, 0x00 }, // 4
			{ 0x00, 0x00, (byte) 0xe4, (byte) 0xa2, (byte) 0xa2, (byte) 0xa2,
					(byte) 0x9c, 0x00 }, // 5
			{ 0x00, 0x00, 0x7c, (byte) 0xa2, (byte) 0xa2, (byte) 0xa2, 0x1c,
					0x00 }, // 6
			{ 0x00, 0x00, (byte) 0x80, (byte) 0x80, (byte) 0x8e, (byte) 0x90,
					(byte) 0xe0, 0x00 }, // 7
			{ 0x00, 0x00, 0x6c, (byte) 0x92, (byte) 0x92, (byte) 0x92, 0x6c,
					0x00 }, // 8
			{ 0x00, 0x00, 0x70, (byte) 0x8a, (byte) 0x8a, (byte) 0x8a, 0x7c,
					0x00 }, // 9
			{ 0x00, 0x00, 0x00, 0x00, 0x6c, 0x6c, 0x00, 0x00 }, // :
			{ 0x00, 0x00, 0x00, (byte) 0xda, (byte) 0xdc, 0x00, 0x00, 0x00 }, // ;
			{ 0x00, 0x00, 0x00, 0x10, 0x28, 0x44, (byte) 0x82, 0x00 }, // <
			{ 0x00, 0x00, 0x28, 0x28, 0x28, 0x28, 0x28, 0x00 }, // =
			{ 0x00, 0x00, 0x00, (byte) 0x82, 0x44, 0x28, 0x10, 0x00 }, // >
			{ 0x00, 0x00, 0x40, (byte) 0x80, (byte) 0x8a, (byte) 0x90,
					0x60, 0x00 }, // ?
			{ 0x00, 0x00, 0x7c, (byte) 0xaa, (byte) 0xba, (byte) 0x8a,
					0x70, 0x00 }, // @
			{ 0x00, 0x00, 0x7e, (byte) 0x90, (byte) 0x90, (byte) 0x90,
					0x7e, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x92, (byte) 0x92,
					(byte) 0x92, 0x6c, 0x00 },
			{ 0x00, 0x00, 0x7c, (byte) 0x82, (byte) 0x82, (byte) 0x82,
					0x44, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x82, (byte) 0x82,
					(byte) 0x82, 0x7c, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x92, (byte) 0x92,
					(byte) 0x92, (byte) 0x82, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x90, (byte) 0x90,
					(byte) 0x90, (byte) 0x80, 0x00 },
			{ 0x00, 0x00, 0x7c, (byte) 0x82, (byte) 0x82, (byte) 0x92,
					0x5c, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x10, 0x10, 0x10, (byte) 0xfe,
					0x00 },
			{ 0x00, 0x00, 0x00, (byte) 0x82, (byte) 0xfe, (byte) 0x82,
					0x00, 0x00 },
			{ 0x00, 0x00, 0x0c, 0x02, 0x02, 0x02, (byte) 0xfc, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x10, 0x28, 0x44, (byte) 0x82,
					0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x02, 0x02, 0x02, 0x02, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x40, 0x30, 0x40, (byte) 0xfe,
					0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x40, 0x20, 0x10, (byte) 0xfe,
					0x00 },
			{ 0x00, 0x00, 0x7c, (byte) 0x82, (byte) 0x82, (byte) 0x82,
					0x7c, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x90, (byte) 0x90,
					(byte) 0x90, 0x60, 0x00 },
			{ 0x00, 0x00, 0x78, (byte) 0x84, (byte) 0x8c, (byte) 0x84,
					0x7a, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, (byte) 0x90, (byte) 0x90,
					(byte) 0x90, 0x6e, 0x00 },
			{ 0x00, 0x00, 0x64, (byte) 0x92, (byte) 0x92, (byte) 0x92,
					0x4c, 0x00 },
			{ 0x00, 0x00, (byte) 0x80, (byte) 0x80, (byte) 0xfe,
					(byte) 0x80, (byte) 0x80, 0x00 },
			{ 0x00, 0x00, (byte) 0xfc, 0x02, 0x02, 0x02, (byte) 0xfc,
					0x00 },
			{ 0x00, 0x00, (byte) 0xf8, 0x04, 0x02, 0x04, (byte) 0xf8,
					0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x04, 0x18, 0x04, (byte) 0xfe,
					0x00 },
			{ 0x00, 0x00, (byte) 0xc6, 0x28, 0x10, 0x28, (byte) 0xc6,
					0x00 },
			{ 0x00, 0x00, (byte) 0xe0, 0x10, 0x0e, 0x10, (byte) 0xe0,
					0x00 },
			{ 0x00, 0x00, (byte) 0x86, (byte) 0x8a, (byte) 0x92,
					(byte) 0xa2, (byte) 0xc2, 0x00 },
			{ 0x00, 0x00, 0x00, (byte) 0xfe, (byte) 0x82, (byte) 0x82,
					0x00, 0x00 },
			{ 0x00, 0x00, 0x00, (byte) 0xc0, 0x30, 0x0c, 0x02, 0x00 },
			{ 0x00, 0x00, 0x00, (byte) 0x82, (byte) 0x82, (byte) 0xfe,
					0x00, 0x00 },
			{ 0x00, 0x00, 0x40, (byte) 0x80, 0x00, (byte) 0x80, 0x40,
					0x00 },
			{ 0x00, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x00 },
			{ 0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x40, 0x00, 0x00 },
			{ 0x00, 0x00, 0x1c, 0x22, 0x22, 0x24, 0x3e, 0x00 }, // a
			{ 0x00, 0x00, (byte) 0xfe, 0x22, 0x22, 0x22, 0x1c, 0x00 },
			{ 0x00, 0x00, 0x1c, 0x22, 0x22, 0x22, 0x14, 0x00 },
			{ 0x00, 0x00, 0x1c, 0x22, 0x22, 0x22, (byte) 0xfe, 0x00 },
			{ 0x00, 0x00, 0x1c, 0x2a, 0x2a, 0x2a, 0x1a, 0x00 },
			{ 0x00, 0x00, 0x00, 0x20, 0x7e, (byte) 0xa0, (byte) 0x80, 0x00 },
			{ 0x00, 0x00, 0x30, 0x4a, 0x4a, 0x4a, 0x3c, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x20, 0x20, 0x20, 0x1e, 0x00 }, // h
			{ 0x00, 0x00, 0x00, 0x22, (byte) 0xbe, 0x02, 0x00, 0x00 },
			{ 0x00, 0x00, 0x01, 0x41, (byte) 0xbe, 0x00, 0x00, 0x00 },
			{ 0x00, 0x00, (byte) 0xfe, 0x08, 0x18, 0x24, 0x02, 0x00 },
			{ 0x00, 0x00, 0x00, (byte) 0x82, (byte) 0xfe, 0x02, 0x00, 0x00 },
			{ 0x00, 0x00, 0x3e, 0x20, 0x3e, 0x20, 0x1e, 0x00 },
			{ 0x00, 0x00, 0x3e, 0x10, 0x20, 0x20, 0x1e, 0x00 },
			{ 0x00, 0x00, 0x1c, 0x22, 0x22, 0x22, 0x1c, 0x00 },
			{ 0x00, 0x00, 0x3e, 0x28, 0x28, 0x28, 0x38, 0x00 },
			{ 0x00, 0x00, 0x38, 0x28, 0x28, 0x3e, 0x00, 0x00 },
			{ 0x00, 0x00, 0x3e, 0x10, 0x20, 0x20, 0x10, 0x00 },
			{ 0x00, 0x00, 0x12, 0x2a, 0x2a, 0x2a, 0x24, 0x00 },
			{ 0x00, 0x00, 0x00, 0x20, (byte) 0xfc, 0x22, 0x02, 0x00 },
			{ 0x00, 0x00, 0x3c, 0x02, 0x02, 0x04, 0x3e, 0x00 },
			{ 0x00, 0x00, 0x38, 0x04, 0x02, 0x04, 0x38, 0x00 },
			{ 0x00, 0x00, 0x3c, 0x02, 0x3c, 0x02, 0x3c, 0x00 },
			{ 0x00, 0x00, 0x22, 0x14, 0x08, 0x14, 0x22, 0x00 },
			{ 0x00, 0x00, 0x30, 0x0a, 0x0a, 0x0a, 0x3c, 0x00 },
			{ 0x00, 0x00, 0x22, 0x26, 0x2a, 0x32, 0x22, 0x00 },
			{ 0x00, 0x00, 0x00, 0x00, 0x20, (byte) 0xd8, 0x04, 0x00 },
			{ 0x00, 0x00, 0x00, 0x00, (byte) 0xfe, 0x00, 0x00, 0x00 },
			{ 0x00, 0x00, 0x00, 0x04, (byte) 0xd8, 0x20, 0x00, 0x00 },
			{ 0x00, 0x00, 0x40, (byte) 0x80, (byte) 0xc0, 0x40, (byte) 0x80,
					0x00 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The display is fetched before setContentView, but its size is only read after the layout
		// and ad view are set.
		Display display = this.getWindowManager().getDefaultDisplay();
		setContentView(R.layout.game);
		adView = (AdView) findViewById(R.id.adView);
		// Keeps the screen on while this window is visible, so a timed round is not cut short by
		// the display timeout.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		myB=new MybroadcastReceiver();
		// The first track is random in 0..3 and is passed to MusicService as the "musicId" extra.
		currentBgMusicId=new Random().nextInt(4);
		bg_music_int=new Intent();
		bg_music_int.setClass(GameActivity.this,MusicService.class);
		bg_music_int.putExtra("musicId", currentBgMusicId);
		// Screen-off and user-present broadcasts drive the pause and resume in
		// MybroadcastReceiver. onDestroy unregisters this receiver.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(myB, intentFilter);
		// Runs last because the listener it installs starts and stops bg_music_int, which must
		// already be built.
		initAllView();
	}

	private void initAllView() {
		gameMode = this.getIntent().getIntExtra("gameMode", 0);
		sharedPreferences = this.getSharedPreferences("Linklink",
				MODE_PRIVATE);
		countGameOver = sharedPreferences.getInt("countGameOver", 0);
		needRate = sharedPreferences.getBoolean("needRate", true);
		soundOn = sharedPreferences.getBoolean("sfxOn", true);
		// Level mode reads only "level". Every other mode starts at level 0 and needs the
		// "currentString" extra, because showDiyGameOver calls length() and charAt() on it.
		if (gameMode == 0) {
			gameLevel = this.getIntent().getIntExtra("level", 0);
		} else {
			gameLevel=0;
			currentPlaying = this.getIntent().getIntExtra("currentPlaying", 1);
			// Progress returned to the caller starts at the position the caller passed in.
			tempPlaying = currentPlaying;
			currentString = this.getIntent().getStringExtra("currentString");
			tempCompelete = this.getIntent().getIntExtra("complete", 0);
		}
		game_surfaceview = (GameSurfaceView) this
				.findViewById(R.id.game_surfaceview);
		game_surfaceview
				.setOnCompleteListener(new GameSurfaceView.OnCompleteListener() {

					@Override
					public void onComplete(int cmd, int time, int tempScore) {
						switch (cmd) {
						// The win counter is committed before showGameOver, because that method
						// reads it back from preferences to decide on the rating prompt.
						// storeString receives gameLevel + 1 and subtracts one again to find the
						// level that was played.
						case CMDGAMEWIN:
							sharedPreferences.edit()
									.putInt("countGameOver", ++countGameOver)
									.commit();
							storeString(gameLevel + 1, tempScore, 0);
							showGameOver(tempScore, time, 0);
							break;
						// A loss rates 0, so the stored best rating is kept, but storeString still
						// recomputes the unlocked levels.
						case CMDGAMEOVER:
							storeString(gameLevel, tempScore, 1);
							showGameOver(tempScore, time, 1);
							break;
						// Wins in string mode count toward the rating prompt but store no ratings.
						case CMDGAMEWINDIY:
							sharedPreferences.edit()
									.putInt("countGameOver", ++countGameOver)
									.commit();
							showDiyGameOver(game_surfaceview.currentPlaying, 0);
							break;
						case CMDGAMEOVERDIY:
							showDiyGameOver(game_surfaceview.currentPlaying, 1);
							break;
						case CMDUPLOADSCORE:
							break;
						case CMDPLAYBACKGROUNDMUSIC:
							 // Both music commands are ignored when the "soundOn" preference is
							 // false.
							 if (sharedPreferences.getBoolean("soundOn",
							 true)) {
							 GameActivity.this.startService(bg_music_int);
							
							 }
							break;
						case CMDSTOPBACKGROUNDMUSIC:
							 if (sharedPreferences.getBoolean("soundOn",
							 true)) {
								 GameActivity.this.stopService(bg_music_int);
			           	}
							break;
						case CMDINITGAMEERROR:
							// A failed game setup closes the activity without setting a result.
							GameActivity.this.finish();
							break;
						}
					}
				});
	}

	/**
	 * type 0 is a win and 1 is a loss. The dialog offers retry, next level (wins only) and back to
	 * menu.
	 */
	private void showGameOver(int score, int time, int type) {
		
		// Music stops for the dialog unless the view is paused, where it is presumably already
		// silent.
		if (sharedPreferences.getBoolean("soundOn", true)
				&& !game_surfaceview.pausing) {
			stopService(bg_music_int);
		}
		final Dialog gODialog = new Dialog(this, R.style.myDialogTheme);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View lay = inflater.inflate(R.layout.gameover_style, null);
		ImageView title = (ImageView) lay.findViewById(R.id.gameover_title);
		RatingBar ratingBar = (RatingBar) lay
				.findViewById(R.id.gameover_scoreRating);
		ImageButton reButton = (ImageButton) lay
				.findViewById(R.id.gameover_regame);
		ImageButton quButton = (ImageButton) lay.findViewById(R.id.gameover_next);
		ImageButton meButton = (ImageButton) lay
				.findViewById(R.id.gameover_menue);
		// Level 20 is the last index of timeContainerClassic, so no Next button is offered there.
		if (type != 0 || gameLevel==20) {
			quButton.setVisibility(View.GONE);
		}
		if (type == 0) {
			lay.setBackgroundResource(R.drawable.bg_gamewin);
			title.setImageResource(R.drawable.logo_gamewin);
			ratingBar.setRating(getRating(gameLevel, score, type));
		} else {
			lay.setBackgroundResource(R.drawable.bg_gameover);
			title.setImageResource(R.drawable.logo_gameover);
			ratingBar.setRating(0);
		}

		TextView sTextView = (TextView) lay.findViewById(R.id.gameover_score);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/HotCoffeeFont.otf");
		sTextView.setTypeface(typeface);
		sTextView.setTextColor(Color.RED);
		sTextView.setText(" " + score);
		TextView sTime = (TextView) lay.findViewById(R.id.gameover_time);
		sTime.setTypeface(typeface);
		sTime.setTextColor(Color.RED);
		// Integer division: a time of 1234 shows as 123.
		sTime.setText(" " + time / 10);
		// Retry picks a track different from the current one. For example, if the current id is 2,
		// draws of 2 are repeated until 0, 1 or 3 comes up. The round then restarts at the same
		// gameLevel.
		reButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sharedPreferences.getBoolean("soundOn", true)
						&& !game_surfaceview.pausing) {
					Random random = new Random();
					int nextMusicId = random.nextInt(4);
					while (nextMusicId == currentBgMusicId) {
						nextMusicId = random.nextInt(4);
					}
					currentBgMusicId=nextMusicId;
					bg_music_int.putExtra("musicId", currentBgMusicId);
					GameActivity.this.startService(bg_music_int);
				}
				game_surfaceview.regame();
				gODialog.dismiss();
				adView.loadAd(new AdRequest());
			}
		});

		quButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// gameLevel is advanced first and rolled back if the star gate below refuses
				// entry.
				gameLevel++;
				// Sums every stored rating, including levels not yet unlocked. This default
				// applies only when storeString has never saved "ratings".
				String ratingString = sharedPreferences.getString("ratings",
						"1/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/");
				String[] ratings = ratingString.split("/");
				System.out.println("ratings " + ratingString);
				int sum = 0;
				for (int i = 0; i < ratings.length; i++) {
					sum += Integer.parseInt(ratings[i]);
				}
				System.out.println("sum " + sum);
				// Integer division sets the gates: level 19 needs a star total of at least 38 and
				// level 20 at least 60. For example, a total of 37 gives 37 / 19 = 1, which is
				// less than 2, so the player stays on level 18.
				if (gameLevel == 19 && sum / 19 < 2) {
					gameLevel--;
					Toast.makeText(GameActivity.this,
							"Your average stars is less than two,need more stars", Toast.LENGTH_SHORT)
							.show();
				}else if(gameLevel==20&&sum/20<3){
					gameLevel--;
					Toast.makeText(GameActivity.this,
							"Your average stars is less than three,need more stars", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (sharedPreferences.getBoolean("soundOn", true)
							&& !game_surfaceview.pausing) {
						Random random = new Random();
						int nextMusicId = random.nextInt(4);
						while (nextMusicId == currentBgMusicId) {
							nextMusicId = random.nextInt(4);
						}
						currentBgMusicId=nextMusicId;
						bg_music_int.putExtra("musicId", currentBgMusicId);
						GameActivity.this.startService(bg_music_int);
					}
					// regame runs after gameLevel already holds the next level.
					game_surfaceview.regame();
					gODialog.dismiss();
					adView.loadAd(new AdRequest());
				}
			}
		});

		// Returns to the caller with an empty RESULT_OK intent. Level progress is already in
		// preferences through storeString.
		meButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gODialog.dismiss();
				Intent intent = new Intent();
				GameActivity.this.setResult(RESULT_OK, intent);
				GameActivity.this.finish();
			}
		});

		gODialog.setContentView(lay);
		// Back closes the activity. Returning false leaves the key unconsumed, so the dialog's own
		// handling still runs.
		gODialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					Intent intent = new Intent();
					GameActivity.this.setResult(RESULT_OK, intent);
					GameActivity.this.finish();
				}
				return false;
			}
		});
		// Unlike the menu button, cancelling also returns the view's currentPlaying.
		gODialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("currentPlaying",
						game_surfaceview.currentPlaying);
				GameActivity.this.setResult(RESULT_OK, intent);
				GameActivity.this.finish();
			}
		});
		gODialog.show();

		// The prompt is stacked over the result dialog once there are 3 or more wins, unless the
		// player has already rated or chose "later".
		if (sharedPreferences.getInt("countGameOver", countGameOver) >= 3
				&& sharedPreferences.getBoolean("needRate", true)
				&& !sharedPreferences.getBoolean("notRateInThisTime", false)) {
			showRate();
		}
	}

	/**
	 * cPlaying is the view's 1-based index of the character just played, and type 0 is a win.
	 * Unlike showGameOver, this method stores no ratings.
	 */
	private void showDiyGameOver(int cPlaying, int type) {

		if (sharedPreferences.getBoolean("soundOn", true)
				&& !game_surfaceview.pausing) {
			stopService(bg_music_int);	
		}
		final Dialog gODialog = new Dialog(this, R.style.myDialogTheme);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View lay = inflater.inflate(R.layout.diy_gameover_style, null);
		// Progress moves only when tempPlaying is at most one past currentPlaying, and tempPlaying
		// never passes the string length. For example, with "CAT", currentPlaying 2 and
		// tempPlaying 2, tempPlaying becomes 3 and tempCompelete 2. Replaying character 1 while
		// tempPlaying is 3 changes nothing.
		if (type == 0 && (tempPlaying - currentPlaying <= 1)) {
			if (currentPlaying < currentString.length()) {
				tempPlaying = currentPlaying + 1;
			}
			tempCompelete = currentPlaying;
		}
		ImageView title = (ImageView) lay.findViewById(R.id.gameover_diy_title);
		ImageButton reButton = (ImageButton) lay
				.findViewById(R.id.diygameover_regame);
		ImageButton quButton = (ImageButton) lay.findViewById(R.id.diygameover_next);
		ImageButton meButton = (ImageButton) lay
				.findViewById(R.id.diygameover_menue);
		TextView sTextView = (TextView) lay
				.findViewById(R.id.diygameover_details);
		if (type == 0) {
			title.setImageResource(R.drawable.logo_gamewin);
			lay.setBackgroundResource(R.drawable.bg_gamewin);
			// Finishing the last character shows the whole string. Otherwise setText colours the
			// completed prefix.
			if (currentPlaying == currentString.length()) {
				sTextView.setText(Html.fromHtml("You have completed string '"
						+ "<font color=red>" + currentString + "</font>'"));
			} else {
				String tempString = "You have compeleted '"
						+ String.valueOf(currentString.charAt(cPlaying - 1))
						+ "' of " + currentString;
				// indexa is the first character of currentString inside the message, and indexb is
				// indexa plus currentPlaying. For example, with "CAT" and currentPlaying 2, the
				// range covers "CA".
				int indexa = tempString.indexOf(" of ") + 4;
				int indexb = indexa + currentPlaying;
				setText(sTextView, indexa, indexb, tempString);
			}
		} else {
			title.setImageResource(R.drawable.logo_gameover);
			lay.setBackgroundResource(R.drawable.bg_gameover);
			// A loss names the missed character and hides Next, so only retry and menu remain.
			sTextView
					.setText(Html.fromHtml("You didn't compelet '"
							+ "<font color=red>"
							+ currentString.charAt(cPlaying - 1)
							+ "</font>'" + " of "
							+ "<font color=yellow>"
							+ currentString
							+ "</font>"
							+ " in time.Please try again"));
			quButton.setVisibility(View.GONE);
		}

		reButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sharedPreferences.getBoolean("soundOn", true)
						&& !game_surfaceview.pausing) {
					Random random = new Random();
					int nextMusicId = random.nextInt(4);
					while (nextMusicId == currentBgMusicId) {
						nextMusicId = random.nextInt(4);
					}
					currentBgMusicId=nextMusicId;
					bg_music_int.putExtra("musicId", currentBgMusicId);
					GameActivity.this.startService(bg_music_int);
				}
				// Retry goes back to the character the view just played before restarting.
				currentPlaying = cPlaying;
				game_surfaceview.regame();
				gODialog.dismiss();
				adView.loadAd(new AdRequest());
			}
		});

		// Next is hidden on the last character, so the click handler below is reached only on
		// earlier ones.
		if (currentPlaying == currentString.length()) {
			quButton.setVisibility(View.GONE);
		}
		quButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the next character, skipping spaces. For "A B" from 1 it passes the
				// space at 2 and lands on 3. If only spaces remain, a toast is shown and the
				// dialog stays open.
				currentPlaying++;
				while (currentPlaying <= currentString.length()
						&& currentString.charAt(currentPlaying - 1) == ' ') {
					currentPlaying++;
				}
				if (currentPlaying > currentString.length()) {
					Toast.makeText(GameActivity.this,
							"LastLetter", Toast.LENGTH_SHORT).show();
				} else {
					if (sharedPreferences.getBoolean("soundOn", true)
							&& !game_surfaceview.pausing) {
						Random random = new Random();
						int nextMusicId = random.nextInt(4);
						while (nextMusicId == currentBgMusicId) {
							nextMusicId = random.nextInt(4);
						}
						currentBgMusicId=nextMusicId;
						bg_music_int.putExtra("musicId", currentBgMusicId);
						GameActivity.this.startService(bg_music_int);
					}
					game_surfaceview.regame();
					gODialog.dismiss();
					adView.loadAd(new AdRequest());
				}

			}
		});

		// The menu, Back and cancel paths all return tempPlaying and tempCompelete, not the
		// position just played.
		meButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gODialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("currentPlaying", tempPlaying);
				intent.putExtra("complete", tempCompelete);
				GameActivity.this.setResult(RESULT_OK, intent);
				GameActivity.this.finish();
			}
		});

		gODialog.setContentView(lay);
		gODialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					System.out.println("keyback");
					dialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("currentPlaying", tempPlaying);
					intent.putExtra("complete", tempCompelete);
					GameActivity.this.setResult(RESULT_OK, intent);
					GameActivity.this.finish();
				}
				return false;
			}
		});
		gODialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				System.out.println("cancel");
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("currentPlaying", tempPlaying);
				intent.putExtra("complete", tempCompelete);
				GameActivity.this.setResult(RESULT_OK, intent);
				GameActivity.this.finish();
			}
		});
		gODialog.show();
		if (sharedPreferences.getInt("countGameOver", countGameOver) >= 3
				&& sharedPreferences.getBoolean("needRate", true)
				&& !sharedPreferences.getBoolean("notRateInThisTime", false)) {
			showRate();
		}
	}

	/**
	 * Applies four spans to tempString: blue before stringStart, green over the completed prefix
	 * [stringStart, currentEnd), a yellow background on its last character, and grey after it.
	 * currentEnd must be at least 1 and at most the text length, or setSpan throws.
	 */
	private TextView setText(TextView t, int stringStart, int currentEnd,
			String tempString) {
		SpannableStringBuilder builder = new SpannableStringBuilder(tempString);
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
		ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.GREEN);
		ForegroundColorSpan greySpan = new ForegroundColorSpan(Color.GRAY);
		BackgroundColorSpan yellowSpan = new BackgroundColorSpan(Color.YELLOW);
		builder.setSpan(blueSpan, 0, stringStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(greenSpan, stringStart, currentEnd,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(yellowSpan, currentEnd - 1, currentEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(greySpan, currentEnd, tempString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		t.setText(builder);

		return t;
	}

	@Override
	protected void onDestroy() {
		// Releases the view's game resources and detaches its listener before unregistering the
		// receiver that onCreate registered.
		game_surfaceview.releaseGameResource();
		game_surfaceview.removeListener();
		this.unregisterReceiver(myB);
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pauses the game the same way the screen-off broadcast does.
		game_surfaceview.stopGame=true;
		game_surfaceview.isInterrupt=true;
		if (sharedPreferences
				.getBoolean("soundOn", true)) {
				// A fresh intent naming MusicService stops the same service as bg_music_int,
				// because stopService matches on the component.
				stopService(new Intent(this,
						MusicService.class));
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In level mode Back records a quit with type -1. That rates 0 but still recomputes
			// unlocks. The result is set before super.onKeyDown lets the activity finish.
			if (gameMode != 1) {
				storeString(gameLevel, 0, -1);
				Intent intent = new Intent();
				GameActivity.this.setResult(RESULT_OK, intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra("currentPlaying", tempPlaying);
				intent.putExtra("complete", tempCompelete);
				GameActivity.this.setResult(RESULT_OK, intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves the best rating per level and recomputes which levels are unlocked. A win arrives with
	 * level = gameLevel + 1, so tempLevel is the level just played and levelThrough[level] is the
	 * next one. A loss (type 1) or a quit (type -1) keeps level as is and rates 0.
	 */
	private void storeString(int level, int score, int type) {
		// 21 slots, one per level. Each holds the best star count, 0..3.
		String[] ratings = sharedPreferences.getString("ratings",
				"0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/0/").split("/");
		int tempLevel;
		if (type == 0) {
			// For a win on level 4, level arrives as 5, the rating goes to slot 4, and
			// levelThrough[5] is unlocked below.
			tempLevel = level - 1;
		} else {
			tempLevel = level;
		}
		int rating = getRating(tempLevel, score, type);
		StringBuffer sb2 = new StringBuffer();

		// Ratings only ever rise. A worse replay, or any loss, leaves the stored best in place.
		if (Integer.parseInt(ratings[tempLevel]) < rating) {
			ratings[tempLevel] = rating + "";
		}
		for (int i = 0; i < ratings.length; i++) {
			sb2.append(ratings[i]).append("/");
		}
		
		System.out.println("sb2" + sb2.toString());
		String[] levelThrough = sharedPreferences.getString("levelThrough",
				"1/0/0/0/0/0/0/0/0/1/0/0/0/0/0/0/0/0/0/0/0/").split("/");
		int sum = 0;
		for (int i = 0; i < ratings.length; i++) {
			sum += Integer.parseInt(ratings[i]);
		}
		System.out.println(sum + ",sum");

		// Indexes up to 17 unlock directly by position. Indexes 18 to 20 are unlocked only by the
		// star conditions that follow.
		if (level <= 17 && levelThrough[level].equals("0")) {
			levelThrough[level] = "1";
		}

		// The else-if chain unlocks at most one of 18, 19 and 20 per call, and it tries the
		// hardest first. Earlier unlocks persist because levelThrough is read back from
		// preferences.
		if (getleveln(ratings, 1) && Integer.parseInt(ratings[19]) > 0) {
			levelThrough[20] = "1";
		} else if (getleveln(ratings, 0) && Integer.parseInt(ratings[18]) > 0) {
			levelThrough[19] = "1";
		} else if (Integer.parseInt(ratings[8]) > 0 && Integer.parseInt(ratings[17]) > 0) {
			levelThrough[18] = "1";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < levelThrough.length; i++) {

			sb.append(levelThrough[i]).append("/");
		}
		System.out.println(sb.toString());
		// Both strings keep their trailing slash, which split("/") drops when they are read back.
		sharedPreferences.edit()
				.putString("levelThrough", sb.toString()).commit();
		sharedPreferences.edit().putString("ratings", sb2.toString()).commit();
	}

	/**
	 * True only when every one of ratings[0..17] reaches the minimum: 2 stars for flag 0,
	 * otherwise 3. For example, all 3s except a 2 at index 5 passes flag 0 but fails flag 1.
	 */
	private boolean getleveln(String[] ratings, int flag) {
		int minimum = (flag == 0) ? 2 : 3;
		for (int i = 0; i < 18; i++) {
			if (Integer.parseInt(ratings[i]) < minimum) {

				return false;
			}
		}
		return true;
	}

	private int getRating(int tempLevel, int score, int type) {
		// The thresholds use the table entry for gameLevel, while tempLevel only selects the
		// larger base for slot 18. For gameLevel 0 (entry 1800), a = 1520 + 900 = 2420 and b =
		// 1120 + 540 = 1660.
		int a = (int) (1520 + timeContainerClassic[gameLevel] * 0.5);
		int b = (int) (1120 + timeContainerClassic[gameLevel] * 0.3);

		// For entry 3000 this gives a = 3040 + 1500 = 4540 and b = 2240 + 900 = 3140.
		if (tempLevel == 18) {
			a = (int) (3040 + timeContainerClassic[gameLevel] * 0.5);
			b = (int) (2240 + timeContainerClassic[gameLevel] * 0.3);
		}
		System.out.println("a " + a + ",b " + b + ",score " + score);
		int rating = 0;
		// The comparisons are strict: on a win, a score of exactly 2420 against a = 2420 earns 2
		// stars. Any type other than 0 earns 0.
		if (score > a && type == 0) {
			rating = 3;
		} else if (score > b && type == 0) {
			rating = 2;
		} else if (type == 0) {
			rating = 1;
		}
		return rating;
	}

	@Override
	protected void onResume() {
		if (soundOn) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The cast to float before dividing yields a fraction from 0 to 1. For example, a
			// stream volume of 7 with a maximum of 15 gives about 0.47.
			game_surfaceview.volume = (float) am
					.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		// Music restarts with the current track unless the view is paused.
		if (sharedPreferences.getBoolean("soundOn", true)
				&& !game_surfaceview.pausing) {
			this.startService(bg_music_int);
		}
		adView.loadAd(new AdRequest());
		super.onResume();
	}

	// rate other times
	private void showRate() {
		// Rate records needRate false and opens the store details page for this package. "Later"
		// and cancel both set notRateInThisTime, which suppresses the prompt.
		final Dialog gODialog = new Dialog(this, R.style.myDialogTheme);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View lay = inflater.inflate(R.layout.rateingame, null);
		gODialog.setContentView(lay);
		ImageButton rate = (ImageButton) lay.findViewById(R.id.rateingame_rate);
		ImageButton ratelater = (ImageButton) lay
				.findViewById(R.id.rateingame_later);

		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharedPreferences.edit().putBoolean("needRate", false).commit();
				gODialog.dismiss();
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		ratelater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharedPreferences.edit().putBoolean("notRateInThisTime", true)
						.commit();
				gODialog.dismiss();
			}
		});

		gODialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sharedPreferences.edit().putBoolean("notRateInThisTime", true)
						.commit();
			}
		});

		gODialog.show();
	}
	
	  /**
	   * Inner class that pauses the game when the screen turns off and resumes it when the user
	   * unlocks. Both branches do nothing while game_surfaceview is null.
	   */
	  class MybroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
 			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)&& game_surfaceview!=null) {
				// pause the game while the screen is off
				game_surfaceview.stopGame = true;
				game_surfaceview.isInterrupt = true;
			}
 			if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)&& game_surfaceview!=null){

				// Resumes only a game that is stopped, so unlocking does not restart a running
				// one.
				if(game_surfaceview.stopGame){
					game_surfaceview.backToGameAfterPowerOff();
				}
			
 			}
		}
		  
	  }

}
