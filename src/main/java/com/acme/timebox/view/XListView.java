/*
 * Turns vertical drags on a ListView into two pulls: one grows the header's layout height while
 * the list is at the top, the other grows the footer content's bottom margin while the last row
 * shows. Both grow by the finger distance divided by OFFSET_RADIO, and setHeaderState and
 * setFooterState update their hints as they go. On release the view either starts a refresh or
 * load-more, or animates the size back with the one Scroller. computeScroll applies that animation
 * to whichever part mScrollBack names. mPullRefreshing and mPullLoading stay set until stopRefresh
 * or stopLoadMore; they pick the hint text and decide how far the header snaps back.
 */
package com.acme.timebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.acme.timebox.R;

/**
 * ListView with pull-down refresh (header) and pull-up / tap load-more (footer). Both are off
 * until enabled; the listener is called once per pull and the spinner stays until
 * stopRefresh/stopLoadMore or setPullLoadEnable is called.
 */
public class XListView extends ListView {

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	/**
	 * Length in milliseconds of the snap-back animation.
	 */
	private static final int SCROLL_DURATION = 400;
	/** Pull-up distance in pixels that starts a load-more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/** Finger movement is divided by this, so the list follows at about half speed. */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Raw y of the previous event, or -1 after a release so the next gesture starts its delta
	 * afresh.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Which part, header or footer, the running Scroller animation drives; computeScroll reads it.
	 */
	private int mScrollBack;

	private IXListViewListener mListViewListener;

	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private View mHeaderProgress;
	/**
	 * Natural height of the header content, recorded by the layout listener. A release past it
	 * starts a refresh, and during a refresh the header is held at this height. It stays 0 until a
	 * layout gives the content a nonzero height.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Set once the footer has been added, so later setAdapter calls do not add it again.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.view_xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progress);
		// The header starts 0 px high; pulling changes this layout height, while mHeaderContent
		// keeps its own natural height to measure.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so a tap on the (usually 0 high) header never reaches the item listener.
		addHeaderView(mHeaderView, null, false);
		mHeaderContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Only nonzero heights are kept, so a pass where the content measures 0 leaves the
				// last threshold.
				if (mHeaderContent.getHeight() > 0) {
					mHeaderViewHeight = mHeaderContent.getHeight();
				}
			}
		});
		// Sets the first hint; the spinner is hidden because mPullRefreshing is false.
		setHeaderState(false);

		mFooterView = inflater.inflate(R.layout.view_xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progress);
		// Starts with the footer content hidden and no click handler until load-more is enabled.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes last, after any header or footer the caller added.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added as not selectable, like the header, so taps on it go only to its own click
			// listener.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Adds the row for creating a plan as a header; it has no tag, which is how PlanListFragment
	 * tells it apart from the plan rows.
	 */
	public void addPlanView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.view_xlistview_add_plan, this, false);
		// The one-argument addHeaderView makes this row selectable, unlike the pull header, so it
		// reaches the item click listener.
		addHeaderView(v);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE hides the hint and spinner but leaves the header content in layout.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mPullLoading = false;
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Both branches clear mPullLoading, so switching the setting also ends a running load
			// without stopLoadMore.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(false, false);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		// Does nothing unless a refresh runs; with mPullRefreshing cleared first,
		// resetHeaderHeight animates the header from its held height to 0.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false, false);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderState(boolean ready) {
		// While refreshing, the spinner and loading text win over the ready argument.
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.GONE);
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_loading
				: (ready ? R.string.xlistview_header_ready : R.string.xlistview_header_normal));
	}

	private void setFooterState(boolean ready, boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(loading ? R.string.xlistview_loading
				: (ready ? R.string.xlistview_footer_ready : R.string.xlistview_footer_normal));
	}

	private int getHeaderVisibleHeight() {
		// The header's layout height is the current pull distance; 0 when hidden.
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamped at 0, so pushing up while the header is open closes it but never makes it
		// negative.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		// The cast requires the footer content's parent to be a LinearLayout; its bottom margin is
		// the pull-up distance.
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// Adds the scaled delta to the current height; during a refresh the hint stays on its
		// loading text.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Ready once the header is taller than its content, e.g. 61 px against 60 px.
			setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight);
		}
		// keep the header in sight while pulling
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		// While refreshing, only scroll back as far as the full header.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		// Snap target is the full header while refreshing and 0 otherwise: a release at 150 px
		// with a 60 px header during a refresh animates from 150 to 60.
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller's y stands for the height: it starts at the current height and moves by
		// finalHeight - height, and computeScroll writes each step back through
		// setHeaderVisibleHeight.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// Same idea for the footer: the caller passes -deltaY, so moving the finger up makes the
		// margin grow.
		int height = getFooterBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// Ready above PULL_LOAD_MORE_DELTA, e.g. 51 px.
			setFooterState(height > PULL_LOAD_MORE_DELTA, false);
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// The footer always animates back to 0, even while loading, unlike the header.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Guards against a tap and a pull both starting a load.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(false, true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the down was not seen here, the first event that is seen becomes the starting point,
		// so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is checked first, so when one screen shows both ends a pull goes to the
			// header. Moving up while it is open shrinks it; a 90 px move down grows it by 50 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// The footer only moves while the last row shows and no load runs, and only when
				// it is already open or the finger moves up; a 90 px move up adds 50 px of margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A release past the natural height starts one refresh; mPullRefreshing blocks
				// another until stopRefresh.
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(false);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Every release at the top snaps the header, to 0 or to its full height while
				// refreshing.
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// Only a margin above PULL_LOAD_MORE_DELTA loads more; startLoadMore ignores this
				// while a load runs.
				if (mEnablePullLoad && getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event still reaches ListView, so scrolling and item clicks keep working alongside
		// the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the animation runs, each frame applies its current value and posts another redraw
		// until it ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
