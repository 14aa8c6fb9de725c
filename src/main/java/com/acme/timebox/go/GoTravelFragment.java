/*
 * Shows a travel note for the plan passed in the host activity's "plan" extra, either as an
 * editable note page or, when the plan's choice is "3", as a web preview. The GoTravelManager
 * singleton carries all data and server calls: this fragment registers callbacks on it, asks it
 * for the travel detail and a preview URL, and rebuilds its views when results arrive, posting
 * each UI update through a Handler. Text edits go out to a note pad activity and come back through
 * onActivityResult, where mSelectedView, the last clicked view, tells which text to change and
 * submit. The cover picture goes through a camera or album picker, then a crop step, then submit
 * and upload calls, in that order.
 */
package com.acme.timebox.go;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.acme.timebox.GoActivity;
import com.acme.timebox.GoTravelNotePadActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.image.crop.CameraActivity;
import com.acme.timebox.image.crop.CropActivity;
import com.acme.timebox.mytravel.TravelPreviewActivity;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataFeelDay;
import com.acme.timebox.protocol.data.DataFeelPic;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.request.GetTravelDetailResponse;
import com.acme.timebox.protocol.request.PreviewTravelResponse;
import com.acme.timebox.protocol.request.SubmitDayTextResponse;
import com.acme.timebox.protocol.request.SubmitPicTextResponse;
import com.acme.timebox.protocol.request.SubmitTravelPicResponse;
import com.acme.timebox.protocol.request.SubmitTravelTextResponse;
import com.acme.timebox.utils.ShareUtils;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment that also handles every click for its own views, the picker popup and the image pager
 * pages, dispatching on the view id in onClick.
 */
public class GoTravelFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes that tell apart results from the camera, album picker, crop screen, add-photo
     * flow and note pad; they only need to differ from each other.
     */
    public static final int REQUEST_CODE_CAPTURE_CAMERA = 0x1550;

    public static final int REQUEST_CODE_PICK_IMAGE = 0x14C9;

    public static final int REQUEST_CODE_PHOTO_CUT = 0x169D;

    public static final int REQUEST_CODE_ADD_PHOTO = 0x1551;

    private static final int REQ_EDIT_NOTE = 10086;

    /**
     * Preview page URL from the last successful preview call; sharing needs both this and
     * mDesPlace before it can be set up.
     */
    private String mPreViewUrl;

    /**
     * Last view clicked; processNote reads it when the note pad returns, so it must still be the
     * text view that opened the note pad.
     */
    private View mSelectedView;

    /**
     * Bound to the looper of the thread that creates the fragment; manager callbacks post UI work
     * through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Plan from the activity intent; most methods dereference it without a null check, so
     * onCreateView must have set it first.
     */
    private DataPlan mDataPlan = null;

    private ImageView mGoNotePicImageView = null;
    private ImageView mHeadPicImageView = null;
    private TextView mUserNameTextView = null;
    private TextView mGoNoteDepartTimeTextView = null;
    private TextView mNoteDepartPlaceTextView = null;
    private TextView mNoteDesPlaceTextView = null;

    private LinearLayout mDayBody;

    private WebView mTravelPreviewView = null;
    private WebView mMapWebView = null;

    private PopupWindow mPopupWindow;

    private UMSocialService mShareControl = null;

    private String mDesPlace = null;

    /**
     * Notified when a day's add-image button is clicked; cleared in onDetach so the host is not
     * held after detaching.
     */
    private OnGoTravelFragmentListener mListener;

    /**
     * Set on the main thread and read in posted runnables; true means the next preview result
     * should be shown, not only used for sharing.
     */
    private volatile boolean isPreviewAction;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
            ;

    public GoTravelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Precondition: the activity intent must carry a serializable "plan" extra, otherwise the
        // choice check below throws.
        if(null == mDataPlan) {
            mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
        }

        View fragmentView = null;
        // Choice "3" gets a bare web preview layout; every other choice gets the editable note
        // layout with its day list.
        if("3".equals(mDataPlan.getChoice())) {
            fragmentView = initTravelPreviewView(inflater, container);
        } else {

            fragmentView = initGoTravelView(inflater, container);
        }
        return fragmentView;
    }

    /**
     * Builds the full-screen camera/album/cancel popup; tapping anywhere on its root outside the
     * buttons dismisses it, while the three buttons route to onClick.
     */
    private void initMenuView() {
        View menuView = View.inflate(getActivity(), R.layout.view_pic_choser, null);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        menuView.findViewById(R.id.camera).setOnClickListener(this);
        menuView.findViewById(R.id.album).setOnClickListener(this);
        menuView.findViewById(R.id.cancel).setOnClickListener(this);
        // Matching the parent in both directions lets the translucent background dim the whole
        // screen.
        mPopupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setContentView(menuView);

    }

    private void showChooser() {
        // The title view only supplies a window token; the popup fills the screen, so the gravity
        // places its content at the bottom centre.
        mPopupWindow.showAtLocation((View) getView().findViewById(R.id.title), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mPopupWindow.update();
    }

    private void hideChooser() {
        mPopupWindow.dismiss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is loaded when the plan has no going id.
        if(mDataPlan != null && !AbStrUtil.isEmpty(mDataPlan.getGoingid())) {
            if(!"3".equals(mDataPlan.getChoice())) {
                // Listeners must be registered before the two requests start, or an early reply
                // would find no callback.
                initGoTravelData();

                // Detail and preview requests run side by side; whichever finishes second sets up
                // sharing, since each callback checks for the other's value.
                GoTravelManager.getInstance().getTravelDetail(mDataPlan.getGoingid());
                GoTravelManager.getInstance().previewTravel(mDataPlan.getGoingid());

            } else {
                // A preview fragment loads only for type "1" plans with a live view, and sets
                // isPreviewAction so the result is shown in the WebView.
                if("1".equals(mDataPlan.getType()) && getActivity() != null && getView() != null) {
                    initPreviewData();
                    isPreviewAction = true;
                    GoTravelManager.getInstance().previewTravel(mDataPlan.getGoingid());
                }
            }
        }
    }

    /**
     * Rebuilds the day list from the manager's cached detail; with no detail or no days the map
     * and travel text are hidden and no day rows are added.
     */
    private void initDayView() {
        if(getView() != null) {
            // Clearing first keeps repeated detail callbacks from stacking duplicate day rows.
            mDayBody.removeAllViews();
            GetTravelDetailResponse res = GoTravelManager.getInstance().getData();
            TextView tv = (TextView) getView().findViewById(R.id.action_day_text);
            mMapWebView = (WebView) getView().findViewById(R.id.action_day_map);

            if (res == null) {
                mMapWebView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

            } else {
                ArrayList<DataFeelDay> days = res.getDays();

                if (days == null) {
                    mMapWebView.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);

                }else {
                    mMapWebView.getSettings().setJavaScriptEnabled(true);
                    // The map is a web page from the detail's gpsmap URL, so JavaScript is
                    // switched on before loading.
                    mMapWebView.loadUrl(res.getGpsmap());


                    if (!TextUtils.isEmpty(res.getFeeltext())) {
                        tv.setText(res.getFeeltext());
                    }

                    tv.setOnClickListener(this);

                    if (days != null) {

                        for (int i = 0; i < days.size(); i++) {
                            addDay(i, days.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates one day row, fills its label, date, text and photo pager, and wires its buttons;
     * the id is the zero-based position in the days list.
     */
    private View addDay(int id, DataFeelDay dd) {
        GetTravelDetailResponse res = GoTravelManager.getInstance().getData();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.view_go_travel_day, mDayBody, false);
        TextView tv = (TextView) view.findViewById(R.id.day_order);
        tv.setText(getString(R.string.day_num, id + 1));

        // Depart date is read as year-month-day separated by dashes; a missing part or a
        // non-number throws here.
        String[] lines = res.getDepart_date().split("-");

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence minus one; adding id to the day relies on the
        // lenient calendar to roll over, so day 30 plus id 3 becomes day 33 and lands in the next
        // month.
        c.set(Integer.parseInt(lines[0]), Integer.parseInt(lines[1]) - 1, Integer.parseInt(lines[2]) + id);

        TextView tv1 = (TextView) view.findViewById(R.id.day_date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this looks up one of seven
        // string resources named "wednesday1" to "wednesday7".
        int weekdayid = getResources().getIdentifier("wednesday" + c.get(Calendar.DAY_OF_WEEK), "string", getActivity().getPackageName());
        // Month is shown one-based again, giving year.month.day(weekday) with no zero padding.
        tv1.setText(String.format("%s.%s.%s(%s)", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), getString(weekdayid)));

        TextView tv2 = (TextView) view.findViewById(R.id.day_text);
        if (!TextUtils.isEmpty(dd.getDayfeeltext())) {
            tv2.setText(dd.getDayfeeltext());
        }

        ViewPager vp = (ViewPager) view.findViewById(R.id.view_pager);
        ImgPagerAdapter adapter = new ImgPagerAdapter();
        adapter.setDataFeelDay(dd);
        adapter.setDataList(dd.getPics());
        vp.setAdapter(adapter);

        vp.setOnPageChangeListener(mOnPageChangeListener);

        // No photos hides the image area; one photo keeps it but hides both arrows since there is
        // nowhere to page to.
        if (dd.getPics().size() == 0) {
            view.findViewById(R.id.day_img_content_body).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.day_img_content_body).setVisibility(View.VISIBLE);

            if(1 == dd.getPics().size()) {
                view.findViewById(R.id.action_left).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.action_right).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.action_left).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_right).setVisibility(View.VISIBLE);
            }
        }

        // Each button is tagged with the row view so onClick can find the row's pager, content
        // body or day data from the clicked child.
        view.findViewById(R.id.action_expand).setOnClickListener(this);
        view.findViewById(R.id.action_expand).setTag(view);

        view.findViewById(R.id.action_add_image).setOnClickListener(this);
        view.findViewById(R.id.action_add_image).setTag(view);

        view.findViewById(R.id.action_left).setOnClickListener(this);
        view.findViewById(R.id.action_left).setTag(view);

        view.findViewById(R.id.action_right).setOnClickListener(this);
        view.findViewById(R.id.action_right).setTag(view);

        view.findViewById(R.id.day_text).setOnClickListener(this);
        view.findViewById(R.id.day_text).setTag(view);

        mDayBody.addView(view);

        // The row itself carries its DataFeelDay, the same object held in the detail's days list,
        // so edits to it are sent by submitDayText.
        view.setTag(dd);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pickers and note pad are started through the activity, so results land in the activity's
        // onActivityResult and only reach this method if the host passes them on.
        super.onActivityResult(requestCode, resultCode, data);

        // Share results are handed on before the OK check, so cancelled share flows still reach
        // the share library.
        if (null != mShareControl) {
            ShareUtils.onActivityResult(mShareControl, requestCode, resultCode, data);
        }

        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
            case REQUEST_CODE_CAPTURE_CAMERA:
                // Camera and album both return an image Uri that goes to the crop screen next.
                cropPhoto(data.getData());
                break;
            case REQUEST_CODE_PHOTO_CUT:
                // The crop writes to mTmpPlanPic, so that path, not the returned intent, holds the
                // new picture.
                getImageFromIntent(data);
                break;
            case REQUEST_CODE_ADD_PHOTO:
                // After photos are added elsewhere, the detail is fetched again and its callback
                // redraws the days.
                GoTravelManager.getInstance().getTravelDetail(mDataPlan.getGoingid());
                break;
            case REQ_EDIT_NOTE :
                processNote(data);
                break;


        }
    }

    /**
     * Applies the edited text to the view that opened the note pad and submits it; which submit
     * call runs depends on that view's id.
     */
    private void processNote(Intent data) {
        if(mSelectedView != null && mSelectedView instanceof TextView) {
            GetTravelDetailResponse res = GoTravelManager.getInstance().getData();
            if (data != null) {
                String text = data.getStringExtra("notepad");
                ((TextView) mSelectedView).setText(text);

                switch (mSelectedView.getId()) {
                    case R.id.action_day_text:
                        // Travel text is kept in the cached detail as well as submitted, so a
                        // later redraw shows the new text.
                        res.setFeeltext(text);
                        GoTravelManager.getInstance().submitTravelText(mDataPlan.getGoingid(), text);
                        break;

                    case R.id.day_text:
                        // Row view tag leads to the DataFeelDay; changing it changes the cached
                        // days list, which is then submitted whole.
                        View view = (View) mSelectedView.getTag();
                        DataFeelDay dd = (DataFeelDay) view.getTag();
                        dd.setDayfeeltext(text);
                        GoTravelManager.getInstance().submitDayText(mDataPlan.getGoingid(), res.getDays());
                        break;

                    case R.id.go_img_text:
                        // Page view tag holds {day, picture}; the picture's text is changed in
                        // place and the whole days list is submitted.
                        view = (View) mSelectedView.getTag();
                        Object[] objs = (Object[]) view.getTag();
                        DataFeelDay day = (DataFeelDay) objs[0];
                        DataFeelPic dfp = (DataFeelPic) objs[1];
                        dfp.setFeeltext(text);
                        GoTravelManager.getInstance().submitPicText(mDataPlan.getGoingid(), res.getDays());
                        break;
                }

            }
        }
    }

    private String mTmpPlanPic;

    /**
     * Shows the cropped file as the cover and submits its file name, the part after the last
     * slash, so "/a/b/c.jpg" gives "c.jpg"; the upload itself starts in the submit callback.
     */
    private void getImageFromIntent(Intent data) {
        ImageView iv = (ImageView) getView().findViewById(R.id.go_note_pic);
        iv.setImageDrawable(null);
        iv.setImageURI(Uri.parse(mTmpPlanPic));
        String filename = mTmpPlanPic.substring(mTmpPlanPic.lastIndexOf("/") + 1);
        GoTravelManager.getInstance().submitTravelPic(mDataPlan.getGoingid(), filename);
    }

    /**
     * Starts the crop screen on the picked image and fixes the output file path in mTmpPlanPic for
     * the later steps.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        mTmpPlanPic = PlanPicManager.getInstance().getPlanPicFilePath();
        intent.putExtra("output", Uri.fromFile(new File(mTmpPlanPic)));
        // Output of 1020 by 474 is six times the 170 by 79 aspect ratio, so the crop keeps the
        // same proportions.
        intent.putExtra("aspectX", 170);
        intent.putExtra("aspectY", 79);
        intent.putExtra("outputX", 1020);
        intent.putExtra("outputY", 474);
        intent.putExtra("crop", true);
        getActivity().startActivityForResult(intent, REQUEST_CODE_PHOTO_CUT);
    }

    @Override
    public void onClick(final View v) {
        // Stored before the switch so processNote knows which text view started an edit.
        mSelectedView = v;
        switch (v.getId()) {
            case R.id.cancel:
                hideChooser();
                break;
            case R.id.body_update_fc:
                // Editing actions here run only for choice "0" or "4"; other choices ignore those
                // clicks.
                if("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())) {
                    showChooser();
                }
                break;

            case R.id.action_day_text:
                if("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())) {
                    GetTravelDetailResponse res = GoTravelManager.getInstance().getData();
                    String text = res.getFeeltext();
                    startNotePadActivity(text);
                }
                break;
            case R.id.action_travel_preview:
                MobclickAgent.onEvent(getActivity() , "YuLanYouJi");
                if("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())) {
                    isPreviewAction = true;
                    GoTravelManager.getInstance().previewTravel(mDataPlan.getGoingid());
                }
                break;
            case R.id.action_travel_release:
                MobclickAgent.onEvent(getActivity() , "FaBuYouJi");
                // Publishing is not gated by choice; its result arrives in the publish listener.
                GoTravelManager.getInstance().publishTravel(mDataPlan.getGoingid());
                break;
            case R.id.action_travel_share:
                MobclickAgent.onEvent(getActivity() , "FenXiangYouJi");
                if(("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice()))
                        && mShareControl != null) {
                    ShareUtils.showShare(getActivity(), mShareControl);
                }
                break;
            case R.id.action_add_image:
                MobclickAgent.onEvent(getActivity() , "YouJiTianJiaZhaoPian");
                if (mListener != null) {
                    mListener.onAddImageClick();
                }
                break;

            case R.id.action_expand:
                // Toggles the row's content body; the clicked button's tag is the row view set in
                // addDay.
                View vv = (View) v.getTag();
                vv = vv.findViewById(R.id.day_content_body);
                if(vv.getVisibility() == View.VISIBLE) {
                    vv.setVisibility(View.GONE);
                } else {
                    vv.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.day_text:
                if("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())) {

                    View view = (View) v.getTag();
                    DataFeelDay dd = (DataFeelDay) view.getTag();
                    String text = dd.getDayfeeltext();
                    startNotePadActivity(text);
                }
                break;

            case R.id.action_left:
                View view = (View) v.getTag();
                ViewPager vp = (ViewPager) view.findViewById(R.id.view_pager);
                int index = vp.getCurrentItem();
                // Paging stops at the ends: at index 0 left stays on 0, and with 3 pages right
                // stays on index 2.
                if(index > 0) {
                    index--;
                }
                vp.setCurrentItem(index);
                break;

            case R.id.action_right:
                view = (View) v.getTag();
                vp = (ViewPager) view.findViewById(R.id.view_pager);
                index = vp.getCurrentItem();
                if(vp.getAdapter().getCount() - 1 > index) {
                    index++;
                }
                vp.setCurrentItem(index);
                break;

            case R.id.go_img_text:
                if("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())) {

                    // Same as v here, since mSelectedView was just set; its tag is the page view
                    // whose tag holds the day and picture.
                    view = (View) mSelectedView.getTag();
                    Object[] objs = (Object[]) view.getTag();
                    DataFeelDay day = (DataFeelDay) objs[0];
                    DataFeelPic dfp = (DataFeelPic) objs[1];
                    String text = dfp.getFeeltext();
                    startNotePadActivity(text);
                }
                break;
            case R.id.camera:
                onCameraClick();
                break;
            case R.id.album:
                onAlbumClick();
                break;
        }
    }

    private void onCameraClick() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA);
        // The popup is dismissed after the camera starts, so the chooser is gone when the user
        // comes back.
        hideChooser();
    }

    private void onAlbumClick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picks from MediaStore's external-storage image volume.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        getActivity().startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        hideChooser();
    }

    /**
     * The current text is passed as the note pad's starting content; the edited text returns under
     * the same "notepad" key.
     */
    private void startNotePadActivity(String text) {
        Intent intent = new Intent(getActivity(), GoTravelNotePadActivity.class);
        intent.putExtra("notepad", text);
        getActivity().startActivityForResult(intent, REQ_EDIT_NOTE);
    }

    /**
     * Runs a query for one file id on the photo database, opening and closing it around the call.
     */
    private void search(String file_id) {
        PhotoDBDao photoDBDao = new PhotoDBDao(TimeBoxApplication.getInstance());
        photoDBDao.startReadableDatabase();
        photoDBDao.queryList("file_id=?", new String[]{file_id});
        photoDBDao.closeDatabase();
    }


    /**
     * Loads the url into iv through the shared image loader, which fetches asynchronously.
     */
    private void showImage(ImageView iv, String url, int w, int h) {
        ImageLoader.getInstance().displayImage(url, iv);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refetches the travel detail; the detail listener then refreshes the header and day list.
     */
    public void update() {
        GoTravelManager.getInstance().getTravelDetail(mDataPlan.getGoingid());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The WebViews are destroyed and cleared with the view hierarchy so they do not outlive it;
     * later callbacks bail out on a null view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mMapWebView != null) {
            mMapWebView.destroy();
            mMapWebView = null;
        }

        if(mTravelPreviewView != null) {
            mTravelPreviewView.destroy();
            mTravelPreviewView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setListener(OnGoTravelFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Registers this fragment's callbacks on the shared manager, replacing any earlier ones, then
     * the preview callback through initPreviewData.
     */
    private void initGoTravelData() {
            GoTravelManager.getInstance().setGoTravelDetailListener(new GoTravelManager.GoTravelDetailListener() {
                @Override
                public void onFinishTravelDetail() {
                    // The reply may come on another thread, so the view work is posted to
                    // mHandler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached or its view gone by the time the reply
                            // arrives; then nothing is touched.
                            if (getActivity() == null || getView() == null) return;

                            GetTravelDetailResponse res = GoTravelManager.getInstance().getData();
                            if(res != null) {
                                mDesPlace = res.getDes_place();
                                // Sharing is set up here only if the preview URL arrived first;
                                // otherwise the preview callback does it.
                                if(!TextUtils.isEmpty(mPreViewUrl)) {
                                    initShare();
                                }

                                if(mUserNameTextView != null) {
                                    mUserNameTextView.setText(res.getNickname());
                                }

                                if(mGoNoteDepartTimeTextView != null) {
                                    // Depart date is shown with dots instead of dashes.
                                    mGoNoteDepartTimeTextView.setText(res.getDepart_date().replace("-", "."));
                                }

                                if(mNoteDepartPlaceTextView != null) {
                                    mNoteDepartPlaceTextView.setText(res.getDepart_place());
                                }

                                if(mNoteDesPlaceTextView != null) {
                                    mNoteDesPlaceTextView.setText(res.getDes_place());
                                }
                                if(mGoNotePicImageView != null) {
                                    ImageLoader.getInstance().displayImage(res.getTravelpic(), mGoNotePicImageView);
                                }
                                if(mHeadPicImageView != null) {
                                    ImageLoader.getInstance().displayImage(res.getHeadimg(), mHeadPicImageView);
                                    // The head image view keeps its URL as a tag for other code to
                                    // read.
                                    mHeadPicImageView.setTag(res.getHeadimg());
                                }
                            }

                            // Runs even with no detail, so the day area is hidden in that case.
                            initDayView();

                        }
                    });

                }
            });

            GoTravelManager.getInstance().setSubmitTravelTextListener(new GoTravelManager.SubmitTravelTextListener() {
                @Override
                public void onFinishSubmitTravelText(SubmitTravelTextResponse res) {

                }
            });

            GoTravelManager.getInstance().setSubmitDayTextListener(new GoTravelManager.SubmitDayTextListener() {
                @Override
                public void onFinishSubmitDayText(SubmitDayTextResponse res) {

                }
            });

            GoTravelManager.getInstance().setSubmitPicTextListener(new GoTravelManager.SubmitPicTextListener() {
                @Override
                public void onFinishSubmitPicText(SubmitPicTextResponse res) {

                }
            });

            GoTravelManager.getInstance().setPublishTravelListener(new GoTravelManager.PublishTravelListener() {
                @Override
                public void onFinishPublishTravel(final BaseResponse res) {
                    if(res != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String pulishAlertText = res.getMsg();
                                if(null != res && "0".equals(res.getStatus())) {
                                    pulishAlertText = "发布成功!";

                                    if(getActivity() != null) {

                                        // Success shows a tip dialog and returns; with no activity
                                        // it falls through to a toast with the success text.
                                        UIHelper.TipDialogShow(getActivity(),
                                                "",
                                                getActivity().getString(R.string.tip_message_publish, "游记"));
                                        return;
                                    }

                                }

                                // On failure the toast shows the server's message.
                                ToastUtil.show(TimeBoxApplication.getInstance(), pulishAlertText);

                            }
                        });

                    }

                }
            });

            GoTravelManager.getInstance().setSubmitTravelPicListener(new GoTravelManager.SubmitTravelPicListener() {
                // After the cover name is submitted with status "0", the cropped file is uploaded
                // under the returned file id.
                @Override
                public void onFinishSubmitTravelPic(SubmitTravelPicResponse res) {
                    if(null != res && "0".equals(res.getStatus())) {

                        if (getActivity() == null || getView() == null) return;

                        GoTravelManager.getInstance().uploadPlanPic(res.getFile_id(), mTmpPlanPic, mDataPlan.getGoingid());
                    }

                }
            });

            GoTravelManager.getInstance().setSubmitTravelPicListener(new GoTravelManager.SubmitTravelPicListener() {
                @Override
                public void onFinishSubmitTravelPic(SubmitTravelPicResponse res) {
                    if(null != res && "0".equals(res.getStatus())) {

                        if (getActivity() == null || getView() == null) return;

                        GoTravelManager.getInstance().uploadPlanPic(res.getFile_id(), mTmpPlanPic, mDataPlan.getGoingid());
                    }

                }
            });

            GoTravelManager.getInstance().setUploadPlanPicListener(new GoTravelManager.UploadPlanPicListener() {
                @Override
                public void onFinishUploadPlanPic() {

                }
            });

            initPreviewData();
    }

    private View initGoTravelView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_go_travel, container, false);

        TextView tv = (TextView) view.findViewById(R.id.go_note_plan_name);
        tv.setText(mDataPlan.getName());

        TextView tv1 = (TextView) view.findViewById(R.id.go_note_travel_day);
        tv1.setText(getString(R.string.plan_item_travel_day, mDataPlan.getDay()));

        mGoNoteDepartTimeTextView = (TextView) view.findViewById(R.id.go_note_depart_time);
        mNoteDepartPlaceTextView = (TextView) view.findViewById(R.id.go_note_depart_place);
        mNoteDesPlaceTextView = (TextView) view.findViewById(R.id.go_note_dest_place);
        mUserNameTextView = (TextView) view.findViewById(R.id.go_note_user_name);

        mGoNotePicImageView = (ImageView) view.findViewById(R.id.go_note_pic);
        mHeadPicImageView = (ImageView) view.findViewById(R.id.go_note_user_icon);

        view.findViewById(R.id.action_travel_preview).setOnClickListener(this);
        view.findViewById(R.id.action_travel_release).setOnClickListener(this);
        view.findViewById(R.id.action_travel_share).setOnClickListener(this);

        if(getActivity() instanceof GoActivity) {
            view.findViewById(R.id.buttom_pane).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.buttom_pane).setVisibility(View.VISIBLE);
        }

        mDayBody = (LinearLayout) view.findViewById(R.id.body_day);

        view.findViewById(R.id.body_update_fc).setOnClickListener(this);

        initMenuView();

        return view;
    }

    /**
     * Handles preview replies for both layouts: a successful reply with a URL stores it, sets up
     * sharing if the destination is known, and shows the preview only when isPreviewAction is set.
     */
    private void initPreviewData() {
        GoTravelManager.getInstance().setPreviewTravelListener(new GoTravelManager.PreviewTravelListener() {
            @Override
            public void onFinishPreviewTravel(final PreviewTravelResponse res) {
                if(res != null) {
                    if("0".equals(res.getStatus()) ) {
                        mPreViewUrl = res.getUrl();
                        if(!TextUtils.isEmpty(mPreViewUrl)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getView() == null) return;

                                    if(!TextUtils.isEmpty(mDesPlace)) {
                                        initShare();
                                    }

                                    if (isPreviewAction) {
                                        if ("3".equals(mDataPlan.getChoice())) {
                                            // Every link followed inside the preview reloads the
                                            // preview URL, so the WebView never leaves that page.
                                            mTravelPreviewView.setWebViewClient(new WebViewClient() {
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    view.loadUrl(mPreViewUrl);
                                                    return true;
                                                }
                                            });
                                            mTravelPreviewView.loadUrl(mPreViewUrl);

                                        } else {
                                            // Editable layouts open the preview in its own
                                            // activity instead.
                                            Intent intent = new Intent(getActivity(), TravelPreviewActivity.class);
                                            intent.putExtra("travel_preview_url", mPreViewUrl);
                                            startActivity(intent);
                                        }
                                        // Cleared after use so a later preview reply, such as the
                                        // one started in onActivityCreated, only refreshes
                                        // sharing.
                                        isPreviewAction = false;
                                    }
                                }
                            });
                        } else {
                            // Empty URL or failed status also clears the flag, so a failed preview
                            // is not shown by a later reply.
                            isPreviewAction = false;
                        }
                    } else {
                        isPreviewAction = false;
                    }
                }
            }
        });
    }

    /**
     * Builds the preview layout with a JavaScript WebView; history and cache are cleared so the
     * page loads fresh.
     */
    private View initTravelPreviewView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_preview, container, false);
        mTravelPreviewView = (WebView) view.findViewById(R.id.web_view);
        mTravelPreviewView.setVisibility(View.VISIBLE);

        mTravelPreviewView.setVerticalScrollBarEnabled(false);
        mTravelPreviewView.setHorizontalScrollBarEnabled(false);
        mTravelPreviewView.getSettings().setJavaScriptEnabled(true);

        mTravelPreviewView.clearHistory();
        mTravelPreviewView.clearCache(true);

        mTravelPreviewView.setWebChromeClient(new WebChromeClient());
        return view;
    }

    /**
     * Builds the share control from the destination, preview URL and a plan picture, preferring
     * the local picture, then the remote one, then the literal "plan_defualt".
     */
    private void initShare() {
        String planpic;
        if(TextUtils.isEmpty(mDataPlan.getLocalplanpic())){
            planpic = mDataPlan.getPlanpic();
        } else {
            planpic = mDataPlan.getLocalplanpic();
        }

        if(TextUtils.isEmpty(planpic)) {
            planpic = "plan_defualt";
        }

        mShareControl = ShareUtils.createInstance(getActivity(), getString(R.string.share_travel, mDesPlace),
                mPreViewUrl, planpic);
    }

    public interface OnGoTravelFragmentListener {
        public void onAddImageClick();
    }

    /**
     * Pages the photos of one day; each page shows a picture and its text and is cached by
     * position.
     */
    private class ImgPagerAdapter extends PagerAdapter {

        private ArrayList<DataFeelPic> mDataList;
        private SparseArray<View> mViews;
        private DataFeelDay mDataFeelDay;

        public void setDataFeelDay(DataFeelDay dataFeelDay) {
            this.mDataFeelDay = dataFeelDay;
        }

        public void setDataList(ArrayList<DataFeelPic> dataList) {
            this.mDataList = dataList;
            // Sized to the list so each position has a slot; a null list gives an empty pager.
            mViews = new SparseArray<>((mDataList == null ? 0 : mDataList.size()));

        }

        @Override
        public int getCount() {
            return (mDataList == null ? 0 : mDataList.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are their own keys, since instantiateItem returns the view itself.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view leaves the pager but stays cached, so scrolling back re-adds the same view
            // without reloading its image.
            container.removeView(mViews.get(position));
        }

        public DataFeelPic getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached page is reused as is; a new one is inflated, filled and cached.
            View view = mViews.get(position);
            if(view == null) {
                DataFeelPic item = getItem(position);
                view = newView(position);
                ImageView iv = (ImageView) view.findViewById(R.id.go_img_item);
                showImage(iv, item.getFile_url(), iv.getWidth(), iv.getHeight());

                TextView tv = (TextView) view.findViewById(R.id.go_img_text);
                if (!TextUtils.isEmpty(item.getFeeltext())) {
                    tv.setText(item.getFeeltext());
                }
                // The text view's tag is the page, and the page's tag is {day, picture}, the chain
                // onClick and processNote follow to find what to edit.
                tv.setOnClickListener(GoTravelFragment.this);
                tv.setTag(view);
                view.setTag(new Object[]{mDataFeelDay, item});
                mViews.put(position, view);
            }
            container.addView(view);
            return view;
        }

        public View newView(int position) {
            View view = View.inflate(getActivity(), R.layout.view_go_travel_day_img, null);
            return view;
        }
    }
}
