/*
 * Describes a chargeable product: is_fee is derived from the product code, and is_paid starts
 * false until the order tasks set it after a successful order.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import org.json.JSONObject;

/**
 * 计费实体
 */
public class FeeEntity {

	public String productCode="";	 //订购代码
	public String descr="";          //订购描述
	public boolean is_fee=false;     //是否计费
	public boolean is_paid=false;    //是否已订购

	/**
	 * 构造方法
	 */
	public FeeEntity() {

	}

	/**
	 * 从json创建entity
	 * 
	 * @param json
	 *            json对象
	 * @return FeeEntity
	 */
	public static FeeEntity getInstanceFromJson(JSONObject json) {
		FeeEntity entity = null;

		if (json != null) {
			entity = new FeeEntity();
			entity.productCode = json.optString("productCode");
			entity.descr=json.optString("descr");
			// A missing or blank productCode leaves is_fee false.
			if(!CommonUtil.isBlank(entity.productCode)){
				entity.is_fee=true;
			}
		}
		return entity;
	}
}
