/*
 * Keeps an in-memory list of article groups, each holding its articles, and mirrors server-side
 * changes to that list. init loads it with two requests, groups first and then articles, which are
 * attached to their group by groupId. The create, delete, move and update calls always hit the
 * server first. They patch the cache only when the inherited init flag is set and the response is
 * ok. Methods that change the cache are synchronized on the singleton; comment, like and resource
 * calls pass straight through to the server and touch no state.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleManager extends MsgAbsManager implements IGroupManager,
		IChildManager {
	private final static String TAG = "ArticleManager";

	/**
	 * Cached groups in server order. clear replaces the list; init and getAllGroup empty it and
	 * refill it in place.
	 */
	private List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
	/**
	 * Group whose isDefault flag was set in the last load; clear does not reset it.
	 */
	private ArticleGroupEntity default_group = null;

	protected ArticleManager(Context context) {
		super(context);
	}

	/** 单例模式 */
	private static ArticleManager m_instance = null;

	/**
	 * Lazily creates the single shared instance, keeping the first context given.
	 */
	public static ArticleManager getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ArticleManager(context);
		}
		return m_instance;
	}

	/**
	 * 添加文章资源
	 * 
	 * @param w_entity
	 */
	public ResultData addArticleResource(WrapUploadFileEntity w_entity) {
		// Building a part can throw, and any exception becomes a fail result before a request is
		// sent; the thumbnail part is added only when that file exists on disk.
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("obj", new StringBody(w_entity.upload_file.id));
			entity.addPart("descr", new StringBody(""));
			if (w_entity.thumbnail_file != null && w_entity.thumbnail_file.exists()) {
				entity.addPart("imgFile", new FileBody(w_entity.thumbnail_file));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return ResultManager
					.createFailData((TAG + " addArticleResouce() MultipartEntity entity 错误 ")
							+ e.getMessage());
		}
		// w_entity.type becomes a path segment of the URL. On success the server-assigned id is
		// written back into w_entity, so callers read the new id from the object they passed in.
		ResultData rd = APIHttpClientConnection.postFile(
				String.format("http://iapi.service.example/iapi/article/%s/", w_entity.type),
				entity, this.context);
		if (ResultManager.isOk(rd)) {
			try {
				JSONObject json = new JSONObject((String) rd.getData());
				w_entity.id = json.optString("id");
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
				// A reply that cannot be parsed turns an accepted upload into a fail result.
				rd = ResultManager
						.createFailData((TAG + " addArticleResouce()错误 ")
								+ e.getMessage());
			}
		}
		return rd;
	}

	/**
	 * 添加评论
	 * 
	 * @param article_id
	 * @param content
	 */
	public ResultData addComment(String article_id, String content) {
		String url = String.format("http://iapi.service.example/iapi/article/%s/comment/", article_id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		return APIHttpClientConnection.post(url, map, this.context);
	}

	/**
	 * 添加评论资源
	 * 
	 * @param w_entity
	 */
	public ResultData addCommentResource(WrapUploadFileEntity w_entity) {
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("obj", new StringBody(w_entity.upload_file.id));
			// Unlike addArticleResource, the type travels as a form field and the URL is fixed.
			entity.addPart("type", new StringBody(w_entity.type));
			if (w_entity.thumbnail_file != null && w_entity.thumbnail_file.exists()) {
				entity.addPart("imgFile", new FileBody(w_entity.thumbnail_file));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return ResultManager
					.createFailData((TAG + " addCommentResource() MultipartEntity entity 错误 ")
							+ e.getMessage());
		}
		ResultData rd = APIHttpClientConnection.postFile(
				"http://iapi.service.example/iapi/article/comment/resource/", entity, this.context);
		if (ResultManager.isOk(rd)) {
			try {
				JSONObject json = new JSONObject((String) rd.getData());
				w_entity.id = json.optString("id");
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
				rd = ResultManager
						.createFailData((TAG + " addCommentResource()错误 ")
								+ e.getMessage());
			}
		}
		return rd;
	}

	/**
	 * Swapping in a new list and clearing the init flag makes the next getAll run init again.
	 */
	public synchronized void clear() {
		this.groups = new ArrayList<ArticleGroupEntity>();
		super.setInit(false);
	}

	public synchronized ResultData createChild(HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.post(
				"http://iapi.service.example/iapi/article/", map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				// The article is cached only if the "group" id in the request map matches a cached
				// group; it is prepended, so the newest article sits at index 0.
				ArticleGroupEntity group = getGroupByIdFromMem(map.get("group"));
				if (group != null) {
					try {
						JSONObject json = new JSONObject((String) rd.getData());
						ArticleEntity article = ArticleEntity
								.getInstanceFromJson(json);
						article.group = group;
						group.getArticles().add(0, article);
					} catch (JSONException e) {
						rd = ResultManager
								.createFailData((TAG + " createChild()错误 ")
										+ e.getMessage());
					}

				}

			}
		}
		return rd;
	}

	public synchronized ResultData createGroup(HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.post(
				"http://iapi.service.example/iapi/article/group/", map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				try {
					JSONObject json = new JSONObject((String) rd.getData());
					ArticleGroupEntity group = ArticleGroupEntity
							.getInstanceFromJson(json);
					// New groups are appended at the end; default_group is left unchanged.
					this.groups.add(group);
				} catch (JSONException e) {
					rd = ResultManager.createFailData((TAG + " createGroup()错误 ") + e.getMessage());
				}
			}
		}
		return rd;
	}

	public synchronized ResultData deleteChild(String id) {
		ResultData rd = APIHttpClientConnection.delete(
				"http://iapi.service.example/iapi/article/" + id + "/", this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				ArticleEntity article = getChildByIdFromMem(id);
				if (article != null) {
					// The owning group is found through the cached article's groupId, not through
					// its group reference.
					ArticleGroupEntity group = getGroupByIdFromMem(article.groupId);
					if (group != null) {
						group.getArticles().remove(article);
					}
				}
			}
		}
		return rd;
	}

	public synchronized ResultData deleteGroup(String id) {
		ResultData rd = APIHttpClientConnection.delete(
				"http://iapi.service.example/iapi/article/group/" + id + "/", this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				ArticleGroupEntity group = getGroupByIdFromMem(id);
				if (group != null) {
					this.groups.remove(group);
				}
			}
		}
		return rd;
	}

	@Override
	public ResultData getAll() {
		ResultData rd = null;
		// Serves the cache once init has completed and otherwise loads it; getAllForceRefresh
		// always reloads both lists.
		if (super.isInit()) {
			rd = ResultManager.createSuccessData(this.groups);
		} else {
			rd = this.init();
		}
		return rd;
	}

	@Override
	public ResultData getAllForceRefresh() {
		return this.init();
	}

	/**
	 * Loads groups only, with no articles, and never sets the init flag, so a later getAll still
	 * runs the full init. The default group keeps its server title here.
	 */
	public synchronized ResultData getAllGroup() {
		ResultData rd = null;
		if (super.isInit()) {
			rd = ResultManager.createSuccessData(this.groups);
		} else {
			rd = APIHttpClientConnection.get("http://iapi.service.example/iapi/article/group/",
					this.context);
			if (ResultManager.isOk(rd)) {
				this.groups.clear();
				try {
					JSONArray array = new JSONArray((String) rd.getData());
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						ArticleGroupEntity entity = ArticleGroupEntity
								.getInstanceFromJson(json);
						this.groups.add(entity);
						if (entity.isDefault) {
							this.default_group = entity;
						}
					}
					rd.setData(this.groups);
				} catch (JSONException e) {
					rd = ResultManager.createFailData(TAG + " getAllGroup()错误 " + e.getMessage());
				}
			}
		}
		return rd;
	}

	@Override
	public ResultData getChildById(String id) {
		return APIHttpClientConnection.get("http://iapi.service.example/iapi/article/" + id + "/", this.context);
	}

	public ArticleEntity getChildByIdFromMem(String id) {
		// Linear scan over every group's articles that returns the first id match. It returns null
		// whenever the cache is empty or not yet loaded.
		if (this.groups.size() > 0) {
			for (ArticleGroupEntity group : this.groups) {
				for (ArticleEntity article : group.getArticles()) {
					if (article.id.equals(id)) {
						return article;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取某篇文章的评论
	 * 
	 * @param id
	 *            article id
	 */
	public ResultData getCommentById(String id) {

		String url = String.format("http://iapi.service.example/iapi/article/%s/comment/", id);
		return APIHttpClientConnection.get(url, this.context);
	}

	public ResultData getCommentOneById(String id) {
		String url = String.format("http://iapi.service.example/iapi/article/comment/%s/", id);
		return APIHttpClientConnection.get(url, this.context);
	}

	public ResultData getDefaultGroup() {
		ResultData rd = ResultManager.createSuccessData(this.default_group);
		// Falls back to loading groups when none is known. If no group is flagged as default, the
		// result is ok but carries null.
		if (this.default_group == null) {
			rd = this.getAllGroup();
			if (ResultManager.isOk(rd)) {
				rd.setData(this.default_group);
			}
		}
		return rd;
	}

	@Override
	public ResultData getGroupById(String id) {
		return APIHttpClientConnection.get("http://iapi.service.example/iapi/article/group/" + id + "/",
				this.context);
	}

	public ArticleGroupEntity getGroupByIdFromMem(String id) {
		if (this.groups.size() > 0) {
			for (ArticleGroupEntity group : this.groups) {
				if (group.id.equals(id)) {
					return group;
				}
			}
		}
		return null;
	}

	protected synchronized ResultData init() {
		ResultData rd = APIHttpClientConnection.get("http://iapi.service.example/iapi/article/group/",
				this.context);
		if (ResultManager.isOk(rd)) {
			// The cache is emptied before parsing, so a later failure leaves it partly filled.
			this.groups.clear();
			try {
				JSONArray array = new JSONArray((String) rd.getData());
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					ArticleGroupEntity entity = ArticleGroupEntity
							.getInstanceFromJson(json);
					this.groups.add(entity);
					if (entity.isDefault) {
						// The default group is renamed locally to a fixed title; the server value
						// is overwritten in memory only.
						entity.title = "我的收藏";
						this.default_group = entity;
					}
				}
				// If this second request fails, the groups stay loaded with no articles, the init
				// flag stays false, and the failing article response is returned.
				rd = APIHttpClientConnection.get("http://iapi.service.example/iapi/article/",
						this.context);
				if (ResultManager.isOk(rd)) {
					JSONArray article_array = new JSONArray((String) rd.getData());
					for (int i = 0; i < article_array.length(); i++) {
						JSONObject json = article_array.getJSONObject(i);
						ArticleEntity entity = ArticleEntity
								.getInstanceFromJson(json);
						ArticleGroupEntity group = this
								.getGroupByIdFromMem(entity.groupId);
						// Articles whose groupId matches no cached group are dropped. For example,
						// with groups A and B, an article with groupId C is skipped.
						if (group != null) {
							entity.group = group;
							group.getArticles().add(entity);
						}
					}
					rd.setData(this.groups);
					// The init flag is set only after both lists have parsed, so getAll keeps
					// retrying until a full load succeeds.
					super.setInit(true);
				}
			} catch (JSONException e) {
				rd = ResultManager.createFailData((TAG + " init()错误 ") + e.getMessage());
			}

		}
		return rd;
	}

	/**
	 * id : article id
	 * */
	public ResultData like(String id) {
		String url = String.format("http://iapi.service.example/iapi/article/%s/like/", id);
		HashMap<String, String> map = new HashMap<String, String>();
		// Sent as a PUT with an empty form map.
		return APIHttpClientConnection.put(url, map, this.context);
	}

	public synchronized ResultData moveChild(String id,
			HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.put(
				"http://iapi.service.example/iapi/article/" + id + "/move/", map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				ArticleEntity article = getChildByIdFromMem(id);
				if (article != null) {
					String group_id = map.get("group");
					ArticleGroupEntity cur_group = this
							.getGroupByIdFromMem(article.groupId);
					ArticleGroupEntity new_group = getGroupByIdFromMem(group_id);
					// The cache changes only when both the current and the target group are
					// cached. The moved article goes to the end of the target group, and its
					// groupId and groupName are updated to match.
					if (cur_group != null && new_group != null) {
						cur_group.getArticles().remove(article);
						new_group.getArticles().add(article);
						article.group = new_group;
						article.groupId = new_group.id;
						article.groupName = new_group.title;
					}
				}
			}
		}
		return rd;
	}

	// 转存APP内故事
	public synchronized ResultData savePubToArticle(String id, String title) {
		String url = String.format("http://iapi.service.example/iapi/share/%s/article/by_publication/", id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		ResultData rd = APIHttpClientConnection.post(url, map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				try {
					JSONObject json = new JSONObject((String) rd.getData());
					ArticleEntity url_article = ArticleEntity
							.getInstanceFromJson(json);
					// The saved article is prepended to whichever group is first in the cached
					// list.
					ArticleGroupEntity d_group = this.groups.get(0);
					d_group.getArticles().add(0, url_article);
				} catch (JSONException e) {
					rd = ResultManager
							.createFailData((TAG + " savePubToArticle()错误 ") + e.getMessage());
				}

			}
		}
		return rd;
	}

	/**
	 * 保存外部链接到文章
	 * 
	 * @param id
	 * @param title
	 */
	public synchronized ResultData saveShareToArticle(String id, String title) {
		String url = String.format("http://iapi.service.example/iapi/share/%s/article/", id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		ResultData rd = APIHttpClientConnection.post(url, map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				try {
					JSONObject json = new JSONObject((String) rd.getData());
					ArticleEntity url_article = ArticleEntity
							.getInstanceFromJson(json);
					// Same as savePubToArticle: the new article goes to index 0 of the first
					// cached group.
					ArticleGroupEntity d_group = this.groups.get(0);
					d_group.getArticles().add(0, url_article);
				} catch (JSONException e) {
					rd = ResultManager
							.createFailData((TAG + " saveShareToArticle()错误 ") + e.getMessage());
				}
			}
		}
		return rd;
	}

	public ResultData updateArticleResource(String id, String obj, String type) {
		// type is a path segment here, for example id "42" with type "img" gives
		// ".../article/42/img/".
		String url = String.format("http://iapi.service.example/iapi/article/%s/%s/",
				id, type);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("obj", obj);
		return APIHttpClientConnection.put(url, map, this.context);
	}

	public ResultData updateCommentResource(String id, String obj) {
		String url = String.format("http://iapi.service.example/iapi/article/comment/%s/resource/", id);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("obj", obj);
		return APIHttpClientConnection.put(url, map, this.context);
	}

	public synchronized ResultData updateGroup(String id,
			HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.put("http://iapi.service.example/iapi/article/group/" + id
				+ "/", map, this.context);
		if (super.isInit()) {
			if (ResultManager.isOk(rd)) {
				ArticleGroupEntity group = getGroupByIdFromMem(id);
				if (group != null) {
					// Only the title from the request map is mirrored into the cache; other fields
					// sent keep their cached values until the next load.
					group.title = map.get("title");
				}
			}
		}
		return rd;
	}

}
