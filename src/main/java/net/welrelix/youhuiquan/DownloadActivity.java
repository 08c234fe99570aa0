/*
 * Lets the user mark sections for offline download on a grid of tiles, where a visible cover image
 * over a tile means the section is in DataCache.downloadList. Tapping a tile or the select-all
 * button updates both the covers and that set, and isAll keeps the button label in step with
 * whether every section is chosen. Pressing download checks that the set is not empty, warns when
 * Wi-Fi is not connected, shows a notice, and asks before replacing a running download. The chosen
 * ids are then saved as JSON on a background executor, after which message 0 closes this screen
 * and starts DownloadService.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Section;

public class DownloadActivity extends Activity {

	private LinearLayout llShow;
	private LinearLayout llPrint;
	private Button btnCancel;
	private Button btnSelectAll;
	private Button btnDownload;
	/**
	 * True when every section is selected; it decides what the select-all button does next and
	 * matches its label.
	 */
	private boolean isAll;
	private ImageDownloader idl;

	private Handler handler;
	private List<Section> show;
	private List<Section> print;

	/**
	 * Handles only message 0, which is sent once the selection has been saved, so DownloadService
	 * is started only after that write.
	 */
	@SuppressLint("HandlerLeak")
	class DownloadHandler extends Handler {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Intent intent = new Intent(DownloadActivity.this, DownloadService.class);
				finish();
				DownloadService.destroyActivity();
				startService(intent);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		handler = new DownloadHandler();
		show = new ArrayList<Section>();
		print = new ArrayList<Section>();
		idl = new ImageDownloader(this);
		isAll = false;
		// A fresh set on each creation, so the screen opens with nothing selected and any earlier
		// choice is dropped.
		DataCache.downloadList = new HashSet<Section>();

		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid is rebuilt on every resume, and the covers are redrawn from
		// DataCache.downloadList.
		initView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DownloadService.destroyActivity();
	}

	private void findView() {
		btnCancel = (Button) findViewById(R.id.button_cancel);
		llShow = (LinearLayout) findViewById(R.id.linearLayout_show);
		llPrint = (LinearLayout) findViewById(R.id.linearLayout_print);
		// Cancel, back and a started download all call DownloadService.destroyActivity after
		// leaving this screen.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				DownloadService.destroyActivity();
			}
		});
		btnSelectAll = (Button) findViewById(R.id.button_selectAll);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With everything selected, the set is emptied. Otherwise every section of
				// DataCache.sectionList is added, and the set ignores sections it already holds.
				if (isAll) {
					DataCache.downloadList.clear();
					btnSelectAll.setText("全选");
					selectAll(false);
					isAll = false;
				} else {
					DataCache.downloadList.addAll(DataCache.sectionList);
					btnSelectAll.setText("全不选");
					selectAll(true);
					isAll = true;
				}
			}
		});

		btnDownload = (Button) findViewById(R.id.button_download);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty selection only shows a hint; nothing is saved or started.
				if (DataCache.downloadList.size() < 1) {
					Toast.makeText(DownloadActivity.this, "您还没有选择任何要下载的内容", Toast.LENGTH_SHORT).show();
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// wifi连接 (a device without Wi-Fi has no such network info)
					NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifi != null && wifi.isConnected()) {
						showDialog();
					} else {
						// Off Wi-Fi, the user must confirm before reaching the same notice dialog
						// as on Wi-Fi; the negative button just closes this one.
						AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
						builder.setTitle("提示");
						builder.setMessage("非WIFI状态下离线下载需要消耗大量流量，建议在连接wifi时进行下载。");
						builder.setPositiveButton("我就要现在下", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showDialog();
							}
						});
						builder.setNegativeButton("那以后再下吧", null);
						builder.show();
					}
				}
			}
		});

	}

	/**
	 * Shows or hides every cover in both grids. count runs over all slots, empty ones too, so it
	 * matches the list index: with 4 show sections there are 2 rows and 6 slots, and slots 4 and 5
	 * are skipped.
	 */
	private void selectAll(boolean isSelect) {
		int count = 0;
		for (int i = 0; i < llShow.getChildCount(); i++) {
			View child = llShow.getChildAt(i);
			ImageView[] ivConvers = { (ImageView) child.findViewById(R.id.imageView_conver1), (ImageView) child.findViewById(R.id.imageView_conver2),
					(ImageView) child.findViewById(R.id.imageView_conver3) };
			for (int j = 0; j < ivConvers.length; j++) {
				if (count < show.size()) {
					if (isSelect) {
						ivConvers[j].setVisibility(View.VISIBLE);
					} else {
						ivConvers[j].setVisibility(View.INVISIBLE);
					}
				}
				count++;
			}
		}

		count = 0;
		for (int i = 0; i < llPrint.getChildCount(); i++) {
			View child = llPrint.getChildAt(i);
			ImageView[] ivConvers = { (ImageView) child.findViewById(R.id.imageView_conver1), (ImageView) child.findViewById(R.id.imageView_conver2),
					(ImageView) child.findViewById(R.id.imageView_conver3) };
			for (int j = 0; j < ivConvers.length; j++) {
				if (count < print.size()) {
					if (isSelect) {
						ivConvers[j].setVisibility(View.VISIBLE);
					} else {
						ivConvers[j].setVisibility(View.INVISIBLE);
					}
				}
				count++;
			}
		}

	}

	private void initView() {
		llShow.removeAllViews();
		llPrint.removeAllViews();
		show.clear();
		print.clear();
		// Type 0 sections go to show and type 1 to print; any other type is dropped.
		for (Section section : DataCache.sectionList) {
			switch (section.getType()) {
			case 0:
				show.add(section);
				break;
			case 1:
				print.add(section);
				break;
			}
		}
		int count = 0;
		// Rows are three sections rounded up; an empty list still yields (-1 / 3) + 1 = 1 empty
		// row, since integer division truncates toward zero.
		for (View view : new View[((show.size() - 1) / 3) + 1]) {
			view = getLayoutInflater().inflate(R.layout.item_section_download, null);
			count = inflateChildView(view, count, show);
			llShow.addView(view);
		}

		count = 0;
		for (View view : new View[((print.size() - 1) / 3) + 1]) {
			view = getLayoutInflater().inflate(R.layout.item_section_download, null);
			count = inflateChildView(view, count, print);
			llPrint.addView(view);
		}

		// Equal sizes mean every section is selected, because the set only ever receives sections
		// from sectionList, through setDownload and select-all.
		if (DataCache.downloadList.size() == DataCache.sectionList.size()) {
			btnSelectAll.setText("全不选");
			isAll = true;
		} else {
			btnSelectAll.setText("全选");
		}

	}

	/**
	 * Adding can complete the selection and flip the button to deselect-all; removing any section
	 * always means not all are selected.
	 */
	private void setDownload(Section section, boolean isDownload) {
		if (isDownload) {
			DataCache.downloadList.add(section);
			if (DataCache.downloadList.size() == DataCache.sectionList.size()) {
				isAll = true;
				btnSelectAll.setText("全不选");
			}
		} else {
			DataCache.downloadList.remove(section);
			isAll = false;
			btnSelectAll.setText("全选");
		}

	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
		builder.setTitle("离线下载");
		builder.setMessage("离线下载的内容将在30天内有效。若执行“清除缓存”操作，则会清除掉离线图片。");
		builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startDownloadService();
			}
		});
		builder.setNegativeButton("还是算了", null);
		builder.show();
	}

	private void startDownloadService() {
		// When a download is already running, starting a new one needs the user's yes; no leaves
		// everything as it is.
		if (DownloadService.isDownloading) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("注意");
			builder.setMessage("发现有离线下载任务正在进行中，是否终止之前的任务，开始新任务？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				}
			});
			builder.setNegativeButton("否", null);
			builder.show();
		} else {
			startDownload();
		}
	}

	private void startDownload() {
		// Copied here, so taps while the task runs don't change the set it reads.
		final List<Section> selected = new ArrayList<Section>(DataCache.downloadList);
		// Runs on DataCache.xmles, off the main thread; the handler message then brings control
		// back to it.
		DataCache.xmles.execute(new Runnable() {
			public void run() {
				int count = 0;
				// The selected ids are copied into an int array, in set iteration order, and saved
				// as JSON under DataUtil.DOWNLOAD_LIST.
				int[] data = new int[selected.size()];
				for (Section section : selected) {
					data[count] = section.getSectionid();
					count++;
				}
				DataUtil.setString(DownloadActivity.this, DataUtil.DOWNLOAD_LIST, JsonUtil.toJsonIntArray(data));
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Fills up to three slots of a row from list, starting at count, and returns the next index.
	 * Each slot's cover visibility is its selection state: a tap on the frame flips it and updates
	 * the set through setDownload.
	 */
	private int inflateChildView(View v, int count, List<Section> list) {
		final ImageView[] ivs = { (ImageView) v.findViewById(R.id.imageView_1), (ImageView) v.findViewById(R.id.imageView_2),
				(ImageView) v.findViewById(R.id.imageView_3) };
		final ImageView[] coverIvs = { (ImageView) v.findViewById(R.id.imageView_conver1), (ImageView) v.findViewById(R.id.imageView_conver2),
				(ImageView) v.findViewById(R.id.imageView_conver3) };
		final FrameLayout[] fls = { (FrameLayout) v.findViewById(R.id.frameLayout_1), (FrameLayout) v.findViewById(R.id.frameLayout_2),
				(FrameLayout) v.findViewById(R.id.frameLayout_3) };
		for (int i = 0; i < ivs.length; i++) {
			final int fi = i;
			if (count < list.size()) {
				final Section section = list.get(count);
				fls[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switch (coverIvs[fi].getVisibility()) {
						case View.VISIBLE:
							coverIvs[fi].setVisibility(View.INVISIBLE);
							setDownload(section, false);
							break;
						case View.INVISIBLE:
							coverIvs[fi].setVisibility(View.VISIBLE);
							setDownload(section, true);
							break;
						}
					}
				});
				ivs[i].setBackgroundResource(R.drawable.channel_item_default);
				// Once the image has loaded, the placeholder is removed and the frame, not the
				// image, gets the pressed-state selector.
				idl.download(section.getImg().getUrl(), ivs[i], new ImageDownloadFinishListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onFinish() {
						ivs[fi].setBackgroundDrawable(null);
						fls[fi].setBackgroundResource(R.drawable.selector_image_press);
					}
				});
				// ImageView.setAlpha(int) takes 0 to 255, so 150 draws each picture at about 59%
				// opacity.
				ivs[i].setAlpha(150);
				// Covers start from the current selection, so a rebuild in onResume keeps earlier
				// choices visible.
				if (DataCache.downloadList != null && DataCache.downloadList.contains(section)) {
					coverIvs[i].setVisibility(View.VISIBLE);
				} else {
					coverIvs[i].setVisibility(View.INVISIBLE);
				}
			} else {
				break;
			}
			count++;
		}
		return count;
	}

}
