/*
 * Runs the in-progress trip screen. The activity adds one PlaceholderFragment, which reads the
 * plan from the "plan" extra and shows note, track, chat, an optional album page and travel in a
 * ViewPager with a matching row of tab buttons. The plan's choice value sets the layout: choice
 * "3" drops the album page, which moves travel from index 4 to 3. Choices "0" and "4" get a
 * floating camera window that shows on every page except chat (index 2). mCurItemIndex, kept by
 * tab clicks and the page listener, decides where camera results go. Confirming the end dialog
 * asks GoTravelManager to finish the trip, then stores the plan with state 4 and closes the
 * screen.
 */
package com.acme.timebox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.ab.camera.CameraActivity;
import com.acme.timebox.ab.floatview.FloatWindow;
import com.acme.timebox.ab.floatview.StandOutWindow;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.view.GoAlbumFragment;
import com.acme.timebox.chat.view.ChatHolderFragment;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.dialog.SureDialogFragment;
import com.acme.timebox.go.GoNoteFragment;
import com.acme.timebox.go.GoTrackFragment;
import com.acme.timebox.go.GoTravelFragment;
import com.acme.timebox.go.GoTravelManager;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPlan;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the single PlaceholderFragment in R.id.container and passes results and key presses on to
 * it; the analytics session and float-window teardown follow the activity's own lifecycle.
 */
public class GoActivity extends ActionBarActivity {

    /**
     * onCreate and the view callbacks read mDataPlan's fields directly, so the screen expects the
     * activity intent to carry a "plan" extra.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

        /**
         * Plan read from the activity intent in onCreate; its choice string picks the page layout
         * and float-window behaviour, and its going id keys the album, the camera and the finish
         * request.
         */
        DataPlan mDataPlan;

        public DataPlan getDataPlan() {
            return mDataPlan;
        }

        /**
         * Pages in ViewPager order, shared by reference with ProjectPagerAdapter; index 3 is the
         * album when choice is not "3" and the travel page when it is, which is why the casts at
         * index 3 check choice first.
         */
        List<Fragment> mFragmentList = new ArrayList<Fragment>();
        /**
         * Page titles kept parallel to mFragmentList, leaving out the album title under the same
         * choice "3" rule.
         */
        private List<String> mTitleList = new ArrayList<String>();

        /**
         * Index of the page last shown, set by onPageSelected and after each tab click; it starts
         * at 0 and is compared with 2 (chat) and 3 (album) elsewhere.
         */
        int mCurItemIndex = 0;

        /**
         * Created once in onCreate and reused by showSureDialog for every end-trip prompt.
         */
        private SureDialogFragment mSureDialogFragment = null;

        public PlaceholderFragment() {
        }

        /**
         * Opens the camera with CAMERA_PICKED_REQUEST_CODE, which onActivityResult routes only to the album
         * page.
         */
        private StandOutWindow.OnFloatWinListener mOnFloatWinListener = new StandOutWindow.OnFloatWinListener() {
            @Override
            public void onFloatWinClick() {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                if (mDataPlan != null) {
                    // The going id is attached only when a plan exists, so the camera can be
                    // started without it.
                    intent.putExtra("album_gong_id", mDataPlan.getGoingid());
                }
                startActivityForResult(intent, AbConstant.CAMERA_PICKED_REQUEST_CODE);
            }
        };

        /**
         * Uses window id 3548, the same id the activity's onDestroy closes; showing also registers
         * mOnFloatWinListener as the click handler.
         */
        public void showAndHideFloatWin(boolean show) {
            if (show) {
                StandOutWindow.show(getActivity(), FloatWindow.class, 3548, mOnFloatWinListener);
            } else {
                StandOutWindow.hide(getActivity(), FloatWindow.class, 3548);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // While the album is in delete mode the float window is left as it is; otherwise, for
            // choices "0" and "4", it reappears on every page except chat.
            if (!isAlbumDelMode()) {
                if (mDataPlan != null && ("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice()))) {
                    showAndHideFloatWin(mCurItemIndex != 2);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Hides the window on leaving the screen, with the same delete-mode and choice guards
            // as onResume.
            if (!isAlbumDelMode()) {
                if (mDataPlan != null && ("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice()))) {
                    showAndHideFloatWin(false);
                }
            }
        }

        public int getCurItemIndex() {
            return mCurItemIndex;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A failed cast is only printed and leaves mDataPlan null.
            try {
                mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clearing first means the lists hold exactly the pages built below, in this order.
            mFragmentList.clear();
            mTitleList.clear();

            GoNoteFragment noteFragmen = new GoNoteFragment();
            GoTrackFragment goTrackFragment = new GoTrackFragment();

            mFragmentList.add(noteFragmen);
            mFragmentList.add(goTrackFragment);

            // The chat page receives the whole plan through its arguments.
            ChatHolderFragment chatFragment = new ChatHolderFragment();
            Bundle chatBundle = new Bundle();
            chatBundle.putSerializable("plan", mDataPlan);
            chatFragment.setArguments(chatBundle);
            mFragmentList.add(chatFragment);

            GoAlbumFragment albumFragment = new GoAlbumFragment();
            Bundle albumFragmentArgs = new Bundle();
            // The album page gets the going id and the same float-window listener, so it can open
            // the camera too.
            albumFragmentArgs.putString("album_gong_id", mDataPlan.getGoingid());

            albumFragment.setArguments(albumFragmentArgs);
            albumFragment.setOnFloatWinListener(mOnFloatWinListener);

            // Choice "3" skips the album, leaving four pages with travel at index 3.
            if (!"3".equals(mDataPlan.getChoice())) {
                mFragmentList.add(albumFragment);
            }

            GoTravelFragment travelFragment = new GoTravelFragment();
            travelFragment.setListener(mOnGoTravelFragmentListener);

            mFragmentList.add(travelFragment);

            // Titles are added in the same order and under the same condition as the pages so that
            // positions line up.
            mTitleList.add(getString(R.string.action_go_note));
            mTitleList.add(getString(R.string.action_go_track));
            mTitleList.add(getString(R.string.action_go_chat));
            if (!"3".equals(mDataPlan.getChoice())) {
                mTitleList.add(getString(R.string.action_go_album));
            }
            mTitleList.add(getString(R.string.action_go_travel));

            mSureDialogFragment = new SureDialogFragment();
        }

        /**
         * True only when page 3 is showing, a plan exists, choice is not "3" (so index 3 really is
         * the album) and the album reports delete mode; for example, choice "3" at index 3 gives
         * false because that page is travel.
         */
        public boolean isAlbumDelMode() {
            boolean isDelMode = false;
            if (mCurItemIndex == 3 & mDataPlan != null) {
                if(!mDataPlan.getChoice().equals("3")) {
                    GoAlbumFragment goAlbumFragment = (GoAlbumFragment) mFragmentList.get(mCurItemIndex);
                    isDelMode = goAlbumFragment.isDelMode();
                }
            }

            return isDelMode;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_go, container, false);

            ViewPager vp = (ViewPager) rootView.findViewById(R.id.view_pager);
            // The adapter uses the child fragment manager and the lists built in onCreate, so
            // onCreate must have run first.
            vp.setAdapter(new ProjectPagerAdapter(getChildFragmentManager(), mFragmentList, mTitleList));
            vp.setOnPageChangeListener(mOnPageChangeListener);

            rootView.findViewById(R.id.action_go_note).setOnClickListener(this);
            rootView.findViewById(R.id.action_go_track).setOnClickListener(this);
            rootView.findViewById(R.id.action_go_chat).setOnClickListener(this);
            rootView.findViewById(R.id.action_go_album).setOnClickListener(this);
            rootView.findViewById(R.id.action_go_travel).setOnClickListener(this);
            rootView.findViewById(R.id.action_back).setOnClickListener(this);
            rootView.findViewById(R.id.action_edit_plan).setOnClickListener(this);

            // Hides the album tab for choice "3", to match the missing album page.
            rootView.findViewById(R.id.action_go_album).setVisibility("3".equals(mDataPlan.getChoice()) ? View.GONE : View.VISIBLE);

            return rootView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Camera results go only to the album page, and only while it is the current page;
            // every other request code is handed to each page in turn.
            if (requestCode == AbConstant.CAMERA_PICKED_REQUEST_CODE) {
                if (mCurItemIndex == 3) {
                    Fragment fragment = mFragmentList.get(3);
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                for(int i = 0 ; i < mFragmentList.size() ; ++i) {
                    Fragment fragment = mFragmentList.get(i);
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        @Override
        public void onClick(View v) {
            ViewPager vp = (ViewPager) getView().findViewById(R.id.view_pager);
            // For choices "0" and "4", the chat tab hides the float window and any other button
            // shows it, including back and end-trip.
            if (mDataPlan != null && ("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice()))) {
                showAndHideFloatWin(v.getId() != R.id.action_go_chat);
            }

            switch (v.getId()) {
                case R.id.action_back:
                    getActivity().onBackPressed();
                    break;
                case R.id.action_go_note:
                    vp.setCurrentItem(0);
                    break;
                case R.id.action_go_track:
                    vp.setCurrentItem(1);
                    break;
                case R.id.action_go_chat:
                    vp.setCurrentItem(2);
                    break;
                case R.id.action_go_album:
                    vp.setCurrentItem(3);
                    break;
                case R.id.action_go_travel:
                    vp.setCurrentItem(4);
                    break;
                case R.id.action_edit_plan:
                    MobclickAgent.onEvent(getActivity(), "JieShuLvTu");
                    showSureDialog();
                    break;
                default:
                    break;
            }
            // Reads the index back from the pager instead of using the case value, so the stored
            // index matches the page actually shown.
            mCurItemIndex = vp.getCurrentItem();
        }

        /**
         * 结束旅程
         */
        final void endGoing() {
            // The listener goes on the shared GoTravelManager before finishGoing is called. On
            // reply the plan is set to state 4 and saved through DaoPlan even if the screen is
            // gone, but finish() runs only while the fragment is still attached.
            GoTravelManager.getInstance().setFinishGoingListener(new GoTravelManager.FinishGoingListener() {
                @Override
                public void onFinishGoing(BaseResponse res) {
                    if (mDataPlan != null) {
                        mDataPlan.setState(4);
                        DaoPlan.update(TimeBoxApplication.getInstance(), mDataPlan);
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            GoTravelManager.getInstance().finishGoing(mDataPlan.getGoingid());
        }

        private SureDialogFragment.OnSureDialogFragmentListener mOnSureDialogFragmentListener = new SureDialogFragment.OnSureDialogFragmentListener() {
            @Override
            public void onCancelClick(SureDialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onOkClick(SureDialogFragment fragment) {
                // The trip is ended before the dialog is dismissed; dismissAllowingStateLoss lets
                // the dismissal go through even after the state has been saved.
                endGoing();
                fragment.dismissAllowingStateLoss();
            }
        };

        public void showSureDialog() {
            if (mSureDialogFragment != null) {
                // Message, button labels and listener are set again before each showing of the
                // reused dialog.
                mSureDialogFragment.updateMessage("确定结束吗？", "确定", "取消");
                mSureDialogFragment.setListener(mOnSureDialogFragmentListener);
                mSureDialogFragment.showSureDialog(getChildFragmentManager());
            }
        }
        /**
         * Lets the travel page's add-image action jump to index 3, which is the album when choice
         * is not "3".
         */
        private GoTravelFragment.OnGoTravelFragmentListener
                mOnGoTravelFragmentListener = new GoTravelFragment.OnGoTravelFragmentListener() {
            @Override
            public void onAddImageClick() {
                ((ViewPager) getView().findViewById(R.id.view_pager)).setCurrentItem(3);
            }
        };

        private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int id) {
                // Same float-window rule as the tab clicks, keyed on the page index instead of the
                // button.
                if (mDataPlan != null && ("0".equals(mDataPlan.getChoice()) || "4".equals(mDataPlan.getChoice())))
                    showAndHideFloatWin(2 != id);
                View view = getView();
                // Clears every tab so that only the tab for the new page stays highlighted.
                clearSelected(view);

                switch (id) {
                    case 0:
                        // Selecting the note or track page also refreshes it through update().
                        view.findViewById(R.id.action_go_note).setSelected(true);
                        ((GoNoteFragment) mFragmentList.get(0)).update();
                        break;

                    case 1:
                        view.findViewById(R.id.action_go_track).setSelected(true);
                        ((GoTrackFragment) mFragmentList.get(1)).update();
                        break;
                    case 2:
                        view.findViewById(R.id.action_go_chat).setSelected(true);
                        break;
                    case 3:
                        // Index 3 is the album unless choice is "3"; in that case it is the travel
                        // page, so the travel tab is highlighted and that fragment refreshed.
                        if(!"3".equals(mDataPlan.getChoice())) {
                            view.findViewById(R.id.action_go_album).setSelected(true);
                        } else {
                            view.findViewById(R.id.action_go_travel).setSelected(true);
                            GoTravelFragment travelFragment =  (GoTravelFragment) mFragmentList.get(3);
                            travelFragment.update();
                        }

                        break;

                    case 4:
                        view.findViewById(R.id.action_go_travel).setSelected(true);
                        GoTravelFragment travelFragment =  (GoTravelFragment) mFragmentList.get(4);
                        travelFragment.update();
                        break;

                    default:
                        break;
                }

                // Stored last, after the tab and page refresh for the new index.
                mCurItemIndex = id;
            }
        };

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            View view = getView();
            clearSelected(view);
            // The note tab is highlighted first, before the jump to the track page below.
            view.findViewById(R.id.action_go_note).setSelected(true);

            // Any failure here, such as a missing plan, is printed and skips the rest of the
            // setup.
            try {
                TextView tv = (TextView) view.findViewById(R.id.project_title);
                tv.setText(mDataPlan.getName());

                // The end-trip button is visible only for choice "0" and stays in the layout as
                // INVISIBLE otherwise.
                if (!"0".equals(mDataPlan.getChoice())) {
                    view.findViewById(R.id.action_edit_plan).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.action_edit_plan).setVisibility(View.VISIBLE);
                }

                // 切换到旅迹界面
                ((ViewPager) getView().findViewById(R.id.view_pager)).setCurrentItem(1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean res = false;
            // Hands every key to the album page whenever that page exists, whatever page is
            // current; the activity treats true as consumed.
            if(!"3".equals(mDataPlan.getChoice())) {
                GoAlbumFragment goAlbumFragment = (GoAlbumFragment) mFragmentList.get(3);
                res = goAlbumFragment.onKeyDown(keyCode, event);
            }
            return res;
        }

        /**
         * Resets all five tab buttons, including the album tab when it is hidden.
         */
        final void clearSelected(View view) {
            view.findViewById(R.id.action_go_note).setSelected(false);
            view.findViewById(R.id.action_go_track).setSelected(false);
            view.findViewById(R.id.action_go_chat).setSelected(false);
            view.findViewById(R.id.action_go_album).setSelected(false);
            view.findViewById(R.id.action_go_travel).setSelected(false);
        }

        /**
         * Adapter over the fragment's own lists; it stores the references passed in.
         */
        private class ProjectPagerAdapter extends FragmentPagerAdapter {

            private List<Fragment> mFragmentList;
            private List<String> mTitleList;

            public ProjectPagerAdapter(FragmentManager fm, List<Fragment> mFragmentList, List<String> mTitleList) {
                super(fm);

                this.mFragmentList = mFragmentList;
                this.mTitleList = mTitleList;
            }

            @Override
            public Fragment getItem(int positon) {
                Fragment fragment = null;
                // Returns null for an empty or missing list.
                if (mFragmentList != null && mFragmentList.size() != 0) {
                    fragment = mFragmentList.get(positon);
                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Positions past the end of the title list get an empty title.
                return mTitleList.size() > position ? mTitleList.get(position) : "";
            }

            @Override
            public int getCount() {
                return mFragmentList == null ? 0 : mFragmentList.size();
            }

        }
    }

    private PlaceholderFragment mPlaceholderFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go);

        // On recreation the fragment is restored by the FragmentManager and looked up again here.
        if (savedInstanceState == null) {
            mPlaceholderFragment = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mPlaceholderFragment)
                    .commit();
        } else {
            mPlaceholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AbLogUtil.e(this, "activity onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are passed on to the fragment; cancelled or failed ones stop
        // here.
        if (resultCode == RESULT_OK) {
            if(mPlaceholderFragment != null) {
                mPlaceholderFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back while the album page is in delete mode leaves delete mode (PlaceholderFragment.onKeyDown).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mPlaceholderFragment != null && mPlaceholderFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session starts and ends with the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the floating window under the same id 3548 that the fragment shows and hides, so
        // it does not outlive the screen.
        StandOutWindow.close(this, FloatWindow.class, 3548);
    }
}
