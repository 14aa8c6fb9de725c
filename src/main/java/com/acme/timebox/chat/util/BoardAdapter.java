/*
 * Shows notices in a ListView from a list the caller owns. The adapter keeps that list, not a
 * copy, so changes to it appear after notifyDataSetChanged. Each row shows the nickname of the
 * poster, the time and the content.
 */
package com.acme.timebox.chat.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.chat.service.MsgInformation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the notice board: who posted, when, and the notice with its emotions.
 */
public class BoardAdapter extends BaseAdapter {

	private final List<MsgInformation> mBoards;
	/**
	 * Formats as year.month.day with hours and minutes in 24-hour form; getTime is passed to Date
	 * as milliseconds.
	 */
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

	public BoardAdapter(List<MsgInformation> boards) {
		mBoards = boards;
	}

	@Override
	public int getCount() {
		return mBoards.size();
	}

	@Override
	public Object getItem(int position) {
		return mBoards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is filled again in full below, so no field keeps the previous notice's
		// text.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_board_item, parent, false);
		}
		MsgInformation board = mBoards.get(position);
		((TextView) convertView.findViewById(R.id.tv_board_name)).setText(board.getNickname());
		((TextView) convertView.findViewById(R.id.tv_board_time)).setText(mFormat.format(new Date(board.getTime())));
		((TextView) convertView.findViewById(R.id.tv_board_content)).setText(
				TextSpannableUtils.replace(board.getContent(), parent.getContext()));
		return convertView;
	}
}
