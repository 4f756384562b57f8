/*
 * Robolectric tests for the menu activity's quit dialog and the promotion it shows. Before each
 * test, an HttpServer on the loopback address serves files under stubs/popserver by request path
 * alone. startVia points the JVM's HTTP proxy at that server, so the activity's own promotion
 * fetch is answered locally; it then waits for myTask and drains the main looper so the results
 * reach the UI. fetch drives a PopularizeTask directly with an info URL and an icon URL. The own
 * flag and the proxy properties are shared state that stop and the tests reset.
 */
package com.obrinix.MissKorealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.obrinix.gamepop.PopularizeTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuitAndPromotionTest {
	HttpServer server;
	String base;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	volatile boolean own;

	/** Serves stubs/popserver/ on 127.0.0.1 by the request's path, as the promotion server. */
	@Before
	public void serve() throws Exception {
		Path root = Paths.get("stubs/popserver");
		// Port 0 lets the system pick a free port, which is read back when base and the proxy port
		// are built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The leading slash is dropped so the path resolves under root; a path that normalizes
			// outside root fails the startsWith check and is answered 404.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			// When own is set, every info.xml request gets an info naming this app's own id, even
			// if no such file exists.
			if (own && file.endsWith("info.xml")) {
				body = "<info><title>Us</title><id>com.obrinix.MissKorealink</id><more>-</more></info>".getBytes("UTF-8");
			}
			// A length of -1 tells HttpServer there is no body, which is what the 404 case sends.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gamepopularize/JewelsAttack/";
	}

	@After
	public void stop() {
		server.stop(0);
		// Cleared so that a later test's fetch is not sent to this stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Launches the menu with its own fetch sent through a proxy on 127.0.0.1 at the port. */
	static LinklinkMenue startVia(int port) throws Exception {
		// The server ignores the host, so any URL the activity fetches through this proxy is
		// served from the stub tree by its path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		// Waits up to 10 s for the background task; the idle then runs whatever it posted to the
		// main thread.
		activity.myTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	PopularizeTask fetch(String info, String icon) throws Exception {
		PopularizeTask task = new PopularizeTask();
		// The task takes one list holding the info URL first and the icon URL second.
		task.execute(new ArrayList<String>(Arrays.asList(info, icon)));
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	static Dialog quitDialog(LinklinkMenue activity) {
		// Each call returns the latest shown dialog after MenusTest.back, so a dialog dismissed
		// earlier is not reused.
		MenusTest.back(activity);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void quitDialogSharesPromotesQuitsAndCancels() {
		// No proxy is set and myTask is never awaited, so the dialog is expected to show the
		// defaults.
		LinklinkMenue activity = Robolectric.buildActivity(LinklinkMenue.class).setup().get();
		quitDialog(activity).findViewById(R.id.btn_quit_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.obrinix.MissKorealink"));

		// The default promotion uses the defaulticon resource; clicking it opens the market at
		// pop_def_id and dismisses the dialog.
		Dialog dialog = quitDialog(activity);
		assertEquals(R.drawable.defaulticon, shadowOf(((ImageView) dialog.findViewById(R.id.popimg)).getDrawable()).getCreatedFromResId());
		dialog.findViewById(R.id.popimg).performClick();
		assertEquals("market://details?id=" + activity.getString(R.string.pop_def_id),
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// "No" only dismisses the dialog, and "yes" finishes the activity.
		dialog = quitDialog(activity);
		dialog.findViewById(R.id.btn_quit_no).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		quitDialog(activity).findViewById(R.id.btn_quit_yes).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startFetchesThePromotionShownInTheQuitDialog() throws Exception {
		// The stub info gives the id com.example.tiletwins and a 250-pixel-wide icon.
		LinklinkMenue activity = startVia(server.getAddress().getPort());
		assertEquals("com.example.tiletwins", activity.myTask.getTaskId());
		Dialog dialog = quitDialog(activity);
		ImageView pop = (ImageView) dialog.findViewById(R.id.popimg);
		// assertSame shows the dialog displays the very bitmap the task fetched, not a copy.
		assertSame(activity.myTask.getTaskBitmap(), ((BitmapDrawable) pop.getDrawable()).getBitmap());
		assertEquals(250, activity.myTask.getTaskBitmap().getWidth());
		pop.performClick();
		assertEquals("market://details?id=com.example.tiletwins", shadowOf(activity).getNextStartedActivity().getDataString());

		// A promotion whose id is the app's own is not shown; the dialog falls back to the default
		// icon.
		own = true;
		pop = (ImageView) quitDialog(startVia(server.getAddress().getPort())).findViewById(R.id.popimg);
		assertEquals(R.drawable.defaulticon, shadowOf(pop.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedFetchLeavesTheDefaults() throws Exception {
		// There are three failures, each leaving a result of 0: the info is missing (404), the
		// info is PNG bytes rather than XML, and the icon is missing.
		assertEquals(0, fetch(base + "missing.xml", base + "icon.png").getResult());
		assertEquals(0, fetch(base + "icon.png", base + "icon.png").getResult());
		assertEquals(0, fetch(base + "info.xml", base + "missing.png").getResult());
		// Binding and then closing yields a port nothing listens on, so the proxied fetch fails
		// and the default id is used.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		LinklinkMenue activity = startVia(gone.getLocalPort());
		assertEquals(0, activity.myTask.getResult());
		quitDialog(activity).findViewById(R.id.popimg).performClick();
		assertEquals("market://details?id=" + activity.getString(R.string.pop_def_id),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
