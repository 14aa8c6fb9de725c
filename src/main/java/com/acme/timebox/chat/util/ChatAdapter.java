/*
 * Binds each MsgInformation to a row chosen by its direction and kind. A new row is inflated from
 * the send or receive layout and given a ChatAppendMapMessage or ChatAppendTextMessage helper,
 * which is kept in the view's tag. A recycled row reuses that helper, and the view type keeps the
 * layout and the helper matched to the message. Pictures load through one ImageFetcher that all
 * rows share. The fetcher also tags each picture view with its path, so a tap can open it in
 * PreviewActivity.
 */
package com.acme.timebox.chat.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.acme.timebox.R;
import com.acme.timebox.chat.imageloade.CacheUtils;
import com.acme.timebox.chat.imageloade.ChatAppendCommonMessage;
import com.acme.timebox.chat.imageloade.ChatAppendMapMessage;
import com.acme.timebox.chat.imageloade.ChatAppendTextMessage;
import com.acme.timebox.chat.imageloade.ImageFetcher;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.chat.view.PreviewActivity;

import java.io.File;
import java.util.List;

/**
 * Rows of the chat list. Messages I sent sit on the right, others' on the left. Text, @ and voice
 * messages are ChatAppendTextMessage rows; a picture is a ChatAppendMapMessage row whose picture
 * opens full screen in PreviewActivity.
 */
public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

	private final Context mContext;
	private final List<MsgInformation> mMessages;
	private final MucManager mMucManager;
	private final ImageFetcher mImageFetcher;

	public ChatAdapter(Context context, List<MsgInformation> messages, MucManager mucManager) {
		mContext = context;
		mMessages = messages;
		mMucManager = mucManager;
		// 120dp in pixels, for example 240 on a screen of density 2.0, is the size the fetcher
		// samples pictures down to.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
				context.getResources().getDisplayMetrics());
		mImageFetcher = new ImageFetcher(size, CacheUtils.getImageCache(context, "chat"));
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * 0 sent text, 1 sent picture, 2 received text, 3 received picture.
	 */
	@Override
	public int getItemViewType(int position) {
		MsgInformation msg = mMessages.get(position);
		// A received picture gives 2 + 1 = 3. Any direction other than FROM_TYPE_SEND counts as
		// received.
		return (msg.getFrom() == MsgInformation.FROM_TYPE_SEND ? 0 : 2)
				+ (msg.getType() == MsgInformation.CONTENT_TYPE_IMAGE ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgInformation msg = mMessages.get(position);
		boolean picture = msg.getType() == MsgInformation.CONTENT_TYPE_IMAGE;
		ChatAppendCommonMessage row;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					msg.getFrom() == MsgInformation.FROM_TYPE_SEND ? R.layout.chat_item_send : R.layout.chat_item_receive,
					parent, false);
			row = picture ? new ChatAppendMapMessage(mMucManager, msg, mContext, mImageFetcher, convertView)
					: new ChatAppendTextMessage(mMucManager, msg, mContext, mImageFetcher, convertView);
			convertView.setTag(row);
		} else {
			// getItemViewType hands back only recycled views of the same type, so this tag holds
			// the kind of helper this message needs.
			row = (ChatAppendCommonMessage) convertView.getTag();
		}
		row.fillContent(msg);
		row.upDataView(msg);

		ImageView image = (ImageView) convertView.findViewById(R.id.message_iv_msgimage);
		// Both views are set on every bind, because a recycled row may have shown the other kind.
		convertView.findViewById(R.id.message_etv_msgtext).setVisibility(picture ? View.GONE : View.VISIBLE);
		image.setVisibility(picture ? View.VISIBLE : View.GONE);
		if (picture) {
			// loadImage sets the view's tag to this path, and onClick reads it.
			mImageFetcher.loadImage(msg.getContent(), image);
			image.setOnClickListener(this);
		}
		return convertView;
	}

	/**
	 * A picture was tapped; its tag is the file path.
	 */
	@Override
	public void onClick(View v) {
		// A picture whose content is null leaves a null tag, and the tap is ignored.
		if (v.getTag() != null) {
			Intent intent = new Intent(mContext, PreviewActivity.class);
			intent.setData(Uri.fromFile(new File((String) v.getTag())));
			mContext.startActivity(intent);
		}
	}
}
