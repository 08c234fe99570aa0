/*
 * Shows coupon articles one per page in a swipeable pager. The articles come from a shared
 * DataCache list picked by the intent's request code: 0 for the current article list, 1 for the
 * saved favorites, and any other value gives an empty list. onCreate inflates one blank page per
 * item up front. The adapter fills a page through inflateView only when the pager instantiates it.
 * Each page loads its picture with ImageDownloader and opens ImageActivity on tap. It also toggles
 * the article's favorite state in DataCache, in the database on the shared executor, and on the
 * button.
 */
package net.welrelix.youhuiquan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Section;

public class ArticleActivity extends Activity {
	private ViewPager vpArticle;
	private ArticleAdapter adapter;
	/**
	 * One pre-inflated page per entry of dataList at the same index. The adapter's count is this
	 * list's size, so it must be filled before the pager asks for pages.
	 */
	private LinkedList<View> listViews;
	private ImageDownloader idl;
	/**
	 * Points straight at a DataCache list rather than a copy. Its size is turned into pages only
	 * once, in onCreate.
	 */
	private List<? extends Article> dataList;
	private Section section;
	private Intent intent;
	private int currentIndex;
	private TextView tvName, tvInfo;
	/**
	 * 0 means the articles came from a list screen and 1 means from favorites. It selects
	 * dataList, adds the page-change header listener, and decides how a favorite tap builds its
	 * Favorite.
	 */
	private int requestCode;
	/**
	 * Picks the favorite button style: 0 uses changeButton, 1 uses changePrintButton, and any
	 * other value leaves the button as inflated.
	 */
	private int type;
	/**
	 * Loaded once in onCreate and shared by the buttons on every page.
	 */
	private Drawable daUnfavorite, daFavorite, daHeart1, daHeart2;
	private FavoriteDao favoriteDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		favoriteDao = new FavoriteDao(this);
		daUnfavorite = getResources().getDrawable(R.drawable.btn_option);
		daFavorite = getResources().getDrawable(R.drawable.btn_chosen);
		daHeart1 = getResources().getDrawable(R.drawable.heart1);
		daHeart2 = getResources().getDrawable(R.drawable.heart2);
		idl = new ImageDownloader(this);
		
		intent = getIntent();
		section = (Section) intent.getSerializableExtra("section");
		type = intent.getIntExtra("type", 0);
		currentIndex = intent.getIntExtra("currentIndex", 0);
		listViews = new LinkedList<View>();
		// A missing extra gives -1, which falls to the default branch, so the pager gets an empty
		// list and no pages.
		requestCode = intent.getIntExtra("requestcode", -1);
		switch (requestCode) {
		case 0:
			dataList = DataCache.articleList;
			break;
		case 1:
			dataList = DataCache.allFavorite;
			break;
		default:
			dataList = new ArrayList<Favorite>();
			break;
		}
		// Pages are made up front, so page i always reuses view i; for example, 5 articles give 5
		// views.
		for (int i = 0; i < dataList.size(); i++)
			listViews.add(getNewView());
		
		// Must exist before findView, which hands it to the pager.
		adapter = new ArticleAdapter();
		findView();
		// Only in favorites mode does the header follow the swipes, reading the favorite at the
		// same position in DataCache.allFavorite.
		if(requestCode == 1) {
			tvName.setText(intent.getStringExtra("name"));
			vpArticle.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int position) {
					Favorite favorite = DataCache.allFavorite.get(position);
					tvName.setText(favorite.getName());
					// Type 0 shows the show-the-coupon hint and type 1 the print-the-coupon hint.
					// Other types leave the previous text in place.
					switch (favorite.getType()) {
					case 0:
						tvInfo.setText("直接出示优惠券即可享受优惠");
						break;
					case 1:
						tvInfo.setText("需要打印优惠券享受优惠");
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	private void findView() {
		tvInfo = (TextView) findViewById(R.id.textView_info);
		tvName = (TextView) findViewById(R.id.textView_name);
		vpArticle = (ViewPager) findViewById(R.id.viewPager_article);
		// With a section (list mode) the header is fixed from it. Without one, it comes from the
		// favorite at the starting index.
		if (section != null) {
			tvName.setText(section.getName());
			switch (section.getType()) {
			case 0:
				tvInfo.setText("直接出示优惠券即可享受优惠");
				break;
			case 1:
				tvInfo.setText("需要打印优惠券享受优惠");
				break;
			default:
				break;
			}
		} else {
			Favorite favorite = DataCache.allFavorite.get(currentIndex);
			tvName.setText(favorite.getName());
			switch (favorite.getType()) {
			case 0:
				tvInfo.setText("直接出示优惠券即可享受优惠");
				break;
			case 1:
				tvInfo.setText("需要打印优惠券享受优惠");
				break;
			default:
				break;
			}
		}
		vpArticle.setAdapter(adapter);
		// Set after the adapter so the pager opens on the item that was tapped.
		vpArticle.setCurrentItem(currentIndex);
	}
	
	private View getNewView() {
		// Inflated with no parent because the adapter attaches it to the pager later.
		return getLayoutInflater().inflate(R.layout.item_article_info, null);
	}
	
	/**
	 * Binds one article to its page view. It runs on every instantiation of that page, so the
	 * view's children and listeners are set again each time.
	 */
	private void inflateView(View view, final Article article) {
		TextView tvTitle = (TextView) view.findViewById(R.id.textView_title);
		TextView tvPrice = (TextView) view.findViewById(R.id.textView_price);
		TextView tvDesc = (TextView) view.findViewById(R.id.textView_desc);
		final ImageView ivBack = (ImageView) view.findViewById(R.id.imageView_back);
		final LinearLayout rlArticleInfo = (LinearLayout) view.findViewById(R.id.linearLayout_articleInfo);
		final ImageView ivPic = (ImageView) view.findViewById(R.id.imageView_pic);
		Button btnFavorite = (Button) view.findViewById(R.id.button_favorite);
		
		tvTitle.setText(article.getTitle());
		// Always two decimals; for example, 3.5 shows as "￥ 3.50".
		tvPrice.setText("￥ " + new DecimalFormat("#0.00").format(article.getPrice()));
		String desc = article.getDesc();
		LinearLayout llDesc = (LinearLayout) view.findViewById(R.id.linearLayout_desc);
		// Cleared because a reused page would otherwise keep the rows from its last binding.
		llDesc.removeAllViews();
		// A multi-line description becomes one row per non-blank line; for example, "A\n\nB" gives
		// two rows, A and B.
		if(desc.contains("\n")) {
			tvDesc.setVisibility(View.GONE);
			llDesc.setVisibility(View.VISIBLE);
			String[] lines = desc.split("\n");
			for(String line : lines) {
				if(!TextUtils.isEmpty(line.trim())) {
					View articleDesc = getLayoutInflater().inflate(R.layout.item_article_desc_text, null);
					((TextView)articleDesc.findViewById(R.id.textView_desc)).setText(line);
					llDesc.addView(articleDesc);
				}
			}
		} else {
			tvDesc.setVisibility(View.VISIBLE);
			llDesc.setVisibility(View.GONE);
			tvDesc.setText(article.getDesc());
		}
		final LinearLayout svArticleInfo = (LinearLayout) view.findViewById(R.id.scroolView_articleInfo);
		View vwClickSpace = view.findViewById(R.id.view_clickSpace);
		
		// Once the image is in, the placeholder is hidden and a scale is picked. A picture whose
		// width-to-height ratio exceeds the view's is pinned to the start, otherwise it is
		// centred. For example, an 800x400 picture (2.0) in a 400x400 view (1.0) uses FIT_START.
		idl.download(article.getImg().getOriginalurl(), ivPic, new ImageDownloadFinishListener() {
			
			@Override
			public void onFinish() {
				ivBack.setVisibility(View.GONE);
				
				Drawable src = ivPic.getDrawable();
				if(src != null) {
					Bitmap bmp = ((BitmapDrawable)src).getBitmap();
					float ratioPic = (float) bmp.getWidth() / (float) bmp.getHeight();
					float ratioView = (float) ivPic.getWidth() / (float) ivPic.getHeight();
					if(ratioPic > ratioView)
						ivPic.setScaleType(ScaleType.FIT_START);
					else
						ivPic.setScaleType(ScaleType.FIT_CENTER);
				}
			}
		});
		
		ivPic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ArticleActivity.this, ImageActivity.class);
				intent.putExtra("url", article.getImg().getOriginalurl());
				intent.putExtra("article", article);
				startActivity(intent);
				// Registers the launched intent with DownloadService. The back handlers call
				// destroyActivity when screens close.
				DownloadService.createActivity(intent);
			}
		});
		
		btnFavorite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In list mode a new Favorite is built from the article and section. In favorites
				// mode the article already is one. Other request codes leave it null.
				Favorite favorite = null;
				switch (requestCode) {
				case 0:
					favorite = new Favorite(article, section);
					break;
				case 1:
					favorite = (Favorite) article;
					break;
				default:
					break;
				}
				final Favorite fFavorite = favorite;
				// The cache changes at once while the database write runs on the executor.
				// favoriteSet is updated only in list mode, where the list screen reads it to
				// re-mark favorites after a refresh.
				if(!article.isFavorite()){
					DataCache.addFavorite(favorite);
					DataCache.getDbes().execute(new Runnable() {
						
						@Override
						public void run() {
							favoriteDao.addFavorite(fFavorite);
						}
					});
					switch (requestCode) {
					case 0:
						DataCache.favoriteSet.add(favorite);
						break;
					default:
						break;
					}
					article.setFavorite(true);
				} else {
					DataCache.removeFavorite(favorite);
					DataCache.getDbes().execute(new Runnable() {
						
						@Override
						public void run() {
							// The database row is removed by the article's id rather than by the
							// Favorite object.
							favoriteDao.cancelFavorite(article.getId());
						}
					});
					switch (requestCode) {
					case 0:
						DataCache.favoriteSet.remove(favorite);
						break;
					default:
						break;
					}
					article.setFavorite(false);
				}
				// Redraws the tapped button from the flag just flipped above.
				switch (type) {
				case 0:
					changeButton((Button)v, article.isFavorite());
					break;
				case 1:
					changePrintButton((Button)v, article.isFavorite());
					break;
				default:
					break;
				}
			}
		});
		// Sets the button's starting look each time the page is bound.
		switch (type) {
		case 0:
			changeButton(btnFavorite, article.isFavorite());
			break;
		case 1:
			changePrintButton(btnFavorite, article.isFavorite());
			break;
		default:
			break;
		}
				
		// Tapping the empty space shows the info panel, and tapping the info layout hides it
		// again. INVISIBLE keeps the panel's space in the layout.
		vwClickSpace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				svArticleInfo.setVisibility(View.VISIBLE);
			}
		});
		
		rlArticleInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				svArticleInfo.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Normal coupon style: off shows heart1 with "备选", on shows heart2 with "取消".
	 */
	protected void changeButton(Button button, boolean isFavorite) {
		if(!isFavorite) {
			button.setBackgroundDrawable(daUnfavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart1, null, null, null);
			button.setText("备选");
		} else {
			button.setBackgroundDrawable(daFavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart2, null, null, null);
			button.setText("取消");
		}
	}
	
	/**
	 * Same as changeButton except the off label reads "添加".
	 */
	protected void changePrintButton(Button button, boolean isFavorite) {
		if(!isFavorite) {
			button.setBackgroundDrawable(daUnfavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart1, null, null, null);
			button.setText("添加");
		} else {
			button.setBackgroundDrawable(daFavorite);
			button.setCompoundDrawablesWithIntrinsicBounds(daHeart2, null, null, null);
			button.setText("取消");
		}
	}
	
	/**
	 * Each position maps to the fixed view in listViews. A page the pager drops is removed from
	 * the container and is re-added and rebound when it comes back.
	 */
	class ArticleAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(listViews.get(position));
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override  
        public Object instantiateItem(View container, int position) {  
            View view = listViews.get(position);
            inflateView(view, dataList.get(position));
            ((ViewPager) container).addView(listViews.get(position), 0);  
            return listViews.get(position);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Pairs with the DownloadService.createActivity call made by whoever started this screen.
		super.onBackPressed();
		DownloadService.destroyActivity();
	}
}
