/*
 * Lists one section's articles from DataCache.articleList, with paging and a manual refresh. Pages
 * are taken to hold 20 items, and a fetch returning fewer clears hasMore, so no end footer is
 * shown. Scrolling to the footer while idle requests the page after the last shown article's id.
 * During that request the footer swaps for a loading view and isRequesting blocks repeat requests.
 * Refresh replaces the whole list and re-marks favorites from DataCache.favoriteSet. Tapping an
 * item opens ArticleActivity in list mode at that position.
 */
package net.welrelix.youhuiquan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.database.ArticleDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpProgressDialog;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Section;

public class ArticleListActivity extends Activity implements OnTouchListener, OnScrollListener {
	private ListView lvArticle;
	private ArticleListAdapter adapter;
	private ArticleDao articleDao;
	private Section section;
	/**
	 * Starts from the intent extra, defaulting to true. It decides whether the end footer is shown
	 * and whether scrolling to it loads more.
	 */
	public boolean hasMore;
	public boolean isRequesting = false;
	private HttpListener mHttpListener;
	/**
	 * vwFooter and vwRequest swap places: vwFooter while more can load, vwRequest while a page is
	 * loading.
	 */
	private View vwRequest, vwFavorite, vwFooter;
	private TextView tvName, tvNone, tvToast;
	private ImageButton ibRefresh;
	private HttpProgressDialog pd;
	/**
	 * Number of rows up to the last visible one, footer included, updated on every scroll.
	 */
	private int lastItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_list);
		
		mHttpListener = new ArticleListHttpListener();
		pd = new HttpProgressDialog(ArticleListActivity.this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在请求数据，请稍候");
		
		section = (Section) getIntent().getSerializableExtra("section");
		hasMore = getIntent().getBooleanExtra("hasMore", true);
		articleDao = new ArticleDao(this);
		vwRequest = getLayoutInflater().inflate(R.layout.item_request_more, null);
		vwFooter = getLayoutInflater().inflate(R.layout.item_footer, null);
		
		findView();
		// Shares DataCache.articleList, so adding to or clearing that list and then calling
		// notifyDataSetChanged updates the rows.
		adapter = new ArticleListAdapter(this, DataCache.articleList, section);
		adapter.initView();
		lvArticle.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ArticleListActivity.this, ArticleActivity.class);
				intent.putExtra("section", section);
				// Footers are added as not selectable, so the position always indexes an article
				// and matches ArticleActivity's page.
				intent.putExtra("currentIndex", position);
				intent.putExtra("requestcode", 0);
				startActivity(intent);
				DownloadService.createActivity(intent);
			}
		});
		lvArticle.setAdapter(adapter);
		if(adapter.getCount() == 0) {
			lvArticle.setVisibility(View.GONE);
			tvNone.setVisibility(View.VISIBLE);
		}
	}

	private void findView() {
		lvArticle = (ListView) findViewById(R.id.listView_article);
		lvArticle.setDivider(null);
		if(hasMore)
			lvArticle.addFooterView(vwFooter, null, false);
		ibRefresh = (ImageButton) findViewById(R.id.imageButton_refresh);
		tvName = (TextView) findViewById(R.id.textView_name);
		tvNone = (TextView) findViewById(R.id.textView_none);
		tvToast = (TextView) findViewById(R.id.textView_toast);
		tvName.setText(section.getName());
		lvArticle.setOnTouchListener(this);
		lvArticle.setOnScrollListener(this);
		ibRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pd.show();
				// A new listener is made per tap and linked to the dialog. Each callback acts only
				// while isContinue is true.
				HttpListener listener = new HttpListener() {
					
					@Override
					public void onFailed(Integer result) {
						if(isContinue) {
							Toast.makeText(ArticleListActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
							pd.dismiss();
						}
					}
					
					@Override
					public void onError(String result) {
						if(isContinue) {
							Toast.makeText(ArticleListActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
							pd.dismiss();
						}
					}
					
					@Override
					public void onComplete(String result) {
						if(isContinue) {
							// Both footers are removed first so at most the end footer is added
							// back below.
							lvArticle.removeFooterView(vwFooter);
							lvArticle.removeFooterView(vwRequest);
							DataCache.articleList.clear();
							DataCache.articleList.addAll(JsonUtil.toArticleList(result));
							// A full page means more may follow; for example, 20 results keep the
							// footer and 19 drop it.
							if(DataCache.articleList.size() < 20)
								hasMore = false;
							else {
								hasMore = true;
								lvArticle.addFooterView(vwFooter, null, false);
							}
							adapter.initView();
							// New article objects lose their flag, so each is re-marked from
							// favoriteSet.
							for(Article article : DataCache.articleList) {
								if(DataCache.favoriteSet.contains(article))
									article.setFavorite(true);
								else
									article.setFavorite(false);
							}
							adapter.notifyDataSetChanged();
							if(adapter.getCount() == 0) {
								lvArticle.setVisibility(View.GONE);
								tvNone.setVisibility(View.VISIBLE);
							} else {
								lvArticle.setVisibility(View.VISIBLE);
								tvNone.setVisibility(View.GONE);
							}
							pd.dismiss();
						}
					}
				};
				pd.setHttpListener(listener);
				HttpUtil.getArticle(section.getSectionid(), listener);
			}
		});
		vwFavorite = findViewById(R.id.linearLayout_favorite);
		vwFavorite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen and, if MainActivity has a handler, sends it message 0.
				finish();
				DownloadService.destroyActivity();
				if(MainActivity.handler != null)
					MainActivity.handler.sendEmptyMessage(0);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DownloadService.destroyActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows on return, so favorite toggles made in ArticleActivity on the same
		// article objects show up.
		adapter.initView();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the current list on the executor, keyed by the first article's sectionid. An empty
		// list is skipped, since get(0) would throw.
		// A copy is saved, so a list screen refilling DataCache.articleList meanwhile can't change it.
		final List<Article> list = new ArrayList<Article>(DataCache.articleList);
		if(list.size() > 0)
			DataCache.getDbes().execute(new Runnable() {
				
				@Override
				public void run() {
					articleDao.addArticle(list.get(0).getSectionid(), list);
				}
			});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch hides the toast text. Returning false leaves the event to normal handling.
		if(tvToast.getVisibility() == View.VISIBLE)
			tvToast.setVisibility(View.GONE);
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(tvToast.getVisibility() == View.VISIBLE)
			tvToast.setVisibility(View.GONE);
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible index 15 with 6 rows visible gives 21.
		lastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer is the row after the last article, so lastItem equals count + 1 only when it
		// is visible. For example, with 20 articles plus the footer and rows 15–20 on screen,
		// lastItem is 21.
		if(hasMore && !isRequesting && lastItem == adapter.getCount() + 1 && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			isRequesting = true;
			lvArticle.addFooterView(vwRequest, null, false);
			lvArticle.removeFooterView(vwFooter);
			if(adapter.getCount() > 0) {
				// The next page is asked for after the last article's id. An empty list asks for
				// the first page instead.
				HttpUtil.getArticle(section.getSectionid(), DataCache.articleList.get(adapter.getCount() - 1).getId(), mHttpListener);
			} else {
				HttpUtil.getArticle(section.getSectionid(), mHttpListener);
			}

		}
	}
	
	/**
	 * Handles the result of a next-page request and always clears isRequesting, so paging can
	 * retry.
	 */
	class ArticleListHttpListener extends HttpListener {
		
		@Override
		public void onFailed(Integer result) {
			// The end footer comes back so scrolling to it again retries the load.
			lvArticle.addFooterView(vwFooter, null, false);
			lvArticle.removeFooterView(vwRequest);
			adapter.initView();
			adapter.notifyDataSetChanged();
			isRequesting = false;
		}
		
		@Override
		public void onError(String result) {
			lvArticle.addFooterView(vwFooter, null, false);
			lvArticle.removeFooterView(vwRequest);
			adapter.initView();
			adapter.notifyDataSetChanged();
			isRequesting = false;
		}
		
		@Override
		public void onComplete(String result) {
			List<Article> list = JsonUtil.toArticleList(result);
			// A page under 20 ends paging and leaves no footer. A full page re-adds the end
			// footer.
			if(list.size() < 20)
				hasMore = false;
			else
				lvArticle.addFooterView(vwFooter, null, false);
			lvArticle.removeFooterView(vwRequest);
			DataCache.articleList.addAll(list);
			adapter.initView();
			adapter.notifyDataSetChanged();
			isRequesting = false;
		}
	}

}
