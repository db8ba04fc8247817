package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.UnReadArticleCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareCommentEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读事件（新分享、分享的新评论、收藏文章的新评论）
 * 由MainService定时调用getAllEvent从消息盒子获取，获取后通知监听者（可能在后台线程）
 */
public class EventManager {

	private static final String TAG = "EventManager";

	private static final String KIND_SHARE = "share";
	private static final String KIND_SHARE_COMMENT = "share_comment";
	private static final String KIND_ARTICLE_COMMENT = "article_comment";

	private static EventManager m_instance = null;

	private Context context;

	/**
	 * 事件监听：每次获取事件后调用
	 */
	public interface EventListener {
		void handleEvent();
	}

	// 界面线程读、后台线程写，均用CopyOnWriteArrayList
	private CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private volatile List<UnReadShareEntity> unreadShares = new CopyOnWriteArrayList<UnReadShareEntity>();
	private volatile List<UnReadShareCommentEntity> unreadShareComments = new CopyOnWriteArrayList<UnReadShareCommentEntity>();
	private volatile List<UnReadArticleCommentEntity> unreadArticleComments = new CopyOnWriteArrayList<UnReadArticleCommentEntity>();

	private EventManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized EventManager getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new EventManager(context);
		}
		return m_instance;
	}

	/**
	 * 重复添加同一监听者无影响
	 */
	public void addEventListener(EventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeEventListener(EventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 从消息盒子获取全部未读事件：先取数量，有未读时再取列表
	 */
	public synchronized ResultData getAllEvent() {
		ResultData rData = APIHttpClientConnection.get(APIUrls.URL_GET_MESSAGEBOX_COUNT, context);
		if (!ResultManager.isOk(rData)) {
			return rData;
		}
		List<UnReadShareEntity> shares = new CopyOnWriteArrayList<UnReadShareEntity>();
		List<UnReadShareCommentEntity> shareComments = new CopyOnWriteArrayList<UnReadShareCommentEntity>();
		List<UnReadArticleCommentEntity> articleComments = new CopyOnWriteArrayList<UnReadArticleCommentEntity>();
		try {
			int count = new JSONObject((String) rData.getData()).optInt("count");
			if (count > 0) {
				rData = APIHttpClientConnection.get(APIUrls.URL_GET_MESSAGEBOX_LIST, context);
				if (!ResultManager.isOk(rData)) {
					return rData;
				}
				JSONArray arr = new JSONArray((String) rData.getData());
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					String kind = item.optString("kind");
					if (KIND_SHARE.equals(kind)) {
						shares.add(UnReadShareEntity.getInstanceFromJson(item));
					} else if (KIND_SHARE_COMMENT.equals(kind)) {
						shareComments.add(UnReadShareCommentEntity.getInstanceFromJson(item));
					} else if (KIND_ARTICLE_COMMENT.equals(kind)) {
						articleComments.add(UnReadArticleCommentEntity.getInstanceFromJson(item));
					}
				}
			}
		} catch (JSONException e) {
			return ResultManager.createFailData("EventManager getAllEvent()错误 " + e.getMessage());
		}
		unreadShares = shares;
		unreadShareComments = shareComments;
		unreadArticleComments = articleComments;
		LogUtil.i(TAG, "unread events:" + getAllEventCount());

		for (EventListener listener : listeners) {
			listener.handleEvent();
		}
		return ResultManager.createSuccessData(getAllEventCount());
	}

	public int getAllEventCount() {
		return unreadShares.size() + unreadShareComments.size() + unreadArticleComments.size();
	}

	public List<UnReadShareEntity> getUnreadShares() {
		return unreadShares;
	}

	public List<UnReadShareCommentEntity> getUnreadShareComments() {
		return unreadShareComments;
	}

	public List<UnReadArticleCommentEntity> getUnreadArticleComments() {
		return unreadArticleComments;
	}

	public void removeEvent(UnReadShareEntity entity) {
		unreadShares.remove(entity);
		readEvent(KIND_SHARE, entity.id);
	}

	public void removeEvent(UnReadShareCommentEntity entity) {
		unreadShareComments.remove(entity);
		readEvent(KIND_SHARE_COMMENT, entity.id);
	}

	public void removeEvent(UnReadArticleCommentEntity entity) {
		unreadArticleComments.remove(entity);
		readEvent(KIND_ARTICLE_COMMENT, entity.id);
	}

	/**
	 * 通知服务器该事件已读（后台线程）
	 */
	private void readEvent(final String kind, final String id) {
		new Thread(new Runnable() {
			public void run() {
				ResultData rData = APIHttpClientConnection.delete(APIUrls.URL_GET_MESSAGEBOX_COUNT + kind + "/" + id + "/", context);
				if (!ResultManager.isOk(rData)) {
					LogUtil.e(TAG, "readEvent " + kind + " " + id + " " + rData.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 注销时清除全部事件
	 */
	public synchronized void clear() {
		unreadShares = new CopyOnWriteArrayList<UnReadShareEntity>();
		unreadShareComments = new CopyOnWriteArrayList<UnReadShareCommentEntity>();
		unreadArticleComments = new CopyOnWriteArrayList<UnReadArticleCommentEntity>();
	}
}
