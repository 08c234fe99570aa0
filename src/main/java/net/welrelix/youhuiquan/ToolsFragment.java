/*
 * Shows a list of recommended apps, built from a locally cached list merged with the static
 * netAppList, which is filled outside this class. onCreate makes the static handler. onCreateView
 * inflates the layout, loads the cache, merges it in initView and calls refreshView, which binds
 * the list and its click handling. Tapping a row opens an installed app or shows a dialog that
 * starts DownloadServce for it. Row icons are fetched in the background and saved as files, the
 * entry's icon address is pointed at that file, and onDestroy writes the list back to the cache.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.toolbox.AppInfoDto;
import net.welrelix.youhuiquan.toolbox.AppUtil;
import net.welrelix.youhuiquan.toolbox.AsyncTaskWorker;
import net.welrelix.youhuiquan.toolbox.CatcheHelper;
import net.welrelix.youhuiquan.toolbox.DataService;
import net.welrelix.youhuiquan.toolbox.DownloadServce;
import net.welrelix.youhuiquan.toolbox.IAsyncTaskWorkCallBack;
import net.welrelix.youhuiquan.toolbox.ImageUtil;

public class ToolsFragment extends Fragment {
	private View v;
	private List<AppInfoDto> appList;// 本地应用信息
	/**
	 * Static so it outlives the fragment; onCreateView and initView read it, and it may be set
	 * before the view is created.
	 */
	public static List<AppInfoDto> netAppList;// 网络应用信息

	private ListView listView_AppList;

	private CatcheHelper catcheHelper;
	/**
	 * Static so other code can post message 0 to rebuild the list; it is null after onDestroy.
	 */
	public static Handler handler;

	private Context context;
	public static final String Intent_Flag_App_URL = "2";
	public static final String Intent_Flag_ServerAppList = "1";

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Skipped while no list has been loaded.
					if (appList != null)
						refreshView();
					break;
				default:
					break;
				}
			}
		};
	}

	/** 刷新视图 */
	@SuppressWarnings("deprecation")
	private void refreshView() {

		// 筛除当前包名与应该包名一致的应用,防止自己安装自己的情况
		String currentAppPackageName = getActivity().getApplicationInfo().packageName;
		// Only the first entry with this app's own package name is removed, then the loop stops.
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).getPackageName().equals(currentAppPackageName)) {
				appList.remove(i);
				break;
			}
		}

		listView_AppList = (ListView) v
				.findViewById(R.id.com_hyhy_recommandapp_plugin_listView_appLlist);
		// Needs v and context from onCreateView, so refreshView can only run after the view is
		// inflated.
		listView_AppList.setAdapter(new RecommandAppAdapter(context, appList));

		// 已安装则直接打开,否则弹出下载对话框
		listView_AppList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							final AdapterView<?> viewGroup, View arg1,
							final int position, long arg3) {
						// Positions map straight into appList, so it must be the same list the
						// adapter shows.
						final AppInfoDto appInfoDto = appList.get(position);
						if (AppUtil.checkApkExist(context,
								appInfoDto.getPackageName())) {
							AppUtil.launchApp(context,
									appInfoDto.getPackageName());
						} else {
							final AlertDialog msgBox = new AlertDialog.Builder(
									context).create();
							// The content view is replaced after show, and the lookups below
							// search that replacement layout.
							msgBox.show();
							Window window = msgBox.getWindow();
							window.setContentView(R.layout.com_hyhy_recommandapp_msgbox);

							final ImageView msgBox_appIcon = (ImageView) window
									.findViewById(R.id.com_hyhy_recommandapp_msgbox_imageView_appIcon);
							
							// Only checkWork yields an icon here, from a file already saved by the
							// row loader; doAsyncTask returns null, so nothing is downloaded for
							// this dialog.
							AsyncTaskWorker.doAsyncTask(new IAsyncTaskWorkCallBack() {
								
								// 设置图标
								// 判断本地是否存在该图标,存在则赋值,否则分配默认图标
								@Override
								public void finishTask(Object object) {
									if(object != null){
										msgBox_appIcon.setImageDrawable((Drawable)object);
									}else{
										msgBox_appIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.com_hyhy_recommandapp_no_apk));
									}
								}
								
								@Override
								public Object doAsyncTask() {
									return null;
								}
								
								@Override
								public Object checkWork() {
									File file = new File(appInfoDto.getIconUrl());
									return file.exists() ? Drawable.createFromPath(appInfoDto.getIconUrl())
											: null;
								}
							});

							// 应用名称
							TextView msgBox_appName = (TextView) window
									.findViewById(R.id.com_hyhy_recommandapp_msgbox_appName);
							msgBox_appName
									.setText(appInfoDto.getAppName());

							// 应用简介
							TextView msgBox_appIntroduction = (TextView) window
									.findViewById(R.id.com_hyhy_recommandapp_msgbox_textView_appIntroduction);
							msgBox_appIntroduction.setText(appInfoDto
									.getAppIntroduction());

							/** 取消按钮点击事件监听 */
							Button msgBox_btnDownload = (Button) window
									.findViewById(R.id.com_hyhy_recommandapp_msgBox_button_download);
							Button msgBox_btnNo = (Button) window
									.findViewById(R.id.com_hyhy_recommandapp_msgBox_button_no);
							msgBox_btnNo
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											msgBox.cancel();
										}
									});

							/** 确定下载按钮监听事件 */
							msgBox_btnDownload
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(
												View v) {
											/** 启动下载服务 */
											Intent downLoadServiceIntent = new Intent(
													getActivity(),
													DownloadServce.class);
											// The whole entry goes into the Intent as an extra.
											downLoadServiceIntent
													.putExtra(
															DownloadServce.Intent_Flag_App,
															appInfoDto);
											getActivity()
													.startService(
															downLoadServiceIntent);
											msgBox.cancel();
										}
									});
						}
					}
				});
	}

	/** 加载应用列表页面 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.com_hyhy_recommandapp_activity_plugin,
				container, false);
		TextView tv = (TextView) v.findViewById(R.id.com_hyhy_recommandapp_plugin_textView_title);
		tv.setText("\u93c7\u6751\ue64b\u7eee\u60e7\u50f5\u6434\u65c2\u6564");

		// Set before refreshView and the adapter, which both need it.
		context = getActivity();
		
		// 首先从本地缓存中获取,然后再比对网络信息做处理
		catcheHelper = CatcheHelper.getInstance(context,
				"recappcatche.dat");
		// A null result sends control to the netAppList branch.
		appList = catcheHelper.getCatche();

		// With no cache and no network list, the view is null, appList stays null and message 0
		// leaves the page as it is. With only a network list, appList is the static netAppList
		// itself, so later edits and the cache write in onDestroy act on that same list.
		if (appList == null) {
			if (netAppList == null || netAppList.size() == 0) {
				// 本地和网络均无数据时不显示视图
				return null;
			} else {
				if (netAppList != null && netAppList.size() > 0) {
					appList = netAppList;
				}
			}
		} else {
			// 逻辑处理:每次进入界面的时候,首先读取本地数据,然后与网络数据进行对比
			// 对比出新的数据,添加,删除已经删除的数据,与以前数据作比对,如果更改了则更新,
			initView();
		}
		// Runs for both branches; a cached list with an empty network list is shown as it is,
		// because initView then changes nothing.
		refreshView();
		return v;
	}

	/** 本地缓存与网络数据处理 */
	private void initView() {
		// Only the cached path reaches here, and only a non-empty network list triggers the merge.
		if (netAppList != null && netAppList.size() > 0) {
			// 需要解决问题:1.网络数据有新增的情况(利用ID对比判断),2.网络数据有删除的情况(利用ID对比),3.数据有更新的情况(利用ID对比)
			List<String> localAppIdList = new ArrayList<String>();
			List<String> netAppIdList = new ArrayList<String>();

			// 取出已有的网络数据中的ID集合
			for (AppInfoDto netApp : netAppList) {
				netAppIdList.add(netApp.getId());
			}

			// 取出已有的本地数据中的ID集合
			for (AppInfoDto localApp : appList) {
				localAppIdList.add(localApp.getId());
			}

			// 比较网络数据是否在本地存在,不存在则添加
			for (int i = 0; i < netAppIdList.size(); i++) {
				if (!localAppIdList.contains(netAppIdList.get(i))) {
					appList.add(netAppList.get(i));
				}
			}

			// 取出数据中删除的ID集合,(倒序遍历)
			for (int i = localAppIdList.size() - 1; i > -1; i--) {
				if (!netAppIdList.contains(localAppIdList.get(i))) {
					appList.remove(i);// 本地删除数据
				}
			}

			/** 遍历appList集合,如果集合ID在netAppList中存在,且版本不一致,那么更新数据 */
			for (AppInfoDto netApp : netAppList) {
				for (AppInfoDto localApp : appList) {
					
					File file = new File(localApp.getIconUrl());
					
					// 本地图标不存在时恢复为网络图标地址
					if(!file.exists())
					{
						for (AppInfoDto appInfoDto : netAppList) {
							if(appInfoDto.getId().equals(localApp.getId()))
							{
								localApp.setIconUrl(appInfoDto.getIconUrl());
							}
						}
					}
					
					if (netApp.getId().equals(localApp.getId())
							&& !netApp.getVersion().equals(
									localApp.getVersion())) {
						
						// The old icon file is removed, so the row loader fetches the new address
						// instead of showing the stale file.
						if (file.exists()) {
							file.delete();
						}
						
						localApp.setAppIntroduction(netApp.getAppIntroduction());
						localApp.setAppName(netApp.getAppName());
						localApp.setVersion(netApp.getVersion());
						localApp.setSlogan(netApp.getSlogan());
						localApp.setDownloadStringUrl(netApp.getDownloadStringUrl());
						localApp.setIconUrl(netApp.getIconUrl());
						localApp.setPackageName(netApp.getPackageName());
					}
				}
			}
		}
	}

	/** 从网络下载列表数据 */
	public static List<AppInfoDto> getNetAppList(String url) {
		// Only returns the list; assigning it to netAppList is left to the caller.
		return DataService.getAppListFromNet(url);
	}

	/** 应用列表适配器 */
	private class RecommandAppAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The same list object as the fragment's appList, so icon paths set here reach the cache
		 * written in onDestroy.
		 */
		private List<AppInfoDto> appList;

		public RecommandAppAdapter(Context context, List<AppInfoDto> applist) {
			this.context = context;
			this.appList = applist;
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0 for every row; the click listener reads
			// appList by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.com_hyhy_recommandapp_plugin_lv_item, null);
			}
			final ImageView imageView_icon = (ImageView) convertView
					.findViewById(R.id.com_hyhy_recommandapp_plugin_imageView_appIcon);
			TextView textView_appIntroduction = (TextView) convertView
					.findViewById(R.id.com_hyhy_recommandapp_plugin_textView_appIntroduction);
			textView_appIntroduction.setMaxLines(2);
			TextView textView_appName = (TextView) convertView
					.findViewById(R.id.com_hyhy_recommandapp_plugin_textView_appName);

			final AppInfoDto appInfo = appList.get(position);

			textView_appIntroduction.setText(appInfo.getSlogan());
			textView_appName.setText(appInfo.getAppName());

			// 设置图标
			// 判断本地是否存在该图标,存在则赋值,否则从网络获取,仍失败则分配默认图标
			// The row remembers its app, so a late icon of a recycled row's old app is dropped.
			imageView_icon.setTag(appInfo);
			AsyncTaskWorker.doAsyncTask(new IAsyncTaskWorkCallBack() {

				// 完成网络获取图片
				@Override
				public void finishTask(Object object) {
					if (imageView_icon.getTag() != appInfo)
						return;
					Drawable icon = (Drawable) object;
					if (icon != null)
						imageView_icon.setImageDrawable(icon);
					else
						imageView_icon.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.com_hyhy_recommandapp_no_apk));
				}

				// 从网络下载图标并保存到本地
				@Override
				public Object doAsyncTask() {
					String iconUrl = appInfo.getIconUrl();

					// 获取URL后缀名
					String extendName = iconUrl.substring(iconUrl
							.lastIndexOf(".") + 1);

					// 从网络上下载图片
					Drawable icon = ImageUtil.loadImageFromNetwork(appInfo
							.getIconUrl());
					if (icon != null) {
						/** 保存图标 */
						Bitmap bmpIcon = ImageUtil.convertDrawableToBitmap(icon);
						FileOutputStream fs;
						try {
							// The file is named after the app in the private files directory and
							// is always written as PNG, whatever the extension; the quality 100 is
							// ignored for PNG.
							fs = context.openFileOutput(appInfo.getAppName()
									+ "." + extendName, Context.MODE_PRIVATE);
							bmpIcon.compress(Bitmap.CompressFormat.PNG, 100, fs);
							fs.flush();
							fs.close();
							String cleanPath = context.getFilesDir() + "/"
									+ appInfo.getAppName() + "." + extendName;
							// Pointing the entry at the saved file lets checkWork find it next
							// time and lets the cache keep the local path; if writing fails, the
							// network address stays.
							appInfo.setIconUrl(cleanPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// A downloaded icon is returned even when saving it failed; null makes
					// finishTask show the default icon.
					return icon;
				}

				@Override
				public Object checkWork() {
					File file = new File(appInfo.getIconUrl());
					// A network address used as a path is not an existing file, so this gives null
					// until the icon is saved.
					return !file.exists() ? null : Drawable
							.createFromPath(appInfo.getIconUrl());
				}
			});
			return convertView;
		}

	}

	// 返回关闭该界面
	public void onclickBack(View target) {
		// Passes the back action to the hosting activity.
		getActivity().onBackPressed();
	}

	/** 内存释放机制 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		/** 保存应用列表到本地缓存 */
		if (appList != null) {
			// Saves the merged list, including local icon paths and the removal done in
			// refreshView.
			CatcheHelper.writeObject(appList);
		}
		// Drops the static reference so this destroyed fragment's handler is no longer reachable
		// through it.
		handler = null;
	}
}
