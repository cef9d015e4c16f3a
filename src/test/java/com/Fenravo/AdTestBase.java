package com.Fenravo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.AdServer;

/**
 * Shared by the tests: the stand-in ad server at the mobile159.url address (one for the JVM, as
 * the library's Data keeps its MID there), and a visible host Activity.
 */
public abstract class AdTestBase {
	static AdServer server;
	Activity activity;

	@Before
	public void startServerAndActivity() throws Exception {
		if (server == null)
			server = new AdServer(URI.create(System.getProperty("mobile159.url")).getPort(), 1, 2,
					"banner1,banner2,list1,full1,urlbanner1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		showWindow(activity, true);
	}

	/** Robolectric's window manager never tells the window it is shown; this does, as a device's would. */
	public static void showWindow(Activity activity, boolean visible) {
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, visible));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the test's ads out of the window, which stops them. */
	@After
	public void clearWindow() {
		activity.setContentView(new android.view.View(activity));
	}

	/** Runs what the library posts to the main thread until the condition holds. */
	public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end)
				break;
			Thread.sleep(50);
		}
		assertTrue("timed out: " + what, condition.getAsBoolean());
	}

	/** Waits on the library's own threads alone: the main thread runs nothing meanwhile. */
	public static void waitOffMain(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("timed out: " + what, condition.getAsBoolean());
	}

	/** A container registered for app1, showing in the Activity, with the data ready. */
	Mobile159adContainer shownContainer() throws InterruptedException {
		Mobile159adContainer container = new Mobile159adContainer(activity, "app1");
		activity.setContentView(container);
		waitFor("data ready", 20, () -> Data.getData(activity).isDataReady());
		return container;
	}
}
