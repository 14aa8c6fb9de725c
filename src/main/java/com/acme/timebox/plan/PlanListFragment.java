package com.acme.timebox.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.GoActivity;
import com.acme.timebox.PlanAddActivity;
import com.acme.timebox.PlanDetailActivity;
import com.acme.timebox.PlanMembersActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.util.UnReadMessageCountHelper;
import com.acme.timebox.chat.view.MutiChatHolderActivity;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.dialog.PopMenuFragment;
import com.acme.timebox.dialog.RejectMenuFragment;
import com.acme.timebox.dialog.SureDialogFragment;
import com.acme.timebox.protocol.data.DataNote;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.manager.DeletePlanManager;
import com.acme.timebox.protocol.manager.SubmitGoingManager;
import com.acme.timebox.protocol.request.DeletePlanRequest;
import com.acme.timebox.protocol.request.SubmitGoingRequest;
import com.acme.timebox.protocol.request.SubmitGoingResponse;
import com.acme.timebox.utils.FileUtil;
import com.acme.timebox.utils.SysUtil;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class PlanListFragment extends Fragment {
    public static String TAG = PlanListFragment.class.getSimpleName();

    private static final int LOAD_MORE = 0;
    private static final int LOAD_REFRESH = 1;

    private int mPageCount = 5;
    private int mPageIndex = 0;
    private int mPageTotal;

    private PlanAdapter mPlanAdapter;
    private XListView mListView;

    private PlanManager mPlanManager;
    private int mType;

    private SureDialogFragment mSureDialogFragment;
    private PopMenuFragment mPopMenuFragment;
    private RejectMenuFragment mRejectMenuFragment;

    private boolean mReusmeLoadMore = false;
    /**
     * 刷新列表
     */
    private boolean mRefreshAll = true;

    /**
     * Chat id of the plan whose chat was last opened. The next bind of that row forces its unread
     * count to refresh, then the id is cleared.
     */
    private String mRefreshId = "";

    /**
     * The type must be set before onActivityCreated and onCreateView, because it picks the
     * PlanManager instance and decides whether the add-plan row or the empty view is used. It
     * returns this so it can be chained after construction.
     */
    public final PlanListFragment setType(final int type) {
        mType = type;
        return this;
    }

    private static final int DELETE_PLAN_REQ = 1001;
    private static final int MODIFY_PLAN_REQ = 1002;

    private UnReadMessageCountHelper mMessageHelper = new UnReadMessageCountHelper();

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows bound by the adapter carry their plan as the tag. An untagged row returns
            // false, so the long press is not consumed.
            DataPlan dp = (DataPlan) view.getTag();
            if (dp == null) {
                return false;
            }
            // Only plans in state 1 or 2 get a menu. Type "0" gets the delete/cancel menu and type
            // "1" gets the reject menu. Every other tagged row still consumes the long press.
            if ((1 == dp.getState() ||
                    2 == dp.getState()) && "0".equals(dp.getType())) {
                showPopMenuDialog(dp);
            } else if ((1 == dp.getState() ||
                    2 == dp.getState()) && "1".equals(dp.getType())) {
                showRejectMenuDialog(dp);
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            DataPlan dp = (DataPlan) view.getTag();
            // An untagged row is the entry for creating a plan. States 1 and 2 open the editable
            // detail screen for a result, and any other state opens the going screen.
            if (dp == null) {
                Intent intent = new Intent(getActivity(), PlanAddActivity.class);
                startActivity(intent);
            } else if (1 == dp.getState() ||
                    2 == dp.getState()) {
                Intent intent = new Intent(getActivity(), PlanDetailActivity.class);

                intent.putExtra("plan", dp);
                startActivityForResult(intent, MODIFY_PLAN_REQ);
                // The modify flag is set while the detail screen is open, and onResume clears it
                // again.
                MyPlanManager.getInstance().setModifyFlag(true);
            } else {
                Intent intent = new Intent(getActivity(), GoActivity.class);
                intent.putExtra("plan", dp);
                startActivity(intent);
            }
        }

    };

    private PlanManager.PlanManagerListener mPlanManagerListener = new PlanManager.PlanManagerListener() {

        @Override
        public void onFinishUpdateGetPlanBaseList() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The callback is posted, so the fragment may have been detached or hidden by
                    // the time it runs.
                    if (getActivity() == null || !isVisible()) {
                        //没有attach或者隐藏了，不响应这个广播了
                        return;
                    }
                    if (mListView != null) {
                        mListView.stopLoadMore();
                        mListView.stopRefresh();
                    }

                    // A null or empty page leaves the adapter showing what it already had.
                    ArrayList<DataPlan> list = mPlanManager.getPageData(mPageIndex);
                    if (list != null && list.size() > 0) {
                        synchronized (list) {
                            mPlanAdapter.update(list);
                        }
                    }

                    // After onResume this keeps asking for the next page until mPageIndex reaches
                    // mPageTotal, the last page index read at resume. For example, with mPageTotal
                    // 2 it loads pages 0, 1 and 2, then clears mRefreshAll and hides the wait
                    // view. Any other finish just hides the wait view.
                    if (mRefreshAll) {
                        if (mPageTotal <= mPageIndex) {
                            mRefreshAll = false;
                            hideWait();
                        } else {
                            if (mPageIndex < 0) {
                                hideWait();
                            } else {
                                mHandler.sendEmptyMessage(LOAD_MORE);
                            }
                        }
                    } else {
                        hideWait();
                    }

                }
            });

        }

        @Override
        public void onFinishUpdateGetPlanDetail(DataPlan dp) {
        }

        @Override
        public void onUpdateGetPlanBaseCount(final int count) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (isVisible()) {
                        // An empty page steps mPageIndex back, so the next load-more asks for the
                        // same page again instead of skipping past it.
                        if (count == 0) {
                            ToastUtil.show(TimeBoxApplication
                                    .getInstance(), "无更多结果");
                            mPageIndex--;
                        }

                        // A page shorter than mPageCount is treated as the last one. With the page
                        // size of 5, a count of 3 turns pull-up loading off and a count of 5 keeps
                        // it on.
                        if (mPageCount > count) {
                            mListView.setPullLoadEnable(false);
                        } else {
                            mListView.setPullLoadEnable(true);
                        }

                        // Pull-down refresh is only offered once mPageIndex is 3 or more, so there
                        // are earlier pages to walk back to.
                        if (2 < mPageIndex) {
                            mListView.setPullRefreshEnable(true);
                        } else {
                            mListView.setPullRefreshEnable(false);
                        }
                        hideWait();
                    }
                }
            });

        }

        @Override
        public void onFinishSaveNote(DataNote dn) {
        }

        @Override
        public void onResult(final int stateCode, final Object... data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any result ends the refresh chain and hides the wait view.
                    mRefreshAll = false;
                    hideWait();
                }
            });
        }

    };

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment. Every
     * manager and network callback is posted here so that views are only touched on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_MORE:
                    // Pages already held by the manager are skipped, so LOAD_MORE moves forward to
                    // the first page not loaded yet. LOAD_REFRESH walks backwards the same way and
                    // is clamped at 0. setUp tells the manager which direction the next request
                    // goes.
                    while (mPlanManager.hasPageIndex(mPageIndex)) {
                        mPageIndex++;
                    }
                    mPlanManager.setUp(false);
                    loadMore();
                    break;
                case LOAD_REFRESH:
                    while (mPlanManager.hasPageIndex(mPageIndex)) {
                        mPageIndex--;
                    }
                    if (mPageIndex < 0) {
                        mPageIndex = 0;
                    }
                    mPlanManager.setUp(true);
                    loadMore();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        mPlanAdapter = new PlanAdapter();

        mSureDialogFragment = new SureDialogFragment();
        mPopMenuFragment = new PopMenuFragment();
        mRejectMenuFragment = new RejectMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_plan_list, container, false);
        XListView lv = (XListView) v.findViewById(R.id.plan_list_view);

        lv.setPullRefreshEnable(false);
        lv.setPullLoadEnable(false);

        // Type 0 shows the add-plan row, so the empty view is hidden. The other type falls back to
        // the empty view when there are no plans.
        if (mType == 0) {
            lv.addPlanView();
            v.findViewById(R.id.plan_list_empty).setVisibility(View.GONE);
        } else {
            View emptyView = v.findViewById(R.id.plan_list_empty);
            lv.setEmptyView(emptyView);
        }

        lv.setAdapter(mPlanAdapter);
        lv.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                mHandler.sendEmptyMessage(LOAD_REFRESH);
            }

            @Override
            public void onLoadMore() {
                mHandler.sendEmptyMessage(LOAD_MORE);
            }
        });

        lv.setOnItemClickListener(mOnItemClickListener);
        lv.setOnItemLongClickListener(mOnItemLongClickListener);
        mListView = lv;
        return v;
    }

    /**
     * The wait view can only be shown or hidden once the fragment has a view.
     */
    private final void showWait() {
        if (getView() != null) {
            getView().findViewById(R.id.wait_view)
                    .setVisibility(View.VISIBLE);
        }
    }

    private final void hideWait() {
        if (getView() != null) {
            getView().findViewById(R.id.wait_view)
                    .setVisibility(View.GONE);
        }
    }

    private void showPopMenuDialog(final DataPlan dp){
        if (mPopMenuFragment != null) {
            mPopMenuFragment.setTitle(dp.getName());
            mPopMenuFragment.setListener(new PopMenuFragment.OnPopMenuFragmentListener() {
                @Override
                public void onDeletePlan(PopMenuFragment fragment) {
                    mPlanManager.deletePlanBase(dp,new DeletePlanManager.OnDeletePlanManagerListener(){

                        @Override
                        public void onUpdate(int stateCode, Object... data) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The plan is removed from the manager's list before
                                    // rebinding, so the row disappears without reloading.
                                    ArrayList<DataPlan> list = mPlanManager.getData();
                                    synchronized (mPlanManager) {
                                        list.remove(dp);
                                    }
                                    mPlanAdapter.update(list);
                                }
                            });
                        }
                    });
                    fragment.dismiss();
                }

                @Override
                public void onCancelPlan(PopMenuFragment fragment) {
                    mPlanManager.doCancelPlan(dp);
                    fragment.dismiss();
                }
            });

            mPopMenuFragment.show(getChildFragmentManager(), "menudialog");
        }
    }

    private void showRejectMenuDialog(final DataPlan dp){
        if (mRejectMenuFragment != null) {
            mRejectMenuFragment.setTitle(dp.getName());
            mRejectMenuFragment.setListener(new RejectMenuFragment.OnRejectMenuFragmentListener() {
                @Override
                public void onRejectPlan() {
                    mPlanManager.doRejectPlan(dp);
                    if(mRejectMenuFragment != null ){
                        mRejectMenuFragment.dismiss();
                    }
                }
            });
            mRejectMenuFragment.show(getChildFragmentManager(),"rejectdialog");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each type has its own manager instance. The type 0 manager is also handed to
        // MyPlanManager.
        mPlanManager = PlanManager.getInstance(mType);
        mPlanManager.addListener(mPlanManagerListener);
        if (mType == 0) {
            MyPlanManager.getInstance().setPlanManager(mPlanManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(Activity.RESULT_OK == resultCode) {
            if(DELETE_PLAN_REQ == requestCode){
                deleteDataPlan(data);
            } else if(MODIFY_PLAN_REQ == requestCode){
                DataPlan dp = (DataPlan) data.getSerializableExtra("plan");
                mPlanManager.replace(dp);
            }
        }

        // Chat is also started with MODIFY_PLAN_REQ. Redrawing on any result, not only RESULT_OK,
        // lets getView refresh the unread count for mRefreshId after returning from chat.
        if(requestCode == MODIFY_PLAN_REQ) {
            mPlanAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This handles a result from the members screen. The server delete, the local picture and the
     * plan's note folder are removed in the background.
     */
    private void deleteDataPlan(Intent data){
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                // views may only be touched on the main thread
                getView().findViewById(R.id.wait_view)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.menu_list)
                        .setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Object... params) {
                // params[0] is the "plan" extra passed to execute.
                DataPlan dp = (DataPlan) params[0];
                deletePlanBase(dp);
                deletePlanPic(dp);
                // Notes of a plan live in a folder named by its plan id under the note path.
                FileUtil.delFolder(PlanPicManager.getInstance().getNotePath() + "/" + dp.getPlanid());
                return null;
            }
        }.execute(data.getSerializableExtra("plan"));
    }

    private void deletePlanPic(DataPlan dp){
        if(!TextUtils.isEmpty(dp.getLocalplanpic())) {
            File file = new File(dp.getLocalplanpic());
            file.delete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts again from page 0 with a page size of 5, clears the manager's pages
        // and restarts the full refresh chain.
        mPageIndex = 0;
        mPageCount = 5;
        mPlanManager.clear();
        mPageTotal = mPlanManager.getLastPageIndex();
        mRefreshAll = true;
        MyPlanManager.getInstance().setModifyFlag(false);
        
        // The flag is false at first and after every onPause, so each resume issues exactly one
        // initial load.
        if (!mReusmeLoadMore) {
            loadMore();
        }
        mReusmeLoadMore = true;
        // Page analytics start here and end in onPause, with the same name chosen by type.
        MobclickAgent.onPageStart(mType == 0 ? "WoFaQiDe" : "BeiYaoQingDe");
    }

    @Override
    public void onPause() {
        super.onPause();
        mReusmeLoadMore = false;
        MobclickAgent.onPageEnd(mType == 0 ? "WoFaQiDe" : "BeiYaoQingDe");
    }

    public void update() {
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataPlan dp = (DataPlan) v.getTag();
            // getType must be a numeric string here, since it is parsed to choose the analytics
            // event.
            int type = Integer.parseInt(dp.getType());
            switch (v.getId()) {
                case R.id.action_chat:
                    MobclickAgent.onEvent(getActivity(), type == 0 ? "WoFaQiDeQunLiao" : "BeiYaoQingDeQunLiao");
                    startChatActivity(dp);
                    break;
                case R.id.action_summary:
                    MobclickAgent.onEvent(getActivity(), type == 0 ? "WoFaQiDeGaiYao" : "BeiYaoQingDeGaiYao");
                    startPlanAddActivity(dp);
                    break;
                case R.id.action_group:
                    MobclickAgent.onEvent(getActivity(), type == 0 ? "WoFaQiDeChengYuan" : "BeiYaoQingDeChengYuan");
                    startGroupActivity(dp);
                    break;
                case R.id.action_goto_depart:
                    MobclickAgent.onEvent(getActivity(), "KaiShiXingCheng");
                    showSureDialog(dp);
                    break;
            }
        }
    };

    private void loadMore() {
        showWait();
        // The wait view shown here is hidden by the manager listener callbacks.
        mPlanManager.getPlanBaseList(mType, mPageCount, mPageIndex);
    }

    private void deletePlanBase(DataPlan dp) {
        DeletePlanRequest req = DeletePlanManager
                .getInstance().getRequest();
        req.setPlanId(dp.getPlanid());
        DeletePlanManager.getInstance().setListener(
                new DeletePlanManager.OnDeletePlanManagerListener() {

                    @Override
                    public void onUpdate(int stateCode, Object... data) {

                    }
                });
        DeletePlanManager.getInstance().start();
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is removed and the manager for this type destroyed, so no callback reaches
        // a detached fragment.
        mPlanManager.removeListener(mPlanManagerListener);
        mPlanManager.destory(mType);
    }

    private class PlanAdapter extends BaseAdapter {

        private ArrayList<DataPlan> mList;

        public PlanAdapter() {
            mList = new ArrayList<DataPlan>();
        }

        /**
         * The adapter keeps its own list and copies the given items into it. Later changes to the
         * manager's list only show after the next update.
         */
        public synchronized void update(ArrayList<DataPlan> list) {
            if (mList != null && mList.size() > 0) {
                mList.clear();
            }
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every field, visibility, listener and tag below is set again
            // on each bind.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.view_project_item, null);

            }
            DataPlan dp = (DataPlan) getItem(position);
            ((TextView) convertView.findViewById(R.id.plan_name)).setText(dp
                    .getName());
            ((TextView) convertView.findViewById(R.id.travel_day))
                    .setText(getString(R.string.plan_item_travel_day,
                            dp.getDay()));
            ((TextView) convertView.findViewById(R.id.plan_author)).setText(dp
                    .getAuthor());
            TextView time = (TextView) convertView.findViewById(R.id.depart_time);

            if(!TextUtils.isEmpty(dp.getDepart_time())){
                // Dashes become dots, so "x-y-z" is shown as "x.y.z".
                time.setText(dp.getDepart_time().replace("-", "."));
            }

            ((TextView) convertView.findViewById(R.id.plan_state))
                    .setText(getResources().getIdentifier("plan_state"
                                    + dp.getState(), "string",
                            getActivity().getPackageName()));

            ImageView iv = (ImageView) convertView.findViewById(R.id.plan_pic);
            ImageLoader.getInstance().displayImage(dp.getPlanpic(), iv, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ((ImageView) view).setImageResource(R.drawable.ic_demo);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            TextView tv = (TextView) convertView.findViewById(R.id.action_chat_count);
            tv.setVisibility(View.INVISIBLE);
            if(!TextUtils.isEmpty(dp.getChat_id())) {
                // Only the row whose chat was just opened asks for a refresh. The id is cleared
                // after the first such bind, so later binds reuse the cached count.
                boolean need2refresh = dp.getChat_id().equals(mRefreshId);
                mMessageHelper.bind2TextView(dp.getChat_id(), tv, need2refresh);
                if(need2refresh) {
                    mRefreshId = "";
                }
            }
            ((TextView) convertView.findViewById(R.id.action_group_count)).setVisibility(View.INVISIBLE);
            // Only type "0" plans show the depart button.
            if ("0".equals(dp.getType())) {
                convertView.findViewById(R.id.action_goto_depart).setVisibility(
                        View.VISIBLE);
            } else {
                convertView.findViewById(R.id.action_goto_depart).setVisibility(
                        View.GONE);
            }
            // State 3 gets the grey "going" style with no icon. All other states get the "go"
            // style with the icon.
            switch (dp.getState()) {
                case 3:
                    convertView
                            .findViewById(R.id.action_goto_depart)
                            .setBackgroundColor(
                                    getResources().getColor(R.color.color_706b63));
                    ((TextView) convertView.findViewById(R.id.action_go_text))
                            .setText(R.string.action_going);
                    convertView
                            .findViewById(R.id.linear1)
                            .setBackgroundDrawable(
                                    getResources().getDrawable(
                                            R.drawable.ic_zhaomutiaoh));
                    convertView.findViewById(R.id.action_go_icon).setVisibility(
                            View.GONE);
                    break;
                default:
                    convertView
                            .findViewById(R.id.action_goto_depart)
                            .setBackgroundColor(
                                    getResources().getColor(
                                            R.color.color_e5ff9021));
                    TextView tv1 = (TextView) convertView.findViewById(R.id.action_go_text);
                    convertView
                            .findViewById(R.id.linear1)
                            .setBackgroundDrawable(
                                    getResources().getDrawable(
                                            R.drawable.ic_plan_item_state)
                            );
                    tv1.setText(R.string.action_go);
                    convertView.findViewById(R.id.action_go_icon).setVisibility(
                            View.VISIBLE);
                    break;
            }

            convertView.findViewById(R.id.action_summary).setOnClickListener(mOnClickListener);
            convertView.findViewById(R.id.action_group).setOnClickListener(mOnClickListener);
            convertView.findViewById(R.id.action_chat).setOnClickListener(mOnClickListener);
            convertView.findViewById(R.id.action_goto_depart).setOnClickListener(mOnClickListener);

            // The plan tag on each button is what mOnClickListener reads to know which plan was
            // pressed.
            convertView.findViewById(R.id.action_summary).setTag(dp);
            convertView.findViewById(R.id.action_group).setTag(dp);
            convertView.findViewById(R.id.action_chat).setTag(dp);
            convertView.findViewById(R.id.action_goto_depart).setTag(dp);
            // The row tag is what the item click and long-press listeners read.
            convertView.setTag(dp);
            return convertView;
        }
    }

    public void showSureDialog(final DataPlan dp) {
        // The confirm dialog is only offered for plans in state 2 or below; later states do
        // nothing on this button.
        if (2 >= dp.getState()) {
            if (mSureDialogFragment != null) {
                mSureDialogFragment.setMessage(getString(R.string.sure_go_msg, dp.getName()));
                mSureDialogFragment.updateMessage("确定出发吗？", "确定", "取消");
                mSureDialogFragment
                        .setListener(new SureDialogFragment.OnSureDialogFragmentListener() {

                            @Override
                            public void onOkClick(SureDialogFragment fragment) {
                                GoingManager manager = new GoingManager();
                                manager.setListener(new GoingManagerListener() {
                                    @Override
                                    public void onFinishUpdateGetPlanDetail(DataPlanDetail dataPlanDetail) {

                                    }

                                    @Override
                                    public void onFinishSendGoing(final int state, Object... data) {
                                        // data[0] is the message string from doGoing. It is only
                                        // shown when the state is not 200.
                                        final Object object = data[0];
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                if (200 == state) {
                                                    // startGoActivity only opens the screen when doGoing
                                                    // has already moved the plan to state 3.
                                                    startGoActivity(dp);
                                                    ToastUtil.show(TimeBoxApplication
                                                            .getInstance(), "您的旅行出发啦！");
                                                } else {
                                                    ToastUtil.show(TimeBoxApplication
                                                            .getInstance(), (String)object);
                                                }
                                            }
                                        });
                                    }
                                });
                                // The going request is only sent for state 1 or 2 with choice "0".
                                // Otherwise the dialog just closes without a request.
                                if((1 == dp.getState() ||
                                        2 == dp.getState())
                                        && "0".equals(dp.getChoice())){
                                    manager.doGoing(dp);
                                }
                                // Dismissing while allowing state loss avoids an exception if the
                                // host's state was already saved.
                                fragment.dismissAllowingStateLoss();
                            }

                            @Override
                            public void onCancelClick(SureDialogFragment fragment) {
                                fragment.dismissAllowingStateLoss();
                            }
                        });
                mSureDialogFragment
                        .showSureDialog(getChildFragmentManager());
            }
        }
    }

    private void startGoActivity(final DataPlan dp){
        if(dp.getState() == 3){
            Intent intent = new Intent(getActivity(), GoActivity.class);
            intent.putExtra("plan", dp);
            startActivity(intent);
        }
    }

    private void startChatActivity(DataPlan dp) {
        Intent intent = new Intent(getActivity(), MutiChatHolderActivity.class);
        intent.putExtra("plan", dp);
        startActivityForResult(intent, MODIFY_PLAN_REQ);
        mRefreshId = dp.getChat_id();
    }

    private void startGroupActivity(final DataPlan dp) {
        Intent intent = new Intent(getActivity(), PlanMembersActivity.class);
        intent.putExtra("plan", dp);
        startActivityForResult(intent, DELETE_PLAN_REQ);
    }

    protected void startPlanAddActivity(final DataPlan dp) {
        Intent intent = new Intent(getActivity(), PlanAddActivity.class);
        intent.putExtra("plan", dp);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMessageHelper.destory();
    }

    class GoingManager {
        GoingManagerListener listener;

        public void setListener(GoingManagerListener listener) {
            this.listener = listener;
        }

        /**
         * The request runs synchronously on a new thread. The listener is therefore called off the
         * main thread, and callers must post to mHandler before touching views.
         */
        public void doGoing(final DataPlan dp) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String rc = "";
                    SubmitGoingManager manager = new SubmitGoingManager();
                    SubmitGoingRequest req = manager.getRequest();

                    req.setDataPlan(dp);
                    req.setPlanId(dp.getPlanid());
                    req.setIsopengps(SysUtil.isGpsEnable(TimeBoxApplication.getInstance()) ? "1" : "0");

                    SubmitGoingResponse res = manager.startSync();

                    int stateCode = manager.getStateCode();
                    if (res != null) {
                        // Status "0" means the submit was accepted. The plan moves to state 3 with
                        // its going id and is written back to the database. Any other status
                        // becomes the state code, and its message becomes the text passed on.
                        if ("0".equals(res.getStatus())) {
                            dp.setGoingid(res.getGoingid());
                            dp.setState(3);
                            //update plan state in DB.
                            DaoPlan.update(TimeBoxApplication.getInstance(), dp);

                        } else {
                            // 提交失败
                            rc = res.getMsg();
                            stateCode = Integer.parseInt(res.getStatus());
                        }

                    } else {
                        // With no response, the manager's own state code is passed on together
                        // with this text.
                        rc = "submitgoing is null";
                    }

                    if (listener != null) {
                        listener.onFinishSendGoing(stateCode, rc);
                    }
                }

            }).start();
        }
    }

    interface GoingManagerListener {
        void onFinishUpdateGetPlanDetail(DataPlanDetail dataPlanDetail);

        void onFinishSendGoing(int state, Object... data);
    }

    /**
     * This binds rows straight from a database cursor into the same item layout. The unread badge
     * comes from the stored new-message count instead of the chat helper.
     */
    private class ProjectCursorAdapter extends CursorAdapter {

        public ProjectCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            DataPlan dp = DaoPlan.queryOne(c);

            TextView tv = (TextView) v.findViewById(R.id.plan_name);
            tv.setText(dp.getName());

            TextView tv1 = (TextView) v.findViewById(R.id.travel_day);
            tv1.setText(getString(R.string.plan_item_travel_day, dp.getDay()));

            TextView tv2 = (TextView) v.findViewById(R.id.plan_author);
            tv2.setText(dp.getAuthor());

            TextView tv3 = (TextView) v.findViewById(R.id.depart_time);
            tv3.setText(dp.getDepart_time().replace("-", "."));

            TextView tv4 = (TextView) v.findViewById(R.id.plan_state);
            // The resource name is built from the state: state 3 looks up the string named
            // plan_state3.
            int id = getResources().getIdentifier(
                    "plan_state" + dp.getState(), "string",
                    getActivity().getPackageName());
            tv4.setText(id);
            ImageView iv = (ImageView) v.findViewById(R.id.plan_pic);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage(dp.getPlanpic(), iv);

            TextView tv5 = (TextView) v.findViewById(R.id.action_chat_count);
            // An empty new-message value counts as 0 and hides the badge.
            int mc = TextUtils.isEmpty(dp.getNewmessage())?0:Integer.parseInt(dp.getNewmessage());
            if (mc > 0) {
                tv5.setVisibility(View.VISIBLE);
                tv5.setText(dp.getNewmessage());
            }
            else {
                tv5.setVisibility(View.INVISIBLE);
            }
            ((TextView) v.findViewById(R.id.action_group_count)).setVisibility(View.INVISIBLE);
            if ("0".equals(dp.getType())) {
                v.findViewById(R.id.action_goto_depart).setVisibility(
                        View.VISIBLE);
            } else {
                v.findViewById(R.id.action_goto_depart).setVisibility(
                        View.GONE);
            }
            switch (dp.getState()) {
                case 3:
                    v.findViewById(R.id.action_goto_depart)
                            .setBackgroundColor(
                                    getResources().getColor(R.color.color_706b63));
                    ((TextView) v.findViewById(R.id.action_go_text))
                            .setText(R.string.action_going);
                    v.findViewById(R.id.action_go_icon).setVisibility(
                            View.GONE);
                    break;
                default:
                    v.findViewById(R.id.action_goto_depart)
                            .setBackgroundColor(
                                    getResources().getColor(R.color.color_e5ff9021));

                    ((TextView) v.findViewById(R.id.action_go_text))
                            .setText(R.string.action_go);
                    v.findViewById(R.id.action_go_icon).setVisibility(View.VISIBLE);
                    break;
            }

            v.findViewById(R.id.action_summary).setOnClickListener(mOnClickListener);
            v.findViewById(R.id.action_group).setOnClickListener(mOnClickListener);
            v.findViewById(R.id.action_chat).setOnClickListener(mOnClickListener);
            v.findViewById(R.id.action_goto_depart).setOnClickListener(mOnClickListener);

            v.findViewById(R.id.action_summary).setTag(dp);
            v.findViewById(R.id.action_group).setTag(dp);
            v.findViewById(R.id.action_chat).setTag(dp);
            v.findViewById(R.id.action_goto_depart).setTag(dp);
            v.setTag(dp);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup vg) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.view_project_item, null, false);
            return v;
        }

    }
}
