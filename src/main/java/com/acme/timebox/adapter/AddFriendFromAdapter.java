/*
 * Supplies a fixed one-row list of ways to add a friend. The constructor builds a single Item with
 * a left icon, a label and a trailing arrow drawable, and passes it to setData. The base class
 * inflates item_add_friend_from once per recycled row, and onBindView copies the label and both
 * drawable ids into the holder's views.
 */
package com.acme.timebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;

import java.util.ArrayList;

public class AddFriendFromAdapter extends BaseAdapter<AddFriendFromAdapter.Item, AddFriendFromAdapter.ViewHolder>
{
    static class Item
    {
        int icon;
        String name;
        int rightIcon;
    }
    
    static class ViewHolder extends BaseAdapter.ViewHolder
    {
        /**
         * Field initializers run after super(v) has stored the row, so these lookups search the
         * inflated row; each id must exist in item_add_friend_from or onBindView hits a null view.
         */
        ImageView icon = (ImageView)findViewById(R.id.imageView2);
        TextView name = (TextView)findViewById(R.id.textView2);
        ImageView rightIcon = (ImageView)findViewById(R.id.imageView3);
        
        public ViewHolder(View v)
        {
            super(v);
        }
    }
    
    public AddFriendFromAdapter()
    {
        ArrayList<Item> items = new ArrayList<>();
        Item item = new Item();
        item.icon = R.drawable.ic_tongxunlu;
        item.name = "通讯录添加";
        item.rightIcon =R.drawable.ic_enter;
        items.add(item);
        setData(items);
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position)
    {
        Context context = parent.getContext();
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).
            inflate(R.layout.item_add_friend_from, parent, false));
        return viewHolder;
    }
    
    @Override
    public void onBindView(ViewHolder viewHolder, Item data, int position)
    {
        viewHolder.name.setText(data.name);
        viewHolder.icon.setImageResource(data.icon);
        viewHolder.rightIcon.setImageResource(data.rightIcon);
    }
}
