/*
 * Lets the user choose how many copies of each saved coupon in one section to send, then emails
 * them through an HTTP request. onCreate reads the bound email address and the section's coupons
 * from the database on the DataCache executor. The coupon task then posts message 0, and only that
 * main-thread step sizes printNum, builds the adapter and binds the views. printNum lines up by
 * index with the shared DataCache.printList, which the adapter and sendEmail both read. A result
 * code in the server's reply decides whether the screen closes.
 */
package net.welrelix.youhuiquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import net.welrelix.youhuiquan.data.DataCache;
import net.welrelix.youhuiquan.data.DataUtil;
import net.welrelix.youhuiquan.database.FavoriteDao;
import net.welrelix.youhuiquan.httputil.HttpListener;
import net.welrelix.youhuiquan.httputil.HttpProgressDialog;
import net.welrelix.youhuiquan.httputil.HttpUtil;
import net.welrelix.youhuiquan.imagedownloader.ImageDownloader;
import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Section;

public class SendEmailActivity extends Activity{
	private ImageDownloader idl;
	private Section section;
	private ListView lvArticle;
	private Button btnClear;
	private Button btnSend;
	/**
	 * Copies wanted per coupon, matched by index to DataCache.printList. Every entry starts at 0
	 * because a new int array is zero-filled, and the row buttons keep each value between 0 and
	 * 99.
	 */
	private int [] printNum;
	private LinearLayout llBindEmail;
	private TextView tvEmail;
	private TextView tvName;
	private SendAdapter adapter;
	/**
	 * Bound address, or null until the background read sets it; an empty string means no address
	 * is bound. The dialog's OK button writes it, and showEmail, sendEmail and showBindEmailDialog
	 * read it.
	 */
	private String email;
	private FavoriteDao favoriteDao;
	
	/**
	 * 提示框
	 */
	private AlertDialog ad;
	/**
	 * Carries message 0 from the coupon-loading task to the main thread, where views may be
	 * touched.
	 */
	private Handler handler;
	private HttpProgressDialog pd;
	/**
	 * 接受传过来的Section数据
	 * 并查找特卖页的所有优惠券
	 * 初始化打印次数
	 * 刷新ListView
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_email);
		/**
		 * 启动线程加载只读数据，读取邮箱
		 */
		DataCache.getDbes().execute(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread; until it finishes, email stays null and
				// showBindEmailDialog does nothing.
				email = DataUtil.getString(SendEmailActivity.this, DataUtil.EMAIL);
			}
		});
		//图片加载
		idl = new ImageDownloader(this);
		pd=new HttpProgressDialog(SendEmailActivity.this);
		// The dialog can be dismissed with Back but not by touching outside it.
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在发送邮件，请稍候");
		//获取intent并解析出section
		section = (Section) getIntent().getSerializableExtra("section");
		favoriteDao=new FavoriteDao(this);
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					//初始化已打印数组的大小，并赋值为0
					int size=DataCache.printList.size();
					// Sized from the freshly loaded list so each row index has a counter; this
					// must happen before the adapter's getView reads printNum.
					printNum=new int[size];
					adapter=new SendAdapter();
					// Views are bound only now, so no button can reach printNum or the adapter
					// before they exist.
					findView();
					break;

				default:
					break;
				}
			}
			
		};
		//查找该特卖页全部优惠券
		DataCache.getDbes().execute(new Runnable(){

			@Override
			public void run() {
				// Replaces the shared list before signalling; the handler then reads its size on
				// the main thread.
				DataCache.printList=favoriteDao
				.findBySectionidToList(section.getSectionid());
				handler.sendEmptyMessage(0);
			}
			
		});
	}



	/**
	 * 显示绑定的邮箱
	 */
	private void showEmail() {
		if(TextUtils.isEmpty(email)){
			tvEmail.setText("尚未绑定邮箱");
		}else{
			tvEmail.setText(email);
		}
	}
	
	/**
	 * 将优惠券通过邮件发送
	 */
	private void sendEmail() {
		// With no loaded list nothing happens, not even a toast.
		if(DataCache.printList!=null){
			if(!TextUtils.isEmpty(email)){
				List<Integer> list=new LinkedList<Integer>();
				// Example: counts {0, 2, 0} collect only the second coupon's id, so the send goes
				// ahead.
				for(int i=0;i<DataCache.printList.size();i++){
					if(printNum[i]>0)
						list.add(DataCache.printList.get(i).getId());
				}
				// The ids with at least one copy are gathered only for this emptiness check. The
				// request itself sends printList together with printNum.
				if(list.size()<1){
					Toast.makeText(this, "您还没有选择要打印的优惠券", Toast.LENGTH_SHORT).show();
					return;
				}
				pd.show();
				HttpListener listener=new HttpListener(){

					@Override
					public void onFailed(Integer result) {
						// A failure closes the progress dialog without any message.
						pd.dismiss();
					}

					@Override
					public void onError(String result) {
						pd.dismiss();
						Toast.makeText(SendEmailActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete(String result) {
						pd.dismiss();
						// The reply code is the text between the first ':' and the first '}'. For
						// example, {"code":2} gives 2. Only a bare integer there parses; any other
						// reply is reported as an error.
						int response;
						try {
							response=Integer.parseInt(result.substring(result.indexOf(":")+1, result.indexOf("}")));
						} catch (RuntimeException e) {
							onError(result);
							return;
						}
						// Codes 1 to 3 keep the screen open so the user can try again; any other
						// code only leaves the dialog dismissed.
						switch (response) {
						case 0:
							Toast.makeText(SendEmailActivity.this,"发送成功", Toast.LENGTH_SHORT).show();
							// On success the screen closes, and DownloadService.destroyActivity is
							// called just as on the Back path.
							SendEmailActivity.this.finish();
							DownloadService.destroyActivity();
							break;
						case 1:
							Toast.makeText(SendEmailActivity.this,"邮件地址错误", Toast.LENGTH_SHORT).show();
							break;
						case 2:
							Toast.makeText(SendEmailActivity.this,"获得优惠券失败", Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(SendEmailActivity.this,"系统忙请稍后再试", Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
						}
					}
					
				};
				pd.setHttpListener(listener);
				// The request carries the whole list and every count, zeros included, along with
				// the section id and the address.
				HttpUtil.sendEmail(section.getSectionid(),DataCache.printList, printNum, email, listener);
				return;
			}
			// Reached only when a list exists but the address is empty.
			Toast.makeText(this, "您还没有绑定邮箱", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void findView() {
		lvArticle = (ListView) findViewById(R.id.listView_article);
		btnClear=(Button) findViewById(R.id.Button_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//所有打印次数归零
				for(int i=0;i<printNum.length;i++){
					printNum[i]=0;
				}
				adapter.notifyDataSetChanged();
			}
		});

		btnSend=(Button) findViewById(R.id.button_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		
		tvEmail=(TextView) findViewById(R.id.textView_bind_email);
		// Shows whatever email holds at this moment, which depends on whether the background read
		// has run.
		showEmail();
		
		llBindEmail=(LinearLayout) findViewById(R.id.linearLayout_bind_email);
		llBindEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBindEmailDialog();
			}
		});
		/**
		 * 显示特卖页名字
		 */
		tvName=(TextView) findViewById(R.id.textView_name);
		tvName.setText(section.getName());
		
		
		// Attached last, after printNum and the adapter exist.
		lvArticle.setAdapter(adapter);

	}

	/**
	 * 绑定邮箱对话框
	 */
	private void showBindEmailDialog() {
		// When email is null the click does nothing.
		if(email!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("绑定邮箱");
			builder.setMessage("请输入邮箱（空白取消绑定）");
			View vwDialog = getLayoutInflater().inflate(
					R.layout.dialog_email, null);
			final EditText etEmail = (EditText) vwDialog
					.findViewById(R.id.editText_email);
			final Button btnOk = (Button) vwDialog.findViewById(R.id.button_ok);
			Button btnCancel = (Button) vwDialog.findViewById(R.id.button_cancel);
			
			//邮箱正则表达式判断
			etEmail.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
						
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// This local shadows the field, so typing does not change the bound address
					// until OK is pressed.
					String email = s.toString().trim();
					if(TextUtils.isEmpty(email)||email.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")){
						btnOk.setEnabled(true);
					}else{
						btnOk.setEnabled(false);
					}
				}
			});
			
			// Set after the watcher is added so the current address is checked and OK starts in
			// the matching state.
			etEmail.setText(email);
			
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The field changes at once while the save runs on the executor; the label
					// below is updated directly because the views are already bound.
					email = etEmail.getText().toString().trim();
					DataCache.getDbes().execute(new Runnable(){

						@Override
						public void run() {
							DataUtil.setString(SendEmailActivity.this, DataUtil.EMAIL, email);
						}
						
					});
					if(!TextUtils.isEmpty(email)){
						tvEmail.setText(email);
					}else{
						tvEmail.setText("尚未绑定邮箱");
					}
					// Both buttons close the dialog through the ad field, which is assigned before
					// the dialog is shown.
					SendEmailActivity.this.ad.dismiss();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SendEmailActivity.this.ad.dismiss();
				}
			});
			builder.setView(vwDialog);
			ad = builder.create();
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
	}
	
	/**
	 * 重写返回事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after the default back handling, which finishes this activity.
		DownloadService.destroyActivity();
	}


	/**
	 * Rows read DataCache.printList directly, so the list must keep the size printNum was created
	 * with.
	 */
	class SendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return DataCache.printList.size();
		}

		@Override
		public Object getItem(int position) {
			return DataCache.printList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Article article = DataCache.printList.get(position);
			if(convertView==null){
				// Rows are reused when possible. Every child view and both listeners are set again
				// below so a reused row shows this position.
				convertView=getLayoutInflater().inflate(R.layout.item_send_article, null);
			}
			ImageView ivPic=(ImageView) convertView.findViewById(R.id.imageView_pic);
			idl.download(article.getImg().getUrl(), ivPic);
			TextView tvDesc=(TextView) convertView.findViewById(R.id.textView_desc);
			tvDesc.setText(article.getTitle());
			final TextView tvNum=(TextView) convertView.findViewById(R.id.textView_num);
			tvNum.setText(String.valueOf(printNum[position]));
			Button btnAdd=(Button) convertView.findViewById(R.id.button_add);
			btnAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Counts stop at 99 and at 0; only this row's number is redrawn, not the whole
					// list.
					if (printNum[position] < 99) {
						printNum[position]++;
						tvNum.setText(String.valueOf(printNum[position]));
					}
				}
			});
			Button btnSub=(Button) convertView.findViewById(R.id.button_sub);
			btnSub.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (printNum[position] > 0) {
						printNum[position]--;
						tvNum.setText(String.valueOf(printNum[position]));
					}
				}
			});
			

			return convertView;
		}

	}
}
