/*
 * Lists friends to invite, with the same request-first order and letter headers as the contacts
 * list, and an invite button and a status label on each row. The shown state comes from
 * friendInvitedState, a cache keyed by friend id. Binding fills it lazily from the group value of
 * the matching DataMember, and setItemState overwrites it. Taps on the invite button go to the
 * onInvitedActionClickedListener with the row position and the friend. setData stores the list
 * unsorted, so header placement depends on the caller's order.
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
import com.acme.timebox.protocol.data.DataMember;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MemberInviteAdapter extends BaseAdapter<Friend, MemberInviteAdapter.ViewHolder> implements SectionIndexer,View.OnClickListener{
    static class ViewHolder extends BaseAdapter.ViewHolder {
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView name = (TextView)findViewById(R.id.name);
        TextView letter = (TextView)findViewById(R.id.letter);
        TextView invite = (TextView)findViewById(R.id.invite);
        TextView status = (TextView) findViewById(R.id.status);
        /**
         * Set on each bind so onClick reports the item the recycled row shows now.
         */
        int position;
        public ViewHolder(View v){
            super(v);
        }
    }

    //成员集合
    private List<DataMember> members;
    private onInvitedActionClickedListener listener;

    //用于记录当前字列表项是否已发送邀请
    private HashMap<String,Integer> friendInvitedState = new HashMap<>();
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_invite,parent,false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.invite.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindView(ViewHolder holder, Friend data, int position) {
        holder.position = position;
        holder.name.setText(data.getNickname());
        holder.icon.setTag(data.getHeadimg());
        ImageLoader.getInstance().displayImage(data.getHeadimg(), holder.icon, RoundImageLoaderListener.getInstance());
        // Only row 0 gets the request header, which assumes request entries come first; other
        // request rows hide it.
        if (position == 0 && data.getType() == 1) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText("好友添加请求");
        } else if (data.getType() == 1) {
            holder.letter.setVisibility(View.GONE);
        } else {
            int section  = getSectionForPosition(position);
            // The first row whose initial matches shows the header; empty pinyin or a non-letter
            // initial shows '#'.
            if (position ==  getPositionForSection(section)) {
                holder.letter.setVisibility(View.VISIBLE);
                holder.letter.setText(TextUtils.isEmpty(data.getPingyin())? "#" : getAlpha(data.getPingyin()));
            } else {
                holder.letter.setVisibility(View.GONE);
            }
        }
        /*检查本地是否有当前列表项的邀请状态*/
        Integer  value = friendInvitedState.get(data.getId());
        // A missing entry reads as -1. Once members is set, the id is looked up and the member's
        // group value cached, or 0 if the friend is not a member. While members is null nothing is
        // cached, and the check repeats on the next bind.
        if(value == null)value=-1;
        // Entries of 0 or more are never looked up again, so a later setMembers does not change
        // them; only setItemState does.
        if(value<0&&members!=null){
            DataMember dataMember = findMemberById(data.getId());
            if(dataMember!=null){
                value = dataMember.getGroup();
                friendInvitedState.put(data.getId(), value);
            }
            else {
                friendInvitedState.put(data.getId(), 0);
            }
        }
        /*根据当前好友状态更新邀请状态*/
        switch(value){
            // -1 and 0 show only the invite button; 1 and 2 show the button with its other label
            // and a green or red status; 3 and 4 hide the button and show a green status.
            case -1:
            case 0:
                holder.invite.setVisibility(View.VISIBLE);
                holder.invite.setText("邀请");
                holder.status.setVisibility(View.GONE);
                break;
            case 2:
                holder.invite.setVisibility(View.VISIBLE);
                holder.invite.setText("再次邀请");
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("拒绝");
                holder.status.setBackgroundResource(R.drawable.drawable_invited_text_red);
                break;
            case 1:
                holder.invite.setVisibility(View.VISIBLE);
                holder.invite.setText("再次邀请");
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("未决定");
                holder.status.setBackgroundResource(R.drawable.drawable_invited_text_green);
                break;
            case 4:
                holder.invite.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("参加");
                holder.status.setBackgroundResource(R.drawable.drawable_invited_text_green);
                break;
            case 3:
                holder.invite.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText("围观");
                holder.status.setBackgroundResource(R.drawable.drawable_invited_text_green);
                break;

        }
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Requests and empty-pinyin entries share section -1; others use the code of the
        // uppercased first character.
        return (TextUtils.isEmpty(getdata().get(position).getPingyin()) || getdata().get(position).getType() == 1) ? -1
            : getdata().get(position).getPingyin().toUpperCase().charAt(0);
    }

    private String getAlpha(String str) {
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
        for (int i = 0; i < getCount(); i++){
            if(getdata().get(i).getType() != 1) {
                String sortStr = getdata().get(i).getPingyin();
                // An empty pinyin matches only section -1, so that row starts the '#' group.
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
        // Keeps the list in the caller's order; no sorting is applied.
        super.setData(data);
    }

    //查找成员
    private DataMember findMemberById(String pid){
        if(members!=null){
            for(int i=0;i<members.size();i++){
                DataMember member = members.get(i);
                // Returns the first member whose pid equals the friend id; the id must be non-null
                // since equals is called on it.
                if(pid.equals(member.getPid()))
                return member;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The button's grandparent is the row root, whose tag holds the holder stored by getView.
        final ViewHolder holder = (ViewHolder)((View)v.getParent().getParent()).getTag();
        final Friend friend  = getItem(holder.position);
        if(listener!=null){
            listener.onInvitedAction(holder.position,friend);
        }
    }

    public List<DataMember> getMembers() {
        return members;
    }

    public void setMembers(List<DataMember> members) {
        // Redraws so rows without a cached state can look the new members up.
        this.members = members;
        notifyDataSetChanged();
    }

    public onInvitedActionClickedListener getListener() {
        return listener;
    }

    public void setListener(onInvitedActionClickedListener listener) {
        this.listener = listener;
    }

    public void setItemState(int position,int inviteState){
        // Overwrites the cached state for the friend at position, taking effect at its next bind;
        // it does not call notifyDataSetChanged.
        friendInvitedState.put(getItem(position).getId(),inviteState);
    }


    public interface onInvitedActionClickedListener{
         void onInvitedAction(int position,Friend friend);
    }
}
