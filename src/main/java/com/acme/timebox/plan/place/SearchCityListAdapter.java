/*
 * Adapts a list of DataCity objects to ListView rows showing a name, an address and a check mark.
 * update replaces the list and setSelected moves the checked position; each one refreshes the
 * list. getView tags every row with its DataCity, which SearchCitiesFragment reads on item clicks.
 */
package com.acme.timebox.plan.place;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.adapter.BaseAdapter;
import com.acme.timebox.protocol.data.DataCity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Item列表Adapter
 */
public class SearchCityListAdapter extends BaseAdapter {
    private List<DataCity> mList;
    /**
     * The context is held weakly. getView uses it to inflate only when no recycled view is passed
     * in.
     */
    private WeakReference<Context> mContext;
    /**
     * -1 means no row is checked, because positions start at 0.
     */
    private int mSelected = -1;

    public SearchCityListAdapter(Context context) {
        mContext = new WeakReference<>(context);
    }

    public void update(List<DataCity> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setSelected(int selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows before the first update.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Called only for positions below getCount, which is 0 while mList is null.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            Context context = mContext.get();
            view = LayoutInflater.from(context).inflate(R.layout.view_search_city_item, parent, false);
        }
        DataCity item = (DataCity) getItem(position);

        TextView tv = (TextView) view.findViewById(R.id.place_item_label);
        tv.setText(item.getCityname());

        TextView tv1 = (TextView) view.findViewById(R.id.place_item_addr);

        // The address line is hidden when the address is null or empty, and shown otherwise.
        if (TextUtils.isEmpty(item.getAddr()))
            tv1.setVisibility(View.GONE);
        else
            tv1.setVisibility(View.VISIBLE);
        tv1.setText(item.getAddr());

        ImageView ctv = (ImageView) view.findViewById(R.id.place_item_check);
        if (position == mSelected) {
            ctv.setSelected(true);
        } else {
            ctv.setSelected(false);
        }

        view.setTag(item);
        return view;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return null;
    }

    @Override
    public void onBindView(ViewHolder viewHolder, Object data, int position) {

    }
}
