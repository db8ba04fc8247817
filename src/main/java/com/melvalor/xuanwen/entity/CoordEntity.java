/*
 * Holds a latitude and the longa value as strings, with no parsing.
 */
package com.melvalor.xuanwen.entity;

/**
 * 坐标实体类
 */
public class CoordEntity {
	public String lat;
	public String longa;

	public CoordEntity() {
	}
}
