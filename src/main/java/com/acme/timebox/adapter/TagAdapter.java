/*
 * Lists tag strings and colours the tag at selectPosition orange (#ff6d00) and all other tags
 * black. setSelectPosition stores the new index and asks for every row to be rebound, so the old
 * selection turns black and the new one turns orange.
 */
package com.acme.timebox.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;

public class TagAdapter extends BaseAdapter<String, TagAdapter.ViewHolder>{
	/**
	 * Starts at the int default of 0, so the first tag is highlighted until setSelectPosition is
	 * called.
	 */
	private int selectPosition;
	@Override
	public TagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int position) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_tag_with_checkbox, parent, false);
		ViewHolder viewHolder = new ViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindView(TagAdapter.ViewHolder viewHolder,
			String data, int position) {
		// Each branch sets a colour explicitly because views are recycled, and a row that was once
		// selected would otherwise stay orange. The last-row branch gives the same black as the
		// others.
		if(selectPosition == position){
			viewHolder.tag.setTextColor(Color.parseColor("#ff6d00"));
		}else if(position == getCount() -1){
			viewHolder.tag.setTextColor(Color.parseColor("#000000"));
		}else{
			viewHolder.tag.setTextColor(Color.parseColor("#000000"));
		}

		viewHolder.tag.setText(data);

	}
	
	private void addFriend(){
		
	}
	
	static class ViewHolder extends BaseAdapter.ViewHolder {
		ImageView checkImg;
		TextView tag;
		public ViewHolder(View view) {
			super(view);
			checkImg = (ImageView) findViewById(R.id.checked);
			tag = (TextView) findViewById(R.id.tag);
		}
	}

	public int getSelectPosition() {
		return selectPosition;
	}

	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
		// Rebinding all rows is needed so the previously selected row loses its orange colour.
		notifyDataSetChanged();
	}
}
