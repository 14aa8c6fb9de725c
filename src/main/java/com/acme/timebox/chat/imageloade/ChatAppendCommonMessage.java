/*
 * Base for one chat message row. It holds the message, context, image fetcher and root view, finds
 * the child views every message type shares, and fills send state, role icon, avatar and nickname.
 * Subclasses find their own views in onInitViews and fill their content in onFillMessage and
 * upDataView. Because the base constructor runs before a subclass assigns mRootView, each subclass
 * sets mRootView and then calls initView itself. fillContent needs that done first, since
 * fillState and fillPhotoView use the views found there.
 */
package com.acme.timebox.chat.imageloade;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.chat.service.StatedMsgInformation;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ChatAppendCommonMessage {
    private MucManager mMucManager;
    protected MsgInformation mMsg;
    protected Context mContext;
    protected View mRootView;
    protected Bitmap mHeadBitmap = null;
    protected String mUUID = null;
    protected int mBackground;

    protected LinearLayout mLayoutMessageContainer;
    private LinearLayout mLayoutRightContainer;
    private LinearLayout mLayoutStatus;
    private TextView mHtvStatus;
    private RelativeLayout mLayoutLeftContainer;

    private ImageView mIvPhotoView;

    protected ImageFetcher mImageFetcher;
    private TextView mFromName;

    protected ImageView mImageLeaderFlag;


    public ChatAppendCommonMessage(MucManager mucmanager, MsgInformation message, Context context,
            ImageFetcher imageFetcher) {
        mMucManager = mucmanager;
        mMsg = message;
        mContext = context;
        mImageFetcher = imageFetcher;
        init(message.getFrom());
    }

    private void init(int from) {
        if (mMsg.getType() == MsgInformation.CONTENT_TYPE_IMAGE) {
            // Image messages get -1, so the mBackground > 0 check in initView applies no bubble
            // background.
            mBackground = -1;
        } else {

            // from 1 picks the outgoing bubble and 2 the incoming one. Any other value leaves 0,
            // which also skips the background.
            switch (from) {
                case 1:
                    mBackground = R.drawable.chat_to_msg_background_selector;
                    break;
                case 2:
                    mBackground = R.drawable.chat_from_msg_background_selector;
                    break;
            }
            // When init runs from this constructor, mRootView is still null because subclasses
            // assign it only after super returns, so this branch is skipped there.
            if (mRootView != null) {
                initView(mRootView);
            }

        }
    }

    protected void initView(View view) {
        mLayoutLeftContainer = (RelativeLayout) view.findViewById(R.id.message_layout_leftcontainer);

        mLayoutStatus = (LinearLayout) view.findViewById(R.id.message_layout_status);
        mHtvStatus = (TextView) view.findViewById(R.id.message_htv_status);

        mLayoutMessageContainer = (LinearLayout) view.findViewById(R.id.message_layout_messagecontainer);
        if (mBackground > 0) {
            mLayoutMessageContainer.setBackgroundResource(mBackground);
        }
        mLayoutRightContainer = (LinearLayout) view.findViewById(R.id.message_layout_rightcontainer);
        mIvPhotoView = (ImageView) view.findViewById(R.id.message_iv_userphoto);

        mFromName = (TextView) view.findViewById(R.id.from_name);
        mImageLeaderFlag = (ImageView) view.findViewById(R.id.message_iv_role);
        // Called last so that subclass hooks can use mLayoutMessageContainer and the other shared
        // views already found.
        onInitViews();
    }

    protected abstract void onInitViews();

    public abstract void upDataView(MsgInformation message);

    public void fillContent(MsgInformation message) {
        // Replaces the stored message first because fillState and the subclass fill steps read
        // mMsg, not the parameter.
        mMsg = message;
        fillState();
        fillMessage();
        fillPhotoView(message);
        fillName(message);
    }

    protected void fillMessage() {
        onFillMessage();
    }

    protected abstract void onFillMessage();

    protected void fillState() {
        mLayoutLeftContainer.setVisibility(View.VISIBLE);
        mLayoutStatus.setBackgroundResource(R.drawable.bg_message_status_sended);
        if (mMsg instanceof StatedMsgInformation) {
            int status = ((StatedMsgInformation) mMsg).getSendState();
            // Only StatedMsgInformation carries a send state. Status 1 hides the status label,
            // other states show it, and plain messages never show it.
            if (1 == status) {
                mHtvStatus.setVisibility(View.GONE);
            } else {
                mHtvStatus.setVisibility(View.VISIBLE);
                mHtvStatus.setText(status == 1 ? "发送中" : "失败");
            }
        } else {
            mHtvStatus.setVisibility(View.GONE);
        }
        // The role icon shows only for member type 0.
        mImageLeaderFlag.setVisibility(mMsg.getMemberType() == 0 ? View.VISIBLE : View.GONE);
    }

    protected void fillPhotoView(MsgInformation info) {
        mLayoutRightContainer.setVisibility(View.VISIBLE);
        // Cleared first so a reused row does not show the previous sender's avatar while the new
        // one loads.
        mIvPhotoView.setImageDrawable(null);
        // Sent messages use the current user's icon URL from UserInfo, and all others use the icon
        // path carried by the message.
        if (info.getFrom() == MsgInformation.FROM_TYPE_SEND) {
            String iconUrl = UserInfo.getIconUrl(mContext);
            mIvPhotoView.setTag(iconUrl);
            ImageLoader.getInstance().displayImage(iconUrl, mIvPhotoView, RoundImageLoaderListener.getInstance());

        } else {
            mIvPhotoView.setTag(info.getIconPath());
            ImageLoader.getInstance().displayImage(info.getIconPath(), mIvPhotoView,
                    RoundImageLoaderListener.getInstance());
        }
    }

    protected void fillName(MsgInformation info) {
        // The name view is optional, so layouts without from_name still work.
        if (mFromName != null) {
            mFromName.setText(info.getNickname());
        }
    }

    public View getRootView() {
        return mRootView;
    }

}
