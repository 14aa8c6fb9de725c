/*
 * Shows a paged list of public plans, fetching pages on demand and opening a web page for a tapped
 * item. onActivityCreated triggers the first fetch only while the adapter is empty. getPublicPlan
 * sends a request built from the stored filters and pageIndex, and onRequestResult fills the
 * adapter, advances pageIndex and decides whether pull-to-load stays enabled. Filter setters only
 * affect requests sent after they are called. Subclasses can add a header, receive message counts
 * and cap loading through mMaxItems.
 */
package com.acme.timebox.where;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;
import com.acme.timebox.WebActivty;
import com.acme.timebox.adapter.PublicPlanListAdapter;
import com.acme.timebox.protocol.data.DataPublic;
import com.acme.timebox.protocol.manager.GetPublicPlanListManager;
import com.acme.timebox.protocol.request.GetPublicPlanListRequest;
import com.acme.timebox.protocol.request.GetPublicPlanResponse;
import com.acme.timebox.view.XListView;

public class PublicGirdFragment extends Fragment implements
		PublicPlanListAdapter.OnItemOnclickListener,
		XListView.IXListViewListener {

	/**
	 * Value given to setPullLoadEnable: true when the last page was full (size equal to limit), or
	 * when the adapter holds at least half of mMaxItems.
	 */
	private boolean isEnd;
	protected PublicPlanListAdapter mAdapter;
	protected XListView mGridView;
	private String searchText;
	protected int limit = 10;
	/**
	 * Zero-based index of the next page to request; onRequestResult advances it after each
	 * non-empty plans list or non-null goings list.
	 */
	protected int pageIndex = 0;
	private int mediatype = 0;
	private int sorttype = 0;
	private int level = 1;
	protected int mMaxItems = Integer.MAX_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mAdapter == null) {
			mAdapter = new PublicPlanListAdapter();
			mAdapter.setListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_public_plan,
				container, false);
		mGridView = (XListView) rootView.findViewById(R.id.public_plan_list_view);
		mGridView.setXListViewListener(this);
		// Pull-to-load starts enabled only if rows already exist and the last page was full;
		// refresh is disabled, so onRefresh stays empty.
		mGridView.setPullLoadEnable(mAdapter.getCount()
				> 0 ? isEnd : false);
		mGridView.setPullRefreshEnable(false);//用于下拉栏的设置
		
		View headerView = getHeaderView();
		if (headerView != null) {
			mGridView.addHeaderView(headerView);
		}
		
		mGridView.setAdapter(mAdapter);

		return rootView;
	}

	protected View getHeaderView() {
		return null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onGetPublicPlan();
	}

	protected void onGetPublicPlan() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			getPublicPlan();
		}
	}

	void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}

	public void setSortType(int sortType){
		this.sorttype=sortType;
	}
	void setSearchText(String text) {
		this.searchText = text;
	}

	protected void getPublicPlan(int page, int mediatype) {
		GetPublicPlanListManager manager = GetPublicPlanListManager
				.CreateInstance();
		final GetPublicPlanListRequest request = manager.getRequest();
		request.setPageCount(limit);
		request.setPageIndex(page);
		request.setMediatype(mediatype);
		request.setSearchText(searchText);
		request.setSorttype(sorttype);
		request.setLevel(level);
		manager.setListener(new GetPublicPlanListManager.OnGetPublicPlanListListener() {
			@Override
			public void onUpdate(int stateCode, Object... cargs) {
				// Only status 200 with a non-null first cargs element reaches onRequestResult;
				// every other status is dropped.
				if (stateCode == 200) {
					GetPublicPlanResponse res = (GetPublicPlanResponse) cargs[0];
					if (res != null) {
						onRequestResult(request, res);
					}
				}
			}
		});
		manager.start();
	}

	protected void getPublicPlan() {
		getPublicPlan(pageIndex, mediatype);
	}

	protected void onRequestResult(GetPublicPlanListRequest request,
			GetPublicPlanResponse res) {
		if (!TextUtils.isEmpty(res.getNewmessage_sum())) {
			onGetMessageCount(res.getNewmessage_sum());
		}
		// Before any page has been counted, the existing rows are cleared.
		if (pageIndex == 0) {
			mAdapter.clear();
		}

		// Plans take precedence over goings. With limit 10, 10 plans set isEnd true and pageIndex
		// to 1. With 4 plans isEnd becomes false; if the adapter then holds 4 rows, 8 <
		// Integer.MAX_VALUE keeps it false, while with mMaxItems 6 it turns true.
		if (res.getPlans() != null && !res.getPlans().isEmpty()) {
			isEnd = res.getPlans().size() == limit;
			mAdapter.setPublicData(res.getPlans());
			pageIndex++;
			if (!isEnd) {
				isEnd = mAdapter.getCount() * 2 < mMaxItems ? false : true;
			}
		} else if (res.getGoings() != null) {
			isEnd = res.getGoings().size() == limit;
			mAdapter.setPublicData(res.getGoings());
			pageIndex++;
			if (!isEnd) {
				isEnd = mAdapter.getCount() * 2 < mMaxItems ? false : true;
			}
		}
		mGridView.setPullLoadEnable(isEnd);
	}

	protected void onGetMessageCount(String count) {
	}

	@Override
	public void onItemClicked(DataPublic data) {
		Intent intent = new Intent(getActivity(), WebActivty.class);
		Bundle bundle = new Bundle();
		// WebActivty receives the preview URL as "path" and the item name as "title".
		bundle.putString("path", data.getPreviewurl());
		bundle.putString("title",data.getName());
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		getPublicPlan();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
