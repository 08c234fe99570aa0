/*
 * Shows the coupon sections as two grids of three-image rows, type 0 sections in llShow and type 1
 * in llPrint, and opens an article list when an image is tapped. Opening a section passes back and
 * forth between a background executor and the static handler. The section's last update time is
 * read off the main thread, message 3 brings the listener back to checkTime, which either fetches
 * over HTTP or loads stored articles, and message 1 finally starts the list activity. The fields
 * section, intent, time and updateTime carry one tap's state through these steps and are reused on
 * each tap.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.database.ArticleDao;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.database.UpdatetimeDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpProgressDialog;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Section;

public class CouponFragment extends Fragment {

	private LinearLayout llShow;
	private LinearLayout llPrint;
	private ImageButton ibDownload;
	private HttpProgressDialog pd;
	private List<Section> show;
	private List<Section> print;
	private ImageDownloader idl;

	private FavoriteDao favoriteDao;
	private UpdatetimeDao updatetimeDao;
	private ArticleDao articleDao;
	private Intent intent;
	private Section section;
	private long updateTime;
	private long time;
	
	/**
	 * Being static, it can be reached without a reference to this fragment. It holds the handler
	 * of the most recently created instance and is set to null in onDestroy.
	 */
	public static Handler handler;

	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show = new ArrayList<Section>();
		print = new ArrayList<Section>();
		favoriteDao = new FavoriteDao(getActivity());
		updatetimeDao = new UpdatetimeDao(getActivity());
		articleDao = new ArticleDao(getActivity());
		idl = new ImageDownloader(getActivity());

		// Message codes: 0 closes the loading dialog and builds the grids from
		// DataCache.sectionList. 1 closes it and opens the prepared intent. 2 fetches a section's
		// articles over HTTP, with the section id in arg1 and the listener in obj. 3 hands the
		// listener to checkTime on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					pd.dismiss();
					// Reset here because onCreateView made the dialog non-cancelable while the
					// section list was still missing.
					pd.setCancelable(true);
					initView();
					break;
				case 1:
					pd.dismiss();
					pd.setCancelable(true);
					getActivity().startActivity(intent);
					DownloadService.createActivity(intent);
					break;
				case 2:
					HttpListener listener = (HttpListener) msg.obj;
					pd.setHttpListener(listener);
					HttpUtil.getArticle(msg.arg1, listener);
					break;
				case 3:
					listener = (HttpListener) msg.obj;
					checkTime(listener);
					break;
				}
			}

		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_coupon, container, false);
		findView(v);

		// Without a cached section list nothing can be drawn yet, so the dialog stays up and
		// cannot be cancelled until message 0 builds the grids.
		if (DataCache.sectionList == null) {
			pd.setCancelable(false);
			pd.show();
		} else {
			initView();
		}

		return v;
	}

	@Override
	public void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	private void findView(View v) {
		ibDownload = (ImageButton) v.findViewById(R.id.imageButton_download);
		pd = new HttpProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在请求数据，请稍候");
		llShow = (LinearLayout) v.findViewById(R.id.linearLayout_show);
		llPrint = (LinearLayout) v.findViewById(R.id.linearLayout_print);

		ibDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DownloadActivity.class);
				startActivity(intent);
				DownloadService.createActivity(intent);
			}
		});

	}

	private void initView() {
		// Clearing both layouts and both lists first lets this run again, from onCreateView and
		// from message 0, without duplicating tiles.
		llShow.removeAllViews();
		llPrint.removeAllViews();
		show.clear();
		print.clear();

		for (Section section : DataCache.sectionList) {
			// Only types 0 and 1 are shown; sections of any other type are dropped.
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
		// One row per three sections, rounded up: 7 sections give (6 / 3) + 1 = 3 rows. The array
		// only sets the loop count. An empty list gives (-1 / 3) + 1 = 1, since Java division
		// truncates toward zero, so one row with no filled slots is still added.
		for (View view : new View[((show.size() - 1) / 3) + 1]) {
			view = getActivity().getLayoutInflater().inflate(R.layout.item_section, null);
			count = initChildView(view, count, show);
			llShow.addView(view);
		}
		// count restarts because the print grid indexes its own list from 0.
		count = 0;
		for (View view : new View[((print.size() - 1) / 3) + 1]) {
			view = getActivity().getLayoutInflater().inflate(R.layout.item_section, null);
			count = initChildView(view, count, print);
			llPrint.addView(view);
		}

	}

	private void showArticleListActivity(final Section section) {
		pd.show();
		this.section = section;

		// The list screen depends on the section type; tiles are only built from show and print,
		// so the type here is 0 or 1.
		switch (section.getType()) {
		case 0:
			intent = new Intent(getActivity(), ArticleListActivity.class);
			break;
		case 1:
			intent = new Intent(getActivity(), PrintArticleListActivity.class);
			break;
		}

		intent.putExtra("type", section.getType());
		intent.putExtra("section", section);
		// Taken before the update time is read. checkTime compares the two, and onComplete stores
		// this value as the section's new update time.
		time = new Date().getTime();

		// Each callback refreshes DataCache.articleList and DataCache.favoriteSet on the database
		// executor and, if the fragment is still added, sends message 1. On failure or error the
		// stored articles are used; on success the parsed ones replace them.
		final HttpListener listener = new HttpListener() {

			@Override
			public void onFailed(Integer result) {
				if (isContinue()) {
					DataCache.getDbes().execute(new Runnable() {
						@SuppressLint("UseSparseArrays")
						public void run() {
							DataCache.articleList = articleDao.findBySectionId(section.getSectionid());
							DataCache.favoriteSet = favoriteDao.findBySectionid(section.getSectionid());
							for (Article article : DataCache.articleList) {
								if (DataCache.favoriteSet.contains(article)) {
									article.setFavorite(true);
								} else {
									article.setFavorite(false);
								}
							}
							if (isAdded())
								handler.sendEmptyMessage(1);
						}
					});
				}
			}

			@Override
			public void onError(String result) {
				if (isContinue()) {
					DataCache.getDbes().execute(new Runnable() {
						public void run() {
							DataCache.articleList = articleDao.findBySectionId(section.getSectionid());
							DataCache.favoriteSet = favoriteDao.findBySectionid(section.getSectionid());
							for (Article article : DataCache.articleList) {
								if (DataCache.favoriteSet.contains(article)) {
									article.setFavorite(true);
								} else {
									article.setFavorite(false);
								}
							}
							if (isAdded())
								handler.sendEmptyMessage(1);
						}
					});
				}
			}

			@Override
			public void onComplete(final String result) {
				if (isContinue()) {
					DataCache.getDbes().execute(new Runnable() {
						@SuppressLint("UseSparseArrays")
						public void run() {
							DataCache.articleList = JsonUtil.toArticleList(result);// 解析数据
							// 查看是否有更多数据
							boolean hasMore = DataCache.articleList.size() >= 20;
							// The time is recorded only on success, so after a failed fetch the
							// next tap still finds the stored time old and fetches again.
							updatetimeDao.setUpdatetime(section.getSectionid(), time);
							intent.putExtra("hasMore", hasMore);
							DataCache.favoriteSet = favoriteDao.findBySectionid(section.getSectionid());
							// Each article is flagged by testing membership in the section's
							// favorites with contains, so Article equality decides the flag.
							for (Article article : DataCache.articleList) {
								if (DataCache.favoriteSet.contains(article)) {
									article.setFavorite(true);
								} else {
									article.setFavorite(false);
								}
							}
							if (isAdded())
								handler.sendEmptyMessage(1);
						}
					});
				}
			}
		};

		// The update-time lookup runs on the database executor and leaves its result in
		// updateTime. Message 3 then brings the listener back to the main thread for checkTime.
		DataCache.getDbes().execute(new Runnable() {
			public void run() {
				updateTime = updatetimeDao.getUpdatetime(section.getSectionid());
				// The page may have been destroyed meanwhile: onDestroy clears the handler, and a
				// new page's handler must not get this page's messages.
				if (isAdded())
					handler.sendMessage(handler.obtainMessage(3, listener));
			}
		});

	}

	/**
	 * Chooses where the articles come from. Example: if time is 30,000,000 ms after updateTime,
	 * that exceeds 6 h = 21,600,000 ms, so the network is asked. At 10,000,000 ms the stored
	 * articles are used, unless there are none, in which case message 2 fetches them anyway.
	 */
	private @SuppressWarnings({ "unused", "null" }) void checkTime(final HttpListener listener) {
		// 分类内容更新间隔为6小时
		if (time - updateTime > 6 * 60 * 60 * 1000) {
			pd.setHttpListener(listener);
			HttpUtil.getArticle(section.getSectionid(), listener);
		} else {
			DataCache.getDbes().execute(new Runnable() {
				public void run() {
					DataCache.articleList = articleDao.findBySectionId(section.getSectionid());
					DataCache.favoriteSet = favoriteDao.findBySectionid(section.getSectionid());
					for (Article article : DataCache.articleList) {
						if (DataCache.favoriteSet.contains(article)) {
							article.setFavorite(true);
						} else {
							article.setFavorite(false);
						}
					}
					if (!isAdded())
						return;
					if (DataCache.articleList.size() > 0) {
						handler.sendEmptyMessage(1);
					} else {
						// arg1 carries the section id for HttpUtil.getArticle; the handler does
						// not read arg2.
						handler.sendMessage(handler.obtainMessage(2, section.getSectionid(), -1, listener));
					}
				}
			});
		}

	}

	/**
	 * Fills the three slots of one row from list, starting at index count, and returns the index
	 * after the last one used. With 7 sections the third row takes index 6, leaves slots 2 and 3
	 * untouched and returns 7.
	 */
	private int initChildView(View v, int count, List<Section> list) {
		final ImageView[] ivs = { (ImageView) v.findViewById(R.id.imageView_1), (ImageView) v.findViewById(R.id.imageView_2),
				(ImageView) v.findViewById(R.id.imageView_3) };
		for (int i = 0; i < ivs.length; i++) {
			// fi is a final copy of i so the download callback can address the same slot later.
			final int fi = i;
			if (count < list.size()) {
				final Section section = list.get(count);
				ivs[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showArticleListActivity(section);
					}
				});
				// The placeholder background stays until the image arrives; then the pressed-state
				// selector replaces it.
				ivs[i].setBackgroundResource(R.drawable.channel_item_default);
				idl.download(section.getImg().getUrl(), ivs[i], new ImageDownloadFinishListener() {

					@Override
					public void onFinish() {
						ivs[fi].setBackgroundResource(R.drawable.selector_image_press);

					}
				});
			} else {
				break;
			}
			count++;
		}
		return count;
	}
}
