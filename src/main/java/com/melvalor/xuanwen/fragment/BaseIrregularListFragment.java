package com.melvalor.xuanwen.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.IrregularListContainerFragmentActivity;
import com.melvalor.xuanwen.PubViewActivity;
import com.melvalor.xuanwen.WebDisplayActivity;
import com.melvalor.xuanwen.adapter.BaseIrregularListAdapter;
import com.melvalor.xuanwen.adapter.NormalListAdapter;
import com.melvalor.xuanwen.adapter.VideoSquareStyleAdapter;
import com.melvalor.xuanwen.adapter.ZakerListAdapter;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LeafTopEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.test.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.wgf.entity.ResultData;
import com.wgf.fragment.BaseFragment;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不规则的列表显示界面，数据都来自服务器
 *
 */
public class BaseIrregularListFragment extends BaseFragment 
implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener, AbsListView.OnScrollListener{
	private static final String TAG = "BaseIrregularListFragment";
	private ViewPager lvTopViewpager;//listview里面的头viewpager
	private CirclePageIndicator circlePageIndicator;
	
	private PTRViewPagerInListView listview;
	private String leafId;
	private String leafTypeTitle;
	
	/**
	 * Request kinds passed to LoadDataTask and kept in its task field, so onPostExecute knows
	 * which list update to apply.
	 */
	private static final int TASK_REFRESH= 100;
	private static final int TASK_LOAD_MORE= 200;
	
	/**
	 * Shared by refresh and load-more, so only one LoadDataTask runs at a time.
	 */
	private boolean isInLoading= false;
	private boolean hasReachEnd= false;

	private List<LeafTopEntity> leaftops= new ArrayList<LeafTopEntity>();
	
	/**
	 * Page size. A reply shorter than this sets hasReachEnd.
	 */
	private int maxDataCountInOnce;
	
	private List<View> topItems= new ArrayList<View>();
	private View headerView= null;
	private View bottomLoading= null;
	private BaseIrregularListAdapter adapter= null;;
	private ViewPagerAdapter vpAdapter= new ViewPagerAdapter(); 
	private IrregularListItemClickListener clickListener= null;
	private Activity activity= null;
	
	public interface IrregularListItemClickListener{
		public void onIrregularListItemClick(PubEntity entity);
	}
	/**
	 * The argument keys are read back in onActivityCreated.
	 */
	public static BaseIrregularListFragment newInstance(LeafEntity entity, BDLocation bdLocation){
		BaseIrregularListFragment fragment= new BaseIrregularListFragment();
		
        Bundle args= new Bundle();
        args.putString("leaf_id", entity.id);
        args.putString("leaf_systitle", entity.c_type.systitle);
        fragment.setArguments(args);
        return fragment;
	}

	private FinalBitmap fb = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created before the adapters because each adapter receives fb.
		this.fb = FinalBitmap.create(getActivity());

		fb.configDisplayer(new Displayer() {
			@Override
			public void loadCompletedisplay(View imageView,
					Bitmap bitmap, BitmapDisplayConfig config) {
				ImageView v = (ImageView)imageView;
				v.setScaleType(ImageView.ScaleType.CENTER_CROP);
				v.setImageBitmap(bitmap);
			}
			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {
			}
		});

		Bundle bundle= getArguments();
		leafId= bundle.getString("leaf_id");
		leafTypeTitle= bundle.getString("leaf_systitle");
		
		// Every branch uses the page size 20, except "jiugong", which uses 21.
		if (leafTypeTitle.equals("chuchuang")){
			adapter= new ZakerListAdapter(getActivity(), clickListener, fb);
			maxDataCountInOnce= 20;
			// listview is already set because onCreateView runs before onActivityCreated.
			listview.getRefreshableView().setDivider(null);
		}else if (leafTypeTitle.equals("jiugong")){
			adapter= new VideoSquareStyleAdapter(getActivity(), clickListener, fb);
			maxDataCountInOnce= 21;
			listview.getRefreshableView().setDivider(null);
		}else if (leafTypeTitle.equals("liebiao")){
			adapter= new NormalListAdapter(getActivity(), clickListener, fb, bdLocation);
			maxDataCountInOnce= 20;
		}else{
			adapter= new NormalListAdapter(getActivity(), clickListener, fb, bdLocation);
			maxDataCountInOnce= 20;
		}
		listview.setAdapter(adapter);
		
		// setRefreshing only shows the refresh state (library 2.1.1 calls no listener), so onRefresh
		// starts the first load.
		listview.setRefreshing(true);
		onRefresh(listview);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be an IrregularListContainerFragmentActivity that also implements
		// IrregularListItemClickListener. Otherwise these casts throw.
		bdLocation=((IrregularListContainerFragmentActivity)activity).getBDLocation();
		this.activity= activity;
		// Set here, before onActivityCreated hands it to the adapter.
		clickListener= (IrregularListItemClickListener) activity;
	}
	private BDLocation bdLocation;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		bottomLoading= inflater.inflate(R.layout.view_dialog_choosephoto, null);
		// The empty listener consumes taps on the footer.
		bottomLoading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// The indicators stay hidden except while a load-more runs.
		bottomLoading.findViewById(R.id.indicator_left).setVisibility(View.GONE);
		bottomLoading.findViewById(R.id.indicator_right).setVisibility(View.GONE);
		
		headerView= inflater.inflate(R.layout.view_news_list_pic_part, null);
		lvTopViewpager = (ViewPager) headerView.findViewById(R.id.sina);
		
		lvTopViewpager.setAdapter(vpAdapter);
		
		circlePageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.last_line2);
		circlePageIndicator.setViewPager(lvTopViewpager);
		
		View r= inflater.inflate(R.layout.fragment_irregular_list, container, false);
		listview= (PTRViewPagerInListView)r.findViewById(R.id.comment_list);
		
		listview.setOnScrollListener(this);
		
		ListView realList= listview.getRefreshableView();
		// The header and footer are added before setAdapter in onActivityCreated. Before API 19,
		// ListView rejects headers added after an adapter. The footer is not selectable.
		realList.addFooterView(bottomLoading, null, false);
		realList.addHeaderView(headerView);
		listview.setOnRefreshListener(this);
		listview.setOnLastItemVisibleListener(this);
		
		return r;
	}

	/**
	 * Each page is the View itself from topItems, so isViewFromObject compares identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter{ 
		@Override 
		public void destroyItem(ViewGroup container, int position, Object object) { 
			container.removeView((View)object); 
		} 
		@Override 
		public int getCount() { 
			return topItems.size(); 
		} 
		@Override 
		public int getItemPosition(Object object) { 
			// 刷新后旧的页面不在topItems中，需要重建
			return topItems.contains(object)? POSITION_UNCHANGED: POSITION_NONE; 
		} 
		@Override 
		public Object instantiateItem(ViewGroup container, int position) { 
			container.addView(topItems.get(position)); 
			return topItems.get(position); 
		} 
		@Override 
		public boolean isViewFromObject(View view, Object object) { 
			return view==object; 
		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class LoadDataTask extends AsyncTask<Integer, Void, ResultData>{

		private int task;
		@Override
		protected ResultData doInBackground(final Integer... params) {
			ResultData data;
			task= params[0];
			String url= "";
			
			// Called on every load, refresh or load-more.
			AppChannelManager.getInstance(activity).clickLeaf(leafId);
			
			switch (task) {
			case TASK_REFRESH:
				//刷新
				data= AppChannelManager.getInstance(getActivity()).getLeafTop(leafId);
				if (ResultManager.isOk(data)){
					leaftops.clear();
					try{
						JSONArray array= new JSONArray((String)data.getData());
						for (int i=0; i<array.length(); i++){
							JSONObject obj= array.optJSONObject(i);
							LeafTopEntity entity= LeafTopEntity.getInstanceFromJson(obj);
							leaftops.add(entity);
						}
					}catch (Exception e) {
						e.printStackTrace();
						data= ResultManager.createFailData("");
						return data;
					}
					// Path after leafId: mode, count, cursor. Refresh uses mode 0 and cursor 0,
					// for example .../publication/<leafId>/0/20/0/.
					url= String.format("http://iapi.service.example/iapi/app/%s/publication/%s/%s/%s/",
							leafId, "0", maxDataCountInOnce, "0");
				}else {
					return data;
				}
				break;
			case TASK_LOAD_MORE:
				//更多
				PubEntity pubEntity= adapter.getLastItem();
				if (pubEntity != null) {
					
					// Load-more uses mode 2 and the last item's utime as the cursor, with spaces
					// sent as %20: "a b" becomes "a%20b".
					url= String.format("http://iapi.service.example/iapi/app/%s/publication/%s/%s/%s/",
							leafId, "2", maxDataCountInOnce, pubEntity.getUtime().replace(" ", "%20"));//这里还是有问题，如果utime相同，那么就会有重复公告
				}
				
				break;
			}
			
			data = APIHttpClientConnection.get(url, activity);
			return data;
		}
		
		@Override
		protected void onPostExecute(ResultData result) {
			if (ResultManager.isOk(result)) {
				try {
					JSONArray obj = new JSONArray((String)result.getData());
					List<PubEntity> list= new ArrayList<PubEntity>();
					for (int i=0; i<obj.length(); i++){
						JSONObject o= obj.optJSONObject(i);
						list.add(PubEntity.getInstanceFromJson(o));
					}
					
					// Example: with page size 20, a reply of 13 items marks the end, and
					// onLastItemVisible stops loading more.
					if (obj.length() < maxDataCountInOnce) {
						hasReachEnd= true;
					}
					
					switch (task) {
					case TASK_REFRESH:
						//刷新
						if (adapter != null) {
							adapter.addAll(list);
						}
						// With no top entries the header pager and indicator are hidden. Otherwise
						// the pages are rebuilt from leaftops.
						if (leaftops.size() == 0 && lvTopViewpager != null && circlePageIndicator != null){
							lvTopViewpager.setVisibility(View.GONE);
							circlePageIndicator.setVisibility(View.GONE);
						}else if (vpAdapter != null ) {
							initTopViewPager();
							lvTopViewpager.setVisibility(View.VISIBLE);
							vpAdapter.notifyDataSetChanged();
						}
						
						break;

					case TASK_LOAD_MORE:
						//更多
						if (adapter != null) {
							adapter.appendAll(list);
						}
						if (bottomLoading != null) {
							bottomLoading.findViewById(R.id.indicator_left).setVisibility(View.GONE);
							bottomLoading.findViewById(R.id.indicator_right).setVisibility(View.GONE);
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				ToastUtils.showShort(getActivity(), "加载失败");
			}

			// Runs on every outcome, including failures and parse errors. It ends the pull
			// animation, hides the footer and frees isInLoading for the next request.
			if (listview != null) {
				listview.onRefreshComplete();
			}
			if (bottomLoading != null) {
				bottomLoading.findViewById(R.id.indicator_left).setVisibility(View.GONE);
				bottomLoading.findViewById(R.id.indicator_right).setVisibility(View.GONE);
			}
			isInLoading= false;
		}
	}
	
	@Override
	public void onLastItemVisible() {
		// Ignored while any load runs or after the last page.
		if (!isInLoading && !hasReachEnd) {
			isInLoading= true;
			bottomLoading.findViewById(R.id.indicator_left).setVisibility(View.VISIBLE);
			bottomLoading.findViewById(R.id.indicator_right).setVisibility(View.VISIBLE);
			
			new LoadDataTask().execute(TASK_LOAD_MORE);
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull during a running load starts no second task.
		if (!isInLoading) {
			isInLoading= true;
			hasReachEnd= false;
			new LoadDataTask().execute(TASK_REFRESH);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses during a fling and resumes on any other state.
		if (scrollState == SCROLL_STATE_FLING) {
			fb.pauseWork(true);
		} else {
			fb.pauseWork(false);
		}
	}
	private void initTopViewPager(){
		// Builds one page per top entry, in leaftops order.
		topItems.clear();
		int count=leaftops.size();
		for (int i=0; i<count; i++){
			final LeafTopEntity entity= leaftops.get(i);
			
			View topItem= LayoutInflater.from(activity).inflate(R.layout.row_weather_citytitle, null);
			
			topItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// http开头的链接打开网页，否则当作pubId处理
					if (entity.link.startsWith("http")) {
						String url= entity.link;
						Bundle bundle= new Bundle();
						bundle.putString("url", url);
						openActivity(WebDisplayActivity.class, bundle);
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}else {
						Bundle bundle= new Bundle();
						// This path passes the link as the id, with "json" set to "".
						bundle.putString("json", "");
						bundle.putString("id", entity.link);
						openActivity(PubViewActivity.class, bundle);
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}
				}
			});
			
			TextView tv= (TextView)topItem.findViewById(R.id.desc);
			tv.setText(entity.descr);
			topItem.findViewById(R.id.comment_files).setVisibility(View.GONE);
			ImageView iv= (ImageView) topItem.findViewById(R.id.clear_user);
			iv.setTag("big");
			String url= entity.img_url;
			fb.display(iv, url);
			topItems.add(topItem);
		}
	}
}
