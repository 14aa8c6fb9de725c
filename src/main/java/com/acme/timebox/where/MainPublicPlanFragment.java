/*
 * Builds the home screen of public travel content: a header with a swipeable carousel of featured
 * items and two tabs, above a two-column grid supplied by the base grid fragment. The carousel is
 * filled by its own request in getViewPagerData. Grid pages are requested through getPublicPlan
 * and arrive in onRequestResult, which pairs the items into rows and appends them to the plan list
 * or the youji list by media type. showPlan records the tab on screen; onCreate, onClick,
 * onRequestResult and onLoadMore read it to pick a list and a media type. New-message counts go to
 * an optional listener.
 */
package com.acme.timebox.where;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.PublicPlanMoreActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.WebActivty;
import com.acme.timebox.protocol.data.DataPublic;
import com.acme.timebox.protocol.manager.GetPublicPlanListManager;
import com.acme.timebox.protocol.request.GetPublicPlanListRequest;
import com.acme.timebox.protocol.request.GetPublicPlanResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for both header tabs, both "more" links and every carousel
 * page.
 */
public class MainPublicPlanFragment extends PublicGirdFragment implements View.OnClickListener {
    private View header;
    /**
     * True while the plan tab is shown and false while the youji tab is. It starts false, which
     * matches the youji tab preselected in getHeaderView.
     */
    private boolean showPlan;
    private ViewPager viewPager;
    private ViewGroup pointContainer;

    private OnGetMessageCountListener messageCountListener;
    /**
     * Carousel pages, shared with PlanPagerAdapter, which reads its count and its views straight
     * from this list. getViewPagerData refills it before setting the adapter.
     */
    private List<View> viewPagerItems = new ArrayList<>();
    private PlanPagerAdapter viewPageradapter;

    /**
     * 1行2列的2D数据
     */
    private List<DataPublic[]> planListData = new ArrayList<>();
    /**
     * Youji grid rows, in the same two-per-row form as planListData. In this class both lists only
     * grow, so switching tabs keeps the rows already loaded.
     */
    private List<DataPublic[]> youjiListData = new ArrayList<>();

    /**
     * Receives the new-message count parsed from responses; it is set through
     * setMessageCountListener.
     */
    public interface OnGetMessageCountListener {
        void onGetMessage(int count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (showPlan) {
            setMediatype(0);
        } else {
            setMediatype(1);
        }

        // Set before super.onCreate, and both are 16. A reply of exactly 16 items gives 16 < 16,
        // which is false, so the pull-load checks below turn loading off even for a full page.
        limit = 16;
        mMaxItems = 16;

        super.onCreate(savedInstanceState);

        viewPageradapter = new PlanPagerAdapter();

        // The grid shows the list of the selected header tab: youji on first creation, as
        // getHeaderView preselects it; the kept header's tab when the fragment is created again.
        mAdapter.setData(showPlan ? planListData : youjiListData);
    }

    @Override
    protected void onGetPublicPlan() {
        // Requests the first page here only while the displayed list is empty; later pages come
        // from onLoadMore.
        if (mAdapter.getCount() == 0) {
            onLoadMore();
        }
    }

    @Override
    protected View getHeaderView() {
        // The header is inflated once and cached. Later calls return the same view, and the
        // carousel request starts only on that first inflate.
        if (header == null) {
            header = getActivity().getLayoutInflater().inflate(R.layout.view_plan_viewpager, null, false);
            viewPager = (ViewPager) header.findViewById(R.id.plan_viewpager);
            pointContainer = (ViewGroup) header.findViewById(R.id.point_container);
            viewPager.setOnPageChangeListener(onPageChangeListener);
            header.findViewById(R.id.action_public_plan).setOnClickListener(this);
            header.findViewById(R.id.action_public_youji).setSelected(true);
            header.findViewById(R.id.action_public_youji).setOnClickListener(this);
            header.findViewById(R.id.more_youji).setOnClickListener(this);
            header.findViewById(R.id.more_plan).setOnClickListener(this);
            getViewPagerData();
        }
        return header;
    }


    /**
     * Fills the carousel with three placeholder pages and appends three dot indicators, the first
     * one selected. It adds to pointContainer without removing dots already there. Padding is 3
     * times 3dp in pixels, truncated: at density 2 that is 3 * 6 = 18px.
     */
    private void initHeader() {
        viewPagerItems.clear();
        int padding = (int) (3 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < 3; i++) {
            viewPagerItems.add(getActivity().getLayoutInflater().inflate(R.layout.item_public_plan_viewpager, null, false));
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setPadding(padding, 0, padding, 0);
            imageView.setImageResource(R.drawable.drawable_two_state_yuan);
            pointContainer.addView(imageView);
            if (i == 0) {
                imageView.setSelected(true);
            }

        }
    }

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks only the dot whose index equals the page, so pointContainer must hold one dot
            // per page, in page order.
            for (int i = 0; i < pointContainer.getChildCount(); i++) {
                pointContainer.getChildAt(i).setSelected(position == i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * //viewpage数据
     */
    void getViewPagerData() {
        // Asks from page 0 for five items of media type 1 at level 2, with no search text. The
        // reply arrives later in the listener below, after start().
        GetPublicPlanListManager manager = GetPublicPlanListManager.CreateInstance();
        GetPublicPlanListRequest request = manager.getRequest();
        request.setPageCount(5);
        request.setPageIndex(0);
        request.setMediatype(1);
        request.setLevel(2);
        request.setSearchText(null);

        manager.setListener(new GetPublicPlanListManager.OnGetPublicPlanListListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {
                // Anything other than a 200 with a non-null response leaves the carousel
                // unchanged. The return below skips the empty error branch.
                if (stateCode == 200) {
                    GetPublicPlanResponse res = (GetPublicPlanResponse) data[0];
                    if (res != null) {
                        if (!TextUtils.isEmpty(res.getNewmessage_sum())) {
                            onGetMessageCount(res.getNewmessage_sum());
                        }
                        // pageIndex is not a local of this method. When it is 0 the old dots are
                        // cleared, so the loop below can add one fresh dot per item.
                        if (pageIndex == 0) {
                            pointContainer.removeAllViews();
                        }

                        //服务器返回json数据填充到dataPlan
                        if (res.getGoings() != null) {
                            // Pages are rebuilt from scratch. The adapter is set only after the
                            // loop, so the pager sees the full new list.
                            viewPagerItems.clear();
                            final List<DataPublic> dataPlans = res.getGoings();
                            if (dataPlans != null && viewPager != null) {
                                // 1 * 3 * 1dp, that is 3dp in pixels, truncated to an int; at
                                // density 2 this gives 6px.
                                int padding = (int) (1 * 3 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                        TimeBoxApplication.getInstance().getResources().getDisplayMetrics()));
                                int count = dataPlans.size();
                                for (int i = 0; i < count; i++) {
                                    DataPublic datap = dataPlans.get(i);
                                    View v = LayoutInflater.from(viewPager.getContext())
                                            .inflate(R.layout.item_public_plan_viewpager, null, false);
                                    viewPagerItems.add(v);
                                    // The item is stored as the tag so onClick can read it back in
                                    // its page_item_root case.
                                    v.setTag(datap);
                                    v.setOnClickListener(MainPublicPlanFragment.this);

                                    ImageView Ipic = (ImageView) v.findViewById(R.id.plan_pic);
                                    ImageLoader.getInstance().displayImage(datap.getPic_url(), Ipic);

                                    TextView title = (TextView) v.findViewById(R.id.plan_title);
                                    int color = Color.argb(180, 117, 117, 117);
                                    title.setShadowLayer(5, 5, 5, color);
                                    title.setText(datap.getName());

                                    StringBuilder info = new StringBuilder();
                                    info.append(datap.getAuthor()).append("/").append(
                                            datap.getDays()).append("/").append(datap.getDeparttime()
                                    );
                                    TextView Tinfo = (TextView) v.findViewById(R.id.plan_info);
                                    Tinfo.setShadowLayer(3, 3, 3, color);
                                    Tinfo.setText(info.toString());

                                    TextView times = (TextView) v.findViewById(R.id.preview_times);
                                    times.setShadowLayer(3, 3, 3, color);
                                    // An empty view count is shown as 0.
                                    times.setText("浏览:" + (TextUtils.isEmpty(datap.getViewsum()) ? "0" : datap.getViewsum()));

                                    ImageView imageView = new ImageView(viewPager.getContext());
                                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    imageView.setPadding(padding, 0, padding, 0);
                                    imageView.setImageResource(R.drawable.drawable_two_state_yuan);
                                    pointContainer.addView(imageView);
                                    if (i == 0) {
                                        imageView.setSelected(true);
                                    }
                                }
                                viewPager.setAdapter(viewPageradapter);
                            }
                        }
                        return;
                    }
                }
                // 错误
            }
        });
        manager.start();
    }

    /**
     * Serves the prebuilt pages in viewPagerItems. Each page's view is also its key object, which
     * is why isViewFromObject compares by identity. destroyItem detaches the view but leaves it in
     * the list.
     */
    class PlanPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewPagerItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewPagerItems.get(position));
            return viewPagerItems.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewPagerItems.get(position));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A carousel page: its tagged item opens in WebActivty, with its preview URL as path
            // and its name as title. A view with no tag does nothing.
            case R.id.page_item_root:
                DataPublic plan = (DataPublic) v.getTag();
                if (plan != null) {
                    Intent intent = new Intent(getActivity(), WebActivty.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", plan.getPreviewurl());
                    bundle.putString("title", plan.getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            // Switches the grid to youji. An empty list triggers a request for page 0 of media
            // type 1; otherwise the rows already loaded are shown and pull-load is reset from
            // their size.
            case R.id.action_public_youji:
                v.setSelected(true);
                showPlan = false;
                header.findViewById(R.id.action_public_plan).setSelected(false);

                mAdapter.setData(youjiListData);
                if (youjiListData.isEmpty()) {
                    getPublicPlan(0, 1);
                } else {
                    // Every row array has length 2, so realsize is rows * 2, which also counts the
                    // null second slot of an odd last row. 8 rows give 16: 16 % 16 == 0, then 16 <
                    // 16 is false. 5 rows give 10, which is not a multiple of 16, so the result is
                    // also false.
                    int realsize = youjiListData.size() * 2 + youjiListData.get(youjiListData.size() - 1).length - 2;
                    mGridView.setPullLoadEnable(realsize % limit == 0 ? realsize < mMaxItems : false);
                }
                break;
            case R.id.more_youji:
                MobclickAgent.onEvent(getActivity(), "youjiMore");
                Intent youjiIntent = new Intent();
                youjiIntent.setClass(getActivity(), PublicPlanMoreActivity.class);
                // TYPE 1 opens the more screen for youji; the plan link below passes 0.
                youjiIntent.putExtra("TYPE", 1);
                startActivity(youjiIntent);
                break;
            // Same as the youji case, using the plan list and media type 0.
            case R.id.action_public_plan:
                v.setSelected(true);
                showPlan = true;
                header.findViewById(R.id.action_public_youji).setSelected(false);

                mAdapter.setData(planListData);
                if (planListData.isEmpty()) {
                    getPublicPlan(0, 0);
                } else {
                    int realsize = planListData.size() * 2 + planListData.get(planListData.size() - 1).length - 2;
                    mGridView.setPullLoadEnable(realsize % limit == 0 ? realsize < mMaxItems : false);
                }
                break;
            case R.id.more_plan:
                MobclickAgent.onEvent(getActivity(), "jihuaMore");
                Intent planIntent = new Intent();
                planIntent.setClass(getActivity(), PublicPlanMoreActivity.class);
                planIntent.putExtra("TYPE", 0);
                startActivity(planIntent);
                break;
        }
    }

    @Override
    protected void onRequestResult(GetPublicPlanListRequest rqs, GetPublicPlanResponse res) {
        // res is dereferenced at once, so this callback needs a non-null response.
        if (!TextUtils.isEmpty(res.getNewmessage_sum())) {
            onGetMessageCount(res.getNewmessage_sum());
        }
        // Media type 0 feeds the plan list and 1 feeds the youji list. The grid is refreshed only
        // when the list that grew is the one on screen; a reply for the hidden tab just waits in
        // its list.
        if (rqs.getMediatype() == 0) {
            planListData.addAll(toAdapterData(res.getPlans()));
            if (showPlan) {
                mAdapter.notifyDataSetChanged();
                // Pull-load uses the raw item count of this reply: 16 items give 16 == limit and
                // then 16 < 16, false; fewer items give false directly.
                mGridView.setPullLoadEnable(res.getPlans().size() == limit ? res.getPlans().size() < mMaxItems : false);
            }
        } else if (rqs.getMediatype() == 1) {
            youjiListData.addAll(toAdapterData(res.getGoings()));
            if (!showPlan) {
                mAdapter.notifyDataSetChanged();
                mGridView.setPullLoadEnable(res.getGoings().size() == limit ? res.getGoings().size() < mMaxItems : false);
            }
        }
    }

    @Override
    protected void onGetMessageCount(String count) {
        if (messageCountListener != null) {
            try {
                // A count that does not parse as an int is dropped silently; with no listener set,
                // the count is ignored.
                messageCountListener.onGetMessage(Integer.parseInt(count));
            } catch (Exception e) {
            }
        }
    }

    public void setMessageCountListener(OnGetMessageCountListener messageCountListener) {
        this.messageCountListener = messageCountListener;
    }

    /**
     * Pairs items into rows of two, in order. The row count is n / 2 rounded up: 5 items give 2 +
     * 1 = 3 rows, [0,1], [2,3] and [4,null]. The loop breaks once index reaches 5, before the last
     * second slot is filled. An empty list gives no rows.
     */
    private List<DataPublic[]> toAdapterData(List<DataPublic> data) {
        int index = 0;
        List<DataPublic[]> arrayData = new ArrayList<>();
        int count = data.size() / 2 + (data.size() % 2 > 0 ? 1 : 0);
        for (int i = 0; i < count; i++) {
            DataPublic[] publicItem = new DataPublic[2];  //每行2项
            arrayData.add(publicItem);
            publicItem[0] = data.get(index);
            index++;
            if (index == data.size()) {
                break;
            }
            publicItem[1] = data.get(index);
            index++;
        }
        return arrayData;
    }

    @Override
    public void onLoadMore() {
        // This local pageIndex is only passed to getPublicPlan below and is not stored.
        int pageIndex = 0;
        if (showPlan) {
            if (planListData.isEmpty()) {
                pageIndex = 0;
            } else {
                // With every row of length 2 this is rows * 2 / limit: 8 rows give 16 / 16, page
                // 1, while 7 rows give 14 / 16, page 0 again.
                pageIndex = (planListData.size() * 2 + planListData.get(planListData.size() - 1).length - 2) / limit;
            }
        } else {
            if (youjiListData.isEmpty()) {
                pageIndex = 0;
            } else {
                pageIndex = (youjiListData.size() * 2 + youjiListData.get(youjiListData.size() - 1).length - 2) / limit;
            }
        }
        // The media type follows the tab on screen: 0 for plan, 1 for youji.
        getPublicPlan(pageIndex, showPlan ? 0 : 1);
    }
}
