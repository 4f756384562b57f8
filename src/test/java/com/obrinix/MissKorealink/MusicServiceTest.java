/*
 * Checks that MusicService opens the track chosen by musicId, plays it on a loop, reuses the
 * player when the same id is sent again, and releases the player when the track changes or the
 * service is destroyed. The media info provider records every data source that a player opens, so
 * the track the service picked can be compared with reference opens made first. player reads the
 * service's private player field by reflection.
 */
package com.obrinix.MissKorealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	@Test
	public void playsTheChosenTrackLoopingSwitchesAndReleasesOnStop() throws Exception {
		List<DataSource> opened = new ArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			opened.add(ds);
			// Gives each source a 500 ms duration and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		// These reference opens record bg_music2 and bg_music4 at indexes 0 and 1, so the
		// service's later opens can be matched against them.
		MediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.bg_music2).release();
		MediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.bg_music4).release();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class).putExtra("musicId", 1);
		ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 0);
		// musicId 1 opens bg_music2: the service's open at index 2 equals the reference at index
		// 0.
		assertEquals(opened.get(0), opened.get(2));
		MediaPlayer first = player(controller.get());
		assertTrue(first.isPlaying());
		assertTrue(first.isLooping());
		controller.withIntent(new Intent(intent).putExtra("musicId", 1)).startCommand(0, 1);
		assertSame(first, player(controller.get()));
		// Sending the same id again opens nothing new and keeps the same player.
		assertEquals(3, opened.size());

		controller.withIntent(new Intent(intent).putExtra("musicId", 3)).startCommand(0, 2);
		// musicId 3 opens bg_music4 (index 3 equals index 1), and the old player reaches END,
		// meaning it was released.
		assertEquals(opened.get(1), opened.get(3));
		assertNotEquals(opened.get(0), opened.get(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = player(controller.get());
		assertTrue(second.isPlaying() && second.isLooping());
		controller.destroy();
		// Destroying the service releases the current player too.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	static MediaPlayer player(MusicService service) throws Exception {
		Field f = MusicService.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(service);
	}
}
