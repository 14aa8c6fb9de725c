/*
 * Lets the user look up another user by mobile number and then open the friend request screen for
 * the match. The screen starts with a fragment in the container. The search action on the edit
 * field, given a valid number, triggers a server lookup. When a user is found, the result card
 * replaces the container. Clearing the text or leaving the field swaps the container back in. The
 * add button forwards the last found Friend to AddFriendSubmitActivity in add mode.
 */
package com.acme.timebox.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AddFriendActivity extends FragmentActivity {

    private EditText searchEdit;

    private ImageView icon;
    private TextView name;
    private TextView area;
    private View resultContainer;
    private Button add;

    private Fragment search;
    private Fragment child;

    /**
     * Set only when a search returns user_state 1, so it is null before any successful search. A
     * later search that finds nobody leaves the previous match in place.
     */
    private Friend resultFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        searchEdit= (EditText) findViewById(R.id.search_editText);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        resultContainer = findViewById(R.id.result_container);
        icon = (ImageView) findViewById(R.id.icon);
        name = (TextView) findViewById(R.id.name);
        area = (TextView) findViewById(R.id.area);
        add = (Button) findViewById(R.id.send_btn);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AddFriendSubmitActivity.class);
                // The submit screen reads this back with getParcelableExtra and dereferences it at
                // once, so it needs a friend from a completed search.
                intent.putExtra("friend", resultFriend);
                intent.putExtra("type", AddFriendSubmitActivity.TYPE_ADD);
                startActivity(intent);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field restores the fragment view; editing to other text leaves the
                // current result card showing.
                if(s.length() == 0 ){
                    resultContainer.setVisibility(View.GONE);
                    findViewById(R.id.container).setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false so
                // their default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Accepts exactly 11 characters beginning with "1". For example, "1" followed
                    // by ten zeros passes, while ten characters, or eleven starting with "2", show
                    // the error toast instead.
                    if(searchEdit.getText().length()==11 && searchEdit.getText().toString().startsWith("1")) {
                        search(searchEdit.getText().toString());
                    }else{
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    }
                    // Reported as handled even for rejected input, so the keyboard performs no
                    // further default action.
                    handled = true;
                }
                return handled;
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides any result card and shows the fragment again, the same as
                // clearing the text.
                if(!hasFocus){
                    resultContainer.setVisibility(View.GONE);
                    findViewById(R.id.container).setVisibility(View.VISIBLE);
                }
            }
        });
        // On recreation the fragment manager restores the earlier fragment by itself; adding again
        // would stack a second copy in the container. In that case child stays null.
        if (savedInstanceState == null) {
            child = new AddFriendFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, child)
                    .commit();
        }
    }

    /**
     * Looks up the key for the current user id, and the response's user_state picks the branch. 0
     * shows a no-such-user toast, 1 fills resultFriend and shows the card, 2 shows an
     * already-friends toast, and any other value does nothing.
     */
    private void search(String key) {
        RequestHelper.searchPeopleByMobile(UserInfo.getUserId(getApplicationContext()), key, new SimpleHttpCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JSONObject object = JSONObject.parseObject(result);
                int user_state = object.getIntValue("user_state");
                if(user_state == 0){
                    ToastUtil.show(getApplicationContext(), "无此用户");
                }else if(user_state == 1){
                    resultFriend = new Friend();
                    resultFriend.setNickname(object.getString("nickname"));
                    resultFriend.setMobile(object.getString("mobile"));
                    resultFriend.setHeadimg(object.getString("headimg"));
                    resultFriend.setPingyin(object.getString("pingyin"));
                    resultFriend.setFriendDesc(object.getString("friendDesc"));
                    icon.setTag(resultFriend.getHeadimg());
                    ImageLoader.getInstance().displayImage(resultFriend.getHeadimg(), icon, RoundImageLoaderListener.getInstance());
                    name.setText(resultFriend.getNickname());
                    // The area line is blanked rather than filled, because no area value is read
                    // from the response.
                    area.setText("");
                    resultContainer.setVisibility(View.VISIBLE);
                    findViewById(R.id.container).setVisibility(View.GONE);
                }else if(user_state == 2){
                    ToastUtil.show(getApplicationContext(), "已经是好友");
                }
            }
        });
    }
}
