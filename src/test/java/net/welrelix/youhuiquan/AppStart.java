/*
 * Drives the whole app inside Robolectric for the other tests. launch clears static state, builds
 * WelcomeActivity, runs the main looper until the splash starts MainActivity, and then builds that
 * activity with the started Intent. waitFor and idle alternate between running the main looper and
 * short sleeps, so work on background executors can post its results back. hold and drainDb pause
 * or flush the request pool and the single-thread database queue. tiles and openTile read and tap
 * the section grids.
 */
package net.welrelix.youhuiquan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.imageutil.LoadImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the app's host here. It builds the launcher activity, lets the
 * splash's 3 seconds pass, builds the MainActivity the splash started, and prints what the main
 * screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		System.out.println(run());
	}

	/** Launcher to main screen; returns what the main screen shows. */
	public static String run() {
		MainActivity activity = launch();
		if (activity == null)
			return "the splash opened no main screen";
		final ViewGroup show = (ViewGroup) activity.findViewById(R.id.linearLayout_show);
		final ViewGroup print = (ViewGroup) activity.findViewById(R.id.linearLayout_print);
		waitFor(new Check() {
			public boolean done() {
				int[] a = tiles(show), b = tiles(print);
				// The grids count as ready once there is at least one tile and every tile shows
				// its image, checked for up to 10 s. Example: 3 show and 2 print tiles with 5
				// images passes, while 5 tiles with 4 images keeps waiting.
				return a[0] + b[0] > 0 && a[0] + b[0] == a[1] + b[1];
			}
		}, 10000);
		StringBuilder sb = new StringBuilder("main screen\n");
		for (int id : new int[] { R.id.radioButton_coupon, R.id.radioButton_favorite, R.id.radioButton_tools, R.id.radioButton_config }) {
			RadioButton rb = (RadioButton) activity.findViewById(id);
			if (rb.isChecked())
				sb.append("checked tab: ").append(rb.getText()).append('\n');
		}
		int[] a = tiles(show), b = tiles(print);
		sb.append("show grid: ").append(a[0]).append(" tiles, ").append(a[1]).append(" with their image\n");
		sb.append("print grid: ").append(b[0]).append(" tiles, ").append(b[1]).append(" with their image\n");
		if (ShadowToast.getTextOfLatestToast() != null)
			sb.append("last message: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return sb.toString();
	}

	/**
	 * A new process starts with the app's static state unset; Robolectric keeps it from one test to
	 * the next, so each start clears it (after the database queue has run out).
	 */
	public static void freshProcess() {
		try {
			// Draining first keeps a queued database job from running after the statics it uses
			// are cleared.
			drainDb();
			for (Class<?> c : new Class<?>[] { DataCache.class, MainActivity.class, CouponFragment.class, ToolsFragment.class,
					ConfigFragment.class, DownloadService.class, LoadImage.class })
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
							&& !f.getName().equals("dbes")) {
						f.setAccessible(true);
						f.set(null, null);
					}
			DownloadService.isDownloading = false;
			DownloadService.isNotificationShown = false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the launcher activity as a new process would, lets the splash's 3 seconds pass and
	 * builds the MainActivity it started (null when it started none).
	 */
	public static MainActivity launch() {
		freshProcess();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent main = null;
		long end = System.currentTimeMillis() + 10000;
		// getNextStartedActivity hands out each started Intent once, so the loop stops at the
		// first one seen, polling every 100 ms for at most 10 s.
		while (main == null && System.currentTimeMillis() < end) {
			idle(100);
			main = shadowOf(welcome).getNextStartedActivity();
		}
		// The splash's Intent is passed on, so MainActivity gets whatever extras the splash put in
		// it.
		return main == null ? null : Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Waits until the database queue has run out. */
	public static void drainDb() {
		try {
			// An empty task on a one-thread queue finishes only after everything queued before it,
			// so get() returns once earlier jobs are done and rethrows any failure as a
			// RuntimeException.
			DataCache.getDbes().submit(new Runnable() {
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds one of the request threads (DataCache.es has 5) until the latch opens. */
	public static void hold(final CountDownLatch latch) {
		hold(DataCache.es, latch);
	}

	/** Holds one thread of the executor (the database queue has one) until the latch opens. */
	public static void hold(ExecutorService es, final CountDownLatch latch) {
		// The task occupies one pool thread until the latch opens; queueing one per thread (5 for
		// es) stalls every later request until countDown.
		es.execute(new Runnable() {
			public void run() {
				try {
					// An interrupt simply ends the hold early.
					latch.await();
				} catch (InterruptedException e) {
				}
			}
		});
	}

	/**
	 * Taps tile i of a grid (linearLayout_show or linearLayout_print) once the grid is built and
	 * returns the list screen it starts, once its coupons are loaded.
	 */
	public static Intent openTile(final MainActivity main, int grid, int i) {
		// Tiles sit three to a row: i = 4 is row 4 / 3 = 1 and image view 4 % 3 = 1, that is
		// imageView_2.
		ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(grid)).getChildAt(i / 3);
		final View tile = row.findViewById(new int[] { R.id.imageView_1, R.id.imageView_2, R.id.imageView_3 }[i % 3]);
		waitFor(new Check() {
			public boolean done() {
				// A tile has a click listener only once its section is bound, so tapping earlier
				// would do nothing.
				return tile.hasOnClickListeners();
			}
		}, 10000);
		tile.performClick();
		final Intent[] started = new Intent[1];
		waitFor(new Check() {
			public boolean done() {
				// The assignment inside the check keeps the Intent, since getNextStartedActivity
				// returns each one only once.
				return (started[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		}, 10000);
		if (started[0] == null)
			throw new AssertionError("the tile opened no list");
		return started[0];
	}

	/** Counts a grid's tiles (image views that open a section) and those showing their image. */
	public static int[] tiles(View v) {
		int[] count = new int[2];
		// Only image views with a click listener count as tiles, and the walk never goes below an
		// ImageView.
		if (v instanceof ImageView && v.hasOnClickListeners()) {
			count[0]++;
			if (((ImageView) v).getDrawable() != null)
				count[1]++;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				int[] c = tiles(((ViewGroup) v).getChildAt(i));
				count[0] += c[0];
				count[1] += c[1];
			}
		}
		return count;
	}

	public interface Check {
		boolean done();
	}

	/** Runs the main looper, as the host does, until the check holds or the time is up. */
	public static boolean waitFor(Check check, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The check runs before the first idle, so a check that already holds returns at once
		// without running the looper.
		while (!check.done()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(20);
		}
		return true;
	}

	public static void idle(long millis) {
		// Idling both before and after the sleep runs the tasks queued now and those that
		// background threads posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
