/*
 * Feeds a grid with one cell per PersonalPlan, held in the adapter's own list. refreshData
 * replaces the list and notifies the grid. getView fills a recycled or newly inflated cell with
 * the plan's picture, loaded through the Universal Image Loader singleton, plus its name and a
 * formatted day count.
 */
package com.acme.timebox.where;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.mytravel.PersonalPlan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of the user's own travels and albums: picture, name and number of days.
 */
public class GridViewAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Filled by copying the given elements, so later changes to the caller's list show only after
	 * the next refreshData.
	 */
	private final List<PersonalPlan> mPlans = new ArrayList<PersonalPlan>();

	public GridViewAdapter(Context context) {
		mContext = context;
	}

	/** Replaces the shown plans; null shows none. */
	public void refreshData(List<PersonalPlan> plans) {
		mPlans.clear();
		if (plans != null) {
			mPlans.addAll(plans);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPlans.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a plan when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent for its layout params but not attached; the grid adds
			// the cell itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid_view, parent, false);
		}
		PersonalPlan plan = mPlans.get(position);
		// All three fields are set on every bind, recycled cells included, so a reused cell takes
		// the current plan's picture, name and days.
		ImageLoader.getInstance().displayImage(plan.getTravelpic(),
				(ImageView) convertView.findViewById(R.id.grid_item_pic));
		((TextView) convertView.findViewById(R.id.grid_item_name)).setText(plan.getName());
		((TextView) convertView.findViewById(R.id.grid_item_days)).setText(
				mContext.getString(R.string.view_grid_item_days, plan.getDays()));
		return convertView;
	}
}
