package com.obrinix.MissKorealink;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays one of the four background tracks in a loop. The "musicId" extra (0..3) picks
 * bg_music1..bg_music4; a new start with another id switches track.
 */
public class MusicService extends Service {
	private int[] musicContainer = {R.raw.bg_music1, R.raw.bg_music2, R.raw.bg_music3, R.raw.bg_music4};
	private MediaPlayer mPlayer;
	private int mMusicId = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int musicId = intent == null ? 0 : intent.getIntExtra("musicId", 0);
		if (mPlayer == null || musicId != mMusicId) {
			releasePlayer();
			mMusicId = musicId;
			mPlayer = MediaPlayer.create(this, musicContainer[musicId]);
			if (mPlayer != null) {
				mPlayer.setLooping(true);
			}
		}
		if (mPlayer != null && !mPlayer.isPlaying()) {
			mPlayer.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
