/*
 * An abstract JUnit base for the Robolectric tests. Before each test it clears static state that
 * would otherwise carry over inside one JVM and starts a fresh AppServer, which it stops after the
 * test. startApp resolves the launcher from the manifest, builds IndexActivity, then builds the
 * Main it asked for. waitFor polls a condition while running the main looper, so results from
 * background threads reach the views.
 */
package com.valvitra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.obvelia.sipua.ui.Obvelia;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/**
 * Test base: the server stand-in per test, the app started the way Android starts it, and a wait
 * that runs the main looper while the app's threads talk to the server.
 */
public abstract class AppRun {
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		// Statics outlive a test in the same process, so they are reset before the app reads them.
		AgentList._instance = null;
		Obvelia._instance = null;
		Keys.eMoney = 0;
		Keys.OpenVideo = "";
		Keys.APK_UpdateURL = "";
		server = AppServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The launcher of the manifest, then the activity it starts: Main with the chat tab. */
	protected Main startApp() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; the cast below fails unless it is IndexActivity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		IndexActivity index = (IndexActivity) Robolectric.buildActivity(IndexActivity.class, intent).setup().get();
		Intent next = shadowOf(index).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		// Returns only once the chat tab reports its hosts loaded.
		waitFor(() -> Obvelia._instance.AgentOK);
		return main;
	}

	protected static void waitFor(BooleanSupplier done) {
		// Gives up after 15 s, failing with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the messages and toasts posted by worker threads before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A 20 ms pause between rounds lets the HTTP threads make progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
