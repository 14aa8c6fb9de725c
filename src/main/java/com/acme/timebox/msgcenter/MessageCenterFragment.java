/*
 * Shows the signed-in user's message-center list, fetched page by page through a shared request
 * manager and handed to the adapter as each page arrives. Tapping a row marks an unread message as
 * read, right away on screen and by a background request, and then, unless the message has
 * expired, opens a screen chosen by its message type. Some types first fetch plan data through
 * PlanManager in dump. Long-pressing a row offers delete, which removes the row only after the
 * server reports success. The paging fields start, limit and isEnd carry state between load-more
 * calls, while the dialog and manager fields are reused by every dump call and the manager is
 * released in onDestroy.
 */
package com.acme.timebox.msgcenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.acme.timebox.AnnouncementActivity;
import com.acme.timebox.GoActivity;
import com.acme.timebox.PlanDetailActivity;
import com.acme.timebox.PlanMembersActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.adapter.MessageCenterAdapter;
import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.plan.PlanManager;
import com.acme.timebox.protocol.data.DataMsg;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.AddReadMarkinMsgCenterManager;
import com.acme.timebox.protocol.manager.DeleteMsgInMsgCenterManager;
import com.acme.timebox.protocol.manager.GetMsgInMsgCenterManager;
import com.acme.timebox.protocol.request.AddReadMarkinMsgCenterResponse;
import com.acme.timebox.protocol.request.DeleteMsgInMsgCenterResponse;
import com.acme.timebox.protocol.request.GetMsgInMsgCenterRequest;
import com.acme.timebox.protocol.request.GetMsgInMsgCenterResponse;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MessageCenterFragment extends Fragment implements AdapterView.OnItemClickListener {

	private XListView mListView;

	private MessageCenterAdapter mAdapter;

	private View mLoadingView;
	private ProgressDialog dialog;

	/**
	 * Page index sent with each request. It grows by one for each page that arrives with a
	 * non-null list, so it counts pages, not items: after two pages, start is 2.
	 */
	private int start = 0;

	/**
	 * Page size; any page holding fewer rows than this marks the end of the list.
	 */
	private int limit = 20;

	/**
	 * Once set it is never cleared here, so load-more stops calling loadMsg for the rest of the
	 * fragment's life.
	 */
	private boolean isEnd = false;

	/**
	 * Created lazily by dump, shared by later dump calls, and handed back to PlanManager in
	 * onDestroy.
	 */
	private PlanManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter belongs to the fragment instance rather than its view, so a recreated view
		// binds to the rows already loaded.
		mAdapter = new MessageCenterAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PersonalMessageCenter");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PersonalMessageCenter");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_message_center,
				container, false);
		root.findViewById(R.id.back).setOnClickListener(listener);
		mListView = (XListView) root.findViewById(R.id.msg_center_list_view);
		mListView.setEmptyView(root.findViewById(R.id.msg_center_list_empty));
		mListView.setAdapter(mAdapter);
		// Only load-more paging is used; pull-to-refresh is off and its callback does nothing.
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);

		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				if (!isEnd) {
					loadMsg();
				}
			}
		});

		mLoadingView = root.findViewById(R.id.wait_view);

		return root;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The one menu item uses id 0; onContextItemSelected does not check the id, so any
		// selection deletes.
		menu.add(0, 0, 0, "删除");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to every fragment in the activity, so only the
		// fragment the user can see acts on one.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The menu position counts header rows, so they are subtracted: with one header, list
			// position 1 becomes adapter index 0.
			final int position = menuInfo.position
					- mListView.getHeaderViewsCount();
			final DataMsg msg = mAdapter.getItem(position);

			DeleteMsgInMsgCenterManager manager = new DeleteMsgInMsgCenterManager();
			final ProgressDialog dialog = UIHelper.waitDialogShow(getActivity(), "",
					"正在删除...", null);

			manager.getRequest().setMsgid(msg.getMessage_id());
			manager.setListener(new DeleteMsgInMsgCenterManager.OnDeleteMsgInMsgCenterListener() {

				@Override
				public void onUpdate(int stateCode, Object... data) {
					DeleteMsgInMsgCenterResponse response = (DeleteMsgInMsgCenterResponse) data[0];
					// The wait dialog is dismissed whatever the outcome; a null response does
					// nothing else.
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					if (response != null) {
						// Status "0" means the server deleted the message; only then is the row at
						// the captured index removed locally.
						if (response.getStatus().equals("0")) {
							try {
								mAdapter.getdata().remove(position);
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
							}

						} else {
							ToastUtil.show(
									TimeBoxApplication.getInstance(),
									"删除失败");
						}
					}
				}

			});
			manager.start();
		}
		return super.onContextItemSelected(item);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back) {
				getActivity().finish();
			}
		}
	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is asynchronous, so the loading view shown next stays up until the load
		// callback calls setLoading(false).
		loadMsg();
		setLoading(true);
		registerForContextMenu(mListView);
	}

	/**
	 * Hides the list while loading, and shows the empty view only when not loading and the adapter
	 * holds no rows.
	 */
	private void setLoading(boolean loading) {
		mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
		mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (mListView.getEmptyView() != null) {
			mListView.getEmptyView().setVisibility(
					loading || mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	private void loadMsg() {
		// The manager is a shared instance, so each call replaces its request and listener.
		GetMsgInMsgCenterManager manager = GetMsgInMsgCenterManager
				.getInstance();
		GetMsgInMsgCenterRequest request = new GetMsgInMsgCenterRequest();
		// Type and oid are sent empty; the page index is start, the page size is limit, and the
		// user is identified by phone number.
		request.setMsgType("");
		request.setOid("");
		request.setPagecount(limit);
		request.setPageIndex(start);
		request.setMobile(UserInfo.getUserPhone(getActivity()));

		manager.setRequest(request);
		manager.setListener(new GetMsgInMsgCenterManager.OnGetMsgInMsgCenterListener() {

			@Override
			public void onUpdate(int stateCode, Object... data) {
				// Only an HTTP 200 with status "0" and a non-null list advances paging; every
				// other outcome just drops the loading view below.
				if (stateCode == 200) {
					GetMsgInMsgCenterResponse rep = (GetMsgInMsgCenterResponse) data[0];
					if (rep.getStatus().equals("0")) {
						List<DataMsg> msgList = rep.getMsglist();
						if (msgList != null) {
							start++;
							// A short page means there is nothing more to load
							if (msgList.size() < limit) {
								isEnd = true;
								mListView.setPullLoadEnable(false);
							} else {
								mListView.setPullLoadEnable(true);
							}
							mAdapter.add(msgList, 0);
						}
					}
				}
				setLoading(false);
			}
		});
		manager.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position includes header rows, so they are removed before indexing the
		// adapter.
		DataMsg msg = mAdapter.getItem(position
				- mListView.getHeaderViewsCount());


		// A view_status of 0 sends a read-mark request, but the row is set to 1 and redrawn at
		// once, without waiting; a server failure only shows the server's message in a toast.
		if (msg.getView_status() == 0) {
			AddReadMarkinMsgCenterManager manager = new AddReadMarkinMsgCenterManager();
			manager.getRequest().setMsgid(msg.getMessage_id());
			manager.setListener(new AddReadMarkinMsgCenterManager.OnAddReadMarkinMsgCenterManagerListener() {

				@Override
				public void onUpdate(int stateCode, Object... data) {
					if (stateCode == 200) {
						AddReadMarkinMsgCenterResponse res = (AddReadMarkinMsgCenterResponse) data[0];
						if (!res.getStatus().equals("0")) {
							ToastUtil.show(getActivity(), res.getMsg());
						}
					}
				}
			});
			manager.start();
			msg.setView_status(1);
			mAdapter.notifyDataSetChanged();
		}

		// Any isexpired value other than "0", null included, counts as expired and blocks
		// navigation.
		if (!"0".equals(msg.getIsexpired())) {
			ToastUtil.show(getActivity(), "已过期");
		} else {
			// Types 0 to 3 open announcement or contacts screens, 4 and 7 open plan members with
			// plan type "1", and 5, 6 and 8 do the same with type "0". Types 9 to 11 may need a
			// plan fetch, and any other type opens nothing.
			int msgType = msg.getMessage_type();
			if (msgType == 0) {
				Intent anncounmentIntent = new Intent();
				anncounmentIntent.setClass(getActivity(),
						AnnouncementActivity.class);
				anncounmentIntent.putExtra("title", msg.getMessage_title());
				anncounmentIntent.putExtra("content", msg.getMessage_info());
				startActivity(anncounmentIntent);
			} else if (msgType == 1 || msgType == 2 || msgType == 3) {
				Intent friendIntent = new Intent();
				friendIntent.setClass(getActivity(), ContactsListActivity.class);
				startActivity(friendIntent);
			} else if (msgType == 4 || msgType == 7) {
				DataPlan dp = new DataPlan();
				dp.setType("1");
				dp.setPlanid(msg.getMessage_oid());
				dp.setName(msg.getMessage_title());
				Intent agreePlanIntent = new Intent();
				agreePlanIntent.setClass(getActivity(),
						PlanMembersActivity.class);
				agreePlanIntent.putExtra("plan", dp);
				startActivity(agreePlanIntent);
			} else if (msgType == 5 || msgType == 6 || msgType == 8) {
				DataPlan dp = new DataPlan();
				dp.setType("0");
				dp.setPlanid(msg.getMessage_oid());
				dp.setName(msg.getMessage_title());
				Intent agreePlanIntent = new Intent();
				agreePlanIntent.setClass(getActivity(),
						PlanMembersActivity.class);
				agreePlanIntent.putExtra("plan", dp);
				startActivity(agreePlanIntent);
			} else if (msgType == 9) {
				// The local plan key is userId + "_" + subid, for example "42_17". A stored plan
				// with a chat id opens directly; otherwise the plan is fetched by the message oid.
				DataPlan dp = DaoPlan
						.queryOne(getActivity(), UserInfo
								.getUserId(TimeBoxApplication.getInstance())
								+ "_" + msg.getMessage_subid());
				if (dp != null && !TextUtils.isEmpty(dp.getChat_id())) {
					Intent planIntent = new Intent();
					planIntent.setClass(getActivity(), PlanDetailActivity.class);
					planIntent.putExtra("plan", dp);
					startActivity(planIntent);
				} else {
					dump(msg.getMessage_oid(), msg);
				}
			} else if (msgType == 10) {
				dump(msg.getMessage_subid(), msg);
			} else if (msgType == 11) {
				dump(msg.getMessage_subid(), msg);
			}
		}
	}

	// Fetches the plan's base data, then opens the screen matching the message type
	private void dump(String id, final DataMsg msg) {
		// One wait dialog is created on the first call and shown again on later calls.
		if (dialog == null) {
			dialog = UIHelper.waitDialogShow(
					getActivity(), "", "", null);
		} else {
			dialog.show();
		}
		if (manager == null) {
			manager = PlanManager.getInstance(this);
		}
		// The listener is replaced on each call, so a result is routed using the most recent msg.
		manager.setGetPlanBaseListener(new PlanManager.GetPlanBaseListener() {

			@Override
			public void onFinishGetPlanBase(DataPlan dp) {
				// The dismissal is posted to the UI thread and skipped once the fragment is
				// detached.
				if (!MessageCenterFragment.this.isDetached()) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}

				if (dp != null) {
					Intent planIntent = new Intent();
					// Type 9 opens plan detail. Types 10 and 11 open GoActivity with goingid set
					// to the message oid, going_and_user_id set to userId + "_" + oid, and state
					// 3. Any other type returns without navigating.
					if (msg.getMessage_type() == 9) {
						planIntent.setClass(getActivity(),
								PlanDetailActivity.class);
						dp.setType("1");
					} else if (msg.getMessage_type() == 10
							|| msg.getMessage_type() == 11) {
						planIntent.setClass(getActivity(),
								GoActivity.class);
						dp.setGoingid(msg.getMessage_oid());
						dp.setGoing_and_user_id(UserInfo
								.getUserId(getActivity())
								+ "_"
								+ msg.getMessage_oid());
						dp.setState(3);
						dp.setType("1");
					} else {
						return;
					}
					planIntent.putExtra("plan", dp);
					startActivity(planIntent);
				} else {
					ToastUtil.show(getActivity(),
							"获取数据失败");
				}
			}
		});
		manager.getPlanBase(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			// Releases the manager with this fragment, the same instance it was obtained with in
			// dump.
			manager.destory(this);
		}
	}
}
