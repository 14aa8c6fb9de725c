/*
 * Shows request entries, those of type 1, ahead of the rest, and groups the rest under letter
 * headers taken from the first character of their pinyin. setData sorts the list before storing
 * it. onBindView then uses getSectionForPosition and getPositionForSection to decide which rows
 * show a header and a divider.
 */
package com.acme.timebox.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAdapter extends BaseAdapter<Friend, ContactsAdapter.ViewHolder> implements SectionIndexer,View.OnClickListener{
    static class ViewHolder extends BaseAdapter.ViewHolder
    {
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView name = (TextView)findViewById(R.id.name);
        TextView letter = (TextView)findViewById(R.id.letter);
        TextView refuse = (TextView)findViewById(R.id.refuse);
        View diver = findViewById(R.id.diver);
        TextView phone = (TextView)findViewById(R.id.phone_num);
        /**
         * Set on every bind so the shared click handler can tell which item the recycled row shows
         * now.
         */
        int position;
        public ViewHolder(View v)
        {
            super(v);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // One adapter instance handles every row's button; onClick finds the holder through the
        // button's grandparent tag, so the button must sit two levels below the row root.
        viewHolder.refuse.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindView(ViewHolder viewHolder, Friend data, int position) {
        viewHolder.position = position;
        viewHolder.name.setText(data.getNickname());
        viewHolder.phone.setText(data.getMobile());
        viewHolder.icon.setTag(data.getHeadimg());
        ImageLoader.getInstance().displayImage(data.getHeadimg(), viewHolder.icon,RoundImageLoaderListener.getInstance());
        // Sorting places all type 1 entries first, so only row 0 gets the request header; later
        // request rows show just the button.
        if (position == 0 && data.getType() == 1) {
            viewHolder.letter.setVisibility(View.VISIBLE);
            viewHolder.refuse.setVisibility(View.VISIBLE);
            viewHolder.letter.setText("好友添加请求");
        } else if (data.getType() == 1) {
            viewHolder.refuse.setVisibility(View.VISIBLE);
            viewHolder.letter.setVisibility(View.GONE);
        } else {
            viewHolder.refuse.setVisibility(View.GONE);
            // A header appears only on the first row of its section: with non-request pinyins li,
            // liu, ma in rows 0 to 2, rows 0 and 2 show L and M. Empty pinyin shows '#', as does a
            // first character outside A to Z.
            int section  = getSectionForPosition(position);
            if (position ==  getPositionForSection(section)) {
                viewHolder.letter.setVisibility(View.VISIBLE);
                viewHolder.letter.setText(TextUtils.isEmpty(data.getPingyin())? "#" : getAlpha(data.getPingyin()));
            } else {
                viewHolder.letter.setVisibility(View.GONE);
            }
        }
        // The divider is hidden on the last row, between a request and a regular entry, and before
        // a row that starts a new section.
        if (position + 1 < getCount()) {
            Friend nextFriend = getItem(position + 1);
            if (data.getType() != nextFriend.getType()) {
                viewHolder.diver.setVisibility(View.GONE);
            } else {
                if(getSectionForPosition(position) == getSectionForPosition(position + 1)) {
                    viewHolder.diver.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.diver.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.diver.setVisibility(View.GONE);
        }
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Requests and entries with empty pinyin share section -1; others use the code of the
        // uppercased first character, so zhang gives 'Z', which is 90.
        return (TextUtils.isEmpty(getdata().get(position).getPingyin()) || getdata().get(position).getType() == 1) ? -1
            : getdata().get(position).getPingyin().toUpperCase().charAt(0);
    }
    
    private String getAlpha(String str) {  
        // Uses the first character after trimming, so the pinyin must contain a non-blank
        // character.
        String  sortStr = str.trim().substring(0, 1).toUpperCase();  
        // 正则表达式，判断首字母是否是英文字母  
        if (sortStr.matches("[A-Z]")) {  
            return sortStr;  
        } else {  
            return "#";  
        }  
    } 

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first non-request row in the given section, or -1 if none; section
        // -1 finds the first empty-pinyin row.
        for (int i = 0; i < getCount(); i++){
            if(getdata().get(i).getType() != 1) {
                String sortStr = getdata().get(i).getPingyin();
                if(TextUtils.isEmpty(sortStr)) {
                    if(section < 0)
                        return i;
                } else {
                    char firstChar = sortStr.toUpperCase().charAt(0);
                    if(firstChar == section)
                        return i;
                }
            }

        }
        return -1;
    }

    @Override
    public void setData(List<Friend> data) {
        if (data != null) {
            Collections.sort(data,new Comparator<Friend>() {
                @Override
                public int compare(Friend lhs, Friend rhs) {
                    int ret = 0;
                    // The larger type sorts first. Within one type, empty pinyin sorts last and
                    // the others compare only the lowercased first character, so li and liu tie
                    // and, as Collections.sort is stable, keep their input order.
                    if(lhs.getType() == rhs.getType()) {
                        if (!TextUtils.isEmpty(lhs.getPingyin()) || !TextUtils.isEmpty(rhs.getPingyin())) {
                            if(TextUtils.isEmpty(lhs.getPingyin()))
                                ret = 1;
                            else if(TextUtils.isEmpty(rhs.getPingyin()))
                                ret = -1;
                            else
                                ret = lhs.getPingyin().toLowerCase().charAt(0) == rhs.getPingyin().toLowerCase().charAt(0) ? 0 : (lhs.getPingyin().toLowerCase().charAt(0) > rhs.getPingyin().toLowerCase().charAt(0) ? 1 : -1);
                        }
                    } else if(lhs.getType() != rhs.getType()) {
                        ret = lhs.getType() > rhs.getType() ? -1 : 1;
                    }
                    return ret;
                }
            });
        }
        super.setData(data);

    }


    @Override
    public void onClick(View v) {
        final ViewHolder holder = (ViewHolder)((View)v.getParent().getParent()).getTag();
        final Friend friend  = getItem(holder.position);
        // Only request rows act; on success the friend is removed from the live list by equals and
        // the list is redrawn.
        if(friend.getType() == 1) {
            RequestHelper.confirmFriend(friend.getMobile(),true,friend.getBackupname(),"",new SimpleHttpCallback(){
                @Override
                public void onSuccess(String result) {
                    data.remove(friend);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
