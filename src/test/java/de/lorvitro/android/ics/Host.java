/*
 * Drives Robolectric's paused main looper by hand for the app tests. startMain launches
 * MainActivity as the launcher would, and waitFor repeats idle rounds until a condition holds.
 * Each idle round also runs services the app started, which Robolectric only records.
 */
package de.lorvitro.android.ics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdetec.download.services.DownloadService;

import de.lorvitro.android.ics.activities.categories.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/**
 * The host's part that Android does and Robolectric does not: the backend replacement, started
 * services, and running the main looper until a condition holds.
 */
public final class Host {

	/**
	 * Grows by one per delivered start, so each startCommand gets a new id. It is static, so ids
	 * keep rising across tests in the same JVM.
	 */
	private static int sStartId;

	private Host() {
	}

	/** Starts the backend and MainActivity through its launcher intent; waits for the home screen. */
	public static ActivityController<MainActivity> startMain() {
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// The container is checked for null first, because it may not be inflated yet. The
		// condition then needs more than one child in it.
		waitFor(() -> controller.get().findViewById(R.id.films_container) != null
				&& ((android.view.ViewGroup) controller.get().findViewById(R.id.films_container)).getChildCount() > 1);
		return controller;
	}

	/** Runs the main looper and the started services until cond holds; fails after 60 s. */
	public static void waitFor(BooleanSupplier cond) {
		// An idle round runs before each check, so a condition that is already true returns
		// without sleeping. The 10 ms pause gives work on other threads time to post to the
		// looper.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** One round of the main looper, handing started services their intents as Android would. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Every recorded start intent is drained, and each goes to a new DownloadService instance.
		// The second idle then runs whatever those services posted.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(DownloadService.class, started).create().startCommand(0, ++sStartId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
