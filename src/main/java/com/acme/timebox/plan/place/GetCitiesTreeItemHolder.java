/*
 * Builds and styles the row view for one city node of the city tree. createNodeView inflates the
 * row and stores its root and its count label in fields. toggle and singleExpand later recolor
 * those fields, so they depend on createNodeView having run first.
 */
package com.acme.timebox.plan.place;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.treeview.TreeNode;

public class GetCitiesTreeItemHolder extends TreeNode.BaseNodeViewHolder<GetCitiesTreeItemHolder.CityTreeItem> {

    private TextView mTotalView;
    private View mRootView;

    public GetCitiesTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, CityTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.view_get_city_item, null, false);
        mRootView = view;
        // When getExistsub() is "0", the place button is indented by size_20dp and the row gets
        // the color_e5e9e8 background; otherwise the background is white. The same test hides or
        // shows the count label, whose text is the existsub value itself.
        if ("0".equals(value.city.getExistsub())) {
            View sv = view.findViewById(R.id.action_place);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv.getLayoutParams();
            lp.leftMargin = view.getResources().getDimensionPixelSize(R.dimen.size_20dp);
            sv.setLayoutParams(lp);
            mRootView.setBackgroundColor(mRootView.getResources().getColor(R.color.color_e5e9e8));
        } else {
            mRootView.setBackgroundColor(mRootView.getResources().getColor(R.color.color_ffffff));
        }

        TextView labelView = (TextView) view.findViewById(R.id.place_item_label);
        labelView.setText(value.city.getCityname());

        mTotalView = (TextView) view.findViewById(R.id.place_item_sub_count);

        if ("0".equals(value.city.getExistsub())) {
            mTotalView.setVisibility(View.GONE);
        } else {
            mTotalView.setVisibility(View.VISIBLE);
        }
        mTotalView.setText(value.city.getExistsub());
        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Expanding and collapsing both go to singleExpand. An open row gets color_8e93a3 and a
        // selected count label, and a closed row turns white, whatever background createNodeView
        // gave it.
        singleExpand(active);
    }

    @Override
    public void singleCheck(boolean active) {

    }

    @Override
    public void singleExpand(boolean active) {
        mTotalView.setSelected(active);
        if (active) {
            mRootView.setBackgroundColor(mRootView.getResources().getColor(R.color.color_8e93a3));
        } else {
            mRootView.setBackgroundColor(mRootView.getResources().getColor(R.color.color_ffffff));
        }
    }

    /**
     * The value stored in each TreeNode. The fragment casts node values to this type and reads its
     * city field directly.
     */
    public static class CityTreeItem {
        public DataCity city;

        public CityTreeItem(DataCity dc) {
            city = dc;
        }

    }
}
