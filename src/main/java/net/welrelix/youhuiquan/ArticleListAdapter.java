/*
 * Binds a list of articles to rows that show an image, a title, an expiry date, a split price and
 * a favorite toggle button. getView fills a recycled or freshly inflated row, starts an image
 * download and wires the button. A click updates the shared DataCache favorites, queues the
 * database write on DataCache's executor, flips the article's flag and redraws the button.
 * favoriteNum is a running count that initView seeds from DataCache.favoriteSet; clicks then raise
 * or lower it and show it in the activity's count and toast views when those exist.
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

/**
 * 默认的文章列表适配器
 * 如果主界面的item没有特定需求，直接继承本类即可
 * */
public class ArticleListAdapter extends BaseAdapter {
	protected Activity activity;
	protected List<? extends Article> list;
	protected ImageDownloader idl;
	protected FavoriteDao favoriteDao;
	/**
	 * Running favorite count, reset only by initView; each click changes it by one.
	 */
	public int favoriteNum;
	protected TextView tvFavoriteNum;
	protected TextView tvToast;
	private Section section;
	/**
	 * Static, so each new adapter reloads these four drawables and replaces them for every
	 * instance; changeButton reads them.
	 */
	public static Drawable daUnfavorite;
	public static Drawable daFavorite;
	public static Drawable daHeart1;
	public static Drawable daHeart2;
	public ArticleListAdapter(Activity activity, List<? extends Article> list, Section section) {
		this.activity = activity;
		this.list = list;
		idl = new ImageDownloader(activity);
		daUnfavorite = activity.getResources().getDrawable(R.drawable.btn_option);
		daFavorite = activity.getResources().getDrawable(R.drawable.btn_chosen);
		daHeart1 = activity.getResources().getDrawable(R.drawable.heart1);
		daHeart2 = activity.getResources().getDrawable(R.drawable.heart2);
		favoriteDao = new FavoriteDao(activity);
		// Looked up in the hosting activity's layout, so it is null when that layout lacks the id;
		// the click handler and initView check for that.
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
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Article article = list.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_article, null);
		}
		final ImageView ivPic = (ImageView) convertView
				.findViewById(R.id.imageView_pic);
		// A recycled row may still show the previous row's background, so it is reset to the
		// placeholder; onFinish swaps in the gradient once the download ends.
		ivPic.setBackgroundResource(R.drawable.channel_item_default);
		final TextView tvDesc = (TextView) convertView
				.findViewById(R.id.textView_desc);
		TextView tvLastDate = (TextView) convertView
				.findViewById(R.id.textView_lasttime);
		TextView tvPriceInt = (TextView) convertView
				.findViewById(R.id.textView_price_int);
		TextView tvPriceFloat = (TextView) convertView
				.findViewById(R.id.textView_price_float);
		final Button btnFavorite = (Button) convertView
				.findViewById(R.id.button_favorite);

		idl.download(article.getImg().getUrl(), ivPic,
				new ImageDownloadFinishListener() {

					@Override
					public void onFinish() {
						ivPic.setBackgroundResource(R.drawable.image_gradient);
					}
				});
		tvDesc.setText(article.getTitle());
		// getLastdatetime is treated as epoch milliseconds by new Date(long).
		tvLastDate.setText("有效期至"
				+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(article.getLastdatetime())));
		// The price is split into two views: for 12.5 the integer view gets "￥ 12." and the
		// fraction view gets 12.5 % 1 * 100 = 50, formatted as "50"; Math.abs keeps the fraction
		// unsigned for negative prices, and "00" pads 5 cents to "05".
		tvPriceInt.setText("￥ " + String.valueOf((int) article.getPrice())
				+ ".");
		tvPriceFloat.setText(new DecimalFormat("00").format(Math.abs(article.getPrice() % 1 * 100)));
		
		// A new listener is set on every bind so that a recycled button acts on this row's article
		// and not an earlier one.
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Favorite favorite = new Favorite(article, section);
				if (!article.isFavorite()) {
					DataCache.addFavorite(favorite);
					// Only the database write runs on the executor; the in-memory cache, the count
					// and the article flag change at once on the UI thread.
					DataCache.getDbes().execute(new Runnable() {

						@Override
						public void run() {
							favoriteDao.addFavorite(favorite);
						}
					});
					DataCache.favoriteSet.add(favorite);
					favoriteNum++;
					article.setFavorite(true);
				} else {
					DataCache.removeFavorite(favorite);
					DataCache.getDbes().execute(new Runnable() {

						@Override
						public void run() {
							favoriteDao.cancelFavorite(article.getId());
						}
					});
					DataCache.favoriteSet.remove(favorite);
					favoriteNum--;
					article.setFavorite(false);
				}
				changeButton((Button) v, article.isFavorite());
				if (tvFavoriteNum != null && tvToast != null) {
					tvFavoriteNum.setText(String.valueOf(favoriteNum));
					tvToast.setText("您加入了" + favoriteNum + "张优惠券");
					tvToast.setVisibility(View.VISIBLE);
				}
			}

		});
		// Syncs a recycled button with this article's state, since the previous row may have had
		// the opposite state.
		changeButton(btnFavorite, article.isFavorite());
		return convertView;
	}

	protected void changeButton(Button button, boolean isFavorite) {
		if (!isFavorite) {
			button.setBackgroundDrawable(daUnfavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart1, null, null,
					null);
			button.setText("备选");
		} else {
			button.setBackgroundDrawable(daFavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart2, null, null,
					null);
			button.setText("取消");
		}
	}

	/**
	 * Call before any click so favoriteNum starts from the shared set's size instead of zero.
	 */
	public void initView() {
		favoriteNum = DataCache.favoriteSet.size();
		if (tvFavoriteNum != null) {
			tvFavoriteNum.setText(String.valueOf(favoriteNum));
		}
	}
	
	/**
	 * Does not notify the view; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setList(List<? extends Article> list) {
		this.list = list;
	}
}
