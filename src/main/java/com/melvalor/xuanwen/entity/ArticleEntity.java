/*
 * Holds one article parsed either from a JSON object or from the first row of a database cursor.
 * getInstanceFromJson maps the flat fields and decodes HTML in the title and description. It then
 * pulls in the nested group, thumbnail, master, first image, first web link and ctype, keeps the
 * raw JSON in json and logs the result. Time fields pass through setCtime and setUtime, so the
 * stored times are always in formatted form.
 */
package com.melvalor.xuanwen.entity;

import android.database.Cursor;
import android.text.Html;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleEntity {
	private static final String TAG = "ArticleEntity";

	public String id;
	public String title;
	public String json;
	public String desc;
	public String content;
	public String source;
	public WebLinkEntity webLink;
	public ArticleGroupEntity group = null;
	public UserEntity master = new UserEntity();
	public String groupId;
	public String groupName;
	public int thumbnailId;
	public String thumbnailUrl;
	public String bigThumbnailUrl;
	public int commentCount;
	public boolean enableComment = true;
	private String ctime;
	private String utime;
	public String like;
	public CtypeEntity ctype = new CtypeEntity();
	public CoordEntity coord = new CoordEntity();

	/**
	 * 构造方法
	 */
	public ArticleEntity() {
		// group and webLink are never null on a new entity; the JSON parser only replaces webLink,
		// so group stays this empty object.
		group = new ArticleGroupEntity();
		webLink = new WebLinkEntity();
	}

	/**
	 * 从json创建entity
	 * 
	 * @param json
	 *            json对象
	 * @return entity
	 */
	public static ArticleEntity getInstanceFromJson(JSONObject json) {
		ArticleEntity entity = null;
		if (json != null) {
			entity = new ArticleEntity();
			entity.id = json.optString("id");
			// Html.fromHtml strips tags and decodes entities, so title holds plain text.
			entity.title = Html.fromHtml(json.optString("title")).toString();
			entity.content = json.optString("content");
			entity.commentCount = json.optInt("comment_count");
			// Accepts both booleans and numbers. "true" or "false" (length over 1) go through
			// optBoolean, 0 turns comments off, and 1 leaves the default true. A missing key gives
			// an empty string and optInt 0, so it also disables comments.
			if (json.optString("enable_comment").length() > 1) {
				entity.enableComment = json.optBoolean("enable_comment");
			} else if (json.optInt("enable_comment") == 0) {
				entity.enableComment = false;
			}
			entity.desc = Html.fromHtml(json.optString("descr")).toString();
			entity.like = json.optString("like");
			entity.source = json.optString("source");
			// Normalizes a blank description to the empty string.
			if (CommonUtil.isBlank(entity.desc)) {
				entity.desc = "";
			}
			// The null fallback passes a missing time to getFormatTime as null rather than as an
			// empty string.
			entity.setCtime(json.optString("ctime", null));
			entity.setUtime(json.optString("utime", null));
			String coordStr = json.optString("coord");
			// Expects "longitude,latitude": "12.5,34.1" gives longa 12.5 and lat 34.1, while a
			// value without a comma leaves coord empty.
			if (!CommonUtil.isBlank(coordStr) && coordStr.split(",").length > 1) {
				entity.coord.lat = coordStr.split(",")[1];
				entity.coord.longa = coordStr.split(",")[0];
			}

			JSONObject groupJson = json.optJSONObject("group");
			if (groupJson != null) {
				entity.groupId = groupJson.optString("id");
				entity.groupName = groupJson.optString("title");
				// A default group always shows the fixed collection label instead of its own
				// title.
				if (groupJson.optBoolean("is_default")) {
					entity.groupName = "我的收藏";
				}
			}

			JSONObject imageJson = json.optJSONObject("thumbnail");
			if (imageJson != null) {
				entity.thumbnailId = imageJson.optInt("id");
				entity.thumbnailUrl = imageJson.optString("url");
			}
			
			JSONObject userJson=json.optJSONObject("master");
			if (userJson != null) {
				entity.master.firstname=userJson.optString("first_name");
				entity.master.lastname=userJson.optString("last_name");
				entity.master.username=userJson.optString("username");
			}
			
			// Only the url from the first image's nested obj is kept, as the large thumbnail.
			JSONArray imagesJsonArray = json.optJSONArray("images");
			if (imagesJsonArray != null && imagesJsonArray.optJSONObject(0) != null) {
				JSONObject bigImageJson = imagesJsonArray.optJSONObject(0).optJSONObject("obj");
				if (bigImageJson != null) {
					entity.bigThumbnailUrl = bigImageJson.optString("url");
				}
			}

			// Only the first web link is parsed; otherwise webLink keeps the empty object from the
			// constructor.
			JSONArray weblinksJsonArray = json.optJSONArray("weblinks");
			if (weblinksJsonArray != null && weblinksJsonArray.optJSONObject(0) != null) {
				JSONObject webLinkJson = weblinksJsonArray.optJSONObject(0);
				if (webLinkJson != null) {
					entity.webLink = WebLinkEntity.getInstanceFromJson(webLinkJson);
				}
			}

			JSONObject typeJson = json.optJSONObject("ctype");
			if (typeJson != null) {
				entity.ctype = CtypeEntity.getInstanceFromJson(typeJson);
			}

			entity.json = json.toString();
			LogUtil.i(TAG, "article id:" + entity.id);
			LogUtil.i(TAG, "article title:" + entity.title);
			LogUtil.i(TAG, "article content:" + entity.content);
			LogUtil.i(TAG, "article commentCount:" + entity.commentCount);
			LogUtil.i(TAG, "article enableComment:" + entity.enableComment);
			LogUtil.i(TAG, "article ctime:" + entity.getCtime());
			LogUtil.i(TAG, "article utime:" + entity.getUtime());
			LogUtil.i(TAG, "article groupId:" + entity.groupId);
			LogUtil.i(TAG, "article groupName:" + entity.groupName);
			LogUtil.i(TAG, "article thumbnailId:" + entity.thumbnailId);
			LogUtil.i(TAG, "article thumbnailUrl:" + entity.thumbnailUrl);
			LogUtil.i(TAG, "article firstname:" + entity.master.firstname);
			LogUtil.i(TAG, "article lastname:" + entity.master.lastname);
			LogUtil.i(TAG, "article username:" + entity.master.username);
			LogUtil.i(TAG, "article json:" + entity.json);
			LogUtil.i(TAG, "-----------------------------------------");
		}
		return entity;
	}

	/**
	 * 从数据库创建entity
	 * 
	 * @param cursor
	 *            数据库游标
	 * @return ArticleEntity
	 */
	public static ArticleEntity getInstanceFromDB(Cursor cursor) {
		ArticleEntity entity = new ArticleEntity();
		// Reads only the first row and moves the cursor there. An empty cursor yields an entity
		// with default fields rather than null, unlike getInstanceFromJson. Title is taken as
		// stored, without HTML decoding.
		if (cursor.moveToFirst()) {
			int id = cursor.getColumnIndex("id");
			entity.id = cursor.getString(id);
			int title = cursor.getColumnIndex("title");
			entity.title = cursor.getString(title);
			int content = cursor.getColumnIndex("content");
			entity.content = cursor.getString(content);
			int groupId = cursor.getColumnIndex("groupid");
			entity.groupId = cursor.getString(groupId);
			int ctime = cursor.getColumnIndex("ctime");
			entity.setCtime(cursor.getString(ctime));
			int utime = cursor.getColumnIndex("utime");
			entity.setUtime(cursor.getString(utime));
			int master_firstname = cursor.getColumnIndex("master_firstname");
			entity.master.firstname=cursor.getString(master_firstname);
			int master_lastname  = cursor.getColumnIndex("master_lastname");
			entity.master.lastname=cursor.getString(master_lastname);			
			int master_username  = cursor.getColumnIndex("master_username");
			entity.master.username=cursor.getString(master_username);
		}
		return entity;
	}

	public String getCtime() {
		return ctime;
	}

	public String getUtime() {
		return utime;
	}

	/**
	 * Stores the formatted value, so getCtime returns formatted text, and passing an already
	 * formatted time formats it a second time.
	 */
	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public void setUtime(String utime) {
		this.utime = CommonUtil.getFormatTime(utime);
	}
}
