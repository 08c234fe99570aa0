/*
 * Shows one article's full-size picture, taken from the Serializable "article" extra. The original
 * URL is downloaded into the ImageView; when it finishes, the progress spinner hides and
 * multi-touch handling starts. A tap sets FIT_CENTER scaling, and a back press also calls
 * DownloadService.destroyActivity.
 */
package net.welrelix.youhuiquan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.welrelix.youhuiquan.image_operate.MulitPointTouchListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloadFinishListener;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.vo.Article;

/**
 * 图片详细页面
 */
public class ImageActivity extends Activity {
	private Article article;
	private ImageView ivPicture;//图片View
	private ProgressBar pb;//进度圈
	private ImageDownloader idl;//图片下载器
	private MulitPointTouchListener listener;//多点触摸监听器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		
		idl = new ImageDownloader(this);
		article = (Article) getIntent().getSerializableExtra("article");
		
		findView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs on every back press, after the default handling has finished the activity.
		DownloadService.destroyActivity();
	}

	//找到View的控件的方法
	private void findView() {
		//截取View上的控件
		ivPicture = (ImageView) findViewById(R.id.imageView_pic);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		
		//开始网络图片下载，下载完成后自动显示图片
		idl.download(article.getImg().getOriginalurl(), ivPicture, new ImageDownloadFinishListener() {
			@Override
			public void onFinish() {
				pb.setVisibility(View.GONE);
				
				// Attached only after the download finishes, so touches before then are not
				// handled by it.
				listener = new MulitPointTouchListener();
				ivPicture.setOnTouchListener(listener);
			}
		});
		ivPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		});
	}
}
