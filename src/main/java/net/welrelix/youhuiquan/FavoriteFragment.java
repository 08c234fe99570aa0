/*
 * Shows the saved favorites grouped by section and keeps the views, the database and DataCache in
 * step. Loading runs findAll on the DataCache executor. A message to FavoriteListHandler then
 * rebuilds the views on the main thread through findView and dismisses the progress dialog. Three
 * structures stay index-aligned: favoriteList, sectionidList and the section layouts inside
 * llFavorite. DataCache.allFavorite holds every shown favorite, flattened in display order.
 * onResume replays additions and removals queued in DataCache lists; a row's cancel button updates
 * the views at once and the database on the executor, while clearing deletes in the database first
 * and then reloads.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.vo.Favorite;

/**
 * 收藏夹Fragment类
 */
public class FavoriteFragment extends Fragment implements OnClickListener {
	private View v;
	/**
	 * Index i here matches index i of sectionidList and child i of llFavorite; each inner list
	 * holds one section's favorites in row order.
	 */
	private List<List<Favorite>> favoriteList;//收藏夹列表的列表（按板块分）
	private LinearLayout llFavorite;//收藏夹容器
	private FavoriteDao favoriteDao;
	private TextView tvNone;//无数据显示
	private Button btnClear;
	private Drawable daHeart2;//取消收藏按钮图标
	private Drawable daFavorite;//取消收藏按钮背景
	private ImageDownloader idl;//图片下载器
	/**
	 * Rebuilt by findView; addSectionView appends each section id as it adds the matching section
	 * layout.
	 */
	private List<Integer> sectionidList;//板块ID的列表
	private ProgressDialog pd;//进度对话框
	/**
	 * Created in onCreate on the main thread, so the findView calls it triggers run on that
	 * thread.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//创建到收藏夹和取消收藏的列表
		DataCache.favoriteAddList = new LinkedList<Favorite>();
		DataCache.favoriteRemoveList = new LinkedList<Favorite>();
		
		//创建进度显示框
		pd = new ProgressDialog(getActivity());
		// Not cancelable, so it stays up until FavoriteListHandler dismisses it after the load.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在查询数据，请稍候");
		pd.show();
		
		idl = new ImageDownloader(getActivity());
		favoriteDao = new FavoriteDao(getActivity());
		
		daFavorite = getActivity().getResources().getDrawable(R.drawable.btn_chosen);
		daHeart2 = getActivity().getResources().getDrawable(R.drawable.heart2);
		
		handler = new FavoriteListHandler();
		// findAll runs off the main thread; the empty message then hands the result back to the
		// main thread, which builds the views.
		DataCache.getDbes().execute(new Runnable() {
			@Override
			public void run() {
				initData();
				handler.sendEmptyMessage(0);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_favorite, container, false);
		
		btnClear = (Button)v.findViewById(R.id.Button_clear);
		btnClear.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each queued favorite joins its section's sublist, or a new sublist and section layout at
		// the end when its section is not shown; the sublist must already hold it before
		// addArticleView so that the insertion index counts it.
		if (DataCache.favoriteAddList != null && DataCache.favoriteAddList.size() > 0) {
			Iterator<Favorite> it = DataCache.favoriteAddList.iterator();
			
			while (it.hasNext()) {
				Favorite favorite = it.next();
				
				int sectionid = favorite.getSectionid();
				
				if (sectionidList.contains(sectionid))
					favoriteList.get(sectionidList.indexOf(sectionid)).add(favorite);
				else {
					List<Favorite> subFavoriteList = new ArrayList<Favorite>();
					subFavoriteList.add(favorite);
					favoriteList.add(subFavoriteList);
					addSectionView(sectionid);
				}
				
				addArticleView(favorite, true);
			}
			
			// Cleared after replay so a later onResume does not add the same rows twice.
			DataCache.favoriteAddList.clear();
		}
		
		if (DataCache.favoriteRemoveList != null && DataCache.favoriteRemoveList.size() > 0) {
			Iterator<Favorite> it = DataCache.favoriteRemoveList.iterator();
			
			while (it.hasNext()) {
				removeFavorite(it.next());
			}
				
			DataCache.favoriteRemoveList.clear();
		}
		
		// tvNone is set by findView, so this update is skipped until the first load has finished.
		if (DataCache.allFavorite != null && tvNone != null) {
			if (DataCache.allFavorite.size() == 0)
				tvNone.setVisibility(View.VISIBLE);
			else
				tvNone.setVisibility(View.GONE);
		}
	}
	
	//初始化收藏夹列表数据的方法
	private void initData() {
		favoriteList = favoriteDao.findAll();
	}
	
	/**
	 * Inflates one favorite row into its section's layout and records the favorite in
	 * DataCache.allFavorite. With isAdd false, as in the initial build, rows arrive in display
	 * order and are appended. With isAdd true, the favorite goes at the flattened position of its
	 * section's last row. Example: sections of 2 and 3 items, the third just added to section 1,
	 * gives index = -1 + 2 + 3 = 4, right after that section's other two rows.
	 */
	private void addArticleView(final Favorite article, boolean isAdd) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_article, null);
		
		int sectionIndex = sectionidList.indexOf(article.getSectionid());
		LinearLayout container = (LinearLayout)llFavorite.getChildAt(sectionIndex).findViewById(R.id.linearLayout_section);
		
		if (isAdd) {
			int index = -1;
			
			// -1 means the section id is not in sectionidList; the favorite is then appended at
			// the end.
			if (sectionIndex == -1)
				index = DataCache.allFavorite.size();
			else {
				for (int i = 0; i <= sectionIndex; i++) {
					index += favoriteList.get(i).size();
				}
			}
			
			DataCache.allFavorite.add(index, article);
		} else {
			DataCache.allFavorite.add(article);
		}
		
		final ImageView ivPic = (ImageView) view.findViewById(R.id.imageView_pic);//图片预览
		TextView tvDesc = (TextView) view.findViewById(R.id.textView_desc);//文图描述
		TextView tvLastDate = (TextView)view.findViewById(R.id.textView_lasttime);//有效期
		TextView tvPriceInt = (TextView)view.findViewById(R.id.textView_price_int);//整数点钱
		TextView tvPriceFloat = (TextView)view.findViewById(R.id.textView_price_float);//钱的小数点后2位数
		final Button btnFavorite = (Button)view.findViewById(R.id.button_favorite);//收藏夹开/关按钮
			
		ivPic.setBackgroundResource(R.drawable.channel_item_default);
		idl.download(article.getImg().getUrl(), ivPic, new ImageDownloadFinishListener() {
			@Override
			public void onFinish() {
				ivPic.setBackgroundResource(R.drawable.image_gradient);
			}
		});
		tvDesc.setText(article.getTitle());
		// lastdatetime is read as epoch milliseconds.
		tvLastDate.setText("有效期至" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date(article.getLastdatetime())));
		// The price is split into two parts. The cast truncates to the whole part, and the next
		// line gives two fraction digits, so 12.5 shows as "￥ 12." and "50". Math.abs keeps the
		// fraction positive when the price is negative.
		tvPriceInt.setText("￥ " + String.valueOf((int)article.getPrice()) + ".");
		tvPriceFloat.setText(new DecimalFormat("00").format(Math.abs(article.getPrice() % 1 * 100)));
		btnFavorite.setBackgroundDrawable(daFavorite);
		btnFavorite.setCompoundDrawablesWithIntrinsicBounds(daHeart2, null, null, null);
		btnFavorite.setText("取消");
		btnFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row and its list entries go at once; the database update follows on the
				// executor, off the main thread.
				removeFavorite(article);
				
				DataCache.getDbes().execute(new Runnable() {
					@Override
					public void run() {
						favoriteDao.cancelFavorite(article.getId());
					}
				});
			}
		});
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ArticleActivity.class);
				// The position in DataCache.allFavorite is passed, so that list must keep display
				// order, which the insertion index and removeFavorite maintain.
				intent.putExtra("currentIndex", DataCache.allFavorite.indexOf(article));
				intent.putExtra("name", article.getName());
				intent.putExtra("requestcode", 1);
				startActivity(intent);
				DownloadService.createActivity(intent);
			}
		});
		
		container.addView(view);
	}
	
	/**
	 * Must run after the section's sublist sits in favoriteList at the new last index, because the
	 * title is read from that sublist's first favorite.
	 */
	private void addSectionView(int sectionid) {
		LinearLayout linearLayout_favorite = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_favoritelist_section, null);
		sectionidList.add(sectionid);
		TextView tvName = (TextView) linearLayout_favorite.findViewById(R.id.textView_name);//收藏夹名称
		tvName.setText(favoriteList.get(sectionidList.indexOf(sectionid)).get(0).getName());
		llFavorite.addView(linearLayout_favorite);
	}
	
	/**
	 * Row views were added in sublist order, so a favorite's sublist index is also its view index;
	 * the view is removed before the list entry so that index still holds. An emptied section
	 * drops its layout and its entries in favoriteList and sectionidList at the same index,
	 * keeping all three aligned.
	 */
	private void removeFavorite(Favorite article) {
		int sectionid = article.getSectionid();
		int sectionIndex = sectionidList.indexOf(sectionid);
		List<Favorite> sublist = favoriteList.get(sectionIndex);
		int index = sublist.indexOf(article);
		LinearLayout container1 = (LinearLayout)llFavorite.getChildAt(sectionIndex);
		LinearLayout container2 = (LinearLayout)container1.findViewById(R.id.linearLayout_section);
		
		container2.removeViewAt(index);
		sublist.remove(article);
			
		if (sublist.size() == 0) {
			llFavorite.removeViewAt(sectionIndex);
			favoriteList.remove(sectionIndex);
			sectionidList.remove(sectionIndex);
			
			if (favoriteList.size() == 0)
				tvNone.setVisibility(View.VISIBLE);
		}
		
		DataCache.allFavorite.remove(article);
	}
	
	//找到控件的方法
	@SuppressLint("SimpleDateFormat")
	private void findView() {
		//截取View上的控件
		llFavorite = (LinearLayout)v.findViewById(R.id.linearLayout_favorite);
		// Clearing the views and resetting sectionidList and allFavorite lets this run again after
		// a clear without duplicating rows.
		llFavorite.removeAllViews();
		sectionidList = new ArrayList<Integer>();
		tvNone = (TextView)v.findViewById(R.id.textView_none);
		
		if (favoriteList.size() == 0)
			tvNone.setVisibility(View.VISIBLE);
		else
			tvNone.setVisibility(View.GONE);
		
		DataCache.allFavorite = new ArrayList<Favorite>();
		
		for (int i = 0; i < favoriteList.size(); i++) {
			List<Favorite> sublist = favoriteList.get(i);//获得板块的收藏夹列表
			/* 向收藏夹容器中添加一个板块布局 */
			addSectionView(sublist.get(0).getSectionid());
			
			for (Favorite article : sublist) {
				/* 向收藏夹容器中添加一个文图布局 */
				addArticleView(article, false);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
        builder.setMessage("确定要清空收藏夹吗？");  
        builder.setTitle("清空收藏夹");  
        builder.setNegativeButton("取消", null);  
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) { 
            	pd.show();
            	DataCache.getDbes().execute(new Runnable() {
					@Override
					public void run() {
						favoriteDao.deleteAll();
						initData();
						handler.sendEmptyMessage(0);
					}
				});
            }  
        });  
        builder.show();  
	}
	
	@SuppressLint("HandlerLeak")
	class FavoriteListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				findView();
				break;
			}
			
			// Dismissed for any message, so the dialog closes even when what is not 0.
			pd.dismiss();
		}
	}
}
