/*
 * Shows one travel plan's details and lets the user edit a plan-wide note and two notes per day.
 * The header is filled at once from the "plan" intent extra, and then PlanManager is asked for the
 * plan detail. Its callback, posted through mHandler, loads the plan notes and days from the local
 * DAOs and inflates one row per day with addDay. Clicking a note area stores that view in
 * mSelectedView and opens NotePadActivity; onActivityResult writes the result into the matching
 * DataNote and calls saveNote, and onFinishSaveNote refreshes the area that mSelectedView still
 * points to. Each day row carries its DataDay as its tag, and each clickable child of a row
 * carries the row as its tag.
 */
package com.acme.timebox.plan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.acme.timebox.PlaceAddActivity;
import com.acme.timebox.PlanAddActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.db.DaoDay;
import com.acme.timebox.db.DaoNote;
import com.acme.timebox.db.DaoNoteFile;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataNote;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.data.DataSchedule;
import com.acme.timebox.protocol.manager.SubmitCityManager;
import com.acme.timebox.protocol.request.SubmitCityRequest;
import com.acme.timebox.protocol.request.SubmitCityResponse;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment is its own click listener, so one onClick serves the header note areas and every
 * day row's controls, dispatching on the view id.
 */
public class PlanDetailCustomFragment extends Fragment implements View.OnClickListener {
    /**
     * Cleared in onActivityCreated for plans whose type is not "0". When false, the plan-note
     * areas and the day preview areas get no click listener, while the day private areas and the
     * expand toggle stay clickable.
     */
    private boolean mEnableEdit = true;

    private OnFragmentInteractionListener mListener;
    /**
     * Result code for the note pad; onActivityResult uses mSelectedView's id to pick which note
     * the result belongs to.
     */
    private final static int REQ_NOTE_PAD = 123;
    /**
     * Result code whose result goes to getPlace, which reads the DataDay from the tag of
     * mSelectedView's tag.
     */
    private final static int REQ_PLACE = 456;

    private PlanManager mPlanManager;

    /**
     * Taken from the "plan" extra. It supplies the header fields, the day count that bounds the
     * row loop, the depart time split on "-" for each row's date, and the planid used for note
     * directories.
     */
    private DataPlan mDataPlan;
    /**
     * Null until onFinishUpdateGetPlanDetail runs. Its notes list holds the plan-wide note at
     * index 0, which getPlanPandect, gotoNotePadActivity and onFinishSaveNote all read.
     */
    private DataPlanDetail mDataPlanDetail;

    /**
     * The note area clicked last. It must still point at the edited area when both the activity
     * result and the later save callback arrive, because both resolve the target row through its
     * tag.
     */
    private View mSelectedView;
    /**
     * Day rows are appended here by addDay in day order.
     */
    private LinearLayout mDayBody;
    private OnGetShareUrlListener getShareUrlListener;
    /**
     * The previewurl from the latest onResult.
     */
    private String shareUrl;

    public PlanDetailCustomFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plan_detail_custom, container, false);
        // Cached so that addDay can inflate rows into it and append them.
        mDayBody = (LinearLayout) view.findViewById(R.id.day_body);
        return view;
    }

    /**
     * The getActivity check skips the call once the fragment is detached. wait_view covers the
     * screen while the plan detail loads.
     */
    private final void showWait() {
        if (null != getActivity()) {
            getView().findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
        }
    }

    private final void hideWait() {
        if (null != getActivity()) {
            getView().findViewById(R.id.wait_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The wait view stays up until the detail callback's runnable calls hideWait.
        showWait();

        // Any failure here is only printed. The wait view then stays visible, since only the
        // detail callback hides it.
        try {
            mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");

            // only plans of type "0" can be edited
            if (!"0".equals(mDataPlan.getType())) {
                mEnableEdit = false;
            }

            // The plan-note body starts hidden; the detail callback later decides whether the body
            // or the action view shows.
            if (mEnableEdit) {
                getView().findViewById(R.id.action_plan_pandect).setOnClickListener(this);
                getView().findViewById(R.id.body_plan_pandect).setOnClickListener(this);
                getView().findViewById(R.id.body_plan_pandect).setVisibility(View.GONE);
            }

            // The header is filled from intent data before the request, so it appears without
            // waiting for the network.
            init();

            // The listener is registered before getPlanDetail so the request's callbacks reach
            // this fragment. onDestroy hands the same fragment back to destory.
            mPlanManager = PlanManager.getInstance(this);
            mPlanManager.addListener(mPlanManagerListener);

            mPlanManager.getPlanDetail(mDataPlan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // mPlanManager stays null if onActivityCreated threw before assigning it.
        if (null != mPlanManager) {
            mPlanManager.destory(this);
        }
        super.onDestroy();
    }

    /**
     * Fills the header from mDataPlan alone. The cover uses the local file if one is set, else the
     * remote URL, else the ic_demo background. Its tag always holds the remote URL.
     */
    private void init() {
        TextView tv = (TextView) getView().findViewById(R.id.plan_detail_plan_name);
        tv.setText(mDataPlan.getName());

        TextView tv1 = (TextView) getView().findViewById(R.id.plan_detail_travel_day);
        tv1.setText(getString(R.string.plan_item_travel_day, mDataPlan.getDay()));

        TextView tv2 = (TextView) getView().findViewById(R.id.plan_detail_depart_place_name);
        tv2.setText(mDataPlan.getDepart_place());

        ImageView iv = (ImageView) getView().findViewById(R.id.front_cover);
        AbLogUtil.e(getActivity(),"devlog planPic=" + mDataPlan.getPlanpic());
        AbLogUtil.e(getActivity(),"devlog tempPic=" + mDataPlan.getLocalplanpic());
        iv.setTag(mDataPlan.getPlanpic());
        if (!AbStrUtil.isEmpty(mDataPlan.getLocalplanpic())) {
            ImageLoader.getInstance().displayImage(AbStrUtil.getImageLoaderLocalUrl(mDataPlan.getLocalplanpic()), iv);
        } else if (!AbStrUtil.isEmpty(mDataPlan.getPlanpic())) {
            ImageLoader.getInstance().displayImage(mDataPlan.getPlanpic(), iv);
        } else {
            iv.setBackgroundResource(R.drawable.ic_demo);
        }

        TextView tv3 = (TextView) getView().findViewById(R.id.plan_detail_dest_place_name);
        tv3.setText(mDataPlan.getDes_place());

        TextView tv4 = (TextView) getView().findViewById(R.id.plan_detail_depart_time);
        // Each "-" becomes ".", so a yyyy-mm-dd value shows as yyyy.mm.dd.
        tv4.setText(mDataPlan.getDepart_time().replace("-", "."));

        TextView tv5 = (TextView) getView().findViewById(R.id.plan_detail_user_name);
        // The name shown is the signed-in user's nickname, not a field of the plan. The icon below
        // is later replaced with the author heading by the detail callback.
        tv5.setText(UserInfo.getNickName(TimeBoxApplication.getInstance()));

        ImageView iv0 = (ImageView) getView().findViewById(R.id.plan_detail_user_icon);
        iv0.setTag(mDataPlan.getHeadimg());
        ImageLoader.getInstance().displayImage(mDataPlan.getHeadimg(), iv0, new RoundImageLoaderListener());
    }

    /**
     * Builds the row for 0-based day index id and appends it to mDayBody. It also changes dd: it
     * sets the day order and pads dd's notes to two slots when the DAO returned fewer than two.
     * Index 0 holds note_type 0, the preview area, and index 1 holds note_type 1, the private
     * area. Later code reads those slots by position.
     */
    private View addDay(int id, DataDay dd) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        //子item
        View view = inflater.inflate(R.layout.view_plan_detail_day, mDayBody, false);

        if (mEnableEdit) {
            view.findViewById(R.id.action_today_preview).setOnClickListener(this);
            view.findViewById(R.id.body_today_preview).setOnClickListener(this);
        }
        view.findViewById(R.id.body_today_private).setOnClickListener(this);
        view.findViewById(R.id.action_today_private).setOnClickListener(this);
        view.findViewById(R.id.action_day).setOnClickListener(this);

        // The day's date is the depart date plus id days. Calendar's lenient set rolls overflow
        // into the next month: day-of-month 30 plus id 3 in a 30-day month becomes day 3 of the
        // following month. The month is 0-based, hence the -1.
        String[] lines = mDataPlan.getDepart_time().split("-");
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(lines[0]), Integer.parseInt(lines[1]) - 1, Integer.parseInt(lines[2]) + id);

        TextView tv = (TextView) view.findViewById(R.id.day_num);
        tv.setText(getString(R.string.day_num, id + 1));

        TextView tv1 = (TextView) view.findViewById(R.id.day_num_id);
        tv1.setText(String.valueOf(id + 1));

        TextView tv2 = (TextView) view.findViewById(R.id.day_value);
        // The weekday label is looked up by name: DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday, so a Monday reads the string named "wednesday2".
        int wednesdayid = getResources().getIdentifier("wednesday" + c.get(Calendar.DAY_OF_WEEK), "string", getActivity().getPackageName());
        // Month gets +1 to print 1-based. Month and day are not zero-padded.
        tv2.setText(String.format("%s.%s.%s(%s)", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), getString(wednesdayid)));

        // Both bodies start hidden; the loop below shows one when its note has text or files.
        view.findViewById(R.id.body_today_preview).setVisibility(View.GONE);
        view.findViewById(R.id.body_today_private).setVisibility(View.GONE);

        // The stored day order is overwritten with the row position.
        dd.setDay_order(id);

        String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
        //当日笔记
        ArrayList<DataNote> dn_list = DaoNote.queryAny(TimeBoxApplication.getInstance(), dd.getUid_day_id());

        if (null == dn_list) {
            dn_list = new ArrayList<>();
        }

        // With no stored notes, two placeholders are made with an empty note_id and version "0",
        // owned by the day (owner_type 1) under the key "<userId>_<dayId>". Both areas show their
        // action view.
        if (0 == dn_list.size()) {
            DataNote dn = new DataNote();
            dn.setNote_id("");
            dn.setNote_version("0");
            dn.setOwner_id(dd.getDay_id());
            dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
            dn.setOwner_type(1);
            dn.setNote_type(0);
            dn_list.add(dn);

            view.findViewById(R.id.body_today_preview).setVisibility(View.GONE);
            view.findViewById(R.id.action_today_preview).setVisibility(View.VISIBLE);

            DataNote dn1 = new DataNote();
            dn1.setNote_id("");
            dn1.setNote_version("0");
            dn1.setOwner_id(dd.getDay_id());
            dn1.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
            dn1.setOwner_type(1);
            dn1.setNote_type(1);
            dn_list.add(dn1);

            view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
            view.findViewById(R.id.action_today_private).setVisibility(View.VISIBLE);
        } else if (1 == dn_list.size()) {
            DataNote dn0 = dn_list.get(0);

            if (0 == dn0.getNote_type()) {
                DataNote dn = new DataNote();
                dn.setNote_id("");
                dn.setNote_version("0");
                dn.setOwner_id(dd.getDay_id());
                dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
                dn.setOwner_type(1);
                dn.setNote_type(1);
                dn_list.add(dn);

                view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
                view.findViewById(R.id.action_today_private).setVisibility(View.VISIBLE);
            } else {
                DataNote dn = new DataNote();
                dn.setNote_id("");
                dn.setNote_version("0");
                dn.setOwner_id(dd.getDay_id());
                dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
                dn.setOwner_type(1);
                dn.setNote_type(0);
                dn_list.add(0, dn);

                view.findViewById(R.id.body_today_preview).setVisibility(View.GONE);
                view.findViewById(R.id.action_today_preview).setVisibility(View.VISIBLE);
            }
        }

        dd.setNotes(dn_list);

        // Each note fills the preview widgets when its note_type is 0 and the private widgets
        // otherwise. The body shows when the short text is non-empty. The file check runs after
        // the text check, so a files_count that is neither empty nor "0" shows the body even when
        // there is no text.
        for (int j = 0; j < dn_list.size(); j++) {
            DataNote dn = dn_list.get(j);

            if (dn.getNote_type() == 0) {
                TextView tv3 = (TextView) view.findViewById(R.id.tody_preview_text);

                if (!TextUtils.isEmpty(dn.getNote_shorttext())) {
                    tv3.setVisibility(View.VISIBLE);
                    // The short text is rendered as HTML.
                    tv3.setText(Html.fromHtml(dn.getNote_shorttext()));
                    view.findViewById(R.id.body_today_preview).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_today_preview).setVisibility(View.GONE);
                } else {
                    tv3.setVisibility(View.GONE);
                    view.findViewById(R.id.body_today_preview).setVisibility(View.GONE);
                    view.findViewById(R.id.action_today_preview).setVisibility(View.VISIBLE);
                }

                ImageView iv = (ImageView) view.findViewById(R.id.tody_preview_icon);

                if (TextUtils.isEmpty(dn.getFiles_count()) || "0".equals(dn.getFiles_count())) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.body_today_preview).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_today_preview).setVisibility(View.GONE);
                }
            } else {
                TextView tv3 = (TextView) view.findViewById(R.id.today_private_text);

                if (!TextUtils.isEmpty(dn.getNote_shorttext())) {
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText(Html.fromHtml(dn.getNote_shorttext()));
                    view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_today_private).setVisibility(View.GONE);
                } else {
                    tv3.setVisibility(View.GONE);
                    view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
                    view.findViewById(R.id.action_today_private).setVisibility(View.VISIBLE);
                }

                ImageView iv = (ImageView) view.findViewById(R.id.today_private_icon);

                if (TextUtils.isEmpty(dn.getFiles_count()) || "0".equals(dn.getFiles_count())) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_today_private).setVisibility(View.GONE);
                }
            }
        }

        //点击事件的tag
        view.findViewById(R.id.action_today_preview).setTag(view);
        view.findViewById(R.id.action_today_private).setTag(view);
        view.findViewById(R.id.body_today_preview).setTag(view);
        view.findViewById(R.id.body_today_private).setTag(view);
        view.findViewById(R.id.action_day).setTag(view);

        // The row's own tag is the DataDay, the object the note handlers and getPlace modify.
        view.setTag(dd);
        mDayBody.addView(view);
        return view;
    }


    /**
     * Appends an empty DataSchedule to the row's day, creating the schedule list if it is null.
     * The new s_order is the list size before adding, so with 2 existing entries the new one gets
     * order 2.
     */
    private void addNote(View parentView, int id) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //子item
        ImageView view = (ImageView) inflater.inflate(R.layout.view_plan_detail_day_sub, null, false).findViewById(R.id.note_icon);
        DataDay dd = (DataDay) parentView.getTag();
        ArrayList<DataSchedule> ds_list = dd.getSchedule();

        if (null == ds_list) {
            ds_list = new ArrayList<>();
            dd.setSchedule(ds_list);
        }

        DataSchedule ds = new DataSchedule();
        ds.setS_id("");
        ds.setDay_id(dd.getDay_id());
        ds.setS_order(dd.getSchedule().size());
        dd.getSchedule().add(ds);
    }

    /**
     * Forwards to mListener only when it is non-null; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so a cancelled note pad leaves every note unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if (REQ_NOTE_PAD == requestCode) {
                try {
                    // The clicked area decides the slot: plan note, day private note (index 1) or
                    // day preview note (index 0). The argument passed is the row stored in the
                    // clicked view's tag.
                    switch (mSelectedView.getId()) {
                        case R.id.body_plan_pandect:
                        case R.id.action_plan_pandect:
                            getPlanPandect((View) mSelectedView.getTag(), data);
                            break;
                        case R.id.body_today_private:
                        case R.id.action_today_private:
                            getTodayPrivate((View) mSelectedView.getTag(), data);
                            break;
                        case R.id.body_today_preview:
                        case R.id.action_today_preview:
                            getTodayPreview((View) mSelectedView.getTag(), data);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (REQ_PLACE == requestCode) {
                // Unlike the note branch, this call is not wrapped in a try.
                getPlace((View) mSelectedView.getTag(), data);
            }
        }
    }

    /**
     * Copies the picked city's coordinates, id and name onto the row's DataDay, then submits them
     * with the "type" extra, which defaults to 1.
     */
    private void getPlace(View view, Intent data) {
        DataCity dc = (DataCity) data.getSerializableExtra("datacity");

        DataDay dd = (DataDay) view.getTag();
        dd.setGdgps_x(dc.getGdgps_x());
        dd.setGdgps_y(dc.getGdgps_y());
        dd.setStopping_id(dc.getCityid());
        dd.setStopping_name(dc.getCityname());

        int type = data.getIntExtra("type", 1);
        submitStopPlace(type, dc, dd);
    }

    /**
     * Reuses the shared SubmitCityManager request and replaces its single listener before start,
     * so only the latest call's listener hears the result. Status 200 stores the response's day
     * version on dd and writes dd with DaoDay.update; other codes change nothing.
     */
    private void submitStopPlace(int type, DataCity dc, DataDay dd) {

        SubmitCityRequest req = SubmitCityManager.getInstance().getRequest();
        req.setDataCity(dc);
        req.setSearchText("");
        req.setType(type);
        req.setDay_id(dd.getDay_id());

        SubmitCityManager.getInstance().setListener(new SubmitCityManager.OnSubmitCityManagerListener() {

            @Override
            public void onUpdate(int stateCode, Object... data) {
                if (200 == stateCode) {
                    // data[0] is the response and data[1] the request.
                    SubmitCityResponse res = (SubmitCityResponse) data[0];
                    SubmitCityRequest request = (SubmitCityRequest) data[1];

                    dd.setVersion(res.getDay_version());

                    DaoDay.update(TimeBoxApplication.getInstance(), dd);
                }
            }
        });

        SubmitCityManager.getInstance().start();
    }

    /**
     * Updates the day's preview note (slot 0). Null or empty content counts as "", and nothing is
     * saved when the text equals the stored note_info. Otherwise it scans path + "/img": the files
     * list gets only images whose names are not yet recorded for the note, while files_count
     * counts every image. With 3 images and 1 recorded, the list has 2 entries and the count is
     * "3". A missing or empty directory sets the count to "0" and leaves the files list as it was.
     */
    private void getTodayPreview(View view, Intent data) {
        try {
            String note_info = data.getStringExtra("content");
            if (TextUtils.isEmpty(note_info)) {
                note_info = "";
            }

            String path = data.getStringExtra("path");

            DataDay dd = (DataDay) view.getTag();
            DataNote dn = dd.getNotes().get(0);

            if (!note_info.equals(dn.getNote_info())) {

                dn.setNote_info(note_info);
                dn.setLocal_path(path);

                File dir = new File(path + "/img");
                File[] fs = dir.listFiles();

                if (null != fs && fs.length > 0) {
                    ArrayList<DataFile> fl = new ArrayList<>();
                    for (int i = 0; i < fs.length; i++) {
                        File file = fs[i];
                        if (!existFile(dn, file)) {
                            DataFile df = new DataFile();
                            df.setFileid("");
                            df.setFile(file);
                            df.setFilename(file.getName());
                            df.setFilesize(file.length());
                            fl.add(df);
                        }
                    }
                    dn.setFiles_count(String.valueOf(fs.length));
                    dn.setFiles(fl);
                } else {
                    dn.setFiles_count("0");
                }
                // The save result arrives in onFinishSaveNote, which refreshes the screen.
                mPlanManager.saveNote(dn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on file name only and queries the DAO once per file checked. A null list counts as
     * no match.
     */
    private boolean existFile(DataNote dn, File file) {
        boolean rc = false;
        ArrayList<DataFile> list = DaoNoteFile.queryAny(TimeBoxApplication.getInstance(), dn.getNote_id());

        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                DataFile df = list.get(i);
                if (df.getFilename().equals(file.getName())) {
                    rc = true;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Same flow as getTodayPreview, applied to the day's private note in slot 1.
     */
    private void getTodayPrivate(View view, Intent data) {
        try {
            String note_info = data.getStringExtra("content");
            if (TextUtils.isEmpty(note_info)) {
                note_info = "";
            }

            String path = data.getStringExtra("path");
            DataDay dd = (DataDay) view.getTag();
            DataNote dn = dd.getNotes().get(1);

            if (!note_info.equals(dn.getNote_info())) {

                dn.setNote_info(note_info);
                dn.setLocal_path(path);

                File dir = new File(path + "/img");
                File[] fs = dir.listFiles();

                if (null != fs && fs.length > 0) {
                    ArrayList<DataFile> fl = new ArrayList<>();
                    for (int i = 0; i < fs.length; i++) {
                        File file = fs[i];
                        if (!existFile(dn, file)) {
                            DataFile df = new DataFile();
                            df.setFileid("");
                            df.setFile(file);
                            df.setFilename(file.getName());
                            df.setFilesize(file.length());
                            fl.add(df);
                        }
                    }
                    dn.setFiles_count(String.valueOf(fs.length));
                    dn.setFiles(fl);
                } else {
                    dn.setFiles_count("0");
                }
                mPlanManager.saveNote(dn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as getTodayPreview, applied to the plan-wide note in mDataPlanDetail. The view
     * argument is not read.
     */
    private void getPlanPandect(View view, Intent data) {
        try {
            String note_info = data.getStringExtra("content");
            if (TextUtils.isEmpty(note_info)) {
                note_info = "";
            }


            String path = data.getStringExtra("path");

            DataNote dn = mDataPlanDetail.getNotes().get(0);

            if (!note_info.equals(dn.getNote_info())) {
                dn.setNote_info(note_info);
                dn.setLocal_path(path);

                File dir = new File(path + "/img");
                File[] fs = dir.listFiles();

                if (null != fs && fs.length > 0) {
                    ArrayList<DataFile> fl = new ArrayList<>();
                    for (int i = 0; i < fs.length; i++) {
                        File file = fs[i];
                        if (!existFile(dn, file)) {
                            DataFile df = new DataFile();
                            df.setFileid("");
                            df.setFile(file);
                            df.setFilename(file.getName());
                            df.setFilesize(file.length());
                            fl.add(df);
                        }
                    }
                    dn.setFiles_count(String.valueOf(fs.length));
                    dn.setFiles(fl);
                } else {
                    dn.setFiles_count("0");
                }
                mPlanManager.saveNote(dn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Chooses the directory the note pad works in. A note keeps its stored local_path. Otherwise a
     * new note directory is made inside a new plan directory and stored back on the note, so
     * reopening the same note reuses it. If the switch throws, for example before mDataPlanDetail
     * exists, the exception is printed and path keeps the last value assigned. The day cases
     * require mSelectedView to be set first, which onClick does.
     */
    private void gotoNotePadActivity(int rid) {
        String path = PlanPicManager.getInstance().createPlanDir(mDataPlan.getPlanid());

        try {
            switch (rid) {
                case R.id.body_plan_pandect:
                case R.id.action_plan_pandect:
                    String lp = mDataPlanDetail.getNotes().get(0).getLocal_path();
                    if (!TextUtils.isEmpty(lp)) {
                        path = lp;
                    } else {
                        path = PlanPicManager.getInstance().newPlanDir(mDataPlan.getPlanid());
                        path = PlanPicManager.getInstance().newNoteDir(path);
                    }
                    mDataPlanDetail.getNotes().get(0).setLocal_path(path);
                    break;
                case R.id.body_today_private:
                case R.id.action_today_private:
                    View view = (View) mSelectedView.getTag();
                    DataDay dd = (DataDay) view.getTag();
                    DataNote dn = dd.getNotes().get(1);

                    lp = dn.getLocal_path();
                    if (!TextUtils.isEmpty(lp)) {
                        path = lp;
                    } else {
                        path = PlanPicManager.getInstance().newPlanDir(mDataPlan.getPlanid());
                        path = PlanPicManager.getInstance().newNoteDir(path);
                    }
                    dn.setLocal_path(path);
                    break;
                case R.id.body_today_preview:
                case R.id.action_today_preview:
                    view = (View) mSelectedView.getTag();
                    dd = (DataDay) view.getTag();
                    dn = dd.getNotes().get(0);

                    lp = dn.getLocal_path();
                    if (!TextUtils.isEmpty(lp)) {
                        path = lp;
                    } else {
                        path = PlanPicManager.getInstance().newPlanDir(mDataPlan.getPlanid());
                        path = PlanPicManager.getInstance().newNoteDir(path);
                    }
                    dn.setLocal_path(path);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The directory is created before the note pad receives its path.
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        Intent intent = new Intent(getActivity(), NotePadActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, REQ_NOTE_PAD);
    }

    /**
     * The result returns through REQ_PLACE to getPlace.
     */
    private void gotoPlaceAddActivity() {
        Intent intent = new Intent(getActivity(), PlaceAddActivity.class);
        startActivityForResult(intent, REQ_PLACE);
    }

    /**
     * The plan is passed on, and the hosting activity is finished right after the launch.
     */
    private void gotoPlanAddActivity() {
        Intent intent = new Intent(getActivity(), PlanAddActivity.class);
        intent.putExtra("plan", mDataPlan);
        startActivityForResult(intent, REQ_PLACE);
        getActivity().finish();
    }

    /**
     * For a note area, the clicked view is stored first, because gotoNotePadActivity and the later
     * callbacks read it. action_day toggles the row's body_content and swaps the tubiao background
     * between ic_shangla when hidden and ic_xiala when shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.body_plan_pandect:
            case R.id.action_plan_pandect:
            case R.id.body_today_private:
            case R.id.body_today_preview:
            case R.id.action_today_preview:
            case R.id.action_today_private:
                mSelectedView = v;
                gotoNotePadActivity(v.getId());
                break;
            case R.id.action_day:
                View view = (View) v.getTag();
                View vv = view.findViewById(R.id.body_content);

                if (vv.getVisibility() == View.VISIBLE) {
                    vv.setVisibility(View.GONE);
                    view.findViewById(R.id.tubiao).setBackground(getResources().getDrawable(R.drawable.ic_shangla));
                } else {
                    vv.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tubiao).setBackground(getResources().getDrawable(R.drawable.ic_xiala));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Callbacks that touch views post their work to mHandler. onResult calls getShareUrlListener
     * directly on whatever thread delivers it.
     */
    private PlanManager.PlanManagerListener mPlanManagerListener = new PlanManager.PlanManagerListener() {
        @Override
        public void onUpdateGetPlanBaseCount(int count) {

        }

        @Override
        public void onFinishUpdateGetPlanBaseList() {

        }

        @Override
        public void onResult(int stateCode, Object... data) {
            // data[1] is the plan detail holding the preview URL; data[0], when it is a String, is
            // shown as a toast.
            DataPlanDetail res = (DataPlanDetail) data[1];
            shareUrl = res.getPreviewurl();

            if(!TextUtils.isEmpty(shareUrl)&&getShareUrlListener != null) {
                getShareUrlListener.onGetShareUrl(shareUrl);
            }

            mHandler.post(new Runnable() {
                public void run() {
                    if (data[0] instanceof String) {
                        ToastUtil.show(TimeBoxApplication.getInstance(), (String) data[0]);
                    }
                }
            });
        }


        // Writes the returned note with DaoNote.update, then picks the area to refresh by
        // comparing note_id. A match with the plan note refreshes the header area. Otherwise the
        // note is compared with the selected row's private note and then its preview note, so the
        // right row is refreshed only while mSelectedView still points at the area that was
        // edited.
        @Override
        public void onFinishSaveNote(final DataNote dn) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        DaoNote.update(TimeBoxApplication.getInstance(), dn);

                        // An exception here, for example while mDataPlanDetail is still null, is
                        // caught below and only printed.
                        if (dn.getNote_id().equals(mDataPlanDetail.getNotes().get(0).getNote_id())) {

                            TextView tv = (TextView) getView().findViewById(R.id.plan_pandect_text);
                            String note_info = dn.getNote_shorttext();
                            if (!TextUtils.isEmpty(note_info)) {
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(Html.fromHtml(note_info));

                                getView().findViewById(R.id.body_plan_pandect).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.action_plan_pandect).setVisibility(View.GONE);
                            } else {
                                tv.setVisibility(View.GONE);
                                getView().findViewById(R.id.body_plan_pandect).setVisibility(View.GONE);
                                getView().findViewById(R.id.action_plan_pandect).setVisibility(View.VISIBLE);
                            }

                            ImageView iv = (ImageView) getView().findViewById(R.id.plan_pandect_icon);
                            if (!TextUtils.isEmpty(dn.getFiles_count()) && !"0".equals(dn.getFiles_count())) {
                                iv.setVisibility(View.VISIBLE);
                            } else {
                                iv.setVisibility(View.GONE);
                            }
                        } else {
                            DataDay dd = (DataDay) ((View) mSelectedView.getTag()).getTag();
                            DataNote dd_dn = dd.getNotes().get(1);
                            String note_info = dn.getNote_shorttext();
                            View view;
                            TextView tv;

                            if (dn.getNote_id().equals(dd_dn.getNote_id())) {
                                view = (View) mSelectedView.getTag();
                                tv = (TextView) view.findViewById(R.id.today_private_text);
                                if (!TextUtils.isEmpty(note_info)) {
                                    tv.setVisibility(View.VISIBLE);
                                    tv.setText(Html.fromHtml(note_info));
                                    view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.action_today_private).setVisibility(View.GONE);
                                } else {
                                    tv.setVisibility(View.GONE);
                                    view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
                                    view.findViewById(R.id.action_today_private).setVisibility(View.VISIBLE);
                                }

                                ImageView iv = (ImageView) view.findViewById(R.id.today_private_icon);
                                if (!TextUtils.isEmpty(dn.getFiles_count()) && !"0".equals(dn.getFiles_count())) {
                                    iv.setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.action_today_private).setVisibility(View.GONE);
                                } else {
                                    iv.setVisibility(View.GONE);
                                }
                            }

                            // The preview slot is checked independently, so a note whose id
                            // matches both slots refreshes both areas.
                            dd_dn = dd.getNotes().get(0);
                            if (dn.getNote_id().equals(dd_dn.getNote_id())) {
                                view = (View) mSelectedView.getTag();
                                tv = (TextView) view.findViewById(R.id.tody_preview_text);
                                if (!TextUtils.isEmpty(note_info)) {
                                    tv.setVisibility(View.VISIBLE);
                                    tv.setText(Html.fromHtml(note_info));
                                    view.findViewById(R.id.body_today_preview).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.action_today_preview).setVisibility(View.GONE);
                                } else {
                                    tv.setVisibility(View.GONE);
                                    view.findViewById(R.id.body_today_preview).setVisibility(View.GONE);
                                    view.findViewById(R.id.action_today_preview).setVisibility(View.VISIBLE);
                                }

                                ImageView iv = (ImageView) view.findViewById(R.id.tody_preview_icon);
                                // Every slot decides its icon from files_count, since the files
                                // list holds only the files not yet uploaded.
                                if ("0".equals(dn.getFiles_count())) {
                                    iv.setVisibility(View.GONE);
                                } else {
                                    view.findViewById(R.id.body_today_preview).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.action_today_preview).setVisibility(View.GONE);
                                    iv.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // On the main thread, refreshes the cover only when no local cover exists, keeping init's
        // precedence, and shows the author heading as the user icon. It then rebuilds
        // mDataPlanDetail from the DAOs: the plan note, or a plan-owned placeholder (owner_type 0)
        // when none is stored, and then the day rows.
        @Override
        public void onFinishUpdateGetPlanDetail(final DataPlan dp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageView iv1 = (ImageView) getView().findViewById(R.id.front_cover);
                        iv1.setTag(dp.getPlanpic());
                        if (AbStrUtil.isEmpty(mDataPlan.getLocalplanpic())) {
                            ImageLoader.getInstance().displayImage(dp.getPlanpic(), iv1);
                        }

                        ImageView iv0 = (ImageView) getView().findViewById(R.id.plan_detail_user_icon);
                        iv0.setTag(dp.getAuthor_heading());
                        ImageLoader.getInstance().displayImage(dp.getAuthor_heading(), iv0, new RoundImageLoaderListener());

                        mDataPlanDetail = new DataPlanDetail();

                        //行程笔记
                        UserInfo.getUserId(TimeBoxApplication.getInstance());
                        ArrayList<DataNote> dp_dnlist = DaoNote.queryAny(TimeBoxApplication.getInstance(), dp.getPlan_and_user_id());
                        if (null == dp_dnlist || 0 == dp_dnlist.size()) {
                            dp_dnlist = new ArrayList<>();

                            DataNote dn = new DataNote();
                            dn.setNote_id("");
                            dn.setNote_version("0");
                            dn.setOwner_id(dp.getPlanid());
                            dn.setUid_owner_id(dp.getPlan_and_user_id());
                            dn.setOwner_type(0);
                            dp_dnlist.add(dn);

                            getView().findViewById(R.id.body_plan_pandect).setVisibility(View.GONE);
                            getView().findViewById(R.id.action_plan_pandect).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.action_plan_pandect).setVisibility(View.GONE);
                            TextView tv = (TextView) getView().findViewById(R.id.plan_pandect_text);
                            DataNote dn = dp_dnlist.get(0);
                            if (!TextUtils.isEmpty(dn.getNote_shorttext())) {
                                tv.setText(Html.fromHtml(dn.getNote_shorttext()));
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.GONE);
                            }

                            ImageView iv = (ImageView) getView().findViewById(R.id.plan_pandect_icon);

                            if (TextUtils.isEmpty(dn.getFiles_count()) || "0".equals(dn.getFiles_count())) {
                                iv.setVisibility(View.GONE);
                            } else {
                                iv.setVisibility(View.VISIBLE);
                            }
                            // Once a stored plan note exists, its body is shown even when it has
                            // no text and no files.
                            getView().findViewById(R.id.body_plan_pandect).setVisibility(View.VISIBLE);
                        }

                        mDataPlanDetail.setNotes(dp_dnlist);


                        //每天
                        ArrayList<DataDay> list = DaoDay.queryAny(getActivity(), dp.getPlan_and_user_id());
                        for (int i = 0; i < mDataPlan.getDay(); i++) {
                            DataDay dd = list.get(i);
                            addDay(i, dd);
                        }

                        mDataPlanDetail.setDays(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Outside the try, so the wait view is hidden even when building the rows
                    // fails.
                    hideWait();
                }
            });
        }
    };

    /**
     * Resolves the row from the clicked view's tag and passes it and the clicked id to addNote.
     */
    private View.OnClickListener mDayScheduleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = (View) v.getTag();
            addNote(view, v.getId());
        }
    };

    /**
     * Created with the fragment, so posted work runs on the thread that constructed it.
     */
    private Handler mHandler = new Handler();

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    public OnGetShareUrlListener getGetShareUrlListener() {
        return getShareUrlListener;
    }

    /**
     * A listener set here only hears URLs from later onResult calls; an already received shareUrl
     * is not replayed.
     */
    public void setGetShareUrlListener(OnGetShareUrlListener getShareUrlListener) {
        this.getShareUrlListener = getShareUrlListener;
    }

    /**
     * Receives the plan's preview URL, and only when it is non-empty.
     */
    public interface OnGetShareUrlListener {
        public void onGetShareUrl(String url);
    }
}
