/*
 * Binds articles to list rows, showing image, title, expiry date and price, and a button that adds
 * or removes each article as a favorite. A click on the button updates DataCache, favoriteSet, the
 * database (on the DataCache executor), the article's flag and the running count, then restyles
 * the button and shows the count at the top of the screen. favoriteNum is reset from
 * DataCache.favoriteSet by initView and afterwards kept in step by those clicks.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Section;

public class PrintArticleListAdapter extends BaseAdapter {
    protected List<? extends Article> list;
    protected Activity activity;
    /**
     * Running favorite count: set by initView, then moved by one on each button click.
     */
    public int favoriteNum;
    /**
     * Looked up in the host activity's layout; either may be null if that layout lacks the view,
     * which the click handler checks.
     */
    protected TextView tvFavoriteNum, tvToast;
    protected ImageDownloader idl;
    /**
     * Static, so each new adapter replaces the drawables for all instances.
     */
    public static Drawable daHeart1, daHeart2, daFavorite, daUnfavorite;
    protected FavoriteDao favoriteDao;
    // 为了添加favorite传的参数
    private Section section;

    public PrintArticleListAdapter(Activity activity, List<? extends Article> list, Section section) {
        this.activity = activity;
        this.list = list;
        idl = new ImageDownloader(activity);
        daUnfavorite = activity.getResources().getDrawable(R.drawable.btn_option);
        daFavorite = activity.getResources().getDrawable(R.drawable.btn_chosen);
        daHeart1 = activity.getResources().getDrawable(R.drawable.heart1);
        daHeart2 = activity.getResources().getDrawable(R.drawable.heart2);
        favoriteDao = new FavoriteDao(activity);
        tvFavoriteNum = (TextView) activity.findViewById(R.id.textView_favoriteNum);
        tvToast = (TextView) activity.findViewById(R.id.textView_toast);
        this.section = section;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; articles carry no stable id here.
        return position;
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Article article = list.get(position);
        // Recycled rows are reused as they are, so every view below is set again, including the
        // click listener, because a reused row may now hold a different article.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.item_article, null);
        final ImageView ivPic = (ImageView) convertView.findViewById(R.id.imageView_pic);
        TextView tvDesc = (TextView) convertView.findViewById(R.id.textView_desc);
        TextView tvLastDate = (TextView) convertView.findViewById(R.id.textView_lasttime);
        TextView tvPriceInt = (TextView) convertView.findViewById(R.id.textView_price_int);
        TextView tvPriceFloat = (TextView) convertView.findViewById(R.id.textView_price_float);
        final Button btnFavorite = (Button) convertView.findViewById(R.id.button_favorite);

        // 设置数据
        ivPic.setBackgroundResource(R.drawable.channel_item_default);
        idl.download(article.getImg().getUrl(), ivPic, new ImageDownloadFinishListener() {

            @Override
            public void onFinish() {
                ivPic.setBackgroundResource(R.drawable.image_gradient);
            }
        });
        tvDesc.setText(article.getTitle());
        tvLastDate.setText("有效期至"
                + new SimpleDateFormat("yyyy年MM月dd日").format(new Date(article.getLastdatetime())));
        tvPriceInt.setText("￥ " + String.valueOf((int) article.getPrice()) + ".");
        // The price is split in two: for 12.5 the integer part gives "￥ 12." and (12.5 % 1) * 100
        // = 50 formats as "50"; the "00" pattern pads cents such as 5 to "05".
        tvPriceFloat.setText(new DecimalFormat("00").format((article.getPrice() % 1) * 100));

        // 设置点击事件
        btnFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 新建一个Favorite对象，初始化部分数据
                final Favorite favorite = new Favorite(article, section);
                // 如果未收藏
                if (!article.isFavorite()) {
                    // DataCache中添加favorite
                    DataCache.addFavorite(favorite);
                    // database数据库添加favorite
                    DataCache.getDbes().execute(new Runnable() {

                        @Override
                        public void run() {
                            // The database write runs on the DataCache executor, off the UI
                            // thread, while the in-memory state below changes at once.
                            favoriteDao.addFavorite(favorite);
                        }
                    });
                    // 元素中添加favorite
                    DataCache.favoriteSet.add(favorite);
                    // 改变收藏个数
                    favoriteNum++;
                    // 改变favorite状态
                    article.setFavorite(true);
                }
                // 如果已收藏
                else {
                    // DataCache中删除favorite
                    DataCache.removeFavorite(favorite);
                    // database数据库中用articleid删除
                    DataCache.getDbes().execute(new Runnable() {

                        @Override
                        public void run() {
                            favoriteDao.cancelFavorite(article.getId());
                        }
                    });
                    // 元素中删除favorite
                    DataCache.favoriteSet.remove(favorite);
                    // 改变收藏个数
                    favoriteNum--;
                    // 改变favorite状态
                    article.setFavorite(false);
                }
                // 更改按钮状态
                changeButton((Button) v, article.isFavorite());
                // 更改顶部显示收藏个数
                if (tvFavoriteNum != null && tvToast != null) {
                    // 改变收藏个数
                    tvFavoriteNum.setText(String.valueOf(favoriteNum));
                    // The toast stays visible until the activity hides it on the next touch.
                    tvToast.setText("您加入了" + favoriteNum + "张优惠券");
                    tvToast.setVisibility(View.VISIBLE);
                }
            }
        });

        // 若isFavorite为true则设置为chosen背景
        changeButton(btnFavorite, article.isFavorite());
        return convertView;
    }

    // 用于在点击收藏时改变背景
    protected void changeButton(Button button, boolean isFavorite) {
        // Unfavorited rows show the option background, heart1 and "添加"; favorited rows show the
        // chosen background, heart2 and "取消".
        if (!isFavorite) {
            button.setBackgroundDrawable(daUnfavorite);
            button.setCompoundDrawablesWithIntrinsicBounds(daHeart1, null, null, null);
            button.setText("添加");
        } else {
            button.setBackgroundDrawable(daFavorite);
            button.setCompoundDrawablesWithIntrinsicBounds(daHeart2, null, null, null);
            button.setText("取消");
        }
    }

    // 用于初始化textview的显示
    public void initView() {
        // Resets the count from the shared favorite set, discarding any drift in the click-driven
        // counter.
        favoriteNum = DataCache.favoriteSet.size();
        if (tvFavoriteNum != null)
            tvFavoriteNum.setText(String.valueOf(favoriteNum));
    }

    // 设置list
    public void setList(List<? extends Article> list) {
        // Only swaps the reference; callers must call notifyDataSetChanged for the list view to
        // redraw.
        this.list = list;
    }
}
