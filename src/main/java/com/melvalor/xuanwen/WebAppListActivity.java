/*
 * Lists web apps fetched from a remote endpoint and opens the chosen one in WebAppActivity. A
 * worker thread performs the request and sends the result as a message to handler, which runs on
 * the main thread. handler rebuilds webs, refreshes the adapter and ends the pull-to-refresh
 * state. is_loading is set before the thread starts and cleared in handleMessage, so a second
 * initData call is ignored while a fetch is in flight. The first load in onCreate and every
 * pull-down both go through initData.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.display.SimpleDisplayer;

import org.json.JSONArray;
import org.json.JSONException;

public class WebAppListActivity extends BaseActivity{
	private static final String TAG = "WebAppListActivity";
	private PullToRefreshListView lv = null;
	private List<WebAppEntity> webs = new ArrayList<WebAppEntity>();
	private boolean is_loading = false;
	/**
	 * The adapter reads webs directly, so webs must change only on the main thread and be followed
	 * by notifyDataSetChanged, as handleMessage does.
	 */
	private AppAdapter adapter = new AppAdapter();
	private FinalBitmap fb = null;
	private static final int TASK_LOAD_DATA = 100;
	
	class AppAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return webs.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View rowView, ViewGroup group) {
			// A new row is inflated on every call and filled from webs at the same index; fb loads
			// the logo100 image into the row's logout view.
			rowView = getLayoutInflater().inflate(R.layout.view_article_detail_panel, null);
			((TextView)rowView.findViewById(R.id.time)).setText(webs.get(index).title);
			((TextView)rowView.findViewById(R.id.function_area)).setText(webs.get(index).descr);
			fb.display(rowView.findViewById(R.id.logout), webs.get(index).logo.logo100);
			return rowView;
		}
		
	}
	
	private void initData(){
		if(!this.is_loading){
			//开始加载
			this.is_loading = true;
			//开启线程获取数据
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					//获取结果
					ResultData result = APIHttpClientConnection.get("http://iapi.service.example/iapi/web/app/", getApplicationContext());
					// The result goes back to the main thread whatever its status, because
					// handleMessage is what clears is_loading.
					Message message = new Message();
					message.what = TASK_LOAD_DATA;
					message.obj = result;
					handler.sendMessage(message);
				}
			}).start();
			
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message message){
			ResultData result = (ResultData)message.obj;
			switch(message.what){
			case TASK_LOAD_DATA://加载应用
				if(ResultManager.isOk(result)){
					// The old list is dropped only after a successful response. A failed response
					// keeps the previous items and toasts the server message.
					webs.clear();
					//分析数据
					try {
						// getData must hold JSON array text. If it does not parse, the error is
						// logged and the list stays empty.
						JSONArray array = new JSONArray((String)result.getData());
						if(array.length()>0){
							//获取应用
							for(int i=0;i<array.length();i++){
								WebAppEntity entity = WebAppEntity.getInstanceFromJson(array.optJSONObject(i));
								webs.add(entity);
							}
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getMessage());
					}
					//刷新布局
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}else{
					//提示错误
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				//更新刷新
				if(lv!=null){
					// Both branches end the refresh header and clear is_loading, so the next pull
					// can fetch again.
					lv.onRefreshComplete();
				}
				is_loading = false;
				break;
			}
		}
		
	};
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_group_select);
		fb = FinalBitmap.create(this);
		fb.configDisplayer(new SimpleDisplayer());
		lv = (PullToRefreshListView)findViewById(R.id.list);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				initData();
			}
			
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Temporary users get a dialog instead of the web app. List positions count the
				// pull-to-refresh header row first, so the data is read at index-1: the first app
				// arrives as index 1 and maps to webs.get(0).
				if(UserManager.getInstance(WebAppListActivity.this).isTempUser()){
					//弹出提示框
					DialogManager.createTempUserDialog(WebAppListActivity.this);
				}else{
					//跳转网页
					WebAppEntity entity = webs.get(index-1);
					Bundle bundle = new Bundle();
					// url and title are the extras that WebAppActivity reads in onCreate.
					bundle.putString("url", entity.getUrl(WebAppListActivity.this.getApplicationContext()));
					bundle.putString("title", entity.title);
					openActivity(WebAppActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in,R.anim.zoom_exit);
				}
			}
		});
		//增加后退手势
		final GestureDetector detector = new GestureDetector(this,new BackGestureListener(this));
		lv.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// BackGestureListener decides what counts as a back gesture, and its result
				// decides whether the list still handles the touch.
				return detector.onTouchEvent(event);
				
			}
		});
		lv.setAdapter(adapter);
		// Shows the refreshing header for the first load; handleMessage clears it through
		// onRefreshComplete.
		lv.setRefreshing(false);
		initData();
	}

}
