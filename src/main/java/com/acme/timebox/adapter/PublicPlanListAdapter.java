/*
 * Shows public plans two per row. setPublicData pairs a flat list into two-slot arrays, and
 * onBindView fills each half of a row from the matching slot. A click on either half is traced
 * back to its plan in two steps: the holder's stored position picks the row's array, and the
 * clicked container's Integer tag (0 or 1, set in the ViewHolder constructor) picks the slot. The
 * holder, the half containers and onClick therefore all depend on the same layout shape, with two
 * child groups under the row root.
 */
package com.acme.timebox.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataPublic;
import com.acme.timebox.utils.SimpleImageLoaderListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PublicPlanListAdapter extends BaseAdapter<DataPublic[], PublicPlanListAdapter.ViewHolder> implements View.OnClickListener{
	
	private OnItemOnclickListener listener;
	
	@Override
	public void onClick(View v) {
		// v is the container of a distance label, which the ViewHolder constructor tagged with its
		// slot index. Its parent is the row root, and the cast requires that root's tag to be this
		// adapter's ViewHolder.
		ViewHolder holder = (ViewHolder) ((View)v.getParent()).getTag();
		DataPublic[] data = getItem(holder.position);
		DataPublic item = data[(Integer) v.getTag()];
		// A slot can be null only as the second slot of the last row when the plan count is odd.
		// Such a plan is never passed to the listener.
		if (listener != null && item != null) {
			listener.onItemClicked(item);
		}
	}

	@Override
	public PublicPlanListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int position) {
		ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_public_plan, parent, false));
		((View)holder.plan_distance[0].getParent()).setOnClickListener(this);
		((View)holder.plan_distance[1].getParent()).setOnClickListener(this);
		return holder;
	}

	@Override
	public void onBindView(ViewHolder viewHolder, DataPublic[] data, int position) {
		// Stored on every bind because holders are reused across positions, and onClick reads this
		// to find the row's data.
		viewHolder.position = position;
		for(int i = 0; i < data.length; i++){
			// A null slot hides its half with INVISIBLE, so the visible half keeps its width. The
			// break is safe because a null can only be the last slot.
			if(data[i] == null){
				((View)viewHolder.plan_pic[i].getParent()).setVisibility(View.INVISIBLE);
				break;
			}
			((View)viewHolder.plan_pic[i].getParent()).setVisibility(View.VISIBLE);
			StringBuilder mainInfoSb = new StringBuilder();
			// Joins author, days and departure with slashes. For example, author "x", 3 days and
			// departure "y" give "x/3/y".
			mainInfoSb.append(data[i].getAuthor()).append("/").append(data[i].getDays()).append("/").append(data[i].getDeparttime());
			viewHolder.plan_info[i].setText(mainInfoSb.toString());
			viewHolder.plan_pic[i].setTag(data[i].getPic_url());
			// The placeholder is set before loading starts, so a recycled view does not keep the
			// previous plan's picture while the new one downloads.
			viewHolder.plan_pic[i].setImageResource(R.drawable.ic_demo);
			ImageLoader.getInstance().displayImage(data[i].getPic_url(),  viewHolder.plan_pic[i],SimpleImageLoaderListener.getInstance());
			// A null view count is shown as "浏览:0" instead of "浏览:null".
			viewHolder.plan_times[i].setText("浏览:"+(data[i].getViewsum()==null?"0":data[i].getViewsum()));
			viewHolder.plan_title[i].setText(data[i].getName());
			viewHolder.plan_distance[i].setText(data[i].getTraveldistance()+"KM");
		}
	}

	/**
	 * Null or empty input returns early and leaves the adapter's rows untouched.
	 */
	public void setPublicData(List<DataPublic> data) {
		if(data == null || data.size() == 0)
			return;
		List<DataPublic[]> arrayData = new ArrayList<DataPublic[]>();
		// two plans per row
		int forEnd = (data.size()/2) + ((data.size()%2)>0?1:0);
		for(int i = 0, pos = 0 ; i < forEnd; i++){
			DataPublic[] currentPlans = new DataPublic[2];
			arrayData.add(currentPlans);
			currentPlans[0] = data.get(pos++);
			// With 5 plans, the third row takes index 4, and pos becomes 5, which equals size. The
			// loop then stops and leaves slot 1 of that row null.
			if(pos == data.size()){
				break;
			}
			currentPlans[1] = data.get(pos++);
		}
		add(arrayData, 0);
	}

	@Override
	@Deprecated
	public void setData(List<DataPublic[]> data) {
		super.setData(data);
	}


	public interface OnItemOnclickListener{
		void onItemClicked(DataPublic plan);
	}
	
	public void setListener(OnItemOnclickListener listener) {
		this.listener = listener;
	}
	
	static class ViewHolder extends BaseAdapter.ViewHolder {
		
		int position;
		
		ImageView[] plan_pic = new ImageView[2];
		TextView[] plan_title = new TextView[2];
		TextView[] plan_info = new TextView[2];
		TextView[] plan_times = new TextView[2];
		TextView[] plan_distance = new TextView[2];
		
		public ViewHolder(View view) {
			super(view);
			// A black shadow at alpha 180 of 255, used so the overlay text stays readable on the
			// picture.
			int shadowColor = Color.argb(180, 0, 0, 0);
			for(int i = 0; i < 2; i++){
				// The row root must be a ViewGroup whose children 0 and 1 are the two plan halves.
				// Looking up ids within each group keeps the halves' identical ids apart.
				ViewGroup group = (ViewGroup) ((ViewGroup)getView()).getChildAt(i);
				group.setTag(i);
				plan_pic[i] = (ImageView) group.findViewById(R.id.plan_pic);
				plan_title[i] = (TextView) group.findViewById(R.id.plan_title);
				plan_title[i].setShadowLayer(3, 3, 3, shadowColor);
				plan_info[i] = (TextView) group.findViewById(R.id.plan_main_info);
				plan_info[i].setShadowLayer(3, 3, 3, shadowColor);
				plan_times[i] = (TextView) group.findViewById(R.id.times);
				plan_times[i].setShadowLayer(3, 3, 3, shadowColor);
				plan_distance[i] = (TextView) group.findViewById(R.id.plan_distance);
			}
		}
	}
	
}
