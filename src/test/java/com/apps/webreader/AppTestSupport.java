/*
 * Test helpers that point the app at a local site, clear shared state between tests, and drive
 * Robolectric's paused main looper so posted work runs only when a test asks. Tests call reset()
 * before building activities, start or fake a site through the webreader.site property, and then
 * click rows and dialog buttons, idling after each click.
 */
package com.apps.webreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.apps.webreader.datastore.StoryCache;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubsite.StorySite;

/**
 * Drives the app as a user would: list clicks, dialog buttons, and the main looper. The story
 * cache is a process-wide singleton, so each test starts it afresh.
 */
public class AppTestSupport {
	public static void reset() throws Exception {
		// Clears the private static singleton by reflection, so the next StoryCache use builds a
		// new one instead of keeping the last test's stories.
		Field field = StoryCache.class.getDeclaredField("_storyCache");
		field.setAccessible(true);
		field.set(null, null);
		StoryCache.setCurrentAuthor(null);
		// Runs AsyncTask background work inline on the calling thread; results posted to the main
		// looper still need idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the stand-in site on data and points the app's NetworkUtil at it. */
	public static StorySite startSite(File data) throws Exception {
		StorySite site = new StorySite(data);
		// start() returns the base URL that doHttpPost puts in place of each request's scheme and
		// host.
		System.setProperty("webreader.site", site.start());
		return site;
	}

	/**
	 * Points the app at a site that takes connections and never answers: a fetch waits until the
	 * socket is closed, then fails.
	 */
	public static ServerSocket silentSite() throws IOException {
		// Port 0 picks any free port. The backlog of 50 lets connections queue even though nothing
		// ever calls accept.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("webreader.site", "http://127.0.0.1:" + socket.getLocalPort());
		return socket;
	}

	public static void stopSite(StorySite site) {
		// Cleared first, so later tests reach their URLs unchanged. A null site is allowed for
		// tests that never started one.
		System.clearProperty("webreader.site");
		if (site != null)
			site.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The activities fetch on a Thread and post back with runOnUiThread: idles the main looper
	 * until done holds, for 10 seconds at most.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 20 ms sleep make the 10 second limit. The check runs before the first
		// idle, so a condition that already holds returns at once.
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
			idle();
		}
		fail("timed out");
	}

	public static void clickItem(ListView list, int position) {
		// Builds a row view for the position and passes the position as the row id too. Idling
		// then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	public static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String latestMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	public static void clickDialogButton(int which) {
		// Idles after the click so the button's listener effects, such as a new dialog or
		// activity, are in place before the test checks.
		latestDialog().getButton(which).performClick();
		idle();
	}

	public static void confirm() {
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}
}
