/*
 * Adds a typed data list and the view-holder pattern to the platform list adapter. getView asks a
 * subclass for a holder only for a new row, keeps it in the row's tag and binds each item through
 * onBindView. setData, replaceData and both add methods redraw the list after changing it.
 */
package com.acme.timebox.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VH extends BaseAdapter.ViewHolder> extends android.widget.BaseAdapter
{
	static public class ViewHolder
	{
		private View Items;
		
		public ViewHolder(View v)
		{
			Items = v;
		}
		
		public View findViewById(int id)
		{
			return Items.findViewById(id);
		}
		
		public View getView()
		{
			return Items;
		}
	}
	
	/**
	 * Both add methods insert at index 0 only for POSITION_START; any other value, POSITION_END
	 * included, appends.
	 */
	public static final int POSITION_START = -1;
	public static final int POSITION_END = 0;

	protected List<T> data;

	public void setData(List<T> data)
	{
		// The caller's list is kept as the live data, so later add, clear and replaceData calls
		// change that same list object.
		this.data = data;
		notifyDataSetChanged();
	}
	
	public void replaceData(int position,T data){
		if(this.data != null){
			this.data.set(position, data);
			notifyDataSetChanged();
		}
	}
	/**清除数据**/
	public void clear() {
		if(data!=null)
		  data.clear();
	}
	public void add(List<T>data,int whereToadd){
		if(this.data == null){
			this.data = data;
		}else{
			 if(whereToadd == POSITION_START){
				 this.data.addAll(0, data);
			 }else{
				 this.data.addAll(data);
			 }
		}
		notifyDataSetChanged();
	}
	
	public void add(T data,int whereToadd){
		if(this.data == null){
			this.data = new ArrayList<T>();
		}
		 if(whereToadd == POSITION_START){
			 this.data.add(0, data);
		 }else{
			 this.data.add(data);
		 }
		notifyDataSetChanged(); 
	}

	@Override
	public int getCount()
	{
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position)
	{
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Recycled rows skip creation and reuse the holder from their tag, so onBindView must
			// reset every view it may have changed for an earlier item.
			holder = onCreateViewHolder(parent, position);
			if (holder == null) return null;
			convertView = holder.getView();
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		onBindView((VH)holder, data.get(position), position);
		return convertView;
	}

	public abstract VH onCreateViewHolder(ViewGroup parent, int position);

	public abstract void onBindView(VH holder, T data, int position);
	
	public List<T> getdata(){
		return this.data;
	}
}
