/*
 * Shows a pull-to-refresh waterfall of publications for one leaf id. A refresh fetches the first
 * batch on a worker thread and replaces the shared list. Reaching the bottom fetches the next
 * batch, keyed by the last item's utime, and appends it. Both paths post a message to a
 * main-thread handler, which hands the list to the scroll view, loads images and clears the
 * is_loading flag. onCreate reads leaf_id, onCreateView binds the views, and onActivityCreated
 * starts the first refresh.
 */
package com.melvalor.xuanwen.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.melvalor.kaoke.a69.R;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.view.waterfall.MyPtrScrollView;
import com.melvalor.xuanwen.view.waterfall.MyScrollView;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class WaterFallFragment extends BaseFragment {
	private static final String TAG = "WaterFallFragment";

	private static final int TASK_REFRESH = 100;

	private static final int TASK_LOAD_MORE = 200;

	/**
	 * Set to -1 when no arguments were supplied, and both loaders then return without fetching.
	 */
	private int leaf_id;
	
	/**
	 * Set on the main thread before a worker starts and cleared only in handleMessage, so any
	 * refresh or load-more that arrives while a fetch is running is dropped.
	 */
	private boolean is_loading = false;

	private MyPtrScrollView waterfall_scrollview = null;

	private MyScrollView scroll_view = null;

	/**
	 * Filled by the worker threads and passed to the scroll view by the handler.
	 */
	private List<PubEntity> pubs = new ArrayList<PubEntity>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The worker's result. After a JSON error it is a fail result, so the else branches
			// show its message.
			ResultData rst_data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_MORE:
				if (ResultManager.isOk(rst_data)) {
					scroll_view.setPubs(pubs);
					scroll_view.loadMoreImages();
				} else {
					ToastUtils.showShort(getActivity(),rst_data.getMessage());
				}
				break;
			case TASK_REFRESH:
				if (ResultManager.isOk(rst_data)) {
					// The view's paging is reset before the replaced list is handed over, unlike
					// load-more, which keeps adding to the current pages.
					scroll_view.resetPage();
					scroll_view.setPubs(pubs);
					scroll_view.loadMoreImages();
				} else {
					ToastUtils.showShort(getActivity(),rst_data.getMessage());
				}
				// Runs on success and on failure, so the pull indicator always stops after a
				// refresh message.
				waterfall_scrollview.onRefreshComplete();
				break;
			default:
				break;
			}
			// Cleared for every message, including unknown codes, which lets the next fetch start.
			is_loading = false;
		}
	};
	
	private void loadMoreData(){
		// At least one item is required because the next-batch URL is built from the last item's
		// utime.
		if(leaf_id == -1 || pubs.size() == 0
				|| is_loading){
			return;
		}
		is_loading = true;
		ToastUtils.showShort(getActivity(),"正在加载更多...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Spaces in utime become %20 so the value fits in a URL path segment; for example
				// "a b" becomes "a%20b".
				String target_url = String.format("http://iapi.example/iapi/app/%s/publication/%s/%s/%s/", leaf_id,
						"2","20",pubs.get(pubs.size() -1).getUtime().replace(" ", "%20"));
				ResultData rst_data = APIHttpClientConnection.get(target_url,getActivity());
				if (ResultManager.isOk(rst_data)) {
					try {
						JSONArray pub_json_array = new JSONArray(
								(String) rst_data.getData());
						for (int i = 0; i < pub_json_array.length(); i++) {
							PubEntity pub = PubEntity
									.getInstanceFromJson(pub_json_array
											.optJSONObject(i));
							pubs.add(pub);
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getMessage());
						// Items parsed before the error stay in pubs, but the fail result makes
						// the handler show a toast instead of rendering.
						rst_data = ResultManager.createFailData("数据错误");
					}
				}
				Message msg = new Message();
				msg.what = TASK_LOAD_MORE;
				msg.obj = rst_data;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * leaf_id travels in the arguments Bundle, so onCreate can read it again when the fragment is
	 * re-created.
	 */
	public static WaterFallFragment newInstance(int leaf_id) {
		WaterFallFragment f = new WaterFallFragment();
		Bundle args = new Bundle();
		args.putInt("leaf_id", leaf_id);
		f.setArguments(args);
		return f;
	}

	private void refreshData() {
		if(leaf_id == -1 || is_loading){
			return;
		}
		is_loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				//记录点击
				AppChannelManager.getInstance(getActivity()).clickLeaf(String.valueOf(leaf_id));
				String target_url = String.format("http://iapi.example/iapi/app/%s/publication/%s/%s/%s/", leaf_id,
					"0","20","0");
				ResultData rst_data = APIHttpClientConnection.get(target_url,getActivity().getApplicationContext());
				if (ResultManager.isOk(rst_data)) {
					// The list is cleared only after a successful response, so a failed refresh
					// keeps the old items.
					pubs.clear();
					try {
						JSONArray pub_json_array = new JSONArray(
								(String) rst_data.getData());
						for (int i = 0; i < pub_json_array.length(); i++) {
							PubEntity pub = PubEntity
									.getInstanceFromJson(pub_json_array
											.optJSONObject(i));
							pubs.add(pub);
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getMessage());
						rst_data = ResultManager.createFailData("数据错误");
					}
				}
				Message msg = new Message();
				msg.what = TASK_REFRESH;
				msg.obj = rst_data;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load starts here because the worker calls getActivity().
		this.refreshData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leaf_id = (getArguments() != null) ? getArguments().getInt(
				"leaf_id") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root_view = inflater.inflate(R.layout.view_waterfall_fragment,
				container, false);
		waterfall_scrollview = (MyPtrScrollView) root_view
				.findViewById(R.id.my_scroll_view);
		waterfall_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refreshData();
					}
				});
		scroll_view = (MyScrollView) waterfall_scrollview
				.getRefreshableView();
		// Reaching the bottom triggers load-more, which the is_loading and empty-list guards may
		// skip.
		scroll_view.setOnScrollListener(new MyScrollView.OnScrollListener() {
			@Override
			public void onBottom() {
				LogUtil.i(TAG, "onBottom");
				loadMoreData();
			}

			@Override
			public void onStopScroll() {
				LogUtil.i(TAG, "onStopScroll");
			}
		});
		return root_view;
	}
}
