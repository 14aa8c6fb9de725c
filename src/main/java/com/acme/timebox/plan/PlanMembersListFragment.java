/*
 * Loads the members of one plan and shows them grouped by status, with up to five avatars per row.
 * onActivityCreated starts the request through GetMemberManager, and on success SortDataAsync runs
 * memberToItem off the UI thread. memberToItem sorts members into a fixed group order, splits them
 * into rows, adds empty header rows for missing groups and puts the user's own entry into every
 * other shown group. memberToItem writes admin, myInfo and curGrounp; onPostExecute then passes
 * the rows, myInfo and the current group to the adapter and notifies the listener. The adapter
 * hides the user's own avatar in every group other than the current one, so setMyInfoGroup moves
 * the visible copy without rebuilding rows.
 */
package com.acme.timebox.plan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.adapter.BaseAdapter;
import com.acme.timebox.protocol.data.DataMember;
import com.acme.timebox.protocol.manager.GetMemberManager;
import com.acme.timebox.protocol.request.GetMemberRequest;
import com.acme.timebox.protocol.request.GetMemberResponse;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlanMembersListFragment extends Fragment {
    /**
     * When false, group 2 members and the group 2 section are left out of the rows.
     */
    boolean mIsAdmin;
    View mLoadingView;
    ListView mXListView;
    PlanMemberAdapter mAdapter;
    OnMemberGetSuccessListener listener;
    String mPlanId;
    /**
     * admin is the member with group 0 and myInfo is the current user's member; either stays null
     * if the list has none.
     */
    DataMember myInfo, admin;
    /**
     * Group of the current user, passed to the adapter after loading.
     */
    int curGrounp;

    /**
     * isAdmin is kept in the field and in the arguments, so an instance the system rebuilds
     * from its arguments keeps it.
     */
    public static PlanMembersListFragment create(String planId, boolean isAdmin) {
        PlanMembersListFragment fragment = new PlanMembersListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("planId", planId);
        bundle.putBoolean("isAdmin", isAdmin);
        fragment.setArguments(bundle);
        fragment.mIsAdmin = isAdmin;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PlanMemberAdapter();
        // Fragments built without create() have no arguments and fail here.
        if(getArguments() == null){
            throw new RuntimeException("调用 PlanMembersListFragment.create(id) 创建实例");
        }
        mPlanId = getArguments().getString("planId");
        // Falls back to the field value set by create() if the key is absent.
        mIsAdmin = getArguments().getBoolean("isAdmin", mIsAdmin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_menber_list, container, false);
        mXListView = (ListView) view.findViewById(R.id.plan_member_list_view);
        mXListView.setAdapter(mAdapter);
        mXListView.setEmptyView(view.findViewById(R.id.plan_member_list_empty));
        mLoadingView = view.findViewById(R.id.wait_view);
        // The spinner shows until loadMembers' callback hides it.
        showLoading(true);
        return view;
    }

    void setOnMemberGetSuccessListener(OnMemberGetSuccessListener listener) {
        this.listener = listener;
    }


    private void loadMembers() {
        GetMemberManager manager = GetMemberManager.getInstance();
        GetMemberRequest request = new GetMemberRequest();
        request.setPlanId(mPlanId);
        // The mobile field is filled from the user id.
        request.setMobile(UserInfo.getUserId(getActivity()));
        manager.setRequest(request);
        GetMemberManager.getInstance().setListener(new GetMemberManager.OnGetMemberManagerListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {
                if (stateCode == 200) {
                    GetMemberResponse res = (GetMemberResponse) data[0];
                    if (res.getStatus().equals("0")) {
                        new SortDataAsync(res.getMembers()).execute();
                    } else {
                        ToastUtil.show(getActivity(), res.getMsg());
                    }
                }
                // The spinner is hidden for every state code, including failures that show nothing
                // else.
                showLoading(false);
            }
        });
        manager.start();

    }

    void showLoading(boolean show){
        mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        mXListView.setVisibility(show ? View.GONE : View.VISIBLE);
        // The empty view is hidden along with the list during loading, so "no members" does not
        // flash before data arrives.
        mXListView.getEmptyView().setVisibility(show ? View.GONE : View.VISIBLE);
    }

    void setMyInfoGroup(int group){
        // setGroup redraws the list, which switches which copy of the user's own avatar is
        // visible.
        mAdapter.setGroup(group);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMembers();
    }

    /**
     * 按组排序成员, 拆分成每行最多5人的条目, 并补齐空组和自己的位置
     */
    List<PlanMemberAdapter.Item> memberToItem(List<DataMember> data) {

        // A null list gives null, which onPostExecute passes to the adapter.
        if(data == null){
            return null;
        }
        // Groups in display order; a row title is status[group - 1], so group 4 gets status[3].
        int[] adminGroups = {4, 3, 1, 2};
        int[] userGroups = {4, 3, 1};
        final String[] status = {"未决定", "不参加", "围观群众", "参加成员"};
        int[] groups = mIsAdmin ? adminGroups : userGroups;
        final int[] sortGroups = groups;
        // Sort key is a group's index in sortGroups; an unlisted group (0, or 2 for non-admins)
        // gets index 0 and ties with group 4. The sort is stable, so for admin groups [1, 4, 0, 3]
        // the indexes 2, 0, 0, 3's index 1 give the order [4, 0, 3, 1].
        Collections.sort(data, new Comparator<DataMember>() {
            @Override
            public int compare(DataMember lhs, DataMember rhs) {
                int lposition = 0, rposition = 0;
                for (int i = 0; i < sortGroups.length; i++) {
                    if (lhs.getGroup() == sortGroups[i]) {
                        lposition = i;
                    }
                    if (rhs.getGroup() == sortGroups[i]) {
                        rposition = i;
                    }
                }
                return lposition == rposition ? 0 : (lposition > rposition ? 1 : -1);
            }
        });

        List<PlanMemberAdapter.Item> items = new ArrayList<>();
        PlanMemberAdapter.Item item = null;
        String myPid = UserInfo.getUserId(getActivity());
        int i = 0;
        for (; i < data.size(); i++) {
            DataMember member = data.get(i);
            // The group 0 member is kept as admin and gets no slot in any row.
            if(member.getGroup() == 0){
                admin = member;
                continue;
            }

            // The user's own entry is recorded and still placed in its group's row below.
            if (member.getPid().equals(myPid)) {
                myInfo = member;
                curGrounp = member.getGroup();
            }
            if (!mIsAdmin) {
                if (member.getGroup() == 2) {
                    continue;
                }
            }
            boolean NeedNewItem = false;
            // A new row starts at the first member, at a group change or when the row holds 5;
            // seven group 4 members make rows of 5 and 2.
            if (i == 0 || item == null || item.getMembers().size() == 5 || item.group != member.getGroup()) {
                NeedNewItem = true;
            }
            // Only a group change makes a header row, so the second row of a group shows no title.
            boolean NeeNew = i == 0 || item == null || (item.group != member.getGroup());

            if (NeedNewItem) {
                item = new PlanMemberAdapter.Item();
                item.isFristItem = NeeNew;
                item.group = member.getGroup();
                item.title = status[item.group - 1];
                items.add(item);
            }
            item.members.add(member);
        }
        // 处理自己的状态在不确定的情况下
        if (items.size() == 0) {
            DataMember member = new DataMember();
            member.setPid(UserInfo.getUserId(getActivity()));
            member.setGroup(groups[0]);
            member.setHeadimg(UserInfo.getIconUrl(getActivity()));
            member.setNickname(UserInfo.getNickName(getActivity()));
            curGrounp = member.getGroup();
            PlanMemberAdapter.Item fristItem = new PlanMemberAdapter.Item();
            fristItem.isFristItem = true;
            fristItem.group = member.getGroup();
            fristItem.title = status[member.getGroup() - 1];
            items.add(fristItem);
        }
        // 填充组动作
        int position2add = 0;
        // Inserts an empty header row for each shown group absent from the rows, after the last
        // row of a group ranked earlier. Admin rows of groups [4, 1]: for group 3, row 4 ranks 0 <
        // 1 so the insert point becomes 1, row 1 ranks 2, and the new row lands at 1, giving [4,
        // 3, 1]. The step above makes sure this loop has rows to walk.
        for (i = 0; i < groups.length; i++) {
            int group = groups[i];
            if (!mIsAdmin && group == 2){
                continue;
            }
            int index = items.size();
            for (int j = 0; j < index; j++) {
                if (items.get(j).group == group) {
                    break;
                }
                if (group != groups[0]) {

                    int position = 0;
                    for (int k = 0; k < groups.length; k++) {
                        if(items.get(j).group == groups[k]){
                            position = k;
                            break;
                        }
                    }

                    if (position < i) {
                        position2add = j + 1;
                    }
                }else {
                    position2add = 0;
                }
                if (j == index - 1) {
                    PlanMemberAdapter.Item item1 = new PlanMemberAdapter.Item();
                    item1.group = group;
                    item1.title = status[group - 1];
                    item1.isFristItem = true;
                    items.add(position2add, item1);
                    break;
                }
            }
        }
        // Adds the user's own entry to the last row of every shown group other than its own, so
        // the adapter can reveal it there after setMyInfoGroup.
        for (i = 0; i < groups.length; i++) {
            int group = groups[i];

            if (!mIsAdmin && group == 2){
                continue;
            }

            int index = items.size();
            for (int j = 0; j < index; j++) {
                if (items.get(j).group == group) {
                        // The user's own group is skipped because the entry is already there from
                        // the first pass.
                        if(myInfo != null && items.get(j).group != myInfo.getGroup()) {
                            // 只在该组的最后一个条目里补位
                            if (j + 1 != index) {
                                if (items.get(j).group == items.get(j + 1).group) {
                                    continue;
                                }
                            }
                            // With a group 4 row of 2 the entry becomes a third slot; a full row
                            // of 5 gets a new untitled row holding only the entry.
                            if(items.get(j).getMembers().size() < 5){
                                items.get(j).getMembers().add(myInfo);
                            }else {
                                PlanMemberAdapter.Item tempItem = new PlanMemberAdapter.Item();
                                tempItem.group = group;
                                tempItem.title = status[group - 1];
                                tempItem.isFristItem =false;
                                tempItem.members.add(myInfo);
                                items.add(j + 1, tempItem);
                            }
                            break;
                        }
                }
            }

        }

        return items;
    }

    /**
     * memberToItem sorts data in place, so the listener later receives the sorted list.
     */
    class SortDataAsync extends AsyncTask<Void,Void,List<PlanMemberAdapter.Item>>{

        ArrayList<DataMember> data;
        public  SortDataAsync(ArrayList<DataMember> data){
            this.data = data;
        }
        @Override
        protected List<PlanMemberAdapter.Item> doInBackground(Void... params) {
            // Runs off the UI thread, while the fields it writes are read in onPostExecute on the
            // UI thread.
            List<PlanMemberAdapter.Item> items = memberToItem(data);
            return  items;
        }

        @Override
        protected void onPostExecute(List<PlanMemberAdapter.Item> result) {
            super.onPostExecute(result);
            mAdapter.setData(result);
            mAdapter.setMyInfo(myInfo);
            // setGroup comes last because it calls notifyDataSetChanged, so the redraw sees the
            // new rows, myInfo and group.
            mAdapter.setGroup(curGrounp);
            if(listener != null){
                listener.onMemberGetSuccess(admin,myInfo,data);
            }
        }
    }

    /**
     * Each row holds one group's members in five fixed slots; curGrounpPosition holds the group
     * number set through setGroup.
     */
    static class PlanMemberAdapter extends BaseAdapter<PlanMemberAdapter.Item, PlanMemberAdapter.ViewHolder> {
        DataMember myInfo;
        int curGrounpPosition;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan_member, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        void setMyInfo(DataMember myInfo) {
            this.myInfo = myInfo;
        }

        void setGroup(int group){
            this.curGrounpPosition = group;
            notifyDataSetChanged();
        }

        @Override
        public void onBindView(PlanMemberAdapter.ViewHolder viewHolder, Item data, int position) {
            // Reset because a recycled row may have been set GONE by an earlier bind.
            viewHolder.getView().setVisibility(View.VISIBLE);
            if (data.isFristItem) {
                viewHolder.groupTitle.setVisibility(View.VISIBLE);
                viewHolder.groupTitle.setText(data.getTitle());
            } else {
                viewHolder.groupTitle.setVisibility(View.GONE);
            }
            // The divider shows only before a row of another group, and under the last row (as the
            // layout inflates it).
            if(position < getCount()-1) {
                viewHolder.diver.setVisibility(getdata().get(position + 1).group == data.group ? View.GONE : View.VISIBLE);
            } else {
                viewHolder.diver.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < viewHolder.names.length; i++) {
                if (i < data.members.size()) {
                    DataMember member = data.getMembers().get(i);

                    // The user's own avatar in a group other than the current one is hidden. In
                    // slot 0 of an untitled row, which is the overflow row memberToItem adds, the
                    // whole row goes; elsewhere only the slot goes blank.
                    if (myInfo != null && myInfo.getPid().equals(member.getPid())){
                        if(curGrounpPosition != data.group) {
                            if (i == 0) {
                                if (!data.isFristItem()) {
                                    viewHolder.getView().setVisibility(View.GONE);
                                    continue;
                                } else {
                                    ((View) viewHolder.names[i].getParent()).setVisibility(View.INVISIBLE);
                                    continue;
                                }
                            } else {
                                ((View) viewHolder.names[i].getParent()).setVisibility(View.INVISIBLE);
                                continue;
                            }
                        }else {
                            ((View) viewHolder.names[i].getParent()).setVisibility(View.VISIBLE);
                        }

                    }else{
                        ((View) viewHolder.names[i].getParent()).setVisibility(View.VISIBLE);
                    }

                    viewHolder.names[i].setText(member.getNickname());
                    viewHolder.heads[i].setTag(member.getHeadimg());
                    ImageLoader.getInstance().displayImage(member.getHeadimg(),
                            viewHolder.heads[i], RoundImageLoaderListener.getInstance());
                } else {
                    ((View) viewHolder.names[i].getParent()).setVisibility(View.INVISIBLE);
                }
            }
        }

        static class Item {
            /**
             * When true, the row shows its group title.
             */
            private boolean isFristItem;
            private int group;
            private String title;
            private List<DataMember> members = new ArrayList<>();

            boolean isFristItem() {
                return isFristItem;
            }

            void setFristItem(boolean fristItem) {
                isFristItem = fristItem;
            }

            String getTitle() {
                return title;
            }

            void setTitle(String title) {
                this.title = title;
            }

            List<DataMember> getMembers() {
                return members;
            }

            void setMembers(List<DataMember> members) {
                this.members = members;
            }
        }

        /**
         * Reads five slot children of item_container, each with a head image and a name view, so
         * the layout must supply at least five.
         */
        static class ViewHolder extends BaseAdapter.ViewHolder {
            TextView[] names = new TextView[5];
            ImageView[] heads = new ImageView[5];
            TextView groupTitle;
            View diver;
            public ViewHolder(View view) {
                super(view);
                groupTitle = (TextView) findViewById(R.id.title);
                diver = findViewById(R.id.diver);
                ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
                for (int i = 0; i < names.length; i++) {
                    View temp = container.getChildAt(i);
                    heads[i] = (ImageView) temp.findViewById(R.id.icon_head);
                    names[i] = (TextView) temp.findViewById(R.id.text_name);
                }
            }
        }
    }

    /**
     * Gets the group 0 member and the user's own member (either may be null) and the full sorted
     * member list.
     */
    public interface OnMemberGetSuccessListener {
        void onMemberGetSuccess(DataMember admin, DataMember myInfo, List<DataMember> allData);
    }

}
