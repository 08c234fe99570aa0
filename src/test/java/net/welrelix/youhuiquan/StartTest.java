/*
 * Launches the app through AppStart and checks the text summary it returns: the coupon tab is
 * checked and both grids show every tile with its image.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainScreenWithBothGrids() {
		String shown = AppStart.run();
		assertTrue(shown, shown.contains("checked tab: 优惠券"));
		assertTrue(shown, shown.contains("show grid: 3 tiles, 3 with their image"));
		assertTrue(shown, shown.contains("print grid: 2 tiles, 2 with their image"));
	}
}
