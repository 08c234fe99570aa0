/*
 * Settings screen with a fixed five-row list: bind email, clear image cache, check for updates,
 * about, and feedback. The row adapter sets labels and, for rows 0 and 1, stores the row's
 * TextView in a field and starts a job on DataCache's executor that posts its result through
 * ConfigHandler (what 2 carries the stored email, what 1 the cache size in MB). Row clicks are
 * dispatched by position. Clearing the cache runs on a new thread and sends what 0, so the handler
 * closes the progress dialog and rebinds the rows, which recomputes the size. The email dialog
 * opens only after the stored email has arrived, because bindEmail does nothing while email is
 * null.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.imagedownloader.FileCache;

public class ConfigFragment extends Fragment {
	private Handler handler;
	private ListView lvConfig;
	/**
	 * Static, created in onCreate and set to null in onDestroy, so it is only usable while the
	 * fragment exists.
	 */
	public static ListViewAdapter adapter;
	private TextView tvClearCache;
	private ProgressDialog pd;
	private FileCache fc;
	/**
	 * Stays null until the handler receives what 2, so bindEmail does nothing before row 0 has
	 * been bound and its read has finished.
	 */
	private String email;
	private TextView tvEmail;
	private AlertDialog ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fc = new FileCache(getActivity());
		handler = new ConfigHandler();
		pd = new ProgressDialog(getActivity());
		// Cannot be dismissed by the user; only the handler's what 0 closes it, after the files
		// are deleted.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在清除缓存，请稍候");
		adapter = new ListViewAdapter(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_config, container, false);
		findView(v);
		return v;
	}

	private void findView(View v) {
		lvConfig = (ListView) v.findViewById(R.id.listView_config);
		lvConfig.setAdapter(adapter);
		lvConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 3 ("about") has no case, so clicking it does nothing.
				switch (position) {
				case 0:
					bindEmail();
					break;
				case 1:
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("清除缓存");
					builder.setMessage("清除缓存将清除掉所有离线图片，是否继续？");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									clearCache();
								}
							});
					builder.setNegativeButton("否", null);
					builder.show();
					break;
				case 2:
					update();
					break;
				case 4:
					UMFeedbackService.openUmengFeedbackSDK(getActivity());
					break;
				}
			}

		});
	}

	/**
	 * Auto popup is off, so the listener decides what to show: status 0 opens the update dialog, 1
	 * to 3 show a toast, and other codes are ignored.
	 */
	private void update() {
		UmengUpdateAgent.update(getActivity());
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(getActivity(),
							updateInfo);
					break;
				case 1: // has no update
					Toast.makeText(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2: // none wifi
					Toast.makeText(getActivity(), "没有wifi连接， 只在wifi下更新",
							Toast.LENGTH_SHORT).show();
					break;
				case 3: // time out
					Toast.makeText(getActivity(), "连接超时", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		});
	}

	/**
	 * File deletion runs on a plain new thread; the result reaches the UI only through handler
	 * message 0.
	 */
	private void clearCache() {
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				fc.clearCache();
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void bindEmail() {
		if (email != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("绑定邮箱");
			builder.setMessage("请输入邮箱（空白取消绑定）");
			View vwDialog = getActivity().getLayoutInflater().inflate(
					R.layout.dialog_email, null);
			final EditText etEmail = (EditText) vwDialog
					.findViewById(R.id.editText_email);
			final Button btnOk = (Button) vwDialog
					.findViewById(R.id.button_ok);
			Button btnCancel = (Button) vwDialog
					.findViewById(R.id.button_cancel);
			// OK is enabled only for blank text or text matching the email pattern; blank means
			// unbinding, and OK then stores an empty string.
			etEmail.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String email = s.toString().trim();
					if (TextUtils.isEmpty(email)
							|| email.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")) {
						btnOk.setEnabled(true);
					} else {
						btnOk.setEnabled(false);
					}
				}
			});
			// Setting the text fires afterTextChanged, so OK starts enabled or disabled to match
			// the prefilled email.
			etEmail.setText(email);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The value is saved on the executor, but the label and the email field change
					// at once, so the UI does not wait for the write.
					email = etEmail.getText().toString().trim();
					DataCache.getDbes().execute(new Runnable() {
						@Override
						public void run() {
							DataUtil.setString(getActivity(), DataUtil.EMAIL, email);
						}
					});
					tvEmail.setText(TextUtils.isEmpty(email) ? "尚未绑定邮箱" : email);
					ad.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ad.dismiss();
				}
			});
			builder.setView(vwDialog);
			ad = builder.create();
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
	}

	/**
	 * Created in onCreate on the main thread, so every view change made here runs on the UI thread
	 * even when the message comes from a background job.
	 */
	@SuppressLint("HandlerLeak")
	class ConfigHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				pd.dismiss();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				if (tvClearCache != null) {
					// msg.obj is the string returned by FileCache.getCacheSizeToMB.
					tvClearCache.setText("清除缓存（" + msg.obj + "M）");
				}
				break;
			case 2:
				email = (String) msg.obj;
				if (tvEmail != null) {
					if (TextUtils.isEmpty(email)) {
						tvEmail.setText("尚未绑定邮箱");
					} else {
						tvEmail.setText(email);
					}
				}
				break;
			}
		}

	}

	class ListViewAdapter extends BaseAdapter {
		private Activity activity;

		public ListViewAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Fixed at five rows, matching the positions in getView and in the click switch.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_config_listview, null);
			}
			TextView tvMain = (TextView) convertView
					.findViewById(R.id.textView_main);
			TextView tvMark = (TextView) convertView
					.findViewById(R.id.textView_mark);
			switch (position) {
			case 0:
				tvMain.setText("绑定邮箱");
				// The handler writes into this view, and each rebind reads the stored email again
				// and resends it.
				tvEmail = tvMark;
				DataCache.getDbes().execute(new Runnable() {

					@Override
					public void run() {
						String email = DataUtil.getString(getActivity(), DataUtil.EMAIL);
						handler.sendMessage(handler
								.obtainMessage(2, email));
					}
				});
				tvMark.setTextSize(12);
				break;
			case 1:
				// Every bind starts a new size calculation, which is why notifyDataSetChanged
				// after clearing refreshes the shown size.
				tvClearCache = tvMain;
				tvMain.setText("清除缓存");
				DataCache.getDbes().execute(new Runnable() {

					@Override
					public void run() {
						String size = fc.getCacheSizeToMB();
						handler.sendMessage(handler
								.obtainMessage(1, size));
					}
				});
				tvMark.setText(">");
				break;
			case 2:
				tvMain.setText("检查更新");
				tvMark.setText(">");
				break;
			case 3:
				tvMain.setText("关于我们");
				tvMark.setText(">");
				break;
			case 4:
				tvMain.setText("意见反馈");
				tvMark.setText(">");
				break;
			}
			return convertView;
		}

	}
}
