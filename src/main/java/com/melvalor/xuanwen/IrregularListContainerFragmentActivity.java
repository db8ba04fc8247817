/*
 * Shows the leaves of one limb as swipeable tabs, each a list fragment, and opens the matching
 * screen when a list item is tapped. onCreate finds the leaf from the "leaf_id" extra, takes its
 * limb and the leaf's position, sets up a location client and then calls initView to build the
 * pager and tab strip. Page changes update curLeaf and curIndex, which item clicks then use to
 * decide whether content opens directly, through the free-view allowance or behind a dialog. The
 * location client writes each fix into the shared bdLocation object, runs only while a map-enabled
 * list is resumed, and stops on pause.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.asynctask.LeafFeeOrderTask;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrregularListContainerFragmentActivity extends BaseActivity
		implements ViewPager.OnPageChangeListener,
		BaseIrregularListFragment.IrregularListItemClickListener {
	/**
	 * The leaf on the selected page; onPageSelected replaces it, and its fee flags and
	 * operation_count decide what an item click does.
	 */
	private LeafEntity curLeaf = null;
	private LimbEntity limb = null;
	private TextView title = null;
	private ViewPager viewPager = null;
	private ViewPagerAdapter adapter = null;
	private TabPageIndicator pageIndicator = null;
	/**
	 * Stays -1 until onCreate sets it from indexOf, which also gives -1 if the leaf is not in its
	 * limb's list.
	 */
	private int curIndex = -1;
	/**
	 * Set only once, in initView, from the first leaf; changing pages does not update it, yet
	 * onResume reads it to decide whether to start location updates.
	 */
	private boolean isMap = false;
	private int scrollState = -1;
	private LocationClient locationClient = null;
	/**
	 * A single object created with coordinates 0,0; the listener writes each fix into it in place,
	 * so getBDLocation and the fragments built from it read the same object.
	 */
	private BDLocation bdLocation = null;

	/**
	 * Needs limb, curLeaf and curIndex, so onCreate calls it only after setting them.
	 */
	private void initView() {
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) this.findViewById(R.id.ciyt_info);
		viewPager.setAdapter(adapter);
		pageIndicator = (TabPageIndicator) this.findViewById(R.id.loading_icon);
		// Passing curIndex makes the pager open on the leaf that launched the screen rather than
		// the first tab.
		pageIndicator.setViewPager(viewPager, curIndex);
		pageIndicator.setOnPageChangeListener(this);
		// With one leaf there is nothing to switch between, so the tab strip is hidden.
		if (limb.leafs.size() == 1)
			pageIndicator.setVisibility(View.GONE);

		// Swipe-back is allowed only on the first page; onPageSelected keeps this in step when the
		// user changes pages.
		if (curIndex != 0)
			setSwipeBackEnable(false);

		title = (TextView) this.findViewById(R.id.desc);
		title.setText(limb.title);

		// 判断地图是否开启
		boolean mapEnabled = false;
		// Stops at the first web app type whose systitle is "map" and whose optype is 1; if there
		// is none, mapEnabled stays false.
		for (WebAppEntity webAppEntity : AppChannelManager
				.getInstance(getApplicationContext()).getWebAppTypes()) {
			if (webAppEntity.systitle.equals("map")
					&& webAppEntity.optype == 1) {
				mapEnabled = true;
				break;
			}
		}

		// 如果开启则显示更多按钮
		if (curLeaf.c_type.systitle.equals("liebiao") && mapEnabled) {
			// Both conditions must hold, for example a "liebiao" leaf while the map app type is
			// switched on; then the extra button opens MapMoreActivity for this leaf.
			isMap = true;
			findViewById(R.id.phone).setVisibility(View.VISIBLE);
			findViewById(R.id.phone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("leaf_id", curLeaf.id);
					openActivity(MapMoreActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.zoom_exit);
				}
			});
		}
	}

	/**
	 * Builds a fresh list fragment for each leaf of the limb on request; the page count and tab
	 * titles come from the same leafs list, so they line up by position.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return limb.leafs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment receives the shared bdLocation object, which holds 0,0 until a
			// location fix arrives.
			return BaseIrregularListFragment.newInstance(limb.leafs
					.get(position), bdLocation);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return limb.leafs.get(position).title;
		}
	}

	/**
	 * Chooses the screen by article type. Links go to the web view and "tuji" to the gallery at
	 * image 0. "shipin" plays the first video only. "hunpai" and every unknown type go to
	 * PubViewActivity. An article whose JSON cannot be read opens nothing.
	 */
	private void openContent(PubEntity mPubEntity) {
		ArticleEntity mArticleEntity = mPubEntity.article;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(mArticleEntity.json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String type = mArticleEntity.ctype.systitle;
		if (type.equals("tuji")) {
			JSONObject imageSetObject = jsonObject
					.optJSONObject("imageset");
			JSONArray imageArray = imageSetObject
					.optJSONArray("images");
			Bundle extras = new Bundle();
			extras.putString("imageset", imageArray.toString());
			extras.putInt("imageindex", 0);
			extras.putInt("imageflag", GalleryActivity.IMG_SET);
			extras.putString("article_id", mArticleEntity.id);
			extras.putString("comment",
					mArticleEntity.commentCount + "");
			extras.putString("like", mArticleEntity.like);
			extras.putString(
					"imageset_title",
					jsonObject.optJSONObject(("imageset")).optString(
							"title"));
			extras.putBoolean("enable_comment",
					mArticleEntity.enableComment);
			openActivity(GalleryActivity.class, extras);
		} else if (type.equals("shipin")) {
			JSONArray videoArray = jsonObject.optJSONArray("videos");
			// An empty videos array opens nothing, and any videos after index 0 are ignored.
			if (videoArray.length() > 0) {
				String src = ResourceEntity.getInstanceFromJson(
						videoArray.optJSONObject(0)).url;
				Bundle extras = new Bundle();
				extras.putString("video", src);
				openActivity(VideoPlayerActivity.class, extras);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		} else if (type.equals("hunpai")) {
			Bundle extras = new Bundle();
			extras.putString("json", mArticleEntity.json);
			extras.putString("id", mPubEntity.pubId);
			openActivity(PubViewActivity.class, extras);
			overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
		} else if (type.equals("lianjie")) {
			Bundle extras = new Bundle();
			extras.putString("url", mArticleEntity.webLink.url);
			openActivity(WebDisplayActivity.class, extras);
			overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
		} else {
			Bundle extras = new Bundle();
			extras.putString("json", mArticleEntity.json);
			extras.putString("id", mPubEntity.pubId);
			openActivity(PubViewActivity.class, extras);
			overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so the closing screen uses the reverse of the push-in animation used
		// when opening.
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String leaf_id = extras.getString("leaf_id");
			curLeaf = AppChannelManager.getInstance(getApplicationContext())
					.getLeafEntityById(leaf_id);
			limb = curLeaf.limb;
			// curIndex comes from the leaf's position in its own limb, so the tabs open on it.
			curIndex = limb.leafs.indexOf(curLeaf);

			// Sets 0,0 first so fragments always get an object, even before any fix arrives.
			bdLocation = new BDLocation();
			bdLocation.setLatitude(0);
			bdLocation.setLongitude(0);
			locationClient = new LocationClient(getApplicationContext());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			locationClient.setLocOption(option);
			// Only full location callbacks are handled; onReceivePoi is left empty.
			locationClient.registerLocationListener(new BDLocationListener() {

				@Override
				public void onReceivePoi(BDLocation location) {
				}

				@Override
				public void onReceiveLocation(BDLocation location) {
					bdLocation.setLatitude(location.getLatitude());
					bdLocation.setLongitude(location.getLongitude());
				}
			});
			initView();
		} else {
			// Without extras there is no leaf to show, so the screen closes right away.
			onBackPressed();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps curLeaf in step with the visible tab, so a later item click checks the fee of the
		// list the user is looking at.
		curLeaf = limb.leafs.get(position);
		curIndex = position;
		if (position == 0) {
			setSwipeBackEnable(true);
		} else {
			setSwipeBackEnable(false);
		}
	}

	@Override
	public void onIrregularListItemClick(final PubEntity mPubEntity) {
		final UserManager userManager = UserManager.getInstance(this);
		// A free leaf, or a paid leaf already bought, opens at once; only an unpaid paid leaf
		// reaches the counter below.
		if (curLeaf.fee.is_fee) {
			if (curLeaf.fee.is_paid) {
				openContent(mPubEntity);
			} else {
				// The count is kept on the leaf object in memory: counts 0, 1 and 2 open content
				// and go up to 3, so the fourth tap shows a dialog.
				if (curLeaf.operation_count < 3) {
					curLeaf.operation_count++;
					openContent(mPubEntity);
				} else {
					// Guest users are asked to log in; the dialog then opens LoginActivity and
					// finishes this screen.
					if (userManager.isTempUser()) {
						DialogManager.createDialog(this,
								new DialogManager.DialogClickListener() {
									@Override
									public void onClick() {
										openActivity(LoginActivity.class);
										overridePendingTransition(
												R.anim.push_right_in,
												R.anim.zoom_exit);
										finish();
									}
								}, "会员区请登录浏览");
					} else if (userManager.isUnicomUser()
							&& userManager.getUser().lastname
									.equals(userManager.getUnicomPhone())) {
						// When the second user check passes and the user's lastname equals the
						// stored phone, the dialog shows the leaf's fee text and starts an order
						// task for that phone and this leaf.
						DialogManager.createDialog(this,
								new DialogManager.DialogClickListener() {
									@Override
									public void onClick() {
										new LeafFeeOrderTask(
												IrregularListContainerFragmentActivity.this)
												.execute(
														UserManager
																.getInstance(
																		getApplicationContext())
																.getUnicomPhone(),
														curLeaf);
									}
								}, curLeaf.fee.descr);
					} else {
						// Any other user gets a dialog whose action just leaves this screen.
						DialogManager.createDialog(this,
								new DialogManager.DialogClickListener() {
									@Override
									public void onClick() {
										onBackPressed();
									}
								}, "非会员无法浏览");
					}
				}
			}
		} else {
			openContent(mPubEntity);
		}
	}

	/**
	 * Returns the same shared object each time, so callers see later fixes without calling again.
	 */
	public BDLocation getBDLocation() {
		return bdLocation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only for the map-enabled list, and start again after each pause.
		if (isMap) {
			if (locationClient != null && !locationClient.isStarted()) {
				locationClient.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops updates whenever the screen leaves the foreground, whatever isMap is, so no fixes
		// arrive while it is hidden.
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}
}
