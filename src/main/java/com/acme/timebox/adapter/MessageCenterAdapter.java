/*
 * Binds each DataMsg to one message-center row, showing an icon picked from the message type, the
 * display time, the title, the body text and an unread dot. onCreateViewHolder inflates a row and
 * looks up its child views once. onBindView then only writes values into those cached views, so
 * each field has to be set on every bind.
 */
package com.acme.timebox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataMsg;

public class MessageCenterAdapter extends BaseAdapter<DataMsg, MessageCenterAdapter.ViewHolder>{

	@Override
	public MessageCenterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int position) {
		MessageCenterAdapter.ViewHolder holder = new MessageCenterAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meesage_center, parent, false));
		
		return holder;
	}

	@Override
	public void onBindView(MessageCenterAdapter.ViewHolder viewHolder,
			DataMsg data, int position) {
		
		viewHolder.icon.setImageResource(getResByType(data.getMessage_type()));
		viewHolder.time.setText(data.getDispaly_time());
		viewHolder.title.setText(data.getMessage_title());
		viewHolder.detail.setText(data.getMessage_info());
		// The dot shows only when view_status is 0, and any other value hides it. GONE also
		// removes the dot's space, so a read row lays out without it.
		viewHolder.point.setVisibility(data.getView_status()==0?View.VISIBLE:View.GONE);
	}

	static class ViewHolder extends  BaseAdapter.ViewHolder{
		ImageView icon;
		Button messageCount;
		TextView title;
		TextView detail;
		TextView time;
		ImageView point;
		public ViewHolder(View view) {
			super(view);
			 icon = (ImageView) findViewById(R.id.action_message);
			 messageCount = (Button) findViewById(R.id.action_message_count);
			 title = (TextView) findViewById(R.id.title);
			 detail = (TextView) findViewById(R.id.detail);
			 time = (TextView) findViewById(R.id.time);
			 point = (ImageView) findViewById(R.id.img_point);
		}

	}
	
	private int getResByType(int type){
		int resId = R.drawable.ic_msg_guangfanggonggao;
		switch (type) {
		case 1:
			resId = R.drawable.ic_msg_haoyouxiaoxi;
			break;
		case 2:
			resId = R.drawable.ic_msg_haoyouxiaoxi;
			break;
		case 3:
			resId = R.drawable.ic_msg_haoyouxiaoxi;
			break;
		case 4:
			resId = R.drawable.ic_msg_yanzhengxiaoxishezhi;
			break;
		case 5:
			resId = R.drawable.ic_msg_tongyihaoyouyanzheng;
			break;
		case 6:
			resId = R.drawable.ic_msg_jujuehaoyou;
			break;
		case 7:
			resId = R.drawable.ic_msg_haoyoujiaru;
			break;
		case 8:
			resId = R.drawable.ic_msg_haoyoujiaru;
			break;
		case 9:
			resId = R.drawable.ic_msg_jihubiandongtongzhi;
			break;
		case 10:
			resId = R.drawable.ic_msg_chufa;
			break;
		case 11:
			resId = R.drawable.ic_msg_xinyoujineirong;
			break;
		case 12:
			resId = R.drawable.jihubiandongtongzhi;
			break;
		case 13:
			resId = R.drawable.jihubiandongtongzhi;
			break;
		}
		return resId;
	}
}
