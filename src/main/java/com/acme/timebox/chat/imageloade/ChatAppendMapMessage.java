/*
 * Map message row that adds nothing to the base class. Its hooks are empty, so fillContent fills
 * only send state, role icon, avatar and name.
 */
package com.acme.timebox.chat.imageloade;

import android.content.Context;
import android.view.View;

import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;

public class ChatAppendMapMessage extends ChatAppendCommonMessage {

    public ChatAppendMapMessage(MucManager mucmanager, MsgInformation message, Context context,
            ImageFetcher imageFetcher, View root) {
        super(mucmanager, message, context, imageFetcher);
        // Assigned before initView so the base lookups run against this row's view.
        mRootView = root;
        initView(root);
    }

    @Override
    protected void onInitViews() {

    }

    @Override
    protected void onFillMessage() {

    }

    @Override
    public void upDataView(MsgInformation message) {

    }

}
