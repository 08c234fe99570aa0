/*
 * Tests the settings tab's five rows and AppConfig's typed storage. The rows are e-mail binding,
 * cache size and clearing, a row whose click opens nothing, the update check and feedback. Each
 * test opens the tab through settingsTab, which waits until all five rows are laid out with their
 * text filled in. click then goes through the list's item-click path by row index. Results are
 * read from row text, the latest dialog or toast, stored strings via DataUtil, or the stub files
 * the services write.
 */
package net.welrelix.youhuiquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.imageutil.LoadImage;
import net.welrelix.youhuiquan.toolbox.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 13, the settings tab, and job 15, AppConfig. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by openSettings or directly by a test; list is looked up again on every poll.
	 */
	private MainActivity main;
	private ListView list;

	/** Launcher, then the settings tab, until its five rows show the e-mail and the cache size. */
	private void openSettings() {
		main = AppStart.launch();
		settingsTab();
	}

	private void settingsTab() {
		MainActivity.rbConfig.setChecked(true);
		assertTrue("settings rows", AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				// The list is looked up inside the check because it may not exist until the tab is
				// built; ready means 5 rows, a non-empty e-mail label and a size label ending in
				// M）.
				list = (ListView) main.findViewById(R.id.listView_config);
				return list != null && list.getChildCount() == 5 && text(0, R.id.textView_mark).length() > 0
						&& text(1, R.id.textView_main).endsWith("M）");
			}
		}, 10000));
	}

	private String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private void click(int row) {
		// The row index serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private void waitForToast(final String text) {
		// The wait itself is not asserted; the comparison after it puts the last toast into the
		// failure message on timeout.
		AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void waitForEmail(final String email) {
		assertTrue(email, AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return email.equals(DataUtil.getString(main, "email"));
			}
		}, 10000));
	}

	@Test
	public void emailRowBindsACheckedAddressAndBlankUnbinds() {
		openSettings();
		assertEquals("尚未绑定邮箱", text(0, R.id.textView_mark));
		click(0);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText et = (EditText) d.findViewById(R.id.editText_email);
		Button ok = (Button) d.findViewById(R.id.button_ok);
		// me@example keeps OK disabled, while a padded valid address is accepted and saved
		// trimmed.
		et.setText("me@example");
		assertFalse(ok.isEnabled());
		et.setText(" me@example.com ");
		ok.performClick();
		assertFalse(d.isShowing());
		assertEquals("me@example.com", text(0, R.id.textView_mark));
		waitForEmail("me@example.com"); // where SendEmailActivity reads it

		click(0);
		d = ShadowDialog.getLatestDialog();
		et = (EditText) d.findViewById(R.id.editText_email);
		// Reopening prefills the bound address; a blank entry unbinds it and stores an empty
		// string.
		assertEquals("me@example.com", et.getText().toString());
		et.setText(" ");
		d.findViewById(R.id.button_ok).performClick();
		waitForEmail("");
	}

	@Test
	public void cacheRowShowsTheSizeAndClearsAfterAskingAboutRowDoesNothing() throws Exception {
		main = AppStart.launch();
		File image = new File(LoadImage.path, "big.jpg");
		image.getParentFile().mkdirs();
		RandomAccessFile f = new RandomAccessFile(image, "rw");
		// 1536 × 1024 bytes is 1536 / 1024 = 1.50 M, shown with two decimals.
		f.setLength(1536 * 1024);
		f.close();
		settingsTab();
		assertEquals("清除缓存（1.50M）", text(1, R.id.textView_main));

		Dialog before = ShadowDialog.getLatestDialog();
		// Row 3 opens neither a dialog nor a screen.
		click(3);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Clearing asks first; after confirming, the label reads 0.00 M and the file is deleted.
		click(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return text(1, R.id.textView_main).equals("清除缓存（0.00M）");
			}
		}, 10000));
		assertFalse(image.exists());
	}

	@Test
	public void updateRowReportsWifiNewerNewestAndFailure() {
		openSettings();
		// Without Wi-Fi the check stops at a toast.
		click(2);
		waitForToast("没有wifi连接， 只在wifi下更新");

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi connected, the check finds a newer version and shows a dialog titled with it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(2);
		assertTrue(AppStart.waitFor(new AppStart.Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		}, 10000));
		assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// With the installed versionCode raised to 2, the same check reports that the app is
		// already up to date.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		click(2);
		waitForToast("已经是最新版本");

		// Without package info the version cannot be read, which surfaces as the timeout toast.
		shadowOf(main.getPackageManager()).removePackage(main.getPackageName()); // the check fails
		click(2);
		waitForToast("连接超时");
	}

	@Test
	public void feedbackRowSendsTheTextToTheService() throws Exception {
		openSettings();
		click(4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String text = "反馈 " + System.nanoTime();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("反馈已发送，谢谢");
		String kept = new String(Files.readAllBytes(Paths.get("target/stubs/feedback.txt")), StandardCharsets.UTF_8);
		// The stub keeps the package name and the text on separate lines.
		assertTrue(kept.contains("net.welrelix.youhuiquan\n" + text + "\n"));
	}

	@Test
	public void appConfigSetsAndGetsTypedValuesAndTheVersionName() {
		Context context = RuntimeEnvironment.getApplication();
		// One value of each stored type (String, Integer, Boolean, Long, Float); each reads back
		// equal and of the same boxed type.
		Object[] values = { "text", 7, true, 5L, 1.5f };
		for (int i = 0; i < values.length; i++)
			AppConfig.setConfigration(context, "key" + i, values[i]);
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], AppConfig.getConfigration(context, "key" + i));
		// A Double is not stored, so reading it back gives null.
		AppConfig.setConfigration(context, "double", 2.5);
		assertNull(AppConfig.getConfigration(context, "double"));
		assertEquals("1.0", AppConfig.getVersion(context));
	}
}
