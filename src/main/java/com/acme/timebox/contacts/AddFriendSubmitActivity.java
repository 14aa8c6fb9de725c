/*
 * Shows one friend and either sends a friend request to them or answers their request, depending
 * on the type extra. onCreate reads the Friend and the type from the intent, fills the header and
 * message, and starts a tag fetch. The fetched tags, plus three fixed ones and a trailing
 * create-new entry, feed a popup list that sets the chosen tag text. The send button posts an add
 * request in add mode or an accept in confirm mode, and the refuse button posts a refusal. In
 * confirm mode the result intent carries a boolean refuse extra for the caller.
 */
package com.acme.timebox.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.adapter.TagAdapter;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AddFriendSubmitActivity extends Activity implements View.OnClickListener{


    /**
     * Intent extra key for the mode: TYPE_ADD (0) sends a request, and TYPE_CONFIRM (1) answers
     * one that was received.
     */
    public static final String TAG_TYPE = "type";
    public static final int TYPE_CONFIRM = 1;
    public static final int TYPE_ADD = 0;

    private ImageView icon;
    private TextView name;
    private View tagsBtn;
    private EditText message;
    private TextView tag;
    private Button send;
    private Button refuse;

    private int type;

    /**
     * Null until the tag request succeeds, so the tag button does nothing before then.
     */
    private PopupWindow tagsList;

    /**
     * Server tags come first in response order, followed by the fixed entries. The last element
     * stays the create-new entry, which the click handler and the insert position depend on.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private Friend friend;

    TagAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The friend extra is dereferenced a few lines below without a check. The mode falls back
        // to TYPE_ADD when no type extra is given.
        friend = getIntent().getParcelableExtra("friend");
        type  = getIntent().getIntExtra(TAG_TYPE, TYPE_ADD);
        setContentView(R.layout.activity_add_friend_submit);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        icon = (ImageView) findViewById(R.id.icon);
        icon.setTag(friend.getHeadimg());
        ImageLoader.getInstance().displayImage(friend.getHeadimg(), icon, RoundImageLoaderListener.getInstance());
        name = (TextView) findViewById(R.id.name);
        name.setText(friend.getNickname());
        tag = (TextView) findViewById(R.id.tag);
        tagsBtn = findViewById(R.id.tag_select);
        tagsBtn.setOnClickListener(this);
        send = (Button) findViewById(R.id.send_btn);
        refuse = (Button) findViewById(R.id.refuse_btn);
        message = (EditText) findViewById(R.id.add_message);
        TextView title = (TextView) findViewById(R.id.title);
        // Confirm mode shows the requester's message read-only and keeps both buttons. Add mode
        // prefills an editable greeting with the user's own nickname, relabels send and hides
        // refuse.
        if(type == TYPE_CONFIRM){
            message.setText(friend.getFriendDesc());
            message.setEnabled(false);
            title.setText("好友验证消息");

        }else{
            title.setText("发送好友申请");
            message.setText("我是" + UserInfo.getNickName(getApplicationContext()));
            send.setText("确定");
            refuse.setVisibility(View.GONE);
        }
        send.setOnClickListener(this);
        refuse.setOnClickListener(this);
        getTags();
    }

    @Override
    public void onClick(View v) {
        // One listener serves three views, matched by reference.
        if(tagsBtn == v){
            showTagSpinner();
        }else if(v == send){
            addFriend();
        }else if(v == refuse){
            refuse();
        }
    }

    private void getTags(){
        RequestHelper.getTags(new SimpleHttpCallback(){
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // Expects an object whose tags array holds objects with a tag string. For example,
                // two server tags give six entries: the two tags, the three fixed ones, then the
                // create-new entry.
                JSONArray array = JSONObject.parseObject(result).getJSONArray("tags");
                for(int i = 0; i < array.size();i++){
                    tags.add(array.getJSONObject(i).getString("tag"));
                }
                tags.add("亲人");
                tags.add("朋友");
                tags.add("同事");
                // The leading spaces are part of the displayed label. This entry must be added
                // last, because the click handler treats the final position as create-new.
                tags.add("                                +新建分类");
                // Called inside the callback so the popup is built only once the tags exist.
                initSpinner();
            }
        });
    }

    private void  initSpinner(){
        View v = getLayoutInflater().inflate(R.layout.popu_tag_select, null);
        // The popup fills the screen, so a tap on its root outside the list closes it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsList.dismiss();
            }
        });
        ListView list = (ListView) v.findViewById(R.id.listView);
        adapter = new TagAdapter();
        list.setAdapter(adapter);
        adapter.setData(tags);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the last entry opens the dialog for a new tag
                if(position == adapter.getCount() - 1){
                    showAddTagDialog();
                }else {
                    // Any other position becomes the chosen tag and is marked selected in the
                    // adapter.
                    tag.setText(tags.get(position));
                    adapter.setSelectPosition(position);
                    tagsList.dismiss();
                }
            }
        });
        tagsList = new PopupWindow(v, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, false);
        // The fully transparent background lets the full-screen popup overlay the activity. With
        // outside-touchable and focusable set, outside taps or back can dismiss it.
        tagsList.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        tagsList.setOutsideTouchable(true);
        tagsList.setFocusable(true);
    }

    private void showTagSpinner(){
        if(tagsList != null){
            tagsList.showAsDropDown(tagsBtn);
        }
    }

    private void showAddTagDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_add_new_tag, null);
        final EditText editText = (EditText) v.findViewById(R.id.et_contact_friend_invite_request);
        builder.setView(v);
        final Dialog dialog = builder.show();
        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    // Inserts at size - 1 so the create-new entry stays last. With six entries the
                    // new tag goes to index 5 and create-new moves to 6. The new tag is neither
                    // selected nor sent to the server here, and empty input keeps the dialog open
                    // with a toast.
                    tags.add(tags.size() - 1, editText.getText().toString());
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "标签不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void addFriend(){
        if(type == TYPE_ADD){
            // Sends the friend's nickname and mobile, the typed message and whatever the tag view
            // shows. The activity closes only on success.
            RequestHelper.addFriend(friend.getNickname(), "", message.getText().toString(), tag.getText().toString(), friend.getMobile(), new SimpleHttpCallback(){
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }else{
            // Accepts the request with the refuse flag false and the shown tag. On success it sets
            // refuse=false on the activity's own intent and returns that intent with RESULT_OK.
            RequestHelper.confirmFriend(friend.getMobile(), false, "", tag.getText().toString(), new SimpleHttpCallback(){
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(getApplicationContext(), "添加好友成功", Toast.LENGTH_LONG).show();
                    getIntent().putExtra("refuse", false);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });
        }
    }

    /**
     * Makes the same confirmFriend call with the refuse flag true. Both paths return RESULT_OK, so
     * the caller tells accept from refuse only by the refuse extra. The refuse button is visible
     * only in confirm mode.
     */
    private void refuse(){
        RequestHelper.confirmFriend(friend.getMobile(), true, "", tag.getText().toString(), new SimpleHttpCallback(){
            @Override
            public void onSuccess(String result) {
                getIntent().putExtra("refuse", true);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }
}
