/*
 * Runs a background download of the saved article sections and their images, showing progress in
 * an ongoing notification. A start reads the section id list on a GetListThread, then the handler
 * calls start(), which requests each section page by page through HttpUtil. Once every section has
 * sent its last page, the articles go to the database, DownloadImage fetches two images per
 * article, and UpdateNotificationThread refreshes the percentage. Workers report only through
 * DownloadHandler messages 0 (done), 1 (error), 2 (list ready) and 3 (restart), so notification
 * endings and stopSelf happen on the handler's thread. Static members keep a stack of activity
 * intents so that tapping the notification opens the newest one.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.ArticleDao;
import net.welrelix.youhuiquan.database.UpdatetimeDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.json.JsonUtil;
import net.welrelix.youhuiquan.vo.Article;

public class DownloadService extends Service {
	private List<Article> articles;// json转换得到的存放所有article对象的list对象
	private ArticleDao articleDao;
	private Handler handler;
	private UpdatetimeDao updatetimeDao;
	private int finishedSectionNum;
	private HttpListener listener;
	private ImageDownloader idl;
	private int totalImage;
	private List<Integer> downloadList;
	private int finishedImageNum;
	private int wrongNum;
	private CheckThread checkThread;
	/**
	 * True from getData until onDestroy; onStartCommand reads it to choose between a fresh run and
	 * stopping the current run first.
	 */
	public static boolean isDownloading=false;
	private DownloadImage downloadImage;
	private UpdateNotificationThread updateNotification;
	private RemoteViews rv;
	private GetListThread getList;
	/**
	 * Set by initNotify; setIntent re-posts the notification only once this is true.
	 */
	public static boolean isNotificationShown=false;
	private static NotificationManager nm;
	public static Notification notification;
	private static final int NOTIFY_ID = 1;
	private static Context context;
	/**
	 * Intent aimed at NotificationDeleteService, built in initNotify; its INTENT_KEY extra holds
	 * the activity intent a tap should open, and setIntent replaces that extra.
	 */
	private static Intent intent;
	public static final String INTENT_KEY="intent";
	/**
	 * Intents of open activities, newest last. initNotify reads the last one, so an activity must
	 * be registered with createActivity before the first download starts.
	 */
	public static LinkedList<Intent> intentList;
	private static void setIntent(Activity activity)
	{
		setIntent(activity.getIntent());
	}
	/**
	 * Does nothing until initNotify has built the service intent. Otherwise it stores the activity
	 * intent, flagged NEW_TASK so it can be launched from outside an activity. If the notification
	 * is showing, contentIntent is rebuilt with FLAG_UPDATE_CURRENT and re-posted so a tap opens
	 * this activity.
	 */
	private static void setIntent(Intent intent){
		if (DownloadService.intent!=null)
		{
			DownloadService.intent.putExtra(INTENT_KEY, intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			if (notification!=null&&DownloadService.intent!=null&&isNotificationShown)
			{
				notification.contentIntent=PendingIntent.getService(context, 0, DownloadService.intent, PendingIntent.FLAG_UPDATE_CURRENT);
				nm.notify(NOTIFY_ID, notification);
			}
		}
	}
	/**
	 * Pushes an activity's intent and makes it the notification's target; destroyActivity pops it
	 * again.
	 */
	public static void createActivity(Intent intent)
	{
		if (intentList==null)
		{
			intentList=new LinkedList<Intent>();
		}
		System.out.println("add intent: "+intent.getComponent().getShortClassName());
		intentList.addLast(intent);
		System.out.println("intent size: "+intentList.size());
		setIntent(intent);
	}
	public static void createActivity(Activity activity)
	{
		if (intentList==null)
		{
			intentList=new LinkedList<Intent>();
		}
		System.out.println("add intent: "+activity.getIntent().getComponent().getShortClassName());
		intentList.addLast(activity.getIntent());
		System.out.println("intent size: "+intentList.size());
		setIntent(activity);
	}
	/**
	 * Pops the newest intent; a null or empty list throws inside the try and is only printed. If
	 * intents remain, the notification targets the new top: a stack A,B becomes A, and a tap then
	 * opens A.
	 */
	public static void destroyActivity()
	{
		try {
			System.out.println("remove intent: "+intentList.getLast().getComponent().getShortClassName());
			intentList.removeLast();
			System.out.println("intent size: "+intentList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (intentList!=null&&intentList.size()>0)
		{
			setIntent(intentList.getLast());
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept static so the static setIntent can build PendingIntents.
		context=getApplication();
		if (handler==null)
		{
			handler=new DownloadHandler();
		}
		// GetListThread fills this fresh list; start and the listener use its size as the section
		// count.
		downloadList=new LinkedList<Integer>();
		// A new start while a run is active asks every worker to stop. CheckThread then waits for
		// them to end and posts 3, which starts over with getData.
		if (isDownloading)
		{
			if (checkThread!=null&&checkThread.isAlive())
			{
				checkThread.isRun=false;
			}
			if (updateNotification!=null&&updateNotification.isAlive())
			{
				updateNotification.isRun=false;
			}
			if (downloadImage!=null&&downloadImage.isAlive())
			{
				downloadImage.isRun=false;
			}
			if (getList!=null&&getList.isAlive())
			{
				getList.isRun=false;
			}
			if (listener!=null)
			{
				listener.isContinue=false;
			}
			checkThread=new CheckThread();
			checkThread.start();
		}
		else {
			getData();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private void getData()
	{
		// Set before the thread starts, so a second start that arrives meanwhile takes the
		// stop-and-restart path.
		isDownloading=true;
		getList=new GetListThread();
		getList.start();
	}
	/**
	 * Runs on the handler's thread after the list is loaded. New listener and thread objects are
	 * made for each run because a Thread can be started only once and a stopped listener keeps
	 * isContinue false. Each section's first page is requested with lastId -1.
	 */
	private void start()
	{
		if (nm==null)
		{
			nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		initNotify();			
		listener=new ArticleDownloadListener();
		updateNotification=new UpdateNotificationThread();
		downloadImage=new DownloadImage();
		articleDao=new ArticleDao(getApplication());
		idl=new ImageDownloader(getApplication());
		updatetimeDao=new UpdatetimeDao(getApplication());
		articles=new LinkedList<Article>();
		// Counts sections whose last page has arrived; the listener compares it with
		// downloadList.size().
		finishedSectionNum=0;		
		for(int sectionid:downloadList)
		{
			getArticlesBySection(sectionid, -1, listener);
		}
		// With no section to fetch no answer comes to end the run, so it ends here.
		if (downloadList.isEmpty())
		{
			handler.sendEmptyMessage(0);
		}
	}
	/**
	 * Shows a notification at 0% that cannot be swiped away while the run lasts. Both its tap and
	 * its removal go to NotificationDeleteService, and the tap carries the newest registered
	 * activity intent, so intentList must not be empty here.
	 */
	private void initNotify(){
		if (notification==null)
		{
			notification=new Notification(R.drawable.ic_menu_upload, "天津优惠券", System.currentTimeMillis());
		}		
		rv=new RemoteViews(getPackageName(), R.layout.notify_layout);
		rv.setImageViewResource(R.id.imageView1_upload, R.drawable.ic_menu_upload);
		rv.setTextViewText(R.id.textView1_upload_progress, "0%");
		rv.setTextViewText(R.id.textView2_upload_titie, "天津优惠券——正在准备下载");
		rv.setProgressBar(R.id.progressBar1_upload, 100, 0, false);
		intent=new Intent(context,NotificationDeleteService.class);
		intent.putExtra(INTENT_KEY, intentList.getLast().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		notification.contentIntent=PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Request codes 0 and 1 keep these two PendingIntents for the same service apart, so
		// updating one does not overwrite the other.
		notification.deleteIntent=PendingIntent.getService(context, 1, new Intent(context,NotificationDeleteService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView=rv;
		notification.flags=Notification.FLAG_NO_CLEAR;
		nm.notify(NOTIFY_ID, notification);
		isNotificationShown=true;
	}
	public void onDestroy() {
		// Lets the next start begin a fresh run instead of trying to stop this one.
		isDownloading=false;
		if (notification!=null)
		{
			notification.flags=Notification.FLAG_AUTO_CANCEL;
		}
		super.onDestroy();
	}
	/**
	 * Reads the stored section ids as JSON off the main thread. When isRun is cleared it stops
	 * adding ids and sends no message, so CheckThread can restart cleanly.
	 */
	class GetListThread extends Thread
	{
		public boolean isRun=true;
		public void run() {
			super.run();
			int[] temp=JsonUtil.toIntArray(DataUtil.getString(getApplication(), DataUtil.DOWNLOAD_LIST));
			for (int i = 0; isRun&&i < temp.length; i++) {
				downloadList.add(temp[i]);
			}
			if (isRun)
			{
				handler.sendEmptyMessage(2);
			}
		}
	}
	@SuppressLint("HandlerLeak")
	class DownloadHandler extends Handler
	{	
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: stops the refresher, shows 100% and a title naming wrongNum failed images
			// if there are any, lets the notification be dismissed, then stops the service.
			case 0:
				if(updateNotification!=null)
				{
					updateNotification.isRun=false;
				}
				rv.setTextViewText(R.id.textView2_upload_titie, "天津优惠券——下载完成");
				if (wrongNum>0)
				{
					rv.setTextViewText(R.id.textView2_upload_titie, "天津优惠券——下载完成，但"+wrongNum+"个文件下载错误");
				}
				rv.setImageViewResource(R.id.imageView1_upload, R.drawable.rate_star_med_on_holo_light);
				rv.setProgressBar(R.id.progressBar1_upload, 100, 100, false);
				rv.setTextViewText(R.id.textView1_upload_progress, "100%");
				notification.flags=Notification.FLAG_AUTO_CANCEL;
				nm.notify(NOTIFY_ID, notification);
				stopSelf();
				break;
			// A failed request: shows the error title and stops the service without touching
			// progress.
			case 1:
				rv.setTextViewText(R.id.textView2_upload_titie, "天津优惠券——下载错误，请重新下载");
				rv.setImageViewResource(R.id.imageView1_upload, R.drawable.indicator_input_error);
				notification.flags=Notification.FLAG_AUTO_CANCEL;
				nm.notify(NOTIFY_ID, notification);
				stopSelf();
				break;
			case 2:
				start();
				break;
			case 3:
				getData();
				break;
			}
		}
	}
	/*
	 * 下载的回调接口
	 */
	class ArticleDownloadListener extends HttpListener{

		@Override
		public void onFailed(Integer result) {

		}

		@Override
		public void onError(String result) {
			// A cleared isContinue marks an answer from a run stopped for restart; that answer
			// must not end the new run.
			if (!isContinue)
				return;
			handler.sendEmptyMessage(1);
		}

		/*
		 * 当得到Json格式的String时，把解析出的Article加入列表。
		 * 不足20篇代表该栏目已到最后一页；所有栏目都完成后写入数据库并开始下载图片。
		 * 否则以最后一个id为参数继续请求下一页。
		 */
		public void onComplete(String result) {
			if (!isContinue)
				return;
			List<Article> articles = JsonUtil
					.toArticleList(result);// 将String 转成List<Article>
			DownloadService.this.articles.addAll(articles);
			// Example: with two sections, A returning 20 then 7 articles and B returning 5, the
			// count reaches 2 only after A's second page. Only then is the database written and
			// image work begun.
			if (articles.size()<20) {
				finishedSectionNum++;	
				if (finishedSectionNum==downloadList.size())
				{
					writeDatabase();
					updateNotification.start();
					downloadImage.start();
				}
			} else {
				getArticlesBySection(articles.get(0).getSectionid(), articles.get(articles.size() - 1).getId(), this);
			}
		}
	}
	/**
	 * lastId -1 marks a first-page request without a cursor.
	 */
	private void getArticlesBySection(int sectionId,int lastId,HttpListener listener)
	{
		if (lastId==-1)
		{
			HttpUtil.getArticle(sectionId, listener);
		}
		else {
			HttpUtil.getArticle(sectionId, lastId, listener);
		}
	}
	/**
	 * Runs on DataCache's executor, so it may still be writing while images download. Each
	 * section's old articles are deleted and its update time is set to now plus 2592000000 ms,
	 * which is 30 days; all new articles are then inserted together.
	 */
	private void writeDatabase()
	{
		final Iterator<Integer> iterator=downloadList.iterator();
		DataCache.getDbes().execute(new Runnable() {
			
			@Override
			public void run() {
				while (iterator.hasNext())
				{
					int sectionId=iterator.next();
					articleDao.deleteArticle(sectionId);
					updatetimeDao.setUpdatetime(sectionId,new Date().getTime()+2592000000L);
				}	
				articleDao.insertAllArticle(articles);
			}
		});
	}
	
	class DownloadImage extends Thread
	{
		public boolean isRun=true;
		public void run() {
			super.run();
			// Two images per article, the thumbnail url and the original url: 15 articles give
			// totalImage 30.
			totalImage = articles.size() << 1;
			finishedImageNum = 0;
			wrongNum=0;
			setNotification("天津优惠券——正在下载...");
			for (Article article : articles) {
				if (!isRun) {
					break;
				}
				if (idl.downloadBitmap(article.getImg().getUrl()) != null) {
					finishedImageNum++;				
				}
				else {
					wrongNum++;
				}
				if (idl.downloadBitmap(article.getImg().getOriginalurl()) != null) {
					finishedImageNum++;						
				}
				else {
					wrongNum++;
				}
			}
			// A stopped run must not report the end; the restart reports its own.
			if (!isRun)
				return;
			handler.sendEmptyMessage(0);
		}
	}
	/**
	 * Every 500 ms turns the counters into a percentage and re-posts the notification until the
	 * handler's success case clears isRun. Example: totalImage 30 with 12 done and 3 failed gives
	 * 15*100/30 = 50%. With no articles it shows 100% instead of dividing by zero.
	 */
	class UpdateNotificationThread extends Thread
	{
		public boolean isRun=true;
		public void run() {
			try {
				while (isRun) {
					Thread.sleep(500);
					int i;
					if (totalImage != 0) {
						i=(finishedImageNum+wrongNum)*100/totalImage;						
					} else {
						i = 100;
					}					
					rv.setProgressBar(R.id.progressBar1_upload, 100, i, false);
					rv.setTextViewText(R.id.textView1_upload_progress, i + "%");
					if (notification!=null)
					{
						nm.notify(NOTIFY_ID, notification);
					}					
				}
				super.run();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Changes only the title; DownloadImage calls it before the downloads begin.
	 */
	private void setNotification(String title)
	{
		rv.setTextViewText(R.id.textView2_upload_titie, title);
		nm.notify(NOTIFY_ID, notification);
	}
	/**
	 * Polls every 10 ms until the list reader, image downloader and progress refresher have all
	 * ended, then posts 3 so getData starts a new run on the handler's thread. A thread that was
	 * never started counts as ended because isAlive is false for it.
	 */
	class CheckThread extends Thread
	{
		public boolean isRun=true;
		public void run() {
			try {
				super.run();
				while (isRun&& ((getList!=null&&getList.isAlive())||(downloadImage!=null&&downloadImage.isAlive())||(updateNotification!=null&&updateNotification.isAlive()))) {
					Thread.sleep(10);
				}
				if (isRun)
				{
					handler.sendEmptyMessage(3);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
