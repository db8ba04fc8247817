/*
 * Holds the PubEntity list shared by the list adapters and refreshes the list through
 * notifyDataSetChanged after each change.
 */
package com.melvalor.xuanwen.adapter;

import android.widget.BaseAdapter;

import com.melvalor.xuanwen.entity.PubEntity;

import java.util.ArrayList;
import java.util.List;

/**存储PubEntity序列的基类*/
public abstract class BaseIrregularListAdapter extends BaseAdapter {
	protected List<PubEntity> pubs=new ArrayList<PubEntity>();

	/**
	 * addAll replaces the whole list, while appendAll keeps the existing items and adds the new
	 * ones after them.
	 */
	public void addAll(List<PubEntity> pubs) {
		this.pubs.clear();
		this.pubs.addAll(pubs);
		this.notifyDataSetChanged();
	}
	
	public void appendAll(List<PubEntity> pubs) {
		this.pubs.addAll(pubs);
		this.notifyDataSetChanged();
	}
	
	public PubEntity getLastItem(){
		return pubs.size()>0?pubs.get(pubs.size()-1):null;
	}
}
