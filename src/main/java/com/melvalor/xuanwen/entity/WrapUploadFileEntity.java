package com.melvalor.xuanwen.entity;

import java.io.File;

/**
 * 文章、评论的附件：上传的文件及其资源id
 */
public class WrapUploadFileEntity {
	/** 与文章json中的资源数组同名，也用作资源接口的路径 */
	public static final String TYPE_IMAGE = "images";
	public static final String TYPE_AUDIO = "audios";
	public static final String TYPE_VIDEO = "videos";

	/** 资源id */
	public String id;
	public String type;
	public UploadFileEntity upload_file = new UploadFileEntity();
	/** 视频或图片的缩略图，可为null */
	public File thumbnail_file;

	public WrapUploadFileEntity() {
	}
}
