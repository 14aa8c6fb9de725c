/*
 * Shows one plan's header and members and lets the user change their participation choice.
 * onCreate reads the plan and whether changes are allowed from the arguments, and onCreateView
 * fills the title, info line and background. onActivityCreated adds a PlanMembersListFragment,
 * which calls onMemberGetSuccess with the admin and the user's own entry; only then is the choice
 * slider set up. Moving the slider updates the list and can enable save, and save submits the
 * choice through SubmitChoiceManager.
 */
package com.acme.timebox.plan;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.protocol.data.DataMember;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.GetPlanBaseManager;
import com.acme.timebox.protocol.manager.SubmitChoiceManager;
import com.acme.timebox.protocol.request.GetPlanBaseRequest;
import com.acme.timebox.protocol.request.GetPlanBaseResponse;
import com.acme.timebox.protocol.request.SubmitChoiceRequest;
import com.acme.timebox.protocol.request.SubmitChoiceResponse;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.SlideSelectView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class PlanMembersFragment extends Fragment implements View.OnClickListener, PlanMembersListFragment.OnMemberGetSuccessListener{

    /**
     * Labels are in the order of group codes 1 to 4; status1 drops the first label, so its index 0
     * is group 2.
     */
    private String[] status = {"未决定", "不参加", "围观", "参加"};
    private String[] status1 = {"不参加", "围观", "参加"};
    /**
     * Indexed by plan state minus one, for states 1 to 4.
     */
    private String[] plan_status = { "计划中", "招募中", "旅行中", "整理中" };
    private String title;
    private SlideSelectView seekBar;
    private Button save;
    private PlanMembersListFragment fragment;
    private String curChoise;
    private DataMember myInfo;
    private String mPlanId;
    private ImageView admin_icon;
    private DataPlan plan;

    /**是否允许修改参加状态*/
    private boolean mAllowChangeState=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, plan stays null and changes stay allowed, but onCreateView then needs
        // plan, so a "plan" argument is required.
        if (getArguments()!=null) {
            plan = (DataPlan) getArguments().getSerializable("plan");
            mPlanId = plan.getPlanid();
            title = plan.getName();
            // A plan with a goingid never allows changing the choice; otherwise a missing
            // "allowChange" argument reads as false.
            if (!TextUtils.isEmpty(plan.getGoingid())) {
                mAllowChangeState=false;
            }else {
                mAllowChangeState=getArguments().getBoolean("allowChange");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_member_for_normal, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.plan_member_title, this.title));

        view.findViewById(R.id.back).setOnClickListener(this);

        seekBar = (SlideSelectView) view.findViewById(R.id.seekBar);
        // Kept hidden until onMemberGetSuccess knows the user's group and picks the matching label
        // set.
        seekBar.setVisibility(View.GONE);

        ImageView plan_bg = (ImageView) view.findViewById(R.id.plan_bg);
        admin_icon = (ImageView) view.findViewById(R.id.user_icon);

        TextView plan_title = (TextView) view.findViewById(R.id.plan_title);
        plan_title.setText(plan.getName());

        TextView plan_info = (TextView) view.findViewById(R.id.plan_info);
        // When the plan has no author, the info line and background come from a GetPlanBase
        // request by plan id; otherwise they come from the plan itself.
        if (plan.getAuthor() == null) {
            GetPlanBaseManager manager = new GetPlanBaseManager();
            GetPlanBaseRequest request = manager.getRequest();
            request.setPlanId(plan.getPlanid());
            manager.setListener(new GetPlanBaseManager.OnGetPlanBaseManagerListener() {
                @Override
                public void onUpdate(int stateCode, Object... data) {
                    if (200 == stateCode) {
                        GetPlanBaseResponse res = (GetPlanBaseResponse) data[0];
                        if (res.getStatus().equals("0")) {
                            res.getPic_url();
                            StringBuilder sb = new StringBuilder();
                            int status = Integer.parseInt(res.getState());
                            // States outside 1 to 4 fall back to 1, so the index below is always
                            // state minus one; for example, state 7 shows the first label.
                            if (status<1 || status>4) status=1;
                            sb.append(res.getAuthor()).append("/").append(res.getDay()+"天").append("/")
                                    .append(res.getDepart_time()).append("/").append(plan_status[status>0 ? status-1 : 0]);
                            plan_info.setText(sb.toString());
                            ImageLoader.getInstance().displayImage(res.getPic_url(), plan_bg);
                        } else {
                            ToastUtil.show(getActivity(), res.getMsg());
                        }
                    }
                }
            });
            manager.start();
        } else {
            StringBuilder sb = new StringBuilder();
            // Nothing clamps the state here, so getState must be 1 to 4 or the array index is out
            // of range.
            sb.append(plan.getAuthor()).append("/").append(plan.getDay() + "天").append("/")
                    .append(plan.getDepart_time()).append("/").append(plan_status[plan.getState()-1] );
            plan_info.setText(sb.toString());

            // A non-empty local picture path is shown as a file URI if the file exists, and the
            // network planpic is shown if it does not. With no local path, planpic is shown only
            // when it is non-empty.
            if (!TextUtils.isEmpty(plan.getLocalplanpic())) {
                // 有本地图片，显示本地图片
                String iconUrl;
                File localImg = new File(plan.getLocalplanpic());
                if (localImg != null && !localImg.exists()) {
                    // 本地图片不存在，显示网络
                    iconUrl = plan.getPlanpic();
                } else {
                    iconUrl = Uri.fromFile(localImg).toString();
                }
                ImageLoader.getInstance().displayImage(iconUrl, plan_bg);
            } else {
                if (!TextUtils.isEmpty(plan.getPlanpic())) {
                    ImageLoader.getInstance().displayImage(plan.getPlanpic(), plan_bg);
                }
            }
        }

        save = (Button) view.findViewById(R.id.save);

        // When changes are not allowed, save is hidden here and the slider is never shown, since
        // onMemberGetSuccess reveals it only in the allowed case.
        if (mAllowChangeState) {
            save.setOnClickListener(this);
            save.setEnabled(false);
            // The slider index becomes a group code by adding 1 on the four-label bar and 2 on the
            // three-label bar: index 0 of four gives 1, and index 2 of three gives 4. The list
            // fragment is updated at once, and save is enabled only when myInfo is known and the
            // group differs from it.
            seekBar.setOnSelectListener(new SlideSelectView.onSelectListener() {
                @Override
                public void onSelect(int index) {
                    //参加状态：1：未决定，2：不参加，3：围观，4：参加
                    int group = index + (seekBar.getCount() > 3 ? 1 : 2);
                    curChoise = Integer.toString(group);
                    fragment.setMyInfoGroup(group);
                    if (myInfo != null) {
                        save.setEnabled(group == myInfo.getGroup() ? false : true);
                    }
                }
            });
        }else {
            save.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh start the list fragment is created and added; after a restore the existing
        // child is found in the container instead. The listener is set again in both cases.
        if (savedInstanceState == null) {
            fragment = PlanMembersListFragment.create(mPlanId,false);
            fragment.setOnMemberGetSuccessListener(this);
            getChildFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = (PlanMembersListFragment) getChildFragmentManager().findFragmentById(R.id.container);
            fragment.setOnMemberGetSuccessListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.save:
                save();
                break;
        }
    }
    /**
     * save only becomes enabled after onSelect has set curChoise, so curChoise is always set when
     * this runs.
     */
    private void save() {
        final ProgressDialog dialog = UIHelper.waitDialogShow(getActivity(), "", "正在保存", null);
        SubmitChoiceManager manager = SubmitChoiceManager.getInstance();
        SubmitChoiceRequest request = new SubmitChoiceRequest();
        manager.setRequest(request);
        request.setPlanId(mPlanId);
        request.setChoise(curChoise);
        request.setMobile(UserInfo.getUserPhone(getActivity()));
        manager.setListener(new SubmitChoiceManager.OnSubmitChoiceManagerListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {
                // The dialog closes on every result. Only state 200 with status "0" counts as
                // saved, and any other status shows the server's message.
                dialog.cancel();
                SubmitChoiceResponse res = (SubmitChoiceResponse) data[0];
                if (stateCode == 200) {
                    if (res.getStatus().equals("0")) {
                        ToastUtil.show(getActivity(), "保存成功");
                        // Recording the saved group means later slider moves are compared against
                        // the newly saved choice.
                        myInfo.setGroup(Integer.parseInt(curChoise));
                        save.setEnabled(false);
                        // No RESULT_OK: PlanListFragment takes RESULT_OK with the plan from this
                        // screen as "delete the plan", which would drop the member just saved.
                        getActivity().finish();

                        // 发送更新群成员
                        MucService.sendUpdateMemberBroadcast(TimeBoxApplication.getInstance(), plan.getChat_id());
                    } else {
                        ToastUtil.show(getActivity(), res.getMsg());
                    }
                }
            }
        });
        manager.start();
    }

    @Override
    public void onMemberGetSuccess(DataMember admin, DataMember myInfo, List<DataMember> alldata) {
        if (admin != null) {
            admin_icon.setTag(admin.getHeadimg());
            ImageLoader.getInstance().displayImage(admin.getHeadimg(), admin_icon, RoundImageLoaderListener.getInstance());
        }

        this.myInfo = myInfo;
        if (mAllowChangeState) {
            // A user already in group 2 to 4 gets the three-label bar at position group minus 2,
            // so group 3 sits at index 1. An undecided user, or one with no member entry, gets all
            // four labels at position 0.
            if (myInfo != null) {
                if (myInfo.getGroup() != 1) {
                    seekBar.setString(status1);
                    seekBar.setPosition(myInfo.getGroup()-2);
                    seekBar.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setString(status);
                    seekBar.setPosition(0);
                    seekBar.setVisibility(View.VISIBLE);
                }
            } else {
                seekBar.setString(status);
                seekBar.setPosition(0);
                seekBar.setVisibility(View.VISIBLE);
            }
            save.setVisibility(View.VISIBLE);
        }
    }


}
