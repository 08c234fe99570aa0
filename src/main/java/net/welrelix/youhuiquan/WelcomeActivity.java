/*
 * Shows a random splash image for three seconds, then opens the main screen, while section data
 * loads in the background. On create it queues a purge of overdue rows and fetches an app list on
 * a separate thread. It then picks the source of the section list: the network if the stored
 * update stamp is older than six hours, otherwise the section table. Each loaded list is put in
 * DataCache.sectionList, and when CouponFragment.handler is set, an empty message tells that
 * fragment to refresh. A Timer calls startMain after 3000 ms.
 */
package net.welrelix.youhuiquan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.ClearDao;
import net.welrelix.youhuiquan.database.SectionDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.imageutil.LoadImage;
import net.welrelix.youhuiquan.json.JsonUtil;

public class WelcomeActivity extends Activity {
	private ImageView iv;
	private SectionDao sectionDao;
	private Intent intent;
	private ClearDao clearDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DownloadService.intentList==null||DownloadService.intentList.size()<1){
			DownloadService.createActivity(WelcomeActivity.this);
		}
		// A non-null MainActivity.handler is taken to mean the main screen already exists, so the
		// splash closes at once and none of the setup below runs.
		if( MainActivity.handler!=null ){
			finish();
			return;
		}
		MobclickAgent.onError(this); // 统计未捕获的异常

		// Window flags and features go before setContentView, because requestWindowFeature throws
		// once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_welcome);
		
		iv = (ImageView) findViewById(R.id.imageView);
		this.sectionDao = new SectionDao(this);
		
		// Images go under "TJCoupon" on external storage when LoadImage.hasSDCard is true;
		// otherwise they go in the app-private "image" directory, which getDir creates if needed.
		LoadImage.path=( LoadImage.hasSDCard )?Environment.getExternalStorageDirectory().getAbsolutePath()+"/TJCoupon"
						:getDir("image", MODE_PRIVATE).getAbsolutePath();
		
		// Math.random() lies in [0,1), so the cast yields only 0 or 1 and the default branch is
		// never taken; for example 0.73 becomes 1.46, then 1, which selects welcome_2.
		int index = (int) (2 * Math.random());// 随机索引
		Drawable drawable=null;
		switch (index) {
		case 0:
			drawable = getResources().getDrawable(R.drawable.welcome_1);
			break;
		case 1:
			drawable = getResources().getDrawable(R.drawable.welcome_2);
			break;
		default:
			break;
		}
		iv.setImageDrawable(drawable);
		
		// ClearDao records the current time when it is constructed, and the purge removes rows
		// whose lastdatetime is earlier than that moment.
		this.clearDao = new ClearDao(this);
		//清空过期数据
		DataCache.getDbes().execute(new Runnable() {
			@Override
			public void run() {
				clearDao.clearOverdue();
			}
		});
		new Thread(){
			@Override
			public void run() {
				// The list is fetched on a plain thread rather than a DataCache executor;
				// ToolsFragment.handler is notified only if that fragment has already set it.
				ToolsFragment.netAppList=ToolsFragment.getNetAppList("http://img.coupon-app.example:8080/recommand_app/IGetAppList");
				if (null!=ToolsFragment.handler) ToolsFragment.handler.sendEmptyMessage(0);
			}
		}.start();

		// The time is captured once and later stored as the update stamp, so the stamp records
		// when the check was made, not when the response arrived.
		final long time=new Date().getTime();//获取当前时间
		long lastUpdate=DataUtil.getLong(this, DataUtil.UPDATE);
		// 21600000 ms is 6 × 60 × 60 × 1000. On first run getLong returns 0, so the difference is
		// always larger and the network path is taken.
		if(time-lastUpdate>21600000L){//从网络获取数据
			getSectionFromNet(time);
		}else{//从数据库读取
			// The database executor has a single thread, so this read runs after the clearOverdue
			// task queued above.
			DataCache.getDbes().execute(new Runnable() {
				@Override
				public void run() {
					DataCache.sectionList=sectionDao.getSections();
					// An empty table falls back to the network even inside the 6-hour window. This
					// runs on the database executor, so the request is started on the UI thread.
					if(DataCache.sectionList.size()==0){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getSectionFromNet(time);
							}
						});
					}else if(null!=CouponFragment.handler){//跳转过快，初始化未完成
						CouponFragment.handler.sendEmptyMessage(0);
					}
				}
			});
		}
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startMain();
				// startMain has just assigned the intent field, so this call receives the
				// MainActivity intent.
				DownloadService.createActivity(intent);
				// The only task has run: the timer's thread ends.
				timer.cancel();
			}
		}, 3000);
	}

	/**
	 * Called on the UI thread, where HttpUtil needs it. On failure or error it falls back to
	 * whatever sections are stored.
	 */
	private void getSectionFromNet(final long time) {
		HttpUtil.getChannel(new HttpListener() {

			@Override
			public void onFailed(Integer result) {
				Toast.makeText(WelcomeActivity.this, "获取信息失败，请重试",
						Toast.LENGTH_SHORT).show();
				getDataFromDb();
			}

			@Override
			public void onError(String result) {
				Toast.makeText(WelcomeActivity.this, "网络连接错误，无法获取数据",
						Toast.LENGTH_LONG).show();
				getDataFromDb();
			}

			@Override
			public void onComplete(final String result) {
				DataCache.getDbes().execute(new Runnable() {
					
					@Override
					public void run() {
						// The stamp is written first; a launch within the next six hours then
						// reads the table instead of the network.
						DataUtil.setLong(WelcomeActivity.this, DataUtil.UPDATE, time);//记录更新时间
						DataCache.sectionList=JsonUtil.toSectionList(result);
						// addSection empties the section table before inserting, so the table ends
						// up holding only this list.
						sectionDao.addSection(DataCache.sectionList);
						if(null!=CouponFragment.handler)CouponFragment.handler.sendEmptyMessage(0);
					}
				});
			}
		});
	}
	/**
	 * Falls back after a failed request. CouponFragment is notified even when the stored list is
	 * empty.
	 */
	private void getDataFromDb(){
		DataCache.getDbes().execute(new Runnable() {
			@Override
			public void run() {
				DataCache.sectionList=sectionDao.getSections();
				if(null!=CouponFragment.handler)CouponFragment.handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * The activity always finishes; MainActivity is started only if its handler is still null.
	 */
	private void startMain() {
		intent = new Intent(this, MainActivity.class);
		if( MainActivity.handler==null ) startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// 不允许返回键
	}

}
