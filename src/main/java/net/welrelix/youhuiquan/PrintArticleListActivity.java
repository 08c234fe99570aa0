/*
 * Shows the coupon articles of one section as a list and lets the user refresh it, load further
 * pages, open an article or go on to send the chosen favorites. The list is the shared
 * DataCache.articleList, which the adapter reads directly, so every fetch edits that list in place
 * and then calls notifyDataSetChanged. Pages hold 20 articles: a shorter reply sets hasMore false,
 * and the next page is asked for with the id of the last article held. A single list footer is
 * kept at a time, vwFooter while more may exist and vwRequest while a page is loading. On destroy,
 * a copy of the list is written to the database on the DataCache executor.
 */
package net.welrelix.youhuiquan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class PrintArticleListActivity extends Activity implements View.OnTouchListener, AbsListView.OnScrollListener {
    private ListView lvArticle;
    private ImageButton ibRefresh;
    private LinearLayout llClickToSend;
    private PrintArticleListAdapter adapter;
    private HttpListener mHttpListener;
    private ArticleDao articleDao;
    private View vwRequest, vwFooter;
    /**
     * Index one past the last visible row, including footer rows, as reported by onScroll.
     */
    private int lastItem;
    /**
     * hasMore allows paging and adds vwFooter in findView; isRequesting stops a second page
     * request while one is running.
     */
    public boolean hasMore, isRequesting = false;
    private HttpProgressDialog pd;
    private TextView tvName, tvToast;
    private Section section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first, since findView and the adapter constructor both look up
        // views from this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_article_list);

        articleDao = new ArticleDao(this);

        // 初始化http请求回调
        mHttpListener = new ArticleListHttpListener();

        // 初始化progressdialog
        pd = new HttpProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在请求数据，请稍候");

        // 获取intent
        section = (Section) getIntent().getSerializableExtra("section");
        // Both extras are read before findView, which uses hasMore to choose the footer and
        // section to set the title.
        hasMore = getIntent().getBooleanExtra("hasMore", true);

        // 获取两个foot
        vwRequest = getLayoutInflater().inflate(R.layout.item_request_more, null);
        vwFooter = getLayoutInflater().inflate(R.layout.item_footer, null);

        // 初始化控件、adapter、绑定事件
        findView();
        // The adapter wraps the shared list itself, so later changes to DataCache.articleList show
        // up after notifyDataSetChanged.
        adapter = new PrintArticleListAdapter(this, DataCache.articleList, section);
        adapter.initView();
        lvArticle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PrintArticleListActivity.this, ArticleActivity.class);
                intent.putExtra("section", section);
                // Footers are added as not selectable and there are no header views, so position
                // is also the index into DataCache.articleList.
                intent.putExtra("currentIndex", position);
                intent.putExtra("requestcode", 0);
                intent.putExtra("type", 1);
                startActivity(intent);
                // 创建download activity
                DownloadService.createActivity(intent);
            }
        });
        lvArticle.setAdapter(adapter);
    }

    private void findView() {
        lvArticle = (ListView) findViewById(R.id.listView_article);
        lvArticle.setDivider(null);
        if (hasMore)
            lvArticle.addFooterView(vwFooter, null, false);
        ibRefresh = (ImageButton) findViewById(R.id.imageButton_refresh);
        tvName = (TextView) findViewById(R.id.textView_name);
        tvToast = (TextView) findViewById(R.id.textView_toast);

        tvName.setText(section.getName());

        // 设置事件
        lvArticle.setOnTouchListener(this);
        lvArticle.setOnScrollListener(this);
        ibRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pd.show();
                HttpListener listener = new HttpListener() {

                    @Override
                    public void onFailed(Integer result) {
                        if (isContinue == false)
                            return;
                        Toast.makeText(PrintArticleListActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }

                    @Override
                    public void onError(String result) {
                        if (isContinue == false)
                            return;
                        Toast.makeText(PrintArticleListActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }

                    @Override
                    public void onComplete(String result) {
                        if (isContinue == false)
                            return;
                        // Both footers are removed first so that, whatever state paging was in, at
                        // most one footer remains after the refresh.
                        lvArticle.removeFooterView(vwFooter);
                        // 万一是在刚好请求更多时刷新，就把vwRequest也移除
                        lvArticle.removeFooterView(vwRequest);
                        DataCache.articleList.clear();
                        DataCache.articleList.addAll(JsonUtil.toArticleList(result));
                        // A full page of 20 means more may exist, so the footer that triggers
                        // paging is put back; for example 20 results set hasMore true, 13 set it
                        // false.
                        if (DataCache.articleList.size() < 20)
                            hasMore = false;
                        else {
                            // 获取到相同数量的数据默认foot存在
                            hasMore = true;
                            lvArticle.addFooterView(vwFooter, null, false);
                        }
                        // 刷新favorite图片
                        for (Article a : DataCache.articleList) {
                            if (DataCache.favoriteSet.contains(a))
                                a.setFavorite(true);
                            else
                                a.setFavorite(false);
                        }
                        // 重新初始化收藏次数
                        adapter.initView();
                        adapter.notifyDataSetChanged();
                        pd.dismiss();
                    }
                };
                pd.setHttpListener(listener);
                HttpUtil.getArticle(section.getSectionid(), listener);
            }
        });
        llClickToSend = (LinearLayout) findViewById(R.id.linearLayout_click_to_send);
        llClickToSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // favoriteNum comes from the adapter's favorite count, so zero means nothing has
                // been chosen to print.
                if (adapter.favoriteNum < 1)
                    Toast.makeText(PrintArticleListActivity.this, "您还没有添加任何要打印的优惠券", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(PrintArticleListActivity.this, SendEmailActivity.class);
                    intent.putExtra("section", section);
                    startActivity(intent);
                    // 创建download activity
                    DownloadService.createActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Re-reads the favorite count and redraws rows, since favorites may have changed while the
        // activity was paused.
        adapter.initView();
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    // 当点击listview以外部分也将tvtoast收起
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tvToast.getVisibility() == View.VISIBLE)
            tvToast.setVisibility(View.GONE);
        // Returning false leaves the event unconsumed, so normal handling carries on.
        return false;
    }

    // 当touch listview时将tvtoast收起
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (tvToast.getVisibility() == View.VISIBLE)
            tvToast.setVisibility(View.GONE);
        // Returning false lets the ListView still scroll and take clicks after the toast is
        // hidden.
        return false;
    }

    /**
     * Callback for page loads started from onScrollStateChanged; each path swaps vwRequest back
     * out and clears isRequesting so paging can run again.
     */
    class ArticleListHttpListener extends HttpListener {
        @Override
        public void onFailed(Integer result) {
            // vwFooter goes back on and hasMore stays true, so the next scroll to the bottom retries.
            lvArticle.addFooterView(vwFooter, null, false);
            lvArticle.removeFooterView(vwRequest);
            adapter.initView();
            adapter.notifyDataSetChanged();
            isRequesting = false;
        }

        @Override
        public void onError(String result) {
            // Same recovery as onFailed: vwFooter returns and hasMore is untouched, so a later
            // scroll to the bottom retries.
            lvArticle.addFooterView(vwFooter, null, false);
            lvArticle.removeFooterView(vwRequest);
            adapter.initView();
            adapter.notifyDataSetChanged();
            isRequesting = false;
        }

        @Override
        public void onComplete(String result) {
            List<Article> list = JsonUtil.toArticleList(result);
            // A page shorter than 20 ends paging, so no footer is put back; a full page restores
            // vwFooter before vwRequest is removed.
            if (list.size() < 20)
                hasMore = false;
            else
                lvArticle.addFooterView(vwFooter, null, false);
            lvArticle.removeFooterView(vwRequest);
            // New articles are appended after the existing ones, keeping the last item as the
            // cursor for the next page.
            DataCache.articleList.addAll(list);
            adapter.initView();
            adapter.notifyDataSetChanged();
            isRequesting = false;
        }
    }

    // 当滚动条至底再滚动时再去数据
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 以下状态完成时去取数据：当前数据会比全部数据小1、非重复请求、至底、非正在拖动
        if (hasMore && !isRequesting && lastItem == adapter.getCount() + 1
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Set before the request starts so scroll events that arrive meanwhile cannot send the
            // same page request again.
            isRequesting = true;
            // 将requestmore放入
            lvArticle.addFooterView(vwRequest, null, false);
            // 将footer取出
            lvArticle.removeFooterView(vwFooter);
            // With articles present, the id of the last one is passed so the server continues
            // after it; an empty list asks for the first page instead.
            if (adapter.getCount() > 0)
                HttpUtil.getArticle(section.getSectionid(), DataCache.articleList.get(adapter.getCount() - 1).getId(),
                        mHttpListener);
            else
                HttpUtil.getArticle(section.getSectionid(), mHttpListener);
        }
    }

    // 记录最后一项以便确定触底
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 20 articles plus vwFooter, firstVisibleItem 15 and 6 visible rows give
        // 21, which equals getCount() + 1, so the footer is on screen.
        lastItem = firstVisibleItem + visibleItemCount;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is saved on the DataCache executor under the first article's section id; an
        // empty list is skipped because get(0) would throw.
        // A copy is saved, so a list screen refilling DataCache.articleList meanwhile can't change it.
        final List<Article> list = new ArrayList<Article>(DataCache.articleList);
        if (list.size() > 0)
            DataCache.getDbes().execute(new Runnable() {

                @Override
                public void run() {
                    articleDao.addArticle(list.get(0).getSectionid(), list);
                }
            });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 关闭download activity
        DownloadService.destroyActivity();
    }
}
