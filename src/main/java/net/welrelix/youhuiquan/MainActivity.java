/*
 * Hosts four tab pages in android.R.id.tabcontent and switches between them with four radio
 * buttons. The coupon page is added at start. Each other page is created on its first check and
 * afterwards only shown or hidden, so every page keeps its state. The static handler lets other
 * code select the favorites tab by sending message 0. Leaving the app takes two back presses in a
 * row.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * 总控页面的类（框架页面）
 */
public class MainActivity extends FragmentActivity implements OnCheckedChangeListener {
	public static RadioButton rbCoupon;//文图按钮
	public static RadioButton rbFavorite;//收藏夹按钮
	public static RadioButton rbTools;//工具按钮
	public static RadioButton rbConfig;//设置按钮
	/**
	 * Set by the first back press and cleared by onResume and by any tab change, so both presses
	 * must come with neither of those in between.
	 */
	private boolean isExit;//再按一次返回键即退出APP的标志
	private Fragment couponFragment;//文图列表Fragment
	private Fragment favoriteFragment;//收藏夹Fragment
	private Fragment toolsFragment;//工具Fragment
	private Fragment configFragment;//设置Fragment
	private FragmentManager fm;//Fragment管理器
	public static Handler handler;//MainActivity的Handler
	
	//Activity调用的第1个方法
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved pages are not restored: findView adds the coupon page anew, and the fields must hold
		// every page or a restored copy would stay beside it, never hidden.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		
		fm = getSupportFragmentManager();
		// Created on the main thread, so message 0 checks the favorites button there, which in
		// turn fires onCheckedChanged.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					rbFavorite.setChecked(true);
					break;
				}
			}
		};
		
		//初始化界面上的控件
		findView();
	}
	
	//Activity调用的第3个方法
	@Override
	protected void onResume() {
		super.onResume();
		isExit = false;
	}

	//找到View的控件的方法
	private void findView() {
		//截取View上的控件
		rbCoupon = (RadioButton) findViewById(R.id.radioButton_coupon);
		rbFavorite = (RadioButton) findViewById(R.id.radioButton_favorite);
		rbTools = (RadioButton) findViewById(R.id.radioButton_tools);
		rbConfig = (RadioButton) findViewById(R.id.radioButton_config);
		
		rbCoupon.setOnCheckedChangeListener(this);//添加按钮切换监视器
		rbFavorite.setOnCheckedChangeListener(this);
		rbTools.setOnCheckedChangeListener(this);
		rbConfig.setOnCheckedChangeListener(this);
		
		couponFragment = new CouponFragment();//创建文图列表Fragment
		//调用Activity的系统方法，设置Fragment和其布局
		fm.beginTransaction().add(android.R.id.tabcontent, couponFragment).commit();
	}

	@Override
	public void onBackPressed() {//按返回键
		if (isExit) {//再次按返回键，退出程序
			// The static field no longer holds a handler tied to this finishing activity.
			handler = null;
			super.onBackPressed();
			DownloadService.destroyActivity();
			
			if (!DownloadService.isDownloading) {// 如果没有在下载图片
				DownloadService.intentList = null;
				System.out.println("clear intent list");
			}
		} else {
			Toast.makeText(this, "再次点击后退键退出程序", Toast.LENGTH_SHORT).show();
			isExit = true;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		isExit = false;
		FragmentTransaction ft = fm.beginTransaction();
		Fragment currentrFragment = null;
		
		//分别处理四个按钮切换显示的问题
		switch (buttonView.getId()) {
		case R.id.radioButton_coupon:
			if (couponFragment == null) {
				couponFragment = new CouponFragment();
				ft = ft.add(android.R.id.tabcontent, couponFragment);
			}
			currentrFragment = couponFragment;
			break;
		case R.id.radioButton_favorite:
			if (favoriteFragment == null) {
				favoriteFragment = new FavoriteFragment();
				ft = ft.add(android.R.id.tabcontent, favoriteFragment);
			}
			currentrFragment = favoriteFragment;
			break;
		case R.id.radioButton_tools:
			if (toolsFragment == null) {
				toolsFragment = new ToolsFragment();
				ft = ft.add(android.R.id.tabcontent, toolsFragment);
			}
			currentrFragment = toolsFragment;
			break;
		case R.id.radioButton_config:
			if (configFragment == null) {
				configFragment = new ConfigFragment();
				ft = ft.add(android.R.id.tabcontent, configFragment);
			}
			currentrFragment = configFragment;
			
			// The settings list is refreshed on every change of this button, whether it is being
			// checked or unchecked.
			if (ConfigFragment.adapter != null)
				ConfigFragment.adapter.notifyDataSetChanged();//刷新设置列表
			break;
		}
		
		if (currentrFragment != null) {
			if (isChecked) {//显示切换过来的Fragment
				// commitAllowingStateLoss does not throw if called after the activity state has
				// been saved.
				ft.show(currentrFragment).commitAllowingStateLoss();
			} else {
				ft.hide(currentrFragment).commitAllowingStateLoss();
			}
		}
	}
}
