/*
 * Shows the articles of one article group in a pull-to-refresh list, and lets the user switch
 * groups, filter by title, multi-select articles to move or delete them, or open one. Worker
 * threads call ArticleManager and post the ResultData in a Message to `handler`, which runs on the
 * UI thread and replaces `groups`, `group` and `articles`, the fields the row adapter reads. The
 * flags is_multiple_choice and is_in_search pick the mode, and switchToNormalState resets both.
 * selected_articles holds the ticked articles in multi-choice mode and the title matches in search
 * mode. Most controls do nothing useful until the first load has set `groups` and `adapter`.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class MsgListActivity extends BaseActivity implements
		EventManager.EventListener {

	private static final String TAG = "MsgListActivity";

	/**
	 * Each worker puts one of these codes in msg.what so handleMessage knows which result msg.obj
	 * carries.
	 */
	private static final int TASK_LOAD_MSG = 100;
	private static final int TASK_DELETE_MSG = 200;
	private static final int TASK_MOVE_MSG = 300;
	private static final int TASK_REFRESH_MSG = 400;
	/**
	 * Both false means normal mode; search can only be entered from normal mode, because
	 * switchToMultipleState hides the search button.
	 */
	private boolean is_multiple_choice = false;
	private boolean is_in_search = false;
	private GestureDetector detector = null;
	private PullToRefreshListView lv = null;
	private TextView groupShow = null;
	private EditText search_box = null;
	/**
	 * Loads row thumbnails; the scroll listener pauses it while the list moves.
	 */
	FinalBitmap fb;
	private ProgressDialog p_dialog = null;
	View progress = null;
	/**
	 * Null until the first successful load; both group pickers index into it by row position.
	 */
	List<ArticleGroupEntity> groups = null;
	ArticleGroupEntity group;
	MsgListAdapter adapter = null;
	/**
	 * Rows shown in normal and multi-choice mode, usually the same list object as
	 * group.getArticles().
	 */
	private List<ArticleEntity> articles = new ArrayList<ArticleEntity>();
	/**
	 * Ticked articles in multi-choice mode, but the filtered rows in search mode, so a tap reads
	 * it differently in each mode.
	 */
	private List<ArticleEntity> selected_articles = new ArrayList<ArticleEntity>();
	/**
	 * Created with the activity on the main thread, so every result below is applied on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_MSG:
				if (ResultManager.isOk(data)) {
					// The first group is shown first; a list with no groups makes get(0) throw.
					groups = (List<ArticleGroupEntity>) data.getData();
					group = groups.get(0);
					articles = group.getArticles();
					adapter = new MsgListAdapter();
					lv.setAdapter(adapter);
					// Row positions count one ahead of the data because of the pull-to-refresh
					// header, so a tap at position 3 means index 2.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// A tap toggles membership, using ArticleEntity's equals through
							// contains and remove.
							if (is_multiple_choice) {
								if (!selected_articles
										.contains(articles.get(position - 1))) {
									selected_articles
											.add((articles.get(position - 1)));
								} else {
									selected_articles
											.remove(articles.get(position - 1));
								}
								adapter.notifyDataSetChanged();
							} else {
								ArticleEntity e = null;
								// In search mode the visible rows come from selected_articles, so
								// the tap must index that list.
								if (is_in_search) {
									e = selected_articles.get(position-1);
								} else {
								    e = articles.get(position -1);
								}
								// The unread-comment mark is dropped before the article opens.
								clearEvent(e);
								Bundle data = new Bundle();
								data.putString("id", e.id);
								openActivity(ArticleViewActivity.class, data);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.zoom_exit);
							}
						}
					});
					// Long press enters multi-choice only from normal mode; returning true
					// consumes it so no click follows.
					lv.getRefreshableView()
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									if (!is_multiple_choice && !is_in_search) {
										Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
										vib.vibrate(50);
										switchToMultipleState();
									}
									return true;
								}
							});
					// groupShow is first set here; onRestart and the group picker use it
					// afterwards.
					groupShow = (TextView) findViewById(R.id.title_area);
					groupShow.setText(group.title);
					// The spinner gives way to the list only once the data is bound.
					progress.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					findViewById(R.id.content).setVisibility(View.VISIBLE);
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
					// A failed first load closes the screen, since there is nothing to show.
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter,
							R.anim.push_right_out);
				}
				break;
			case TASK_DELETE_MSG:
				// The manager has changed the group's own list; from here the rows show it again.
				if (group != null) {
					articles = group.getArticles();
					adapter.notifyDataSetChanged();
				}
				// On success the mode and selection are reset; on failure they stay for another
				// try, though the loop stopped at the first failure, so earlier articles may
				// already be deleted.
				if (ResultManager.isOk(data)) {
					switchToNormalState();
					ToastUtils.showShort(getApplicationContext(), "删除成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
				}
				// The progress dialog is closed whatever the outcome.
				if (p_dialog.isShowing()) {
					p_dialog.dismiss();
				}
				break;
			case TASK_MOVE_MSG:
				if (group != null) {
					articles = group.getArticles();
					adapter.notifyDataSetChanged();
				}
				// As for delete: the loop stopped at the first failed move, so earlier articles
				// may already sit in the target group.
				if (ResultManager.isOk(data)) {
					switchToNormalState();
					ToastUtils.showShort(getApplicationContext(), "移动收藏成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
				}
				if (p_dialog.isShowing()) {
					p_dialog.dismiss();
				}
				break;
			case TASK_REFRESH_MSG:
				if (ResultManager.isOk(data)) {
					groups = (List<ArticleGroupEntity>) data.getData();
					// The shown group is looked up again by id, so the rows follow the refreshed
					// data; if no group has that id, group becomes null and articles keeps the old
					// list.
					group = ArticleManager.getInstance(getApplicationContext()).getGroupByIdFromMem(group.id);
					if (group != null) {
						articles = group.getArticles();
					}
					if (lv != null && adapter != null) {
						// onRefreshComplete hides the pull header, on success or failure.
						lv.onRefreshComplete();
						adapter.notifyDataSetChanged();
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), "网络不给力");
					if (lv != null) {
						lv.onRefreshComplete();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Removes only the first unread-comment event whose article id matches; others for the same
	 * article stay.
	 */
	private void clearEvent(ArticleEntity e) {
		List<UnReadArticleCommentEntity> data = EventManager.getInstance(
				getApplicationContext()).getUnreadArticleComments();
		for (UnReadArticleCommentEntity unread : data) {
			if (unread.article.id.equals(e.id)) {
				EventManager.getInstance(this).removeEvent(unread);
				break;
			}
		}
	}

	/**
	 * Formats the current time as month.day and hour:minute after a fixed label.
	 */
	private String getLastUpdateTime() {
		SimpleDateFormat format = new SimpleDateFormat("上次更新:MM.dd  HH:mm");
		return format.format(new Date());
	}

	/**
	 * Pull-to-refresh is disabled so a drag while selecting does not reload and replace the rows.
	 */
	private void switchToMultipleState() {
		is_multiple_choice = true;
		findViewById(R.id.show).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(View.GONE);
		findViewById(R.id.page).setVisibility(View.VISIBLE);
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		// Redraws rows so each shows its selection flag.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called by back, by `page`, by the search toggle, by picking a group while searching, and
	 * after a successful move or delete.
	 */
	private void switchToNormalState() {
		is_multiple_choice = false;
		is_in_search = false;
		ImageView iv = (ImageView)findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line);
		iv.setImageResource(R.drawable.ic_sina_black);
		findViewById(R.id.show).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.page).setVisibility(View.GONE);
		findViewById(R.id.scrollView1).setVisibility(View.GONE);
		findViewById(R.id.search_box).setVisibility(View.GONE);
		lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Clearing here matters because selected_articles changes role between modes.
		selected_articles.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Filling selected_articles with every article makes an empty query show the whole group.
	 */
	private void switchToSearchState() {
		is_in_search = true;
		ImageView iv = (ImageView)findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line);
		iv.setImageResource(R.drawable.ic_sm_toggle);
		findViewById(R.id.search_box).setVisibility(View.VISIBLE);
		lv.setMode(PullToRefreshBase.Mode.DISABLED);
		selected_articles.addAll(articles);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void handleEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves multi-choice or search mode, and leaves the screen only from normal
		// mode.
		if (is_multiple_choice || is_in_search) {
			switchToNormalState();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcontact);
		lv = (PullToRefreshListView) findViewById(R.id.comment_list);
		detector = new GestureDetector(this, new BackGestureListener(this));
		lv.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets a recognized gesture consume the touch.
				return detector.onTouchEvent(event);
			}
		});
		lv.getRefreshableView().setVerticalScrollBarEnabled(false);
		lv.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Thumbnail work pauses during touch-scroll and fling and resumes when the
						// list is idle.
						switch (scrollState) {
						case SCROLL_STATE_FLING:
							fb.pauseWork(true);
							break;
						case SCROLL_STATE_IDLE:
							fb.pauseWork(false);
							break;
						case SCROLL_STATE_TOUCH_SCROLL:
							fb.pauseWork(true);
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		// A pull forces a fresh fetch on a worker; TASK_REFRESH_MSG ends the refresh animation.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						ResultData data = ArticleManager
								.getInstance(getApplicationContext())
								.getAllForceRefresh();
						Message msg = new Message();
						msg.what = TASK_REFRESH_MSG;
						msg.obj = data;
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		lv.setVisibility(View.GONE);
		search_box = (EditText)findViewById(R.id.clear);
		progress = findViewById(R.id.like);
		findViewById(R.id.content).setVisibility(View.GONE);
		fb = FinalBitmap.create(this);
		// Each loaded bitmap is cropped and scaled to 80 by 50 dp, converted through dip2px,
		// before it is shown.
		fb.configDisplayer(new Displayer() {
			@Override
			public void loadCompletedisplay(View imageView,
					Bitmap bitmap,
					BitmapDisplayConfig config) {
				Bitmap btt = BitmapUtil.createScaledBitmap(bitmap,
						CommonUtil.dip2px(getApplicationContext(), 80),
						CommonUtil.dip2px(getApplicationContext(), 50),
						BitmapUtil.ScalingLogic.CROP);
				((ImageView) imageView).setImageBitmap(btt);
			}

			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {
			}
		});
		// One dialog is shared by move and delete, and each handler result dismisses it.
		p_dialog = new ProgressDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData data = ArticleManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_MSG;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}).start();
		// The box is visible only in search mode, which needs adapter, so the watcher never sees a
		// null adapter.
		search_box.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence source, int start, int before, int count) {
				if (source.length() == 0) {
					selected_articles.clear();
					selected_articles.addAll(articles);
					adapter.notifyDataSetChanged();
				} else {
					// Case-insensitive substring match: the query "and" keeps a title "Android
					// Tips".
					source = source.toString().toLowerCase();
					List<ArticleEntity> tmp = new ArrayList<>();
					for (int i = 0; i < articles.size(); i++) {
						ArticleEntity a = articles.get(i);
						// case-insensitive title match
						if (a.title.toLowerCase().contains(source)) {
							tmp.add(articles.get(i));
						}
					}
					// A new list replaces selected_articles instead of changing the old one.
					selected_articles = tmp;
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.lv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with length 0, which restores the full
				// group.
				search_box.setText(null);
			}
		});
		// The move picker: it opens only with a selection, and the icon changes while it is open
		// and changes back on dismiss.
		findViewById(com.melvalor.kaoke.a69.R.id.regroup).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selected_articles.size() <= 0) {
							return;
						}
						((ImageView)findViewById(com.melvalor.kaoke.a69.R.id.regroup)).setImageResource(R.drawable.ic_news_list_refresh);
						ViewGroup v2 = null;
						v2 = (ViewGroup) getLayoutInflater().inflate(
								R.layout.row_birthday_item, null);
						final PopupWindow pop = new PopupWindow(v2);
						pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								((ImageView)findViewById(com.melvalor.kaoke.a69.R.id.regroup)).setImageResource(R.drawable.ic_news_list_back);
							}
						});
						ListView listView = (ListView) v2.findViewById(R.id.list);
						listView.setVerticalScrollBarEnabled(true);
						// Row index equals the index in groups, so the tapped row names the target
						// group.
						listView.setAdapter(new MyGroupAdapter());
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int index, long id) {
										if (pop.isShowing()) {
											pop.dismiss();
										}
										p_dialog.setMessage("正在移动收藏...");
										p_dialog.setCanceledOnTouchOutside(false);
										p_dialog.show();
										// The target id and the articles to move are read on the
										// UI thread before the worker starts, so taps made while
										// it runs do not change what it moves.
										final String target_group_id = groups.get(index).id;
										final List<ArticleEntity> moving = new ArrayList<ArticleEntity>(selected_articles);
										// The manager moves them in the groups' own lists on the
										// worker, so until its answer the rows show a copy.
										articles = new ArrayList<ArticleEntity>(articles);
										// Articles move one request at a time and stop at the
										// first failure; data starts as a failure result, so a
										// move of nothing reports failure.
										new Thread(new Runnable() {
											@Override
											public void run() {
												ResultData data = ResultManager.createFailData("");
												for (ArticleEntity e : moving) {
													HashMap<String, String> params = new HashMap<>();
													params.put("group", target_group_id);
													data = ArticleManager.getInstance(
															getApplicationContext())
															.moveChild(e.id, params);
													if (!ResultManager.isOk(data)) {
														break;
													}
												}
												Message msg = new Message();
												msg.what = TASK_MOVE_MSG;
												msg.obj = data;
												handler.sendMessage(msg);
											}
										}).start();
									}
								});
						// The picker layout's `delete` view is hidden here; the group-switch
						// picker uses it.
						v2.findViewById(R.id.delete).setVisibility(View.GONE);
						pop.setWidth(CommonUtil.dip2px(
								getApplicationContext(), 200));
						// Height is set in raw pixels, while the width is converted from dp.
						pop.setHeight(350);
						pop.setBackgroundDrawable(getResources().getDrawable(
								android.R.color.transparent));
						pop.setFocusable(true);
						pop.setOutsideTouchable(true);
						pop.showAtLocation(v, Gravity.CENTER, 0, 0);
					}
				});
		// Delete asks for confirmation through DialogManager and only starts with a selection.
		findViewById(R.id.edit_name).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selected_articles.size() <= 0) {
							return;
						}
						DialogManager.createDialog(MsgListActivity.this,
								new DialogManager.DialogClickListener() {
									@Override
									public void onClick() {
										p_dialog.setMessage("正在删除...");
										p_dialog.setCanceledOnTouchOutside(false);
										p_dialog.show();
										// Read on the UI thread, and the rows show a copy, as for
										// a move.
										final List<ArticleEntity> deleting = new ArrayList<ArticleEntity>(selected_articles);
										articles = new ArrayList<ArticleEntity>(articles);
										new Thread(new Runnable() {
											@Override
											public void run() {
												ResultData data = null;
												// One delete request per article, stopping at the
												// first failure; the last result decides the toast.
												for (ArticleEntity e : deleting) {
													data = ArticleManager
															.getInstance(
																	getApplicationContext())
															.deleteChild(e.id);
													if (!ResultManager
															.isOk(data)) {
														break;
													}
												}
												Message msg = new Message();
												msg.what = TASK_DELETE_MSG;
												msg.obj = data;
												handler.sendMessage(msg);
											}
										}).start();
									}
								}, "确定删除收藏?");
					}
				});
		// `page` is a way out of multi-choice mode.
		findViewById(R.id.page).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchToNormalState();
					}
				});
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Until the first load has finished there is no list to search.
						if (adapter == null) {
							return;
						}
						if (is_in_search) {
							switchToNormalState();
						} else {
							switchToSearchState();
						}
					}
				});
		// The group picker switches which group the list shows.
		findViewById(R.id.show).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Until the first load has finished there are no groups to list.
						if (groups == null) {
							return;
						}
						ViewGroup parent = null;
						parent = (ViewGroup) getLayoutInflater().inflate(
								R.layout.row_birthday_item, null);
						final PopupWindow pop = new PopupWindow(parent);
						ListView listView = (ListView) parent.findViewById(R.id.list);
						listView.setAdapter(new MyGroupAdapter());
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (pop.isShowing()) {
									pop.dismiss();
								}
								// Search mode is left first, so the rows index articles again and
								// not the old matches.
								if (is_in_search) {
									switchToNormalState();
								}
								groupShow.setText(groups.get(position).title);
								group = groups.get(position);
								articles = groups.get(position).getArticles();
								adapter.notifyDataSetChanged();
								// Position 1 is the first article row after the header.
								lv.getRefreshableView().setSelection(1);
							}
						});
						// Opens group editing; when it returns, onRestart checks that the shown
						// group still exists.
						parent.findViewById(R.id.delete).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										openActivity(MsgGroupEditActivity.class);
										overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
										if (pop.isShowing()) {
											pop.dismiss();
										}
									}
								});
						pop.setWidth(CommonUtil.dip2px(
								getApplicationContext(), 220));
						pop.setHeight(CommonUtil.dip2px(
								getApplicationContext(), 250));
						pop.setBackgroundDrawable(getResources().getDrawable(
								android.R.color.transparent));
						pop.setFocusable(true);
						pop.setOutsideTouchable(true);
						// The popup sits below `show`, offset by 1.5 times its height: a 40 px bar
						// gives 60 px.
						pop.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
								(int) (findViewById(R.id.show).getHeight() * 1.5));
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the listener added in onStart.
		EventManager.getInstance(this).removeEventListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Before the first load has finished there is nothing to show again; the load shows it.
		if (adapter == null) {
			return;
		}
		// If the shown group is gone, for example after group editing, the first group is shown
		// instead.
		if (!groups.contains(group)) {
			group = groups.get(0);
			articles = group.getArticles();
		}
		groupShow.setText(group.title);
		// The thumbnail displayer is installed again with the same crop to 80 by 50 dp.
		fb.configDisplayer(new Displayer() {
			@Override
			public void loadCompletedisplay(View imageView,
					Bitmap bitmap,
					BitmapDisplayConfig config) {
				Bitmap btt = BitmapUtil.createScaledBitmap(bitmap,
						CommonUtil.dip2px(getApplicationContext(), 80),
						CommonUtil.dip2px(getApplicationContext(), 50),
						BitmapUtil.ScalingLogic.CROP);
				((ImageView) imageView).setImageBitmap(btt);
			}

			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// From here EventManager calls handleEvent, which redraws rows.
		EventManager.getInstance(this).addEventListener(this);
	}

	/**
	 * Caches a row's child views in its tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView desc;
		TextView title;
		TextView extra;
		ImageView img;
		ImageView flag;
		ImageView comment_flag;
	}

	/**
	 * Rows come from articles, or from selected_articles in search mode, matching the click
	 * handler.
	 */
	class MsgListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int origin_size = articles.size();
			if (is_in_search) {
				origin_size = selected_articles.size();
			}
			return origin_size;
		}

		@Override
		public Object getItem(int position) {
			// Nothing is read through getItem; the click handlers index the lists directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.row_edit_article_group, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.desc);
				holder.desc = (TextView) view.findViewById(R.id.limb);
				holder.extra = (TextView) view.findViewById(R.id.main);
				holder.img = (ImageView) view.findViewById(R.id.clear_user);
				holder.flag = (ImageView) view.findViewById(R.id.head_img);
				holder.comment_flag = (ImageView) view.findViewById(R.id.left_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ArticleEntity article = articles.get(position);
			// In search mode the row shows the filtered match at this position.
			if(is_in_search) {
				article = selected_articles.get(position);
			}
			holder.extra.setVisibility(View.VISIBLE);
			holder.flag.setVisibility(View.GONE);
			holder.flag.setImageResource(R.drawable.s_sea);
			// In multi-choice mode every row shows the flag, as s_dust when an article in the
			// selection has a matching id, otherwise as s_sea.
			if (is_multiple_choice) {
				holder.flag.setVisibility(View.VISIBLE);
				for (int i = 0; i < selected_articles.size(); i++) {
					if (selected_articles.get(i).id.equals(articles
							.get(position).id)) {
						holder.flag.setImageResource(R.drawable.s_dust);
						break;
					}
				}
			}
			holder.title.setText(article.title);
			holder.desc.setText(article.desc);
			holder.comment_flag.setVisibility(View.GONE);
			// A zero comment count shows as empty text, not 0.
			String count = "";
			if (article.commentCount != 0) {
				count = article.commentCount + "";
			}
			holder.extra.setText(count);

			// Rows with a blank thumbnail URL hide the image; others load it asynchronously
			// through fb.
			if (CommonUtil.isBlank(article.thumbnailUrl)) {
				holder.img.setVisibility(View.GONE);
			} else {
				holder.img.setVisibility(View.VISIBLE);
				fb.display(holder.img, article.thumbnailUrl);
			}
			holder.comment_flag.setImageResource(R.drawable.ic_comment_little);
			// Each row scans the unread comments to decide whether the new-comment mark shows.
			List<UnReadArticleCommentEntity> data = EventManager
					.getInstance(getApplicationContext())
					.getUnreadArticleComments();
			for (UnReadArticleCommentEntity e : data) {
				if (e.article.id.equals(article.id)) {
					holder.comment_flag
							.setImageResource(R.drawable.ic_comment_has_new);
					holder.comment_flag.setVisibility(View.VISIBLE);
					break;
				}
			}
			return view;
		}
	}

	/**
	 * Runs getAllForceRefresh off the UI thread; onPostExecute takes no action on the result.
	 */
	private class RefreshMsgListTask extends
			AsyncTask<Void, Void, ResultData> {
		@Override
		protected ResultData doInBackground(Void... params) {
			return ArticleManager.getInstance(
					getApplicationContext()).getAllForceRefresh();
		}

		@Override
		protected void onPostExecute(ResultData result) {
			if (ResultManager.isOk(result)) {
			}
		}
	}

	/**
	 * One row per group, inflated fresh each time without reuse; both pickers use it, so row index
	 * equals index in groups.
	 */
	private class MyGroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = getLayoutInflater().inflate(
					R.layout.row_leaf_select_item, null);
			TextView title = (TextView) v.findViewById(R.id.time);
			title.setText(groups.get(position).title);
			return v;
		}
	}
}
