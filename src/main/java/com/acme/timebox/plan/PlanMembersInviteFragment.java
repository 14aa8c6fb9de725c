/*
 * Lists the current user's friends so they can be invited into a plan. onCreate reads the plan
 * from the arguments and gives the adapter a callback that sends an invite request for one friend.
 * onCreateView fetches the friend list over HTTP, shows the entries whose type is not 1, and
 * copies the full list into the local FriendInfoProvider on a background task. Typing in the
 * search box queries that local store, and clearing it restores the fetched list. Plan members
 * pushed in through setPlanMembers or onMemberGetSuccess go to the adapter, and tapping a type 1
 * friend opens AddFriendSubmitActivity for a result that updates the row and the store.
 */
package com.acme.timebox.plan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.adapter.MemberInviteAdapter;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.contacts.AddFriendSubmitActivity;
import com.acme.timebox.contacts.FriendDetailActivity;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.contacts.provider.FriendInfoProvider;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.protocol.data.DataMember;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.SubmitInvitedFriendManager;
import com.acme.timebox.protocol.request.SubmitInvitedfriendRequest;
import com.acme.timebox.protocol.request.SubmitInvitedfriendResponse;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.SideBar;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PlanMembersInviteFragment extends Fragment implements AdapterView.OnItemClickListener, PlanMembersListFragment.OnMemberGetSuccessListener {
    private MemberInviteAdapter mAdapter;
    private AbsListView mListView;
    private String mPlainId;
    private TextView mEmptyView;
    private EditText searchEditText;
    SideBar sidebar;
    /**
     * Fetched friends without the type 1 entries; onSreach falls back to this list when the search
     * text is empty.
     */
    private List<Friend> friends;
    private DataPlan plan;

    /**
     * Local friend store, written by the background sync and by onActivityResult, and read by the
     * search.
     */
    private FriendInfoProvider provider;

    /**
     * The whole DataPlan is stored under "plan", which onCreate reads back without a null check,
     * so instances need arguments carrying that key.
     */
    public static PlanMembersInviteFragment create(final DataPlan planId) {
        PlanMembersInviteFragment fragment = new PlanMembersInviteFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("plan",planId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanMembersInviteFragment() {
        // Created here so an empty search before the fetch completes hands the adapter an empty
        // list rather than null.
        friends = new ArrayList<>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plan is kept as well as its id because the invite success path needs its chat id.
        plan = (DataPlan) getArguments().getSerializable("plan");
        mPlainId = plan.getPlanid();
        provider = new FriendInfoProvider(TimeBoxApplication.getInstance());
        super.onCreate(savedInstanceState);
        mAdapter = new MemberInviteAdapter();
        mAdapter.setListener(new MemberInviteAdapter.onInvitedActionClickedListener() {
            @Override
            public void onInvitedAction(final int position, final Friend friend) {
                // Request and listener are set on the shared manager instance before start() runs
                // it.
                SubmitInvitedFriendManager manager = SubmitInvitedFriendManager.getInstance();
                SubmitInvitedfriendRequest request = new SubmitInvitedfriendRequest();
                request.setPid(friend.getId());
                request.setPlanId(mPlainId);
                request.setMobile(UserInfo.getUserPhone(getActivity()));
                manager.setRequest(request);
                final ProgressDialog dialog = UIHelper.waitDialogShow(getActivity(), "", "发送邀请...", null);
                manager.setmListener(new SubmitInvitedFriendManager.OnSubmitInvitedFriendManagerListener() {
                    @Override
                    public void onUpdate(int stateCode, Object... data) {
                        // The wait dialog closes for every state code. Only 200 goes on to read
                        // the response; other codes show a failure message.
                        dialog.dismiss();
                        if (stateCode == 200) {
                            SubmitInvitedfriendResponse res = (SubmitInvitedfriendResponse) data[0];
                            // A status of "0" means the invite was accepted; any other status
                            // shows the server's message.
                            if (res.getStatus().equals("0")) {
                                // The friend keeps its type: type 1 would turn the row into a
                                // friend request (no letter, a tap opening AddFriendSubmitActivity).
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setItemState(position, 1);
                                ToastUtil.show(getActivity(), "邀请成功");

                                // Broadcasts a member update for the plan's chat id.
                                MucService.sendUpdateMemberBroadcast(TimeBoxApplication.getInstance(),plan.getChat_id());
                            } else {
                                ToastUtil.show(getActivity(), res.getMsg());
                            }
                        } else {
                            ToastUtil.show(getActivity(), "邀请失败");
                        }
                    }
                });
                manager.start();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //界面布局
        View view = inflater.inflate(R.layout.fragment_friendlist_list, container, false);
        // list view.
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        // The empty view also carries the load error text set in the HTTP error callbacks.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);

        searchEditText = (EditText) view.findViewById(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the search, so every keystroke replaces the adapter's data.
                onSreach(s.toString());
            }
        });


        // 单击事件
        mListView.setOnItemClickListener(this);

        sidebar = (SideBar) view.findViewById(R.id.sidebar);
        sidebar.setTextView((TextView) view.findViewById(R.id.dialog));
        // The sidebar starts hidden but still gets a letter listener; getPositionForSection
        // returns -1 when no row starts with the letter, and then the list does not scroll.
        sidebar.setVisibility(View.GONE);
        sidebar
                .setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // 该字母首次出现的位置
                        int position = mAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            mListView.setSelection(position);
                        }
                    }
                });
        // 从服务器收朋友列表
        RequestHelper.getFriends(UserInfo.getUserId(getActivity()),new SimpleHttpCallback(){
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                /**
                 * 解析数据
                 */
                JSONObject json = JSONObject.parseObject(result);
                // The unfiltered list goes to the database sync, while only non-type-1 entries are
                // shown; for friends of types 0, 1 and 0, two rows appear and all three are
                // stored.
                List<Friend> temp = JSONObject.parseArray(json.getJSONArray("friends").toJSONString(), Friend.class);
                friends.clear();
                for(int i=0;i<temp.size();i++){
                    if(temp.get(i).getType() != 1){
                        friends.add(temp.get(i));
                    }
                }
                mAdapter.setData(friends);
                // Each of the three callbacks hides the spinner, so the list container becomes
                // visible whatever the outcome.
                showLoading(false);

                // The database writes run off the UI thread.
                new syncFriendToDateBase(temp).execute();
            }
            public void onError(HttpResponse response) {
                super.onError(response);
                showLoading(false);
                mEmptyView.setText("获取数据失败");
            }

            @Override
            public void onFailer(String failerMsg) {
                super.onFailer(failerMsg);
                showLoading(false);
                mEmptyView.setText("获取数据失败");
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, when getView() is set, so the spinner shows until a fetch
        // callback hides it.
        showLoading(true);
    }

    private void showLoading(boolean show){
        // getView() is null once the view is destroyed, so a late HTTP callback does nothing here.
        if(getView() != null) {
            getView().findViewById(R.id.progressBar).setVisibility(show ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.list_container).setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The analytics event is logged for every tap, whichever screen opens.
        MobclickAgent.onEvent(getActivity(), "YaoQing");
        Friend friend = mAdapter.getItem(position);
        // Type 1 entries open AddFriendSubmitActivity with request code 1 and their row position,
        // which come back in onActivityResult; the others open FriendDetailActivity without a
        // result.
        if (friend.getType() == 1) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AddFriendSubmitActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("friend", friend);
            intent.putExtra("position", position);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), FriendDetailActivity.class);
            intent.putExtra("friend", friend);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches onItemClick; a missing "position" extra falls back to row 0.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Friend friend = (Friend) data.getParcelableExtra("friend");
                if (friend != null) {
                    // The returned friend becomes type 0 and is written to the store, so later
                    // searches see the new type.
                    friend.setType(0);
                    provider.update(friend);
                    mAdapter.setData(mAdapter.getdata());
                    mAdapter.replaceData(data.getIntExtra("position", 0), friend);
                }
            }
        }
    }

    void setPlanMembers(List<DataMember> members) {
        mAdapter.setMembers(members);
    }

    public void setEmptyText(CharSequence emptyText) {
        // Needs onCreateView to have run, since mListView is assigned there.
        View emptyView = mListView.getEmptyView();
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * A non-empty query searches the local store, which holds the full synced list, so results can
     * include type 1 friends hidden from the default list.
     */
    public void onSreach(String text) {
        List<Friend> result = null;
        if (!TextUtils.isEmpty(text)) {
            result = provider.query(text, false);
            mAdapter.setData(result);
        } else {
            mAdapter.setData(friends);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMemberGetSuccess(DataMember admin, DataMember myInfo, List<DataMember> allData) {
        mAdapter.setMembers(allData);
    }

    /**
     * Upserts each friend: an update first, and an insert when the update reports no changed rows.
     */
    class syncFriendToDateBase extends AsyncTask<Void,Void,Void>{
        private List<Friend> friends;
        syncFriendToDateBase(List<Friend> friends){
            this.friends = friends;
        }
        @Override
        protected Void doInBackground(Void... params) {
            for (int i=0;i<friends.size();i++){
                Friend friend = friends.get(i);
                int rows = provider.update(friend);
                if(rows <= 0){
                    provider.insert(friend);
                }
            }
            return null;
        }
    }
}
