package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class ShareListActivity extends BaseActivity implements EventManager.EventListener{
	private static final String TAG = "ShareListActivity";
	private GestureDetector detector = null;
	private PullToRefreshListView lv = null;
	private EditText search_box = null;
	private ProgressDialog p_dialog = null;
	private View progress = null;
	private List<ShareEntity> shares = new ArrayList<ShareEntity>();
	List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
	private static final int TASK_SAVE_TO_MSG = 200;
	private static final int TASK_DELETE_SHARE = 300;
	private static final int TASK_LOAD_SHARE = 100;
	private static final int TASK_REFRESH_SHARE = 400;

	private static boolean is_multiple_choice = false;
	private static boolean is_in_search = false;
	private FinalBitmap fb;
	
	private List<ShareEntity> selected_shares = new ArrayList<ShareEntity>();
	
	/**
	 * Created on the thread that builds the activity, so every result posted by the worker threads
	 * is handled there and views are only touched from that thread.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ResultData data = (ResultData)msg.obj;
			switch (msg.what) {
			case TASK_LOAD_SHARE:
				if(ResultManager.isOk(data)){
					// The loaded list replaces shares, and the adapter and both list listeners are
					// only set up here, so they exist only once a load has succeeded.
					shares = (List<ShareEntity>) data.getData();
					adapter = new ShareListAdapter();
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if(is_multiple_choice){
								// Click positions run one ahead of the data because the
								// pull-to-refresh list puts a header row first; hence position-1
								// everywhere.
								if(selected_shares.contains(shares.get(position-1))){
									selected_shares.remove(shares.get(position-1));
								}else{
									selected_shares.add(shares.get(position-1));
								}
								adapter.notifyDataSetChanged();
							}else{
								ShareEntity share;
								// While searching, the visible rows come from selected_shares, the
								// filtered list, not from shares.
								if(is_in_search){
									share = selected_shares.get(position-1);
								}else{
									share = shares.get(position-1);
								}
								clearEvent(share);
								Bundle bundle = new Bundle();
								bundle.putString("id", share.id);
								openActivity(ShareViewActivity.class, bundle);
								overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
							}
						}});
					lv.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
						@Override
						public boolean onItemLongClick(AdapterView<?> v, View view,
								int position, long id) {
							// Multiple choice can only be entered outside search, so the two modes
							// are never on together through this path.
							if(!is_multiple_choice&&!ShareListActivity.is_in_search){
								Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(50);
								switchToMultipleState();
							}
							return true;
						}});
					// On a failed load the list and content stay hidden and the progress view
					// stays up.
					progress.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					findViewById(R.id.content).setVisibility(View.VISIBLE);
				}else{
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			case TASK_DELETE_SHARE:
				if(ResultManager.isOk(data)){
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					switchToNormalState();
				}else{
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			case TASK_SAVE_TO_MSG:
				if(ResultManager.isOk(data)){
					ToastUtils.showShort(getApplicationContext(), "保存成功");
					switchToNormalState();
				}else{
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			case TASK_REFRESH_SHARE:
				if(ResultManager.isOk(data)){
					shares = (List<ShareEntity>) data.getData();
					adapter.notifyDataSetChanged();
				}else{
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
				}
				// Called on success and failure alike, so the pull header never stays stuck in its
				// refreshing state.
				lv.onRefreshComplete();
				break;
			default:
				break;
			}
			// Runs after every result, including the first load, where the dialog was never shown.
			if(p_dialog.isShowing()){
				p_dialog.dismiss();
			}
		}
	};
	private ShareListAdapter adapter = null;
	/**
	 * Removes at most one unread comment event and one unread share event for this share.
	 */
	private void clearEvent(ShareEntity share){
		for (UnReadShareCommentEntity s : EventManager.getInstance(getApplicationContext()).getUnreadShareComments()) {
			if(s.share.id.equals(share.id)){
				EventManager.getInstance(ShareListActivity.this).removeEvent(s);
				break;
			}
		}
		for (UnReadShareEntity s : EventManager.getInstance(getApplicationContext()).getUnreadShares()) {
			if(s.share.id.equals(share.id)){
				EventManager.getInstance(ShareListActivity.this).removeEvent(s);
				break;
			}
		}
	}
	private void switchToMultipleState(){
		is_multiple_choice = true;
		findViewById(R.id.show).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(View.GONE);
		findViewById(R.id.page).setVisibility(View.VISIBLE);
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		// Pull-to-refresh is off while selecting or searching, so a refresh cannot change rows
		// under a selection.
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		adapter.notifyDataSetChanged();
	}
	private void switchToNormalState(){
		is_multiple_choice = false;
		ShareListActivity.is_in_search = false;
		((ImageView)findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line)).setImageResource(R.drawable.ic_sina_black);
		findViewById(R.id.show).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.page).setVisibility(View.GONE);
		findViewById(R.id.scrollView1).setVisibility(View.GONE);
		findViewById(R.id.search_box).setVisibility(View.GONE);
		lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// selected_shares is both the multiple-choice selection and the search result list;
		// leaving either mode must empty it.
		selected_shares.clear();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	private void switchToSearchState(){
		ShareListActivity.is_in_search = true;
		((ImageView)findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line)).setImageResource(R.drawable.ic_sm_toggle);
		findViewById(R.id.search_box).setVisibility(View.VISIBLE);
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		// Seeds the search results with every share, so the full list shows until something is
		// typed.
		selected_shares.addAll(shares);
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void handleEvent() {
		// Events may arrive on another thread; the adapter is notified on the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}});
	}
	class ShareListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Row count follows the same list as the click handler: selected_shares while
			// searching, shares otherwise.
			int normal_count = shares.size();
			if(is_in_search){
				normal_count = selected_shares.size();
			}
			return normal_count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_edit_article_group, null);
				ViewHolder vh =  new ViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.desc);
				vh.desc = (TextView) convertView.findViewById(R.id.limb);
				vh.extra = (TextView) convertView.findViewById(R.id.main);
				vh.extra1 = (TextView) convertView.findViewById(R.id.container);
				vh.img = (ImageView) convertView.findViewById(R.id.clear_user);
				vh.flag = (ImageView) convertView.findViewById(R.id.head_img);
				vh.comment_flag = (ImageView) convertView.findViewById(R.id.left_img);
				vh.new_flag = (ImageView) convertView.findViewById(R.id.name_show);
				vh.source_flag = (ImageView) convertView.findViewById(R.id.state);
				convertView.setTag(vh);
			}
			ShareEntity share = shares.get(position);
			if(is_in_search){
				share = selected_shares.get(position);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			// Rows are recycled, so each visibility and image is reset here before being set for
			// this share.
			vh.extra.setVisibility(View.VISIBLE);
			vh.flag.setVisibility(View.GONE);
			vh.flag.setImageResource(R.drawable.s_sea);
			if(is_multiple_choice){
				vh.flag.setVisibility(View.VISIBLE);
				for (int i = 0;i<selected_shares.size();i++) {
					// Compares with shares rather than share; these agree because multiple choice
					// is never active during search.
					if(selected_shares.get(i).id.equals(shares.get(position).id)){
						vh.flag.setImageResource(R.drawable.s_dust);
						break;
					}
				}
			}
			vh.title.setText(share.article.title);
			vh.desc.setText(share.article.desc);
			vh.source_flag.setVisibility(View.VISIBLE);
			vh.extra1.setText(share.opMaster.firstname);
			vh.comment_flag.setVisibility(View.VISIBLE);
			String extra = "";
			// A zero count leaves the text empty and hides the comment icon; an unread comment
			// below can still show it again.
			if(share.article.commentCount!=0){
				extra = extra+share.article.commentCount;
			}else{
				vh.comment_flag.setVisibility(View.GONE);
			}
			vh.extra.setText(extra);
			if(CommonUtil.isBlank(share.article.thumbnailUrl)){
				vh.img.setVisibility(View.GONE);
			}else{
				vh.img.setVisibility(View.VISIBLE);
				fb.display(vh.img, share.article.thumbnailUrl);
			}
			vh.comment_flag.setImageResource(R.drawable.ic_comment_little);
			for(UnReadShareCommentEntity u:EventManager.getInstance(getApplicationContext()).getUnreadShareComments()){
				if(u.share.id.equals(share.id)){
					vh.comment_flag.setImageResource(R.drawable.ic_comment_has_new);
					vh.comment_flag.setVisibility(View.VISIBLE);
					break;
				}
			}
			vh.new_flag.setVisibility(View.GONE);
			for(UnReadShareEntity u:EventManager.getInstance(getApplicationContext()).getUnreadShares()){
				if(u.share.id.equals(share.id)){
					vh.new_flag.setVisibility(View.VISIBLE);
					break;
				}
			}
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView img, comment_flag, new_flag, source_flag, flag;
		TextView title, extra, extra1, desc;
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves multiple choice or search, and only closes the screen from the normal
		// state.
		if(is_multiple_choice||is_in_search){
			switchToNormalState();
		}else{
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareselect);
		is_multiple_choice = false;
		is_in_search = false;
		lv = (PullToRefreshListView) findViewById(R.id.comment_list);
		detector = new GestureDetector(this, new BackGestureListener(this));
		lv.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the back gesture consume the touch.
				return detector.onTouchEvent(event);
			}
		});
		lv.getRefreshableView().setVerticalScrollBarEnabled(false);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> v) {
				new Thread(new Runnable(){
					public void run() {
						ResultData r=ShareManager.getInstance(getApplicationContext()).getAllForceRefresh();
						Message message = new Message();
						message.what = TASK_REFRESH_SHARE;
						message.obj = r;
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		lv.setVisibility(View.GONE);
		search_box = (EditText) findViewById(R.id.clear);
		progress = findViewById(R.id.like);
		// Content stays hidden until the first load succeeds.
		findViewById(R.id.content).setVisibility(View.GONE);
		p_dialog = new ProgressDialog(ShareListActivity.this);
		fb = FinalBitmap.create(this);
		fb.configDisplayer(new Displayer(){
			@Override
			public void loadCompletedisplay(View view, Bitmap source,
					BitmapDisplayConfig config) {
				// Thumbnails are scaled and cropped to 80 by 50 dip so every row shows an image of
				// the same size.
				Bitmap bitmap = BitmapUtil.createScaledBitmap(source, CommonUtil.dip2px(getApplicationContext(), 80), CommonUtil.dip2px(getApplicationContext(), 50), BitmapUtil.ScalingLogic.CROP);
				((ImageView)view).setImageBitmap(bitmap);
			}
			@Override
			public void loadFailDisplay(View view, Bitmap source) {
			}}
		);
		
		new Thread(new Runnable(){
			public void run() {
				ResultData r=ShareManager.getInstance(getApplicationContext()).getAll();
				Message message = new Message();
				message.what = TASK_LOAD_SHARE;
				message.obj = r;
				handler.sendMessage(message);
			}
		}).start();
		((ImageButton)findViewById(com.melvalor.kaoke.a69.R.id.regroup)).setImageResource(R.drawable.ic_add_to_msg_black);
		findViewById(com.melvalor.kaoke.a69.R.id.spinner).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_area)).setText("收到分享");
		search_box.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable editable) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Deleting all the text keeps the last results instead of showing everything
				// again.
				if(s.length()!=0){
					// Case-insensitive substring match on the title only; lower-casing uses the
					// default locale.
					String key = s.toString().toLowerCase();
					List<ShareEntity> articles = new ArrayList<ShareEntity>();
					for (int i = 0; i < shares.size(); i++) {
						if(shares.get(i).article.title.toLowerCase().contains(key)){
							articles.add(shares.get(i));
						}
					}
					selected_shares = articles;
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}}});
		findViewById(com.melvalor.kaoke.a69.R.id.regroup).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Nothing happens with an empty selection, so the worker always has at least one
				// share.
				if(selected_shares.size()>0){
					p_dialog.setMessage("正在添加...");
					p_dialog.setCanceledOnTouchOutside(false);
					p_dialog.show();
					new Thread(new Runnable(){
						public void run() {
							// Starts as a failure; each save replaces it, so the message carries
							// the last result.
							ResultData r = ResultManager.createFailData("");
							for (ShareEntity a:selected_shares) {
								r = ArticleManager.getInstance(getApplicationContext()).saveShareToArticle(a.article.id,a.article.title);
								// Stops at the first failed save; shares saved before it stay
								// saved.
								if(!ResultManager.isOk(r)){
									break;
								}
							}
							Message message = new Message();
							message.what = TASK_SAVE_TO_MSG;
							message.obj = r;
							handler.sendMessage(message);
						}
					}).start();
				}
			}});
		findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(selected_shares.size()>0){
					DialogManager.createDialog(ShareListActivity.this, new DialogManager.DialogClickListener(){
						@Override
						public void onClick() {
							p_dialog.setMessage("正在删除...");
							p_dialog.setCanceledOnTouchOutside(false);
							p_dialog.show();
							new Thread(new Runnable(){
								public void run() {
									ResultData r = ResultManager.createFailData("");
									for (ShareEntity a:selected_shares) {
										r = ShareManager.getInstance(getApplicationContext()).deleteChild(a.id);
										// Stops at the first failed delete; earlier deletes are
										// not undone.
										if(!ResultManager.isOk(r)){
											break;
										}
									}
									Message message = new Message();
									message.what = TASK_DELETE_SHARE;
									message.obj = r;
									handler.sendMessage(message);
								}
							}).start();
						}}, "确定删除分享?");
				}
			}});
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToNormalState();
			}
		});
		
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(ShareListActivity.is_in_search){
					switchToNormalState();
				}else{
					switchToSearchState();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		EventManager.getInstance(this).removeEventListener(this);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Sets the same display scaling as onCreate again when the screen returns.
		fb.configDisplayer(new Displayer(){
			@Override
			public void loadCompletedisplay(View view, Bitmap source,
					BitmapDisplayConfig config) {
				Bitmap bitmap = BitmapUtil.createScaledBitmap(source, CommonUtil.dip2px(getApplicationContext(), 80), CommonUtil.dip2px(getApplicationContext(), 50), BitmapUtil.ScalingLogic.CROP);
				((ImageView)view).setImageBitmap(bitmap);
			}
			@Override
			public void loadFailDisplay(View view, Bitmap source) {
			}}
		);
		// Redraws rows so unread markers cleared while viewing a share disappear, once loaded.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Added on every start and removed only in onDestroy.
		EventManager.getInstance(this).addEventListener(this);
	}
	
}
