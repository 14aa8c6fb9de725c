/*
 * Renders text and voice messages in one EmotionTextView. Text becomes the view's text, while a
 * voice message shows only an icon, on the left when received and on the right when sent. Tapping
 * a voice bubble starts the animated icon and plays the recording through the shared SoundUtil
 * singleton, with this row registered as the stop listener. onPlayStop stops the animation and
 * restores the static icon. upDataView rebinds a message and resumes the animation if SoundUtil
 * still reports that content as playing.
 */
package com.acme.timebox.chat.imageloade;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.acme.timebox.R;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.chat.util.SoundUtil;
import com.acme.timebox.chat.view.EmotionTextView;

import java.util.regex.PatternSyntaxException;

public class ChatAppendTextMessage extends ChatAppendCommonMessage implements View.OnLongClickListener,
        View.OnClickListener, SoundUtil.OnPlayStopedListener {

    private EmotionTextView mEtvContent;

    public ChatAppendTextMessage(MucManager mucmanager, MsgInformation message, Context context,
            ImageFetcher imageFetcher, View root) {
        super(mucmanager, message, context, imageFetcher);
        // mRootView must be set before initView, because onInitViews looks up the text view
        // through it.
        mRootView = root;
        initView(root);
    }

    @Override
    protected void onInitViews() {

        mEtvContent = (EmotionTextView) mRootView.findViewById(R.id.message_etv_msgtext);
        // The listeners go on the bubble container, which initView has already found before it
        // calls onInitViews.
        mLayoutMessageContainer.setOnLongClickListener(this);
        mLayoutMessageContainer.setOnClickListener(this);
    }

    @Override
    protected void onFillMessage() {

    }

    @Override
    public boolean onLongClick(View v) {

        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        // type 3 is a voice message
        if (mMsg.getType() == MsgInformation.CONTENT_TYPE_VOICE) {
            // Tapping the recording that is already playing does nothing, so playback is not
            // restarted.
            if (SoundUtil.getInstance().isPlaying(mMsg.getContent())) {
                return;
            }
            if (mMsg.getFrom() == MsgInformation.FROM_TYPE_RECV) {
                mEtvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.drawable_play_voice_animate_180, 0, 0, 0);
            } else {
                mEtvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_play_voice_animate, 0);
            }
            // Slot 0 is the left compound drawable and slot 2 the right, matching the side the
            // icon was just placed on. The cast requires that resource to inflate to an
            // AnimationDrawable.
            AnimationDrawable drawable = (AnimationDrawable) mEtvContent.getCompoundDrawables()[mMsg.getFrom() == MsgInformation.FROM_TYPE_RECV ? 0
                    : 2];
            drawable.start();
            // Any current playback is stopped before this row registers as the listener and starts
            // its own recording.
            SoundUtil.getInstance().stopPlay();
            SoundUtil.getInstance().setOnPlayStopedListener(this);
            SoundUtil.getInstance().playRecorder(v.getContext(), mMsg.getContent());
        }
    }

    @Override
    public void upDataView(MsgInformation message) {
        mMsg = message;
        if (message.getType() == MsgInformation.CONTENT_TYPE_VOICE) {
            // Voice messages show no text, only the icon.
            mEtvContent.setText("");
            if (message.getFrom() == MsgInformation.FROM_TYPE_RECV) {
                // If this row is rebound while its recording is playing, the animation restarts
                // and the row re-registers as the stop listener so it will still be reset.
                if (SoundUtil.getInstance().isPlaying(mMsg.getContent())) {
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.drawable_play_voice_animate_180, 0,
                            0, 0);
                    AnimationDrawable drawable1 = (AnimationDrawable) mEtvContent.getCompoundDrawables()[0];
                    drawable1.start();
                    SoundUtil.getInstance().setOnPlayStopedListener(this);
                } else {

                    // When the recording is not playing, the static icon is shown.
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                }

            } else {
                if (SoundUtil.getInstance().isPlaying(mMsg.getContent())) {
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_play_voice_animate, 0);
                    AnimationDrawable drawable = (AnimationDrawable) mEtvContent.getCompoundDrawables()[2];
                    drawable.start();
                    SoundUtil.getInstance().setOnPlayStopedListener(this);
                } else {
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                }
            }
        } else {

            // Any PatternSyntaxException thrown while setting the text is caught, and only its
            // stack trace is printed.
            try {
                mEtvContent.setText(message.getContent());
            } catch (PatternSyntaxException e) {

                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPlayStop(String playContent) {
        if (mMsg.getType() == MsgInformation.CONTENT_TYPE_VOICE) {
            // Reads the drawable from the same side upDataView and onClick put it on.
            Drawable drawable = mEtvContent.getCompoundDrawables()[mMsg.getFrom() == MsgInformation.FROM_TYPE_RECV ? 0
                    : 2];
            // Only a row whose icon is currently animating reacts. Rows showing the static icon
            // ignore the callback.
            if (drawable != null && drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.stop();
                // After rebinding, the static icon is set again explicitly. This way the row ends
                // static even if SoundUtil still reports the content as playing while this
                // callback runs.
                this.upDataView(mMsg);
                if (mMsg.getFrom() == MsgInformation.FROM_TYPE_RECV) {
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                } else {
                    mEtvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                }
            }
        }

    }
}
