/*
 * Describes a file for upload: the local file, title, source and type, plus the server URL held in
 * mediaDetail.
 */
package com.melvalor.xuanwen.entity;

import java.io.File;

import org.json.JSONObject;

/**
 * 上传文件实体类
 */
public class UploadFileEntity {
	public String id;
	public String title = "";
	public String source = "";
	/** image 或 media */
	public String ftype;
	/**
	 * Defaults to an empty path; getInstanceFromJson never sets it.
	 */
	public File upload_file = new File("");
	public MediaDetail mediaDetail = new MediaDetail();

	/** 上传后服务器返回的文件信息 */
	public static class MediaDetail {
		public String url;
	}

	public UploadFileEntity() {
	}

	public static UploadFileEntity getInstanceFromJson(JSONObject json) {
		UploadFileEntity entity = new UploadFileEntity();
		if (json != null) {
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			entity.ftype = json.optString("ftype");
			// The top-level "url" key goes into mediaDetail.url. The source field is never read
			// from JSON.
			entity.mediaDetail.url = json.optString("url");
		}
		return entity;
	}
}
