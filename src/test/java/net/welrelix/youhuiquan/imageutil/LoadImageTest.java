/*
 * Points LoadImage.path at an empty cache folder and checks that a failed download returns null
 * and leaves no file, while a good one returns an image and stays cached.
 */
package net.welrelix.youhuiquan.imageutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadImageTest {

	@Test
	public void aFailedDownloadDoesNotStickInTheCache() {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img");
		LoadImage.path = dir.getAbsolutePath();
		assertNull(LoadImage.load("http://img.coupon-app.example/img/none.png"));
		// listFiles gives null for a missing folder, so this also expects load to have created the
		// folder even on failure.
		assertEquals(0, dir.listFiles().length);

		// a good one is kept
		assertNotNull(LoadImage.load("http://img.coupon-app.example/img/c1.png"));
		assertEquals(1, dir.listFiles().length);
	}
}
