/*
 * Robolectric tests for MainActivity and the push path. start() builds the activity and drives the
 * main looper until pd.isShowing() is false. The launch tests then check the OBB file, the game
 * intent and whether the activity finished. The push tests broadcast a JSON payload, read the
 * notification posted under id 110 and check the logs tagged PushManager for the feedback actions
 * reported.
 */
package com.torraren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.facebook.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String OBB = "Android/obb/com.weraku.xcitemountainbikemod/";
	Application app;

	@Before
	public void setUp() {
		// The listener list is static and outlives each test, so it is cleared here;
		// firstRunExtractsAndLaunchesGame expects exactly one listener after start.
		ListenerManager.notificationListener.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-looper tasks every 10 ms for at most 500 rounds, about five seconds,
		// and the assert below fails a run that timed out.
		for (int i = 0; i < 500 && activity.pd.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(activity.pd.isShowing());
		return activity;
	}

	@Test
	public void firstRunExtractsAndLaunchesGame() throws Exception {
		MainActivity activity = start();
		File obb = new File(Environment.getExternalStorageDirectory(), OBB + "main.1.com.weraku.xcitemountainbikemod.obb");
		assertEquals("obb data\n", new String(Files.readAllBytes(obb.toPath())));
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("com.weraku.xcitemountainbikemod/com.unity3d.player.UnityPlayerProxyActivity",
				game.getComponent().flattenToString());
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
		assertEquals(1, ListenerManager.notificationListener.size());
	}

	@Test
	public void existingObbFolderSkipsExtraction() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), OBB);
		assertTrue(dir.mkdirs());
		assertTrue(start().isFinishing());
		// The folder stays empty, which shows that nothing was extracted into an OBB folder that
		// already existed.
		assertEquals(0, dir.list().length);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unmountedStorageStillLaunchesGameWithoutCrash() throws Exception {
		Throwable[] crash = new Throwable[1];
		// Captures an exception thrown on a background thread instead of losing it, and the later
		// sleep gives such a thread time to fail before the null check.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(start().isFinishing());
		Thread.sleep(100);
		assertNull(crash[0]);
	}

	@Test
	public void missingGameLeavesActivityOpen() throws Exception {
		// Makes startActivity throw for intents that no installed activity resolves, so the game
		// launch fails and the activity must stay open.
		shadowOf(app).checkActivities(true);
		assertFalse(start().isFinishing());
	}

	Notification push(String subtype) throws Exception {
		start();
		// Drops the logs from start() so feedback() sees only what this push reports.
		ShadowLog.clear();
		app.sendBroadcast(new Intent("com.torraren.PUSH").putExtra("taskid", "t1").putExtra("messageid", "m1")
				.putExtra("payload", "{\"title\":\"Hi\",\"content\":\"News\",\"srcurl\":\"http://localhost/a\",\"subtype\":\"" + subtype + "\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when nothing was posted under id 110, which gameCenterBoxPushIsDropped
		// relies on.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110);
	}

	String feedback() {
		return ShadowLog.getLogsForTag("PushManager").toString();
	}

	@Test
	public void pushPostsNotificationAndTapOpensUrl() throws Exception {
		Notification n = push("box");
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("News", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.everyplay_button_blue, n.getSmallIcon().getResId());
		// Receiving the push must log feedback 90002 for t1 and m1 before any tap, and the tap
		// later logs 90001 from ClickReceiver.
		assertTrue(feedback().contains("t1 m1 90002"));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ClickReceiver.class.getName(), tap.getComponent().getClassName());

		// Building ClickReceiver with the saved tap intent runs its onCreate, which opens the url
		// and finishes.
		ClickReceiver click = Robolectric.buildActivity(ClickReceiver.class, tap).setup().get();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/a", view.getDataString());
		assertTrue(feedback().contains("t1 m1 90001"));
		assertTrue(click.isFinishing());
	}

	@Test
	public void gameCenterBoxPushIsDropped() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.m4399.gamecenter";
		// With this package installed, a "box" push must post no notification and report no
		// feedback at all.
		shadowOf(app.getPackageManager()).installPackage(info);
		assertNull(push("box"));
		assertEquals("[]", feedback());
	}
}
