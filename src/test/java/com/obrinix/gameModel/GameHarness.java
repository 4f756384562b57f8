/*
 * GameHarness builds a GameActivity through Robolectric and swaps the view's private sfh for a
 * fake holder before firing surfaceCreated on the view's registered callbacks, so the game starts
 * its draw thread against a bitmap-backed canvas. It then takes the view's itemPool, which the
 * tests change only under the pool's own lock, the monitor they also hold when reading it. Touches
 * are sent straight to onTouchEvent, and await and frames let time pass and drain the main looper.
 * The reflection helpers reach private fields and methods by name.
 */
package com.obrinix.gameModel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.obrinix.MissKorealink.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for a game: a surface whose canvas draws on a 320x480 bitmap, created
 * once the activity is up, so that the game's own draw thread runs its frames.
 */
public class GameHarness {
	public final ActivityController<GameActivity> controller;
	public final GameActivity activity;
	public final GameSurfaceView view;
	public final ItemModel[][] pool;
	/**
	 * Every lockCanvas returns a new Canvas over the same 320x480 bitmap.
	 */
	final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
		final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(screen);
		}
	};

	public GameHarness(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		view = (GameSurfaceView) activity.findViewById(R.id.game_surfaceview);
		set(view, "sfh", holder);
		createSurface();
		pool = (ItemModel[][]) get(view, "itemPool");
	}

	public static GameHarness classic(int level) {
		return new GameHarness(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("level", level));
	}

	/**
	 * The DIY mode is gameMode 1 with its text, the current puzzle index and a completion count.
	 */
	public static GameHarness diy(String text, int playing, int complete) {
		return new GameHarness(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("gameMode", 1).putExtra("currentString", text)
				.putExtra("currentPlaying", playing).putExtra("complete", complete));
	}

	public void createSurface() {
		// The callbacks are those the view registered on its shadow's holder, called here with the
		// harness holder instead.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	/** Empties the board, then deals the given tiles: {row, column, species} each. */
	public void arrange(int[]... tiles) {
		synchronized (pool) {
			// Indices run from 1 to length-2: the outer ring stays empty so paths can run around
			// the board's edge.
			for (int i = 1; i < pool.length - 1; i++) {
				for (int j = 1; j < pool[i].length - 1; j++) {
					pool[i][j].setInscreen(false);
				}
			}
			for (int[] t : tiles) {
				// Each entry is {row, column, species}; inite takes the view's current level and
				// the species.
				pool[t[0]][t[1]].inite(view.level, t[2]);
			}
		}
	}

	public void tap(int row, int col) {
		// The point table gives each cell's top-left pixel, and the 2-pixel offset lands inside
		// the cell.
		Point p = GameSurfaceView.point[row][col];
		touch(p.x + 2, p.y + 2);
	}

	public void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	public boolean shown(int row, int col) {
		return pool[row][col].isInscreen();
	}

	public int tiles() {
		int n = 0;
		for (int i = 1; i < pool.length - 1; i++) {
			for (int j = 1; j < pool[i].length - 1; j++) {
				n += pool[i][j].isInscreen() ? 1 : 0;
			}
		}
		return n;
	}

	/** Runs the main looper (the game's handler messages) until the condition holds. */
	public void await(BooleanSupplier condition) {
		// Polls every 20 ms for up to 20 s, draining the main looper each time, because the draw
		// thread advances on real time.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	public void frames(int n) {
		try {
			// For example, frames(6) sleeps 650 ms and then runs any messages the thread posted.
			Thread.sleep(n * 100L + 50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the draw thread, as the screen going off does. */
	public void halt() {
		view.stopGame = true;
		// Waits for the view's th thread to end after stopGame is set.
		await(() -> !((Thread) get(view, "th")).isAlive());
	}

	public void close() {
		// stopGame is set before the lifecycle teardown so the draw thread is told to end first.
		view.stopGame = true;
		controller.pause().stop().destroy();
	}

	public int intField(String name) {
		return (Integer) get(view, name);
	}

	public static Object get(Object target, String name) {
		try {
			Field f = field(target.getClass(), name);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object target, String name, Class<?>[] types, Object... args) {
		try {
			// Only the target's own class is searched, unlike field, which also looks in
			// superclasses.
			Method m = target.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredField sees one class only, so this climbs superclasses; past Object it rethrows
	 * the last NoSuchFieldException.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}
}
