/*
 * Lists phone contacts, putting system users under one fixed header and the others under letter
 * headers from their pinyin. Each row has an action button labelled add-to-friend or invite.
 * onBindView picks headers and dividers by comparing a row with its neighbours. The shared click
 * listener maps the tapped button back to its Friend and forwards the action to the listener given
 * to setListener. No sorting happens here, so headers come out right only if the caller passes
 * system users first and the others grouped by initial.
 */
package com.acme.timebox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LocalContactsAdapter extends BaseAdapter<Friend, LocalContactsAdapter.ViewHolder> implements SectionIndexer{
    public interface OnActionExecuteListener {
        public static final int ACTION_ADD_FRIEND = 0;
        public static final int ACTION_INVITE = ACTION_ADD_FRIEND + 1;

        public void onActionExecute(int action ,Friend friend);

    }
    private OnActionExecuteListener listener;

    static class ViewHolder extends BaseAdapter.ViewHolder {
        TextView name = (TextView)findViewById(R.id.name);
        TextView phone = (TextView)findViewById(R.id.phone_num);
        TextView action = (TextView)findViewById(R.id.action);
        ImageView head = (ImageView) findViewById(R.id.icon);
        TextView tvLetter = (TextView)findViewById(R.id.letter);
        View diver = findViewById(R.id.diver);
        /**
         * Rewritten on each bind so the click listener reads the item the recycled row shows now.
         */
        int position;
        public ViewHolder(View v) {
            super(v);
        }
    }


    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) {
                // The action comes from comparing the button text with the add_to_friend string
                // that onBindView sets for system users; any other label counts as invite.
                String actionDesc = ((TextView) v).getText().toString();
                // The button's grandparent is the row root whose tag holds this holder, so the
                // layout must keep that nesting.
                ViewHolder holder = (ViewHolder)((View)v.getParent().getParent()).getTag();
                int action = actionDesc.equals(v.getContext().getString(R.string.add_to_friend)) ? OnActionExecuteListener.ACTION_ADD_FRIEND : OnActionExecuteListener.ACTION_INVITE;
                Friend  friend = getItem(holder.position);
                listener.onActionExecute(action,friend);
            }

        }
    };

    @Override
    public LocalContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_local_contacts, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.action.setOnClickListener(actionClickListener);
        return viewHolder;
    }

    @Override
    public void onBindView(LocalContactsAdapter.ViewHolder holder, Friend data, int position) {
        holder.position = position;
        holder.phone.setText(data.getMobile());
        holder.name.setText(data.getName());
        holder.action.setText(data.isSystemUser() ? R.string.add_to_friend : R.string.invite_join);
        holder.head.setTag(data.getHeadimg());
        // An empty avatar URL skips the loader and sets the gray default drawable, replacing any
        // image a recycled row still shows.
        if(!TextUtils.isEmpty(data.getHeadimg()))
        ImageLoader.getInstance().displayImage(data.getHeadimg(), holder.head,RoundImageLoaderListener.getInstance());
        else{
            holder.head.setImageResource(R.drawable.defualt_gray);
        }
        if(position+1 < getCount()){
            // A system user row shows a divider only when the next row is also a system user; a
            // non-user row shows one only when the next row has the same initial.
            if(data.isSystemUser()){
                if(position == 0 && !getItem(position+1).isSystemUser()){
                    holder.diver.setVisibility(View.GONE);
                }else if(!getItem(position+1).isSystemUser()){
                    holder.diver.setVisibility(View.GONE);
                }else{
                    holder.diver.setVisibility(View.VISIBLE);
                }
            }else{
                if(getSectionForPosition(position) == getSectionForPosition(position + 1)) {
                    holder.diver.setVisibility(View.VISIBLE);
                } else {
                    holder.diver.setVisibility(View.GONE);
                }
            }
        }
        // A system user row shows the fixed header when it is row 0 or follows a non-user, so a
        // contiguous run of system users gets one header.
        if(data.isSystemUser()){
            //绑定显示字母信息
            if(position == 0 || !getItem(position-1).isSystemUser()){
                holder.tvLetter.setVisibility(View.VISIBLE);
                holder.tvLetter.setText("已知用户");
            }else{
                holder.tvLetter.setVisibility(View.GONE);
            }
        }else{
            int section  = getSectionForPosition(position);
            if (position ==  getPositionForSection(section)) {
                holder.tvLetter.setVisibility(View.VISIBLE);
                holder.tvLetter.setText(getAlpha(data.getPingyin()));
            } else {
                holder.tvLetter.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(OnActionExecuteListener listener) {
        this.listener = listener;
    }

   @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the code of the uppercased first pinyin character for every row, system users
        // included, so each row's pinyin must be non-empty.
        return  getdata().get(position).getPingyin().toUpperCase().charAt(0);

    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first non-user row whose initial equals section, or -1; for example, with
        // non-users ma and mo, section 'M' gives the row of ma.
        for (int i = 0; i < getCount(); i++){
            if(!getdata().get(i).isSystemUser()) {
                String sortStr = getdata().get(i).getPingyin();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section)
                    return i;
            }

        }
        return -1;
    }

    private String getAlpha(String str) {
        String  sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }
}
