/*
 * Holds a channel placeholder image: an id and the url that the main channel list loads into leaf
 * rows.
 */
package com.melvalor.xuanwen.entity;

/**
 * 频道占位图实体类
 */
public class PlaceholderImageEntity {
	public String id;
	public String url;

	public PlaceholderImageEntity() {
	}
}
