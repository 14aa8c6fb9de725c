/*
 * Keeps a paged, in-memory window of travel plans and syncs plans, plan details, ongoing-trip
 * details and notes with the server. Each public network entry point starts a new worker thread,
 * calls a protocol manager's startSync, then writes the results into the local DAO tables and note
 * folders and reports through whichever listener is registered. Response status "0" means success
 * and "3" opens the login screen. Any other status, or a null response, goes to
 * PlanManagerListener.onResult. The window (mDataList, mPageList) is shared by those threads and
 * the callers. setUp should be called before a page is added, because the direction it holds
 * decides where rows are inserted and which end is trimmed.
 */
package com.acme.timebox.plan;

import android.content.res.Resources;
import android.text.TextUtils;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoDay;
import com.acme.timebox.db.DaoNote;
import com.acme.timebox.db.DaoNoteFile;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.DaoSchedule;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataNote;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.data.DataSchedule;
import com.acme.timebox.protocol.manager.CancelPlanManager;
import com.acme.timebox.protocol.manager.DeletePlanManager;
import com.acme.timebox.protocol.manager.DownloadFileManager;
import com.acme.timebox.protocol.manager.GetGoingDetailManager;
import com.acme.timebox.protocol.manager.GetNoteManager;
import com.acme.timebox.protocol.manager.GetPlanBaseManager;
import com.acme.timebox.protocol.manager.GetPlanDetailManager;
import com.acme.timebox.protocol.manager.GetPlanListManager;
import com.acme.timebox.protocol.manager.PublishPlanManager;
import com.acme.timebox.protocol.manager.SaveNoteManager;
import com.acme.timebox.protocol.manager.SubmitChoiceManager;
import com.acme.timebox.protocol.manager.SubmitGoingManager;
import com.acme.timebox.protocol.manager.UpLoadFileManager;
import com.acme.timebox.protocol.request.CancelPlanRequest;
import com.acme.timebox.protocol.request.DeletePlanRequest;
import com.acme.timebox.protocol.request.GetGoingDetailRequest;
import com.acme.timebox.protocol.request.GetNoteRequest;
import com.acme.timebox.protocol.request.GetNoteResponse;
import com.acme.timebox.protocol.request.GetPlanBaseRequest;
import com.acme.timebox.protocol.request.GetPlanBaseResponse;
import com.acme.timebox.protocol.request.GetPlanDetailRequest;
import com.acme.timebox.protocol.request.GetPlanListResponse;
import com.acme.timebox.protocol.request.PublishPlanResponse;
import com.acme.timebox.protocol.request.SaveNoteRequest;
import com.acme.timebox.protocol.request.SaveNoteResponse;
import com.acme.timebox.protocol.request.SubmitChoiceRequest;
import com.acme.timebox.protocol.request.SubmitGoingRequest;
import com.acme.timebox.protocol.request.SubmitGoingResponse;
import com.acme.timebox.protocol.request.UpLoadFileRequest;
import com.acme.timebox.protocol.request.UpLoadFileResponse;
import com.acme.timebox.utils.FileUtil;
import com.acme.timebox.utils.SysUtil;
import com.acme.timebox.utils.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlanManager {

	/**
	 * Every callback here is made on a worker thread started by this class, never on the main
	 * thread.
	 */
	public interface PlanManagerListener {
		public void onUpdateGetPlanBaseCount(int totalcount);

		public void onResult(int stateCode, Object... data);

		public void onFinishSaveNote(DataNote dn);

		public void onFinishUpdateGetPlanBaseList();

		public void onFinishUpdateGetPlanDetail(DataPlan dp);

	}

	/**
	 * Receives the publish response, which is null when the request returned nothing.
	 */
	public interface PublishPlanListener {
		public void onFinishPublishPlan(PublishPlanResponse res);
	}

	/**
	 * Used by the ongoing-trip calls (doGoing, getGoingDetail) instead of PlanManagerListener.
	 */
	public interface GoPlanManagerListener {
		public void onFinishSendGoing(int stateCode, Object... data);

		public void onFinishUpdateGetPlanDetail(DataPlanDetail res);

	}

	/**
	 * Called once getPlanBase(String) has finished, whether or not the request succeeded.
	 */
	public interface GetPlanBaseListener {
		public void onFinishGetPlanBase(DataPlan dp);
	}

	/**
	 * The window holds up to MAX_SIZE plans, 3 × 5 = 15. It is trimmed once that limit would be
	 * passed.
	 */
	public static final int PAGE_SIZE = 3;
	public static final int PAGE_COUNT = 5;
	public static final int MAX_SIZE = PAGE_SIZE * PAGE_COUNT;

	/**
	 * The page index given to the most recent add call that got past its empty-page check.
	 */
	private int mLastPageIndex = 0;
	/**
	 * Managers kept per caller key, so the same key always gets the same manager until
	 * destory(Object) removes it.
	 */
	private static Map<Object, PlanManager> instantces = new HashMap<Object, PlanManager>();
	/**
	 * A second registry, keyed by an integer index. It is separate from the object-keyed one, so
	 * the two never share an instance.
	 */
	private static Map<Integer, PlanManager> sPlanList = new HashMap<Integer, PlanManager>();

	/**
	 * Looks up the key and creates a manager on the first call. It puts the entry back every time,
	 * which keeps it registered.
	 */
	public static PlanManager getInstance(Object context) {
		PlanManager cm = instantces.get(context);
		if (cm == null) {
			cm = new PlanManager();
		}
		instantces.put(context, cm);
		return cm;
	}

	/**
	 * Works like the object-keyed lookup, but also runs init on every call, including for an
	 * existing manager.
	 */
	public static PlanManager getInstance(int index) {
		PlanManager cm = sPlanList.get(index);
		if (cm == null) {
			cm = new PlanManager();
		}
		sPlanList.put(index, cm);
		cm.init();
		return cm;
	}

	private void init() {

	}

	public void destory(int index) {
	}

	/**
	 * Drops the manager from the object-keyed registry only. A later getInstance with the same key
	 * builds a new, empty manager.
	 */
	public void destory(Object context) {
		PlanManager pm = instantces.remove(context);
	}

	/**
	 * 上次获取页号
	 */

	/**
	 * @return the mLastPageIndex
	 */
	public int getLastPageIndex() {
		return mLastPageIndex;
	}

	/**
	 * @param lastPageIndex
	 *            the mLastPageIndex to set
	 */
	public void setLastPageIndex(int lastPageIndex) {
		mLastPageIndex = lastPageIndex;
	}

	/**
	 * 获取当前共享对象于内存中的数据条数
	 * 
	 * @return
	 */
	public int getPageTotal() {
		return mDataList.size();
	}

	/**
	 * 判断页号是否，判断是否已经加载过
	 * 
	 * @param pageIndex
	 * @return
	 */
	public boolean hasPageIndex(int pageIndex) {
		// A linear scan that compares each stored page index by its unboxed int value.
		boolean rc = false;
		for (int i = 0; i < mPageList.size(); i++) {
			if (pageIndex == mPageList.get(i)) {
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * Matches by planid, not by identity, and returns the first matching position in mDataList. A
	 * null argument gives -1.
	 */
	public int contains(DataPlan o) {
		if (o != null) {
			DataPlan dp = null;
			for (int i = 0; i < mDataList.size(); i++) {
				dp = mDataList.get(i);
				if (dp.getPlanid().equals(o.getPlanid())) {
					return i;
				}
			}
			return -1;
		}
		return -1;

	}

	/**
	 * Only overwrites a plan that is already cached. A plan that is not cached is ignored, so this
	 * never grows the window.
	 */
	public synchronized void replace(DataPlan dp) {
		int k = contains(dp);
		if (-1 != k) {
			mDataList.set(k, dp);
		}
	}

	/**
	 * The cached plans in display order. New pages go to the end or the front depending on mUp.
	 */
	private ArrayList<DataPlan> mDataList = new ArrayList<DataPlan>(MAX_SIZE);
	/**
	 * Page indices in the same order as their rows in mDataList. The trimming in add drops the
	 * first or last of them.
	 */
	private ArrayList<Integer> mPageList = new ArrayList<Integer>(PAGE_SIZE);

	private Map<Integer, ArrayList<DataPlan>> mData = new HashMap<Integer, ArrayList<DataPlan>>();

	public final void clear() {
		mDataList.clear();
		mPageList.clear();
		mData.clear();
	}

	/**
	 * Merges one server page into the window. The steps are: reset on an empty first page, count
	 * the plans not yet cached, trim the window if it would overflow, merge the rows, then record
	 * the page index.
	 */
	public synchronized void add(int pageIndex, ArrayList<DataPlan> dataList) {
		// An empty page 0 means the list is empty on the server, so the window and the page list
		// are reset. A null page 0 does not reset anything.
		if (pageIndex == 0) {
			if (dataList != null && dataList.size() == 0) {
				mDataList.clear();
				mPageList.clear();
			}
		}
		// A null or empty page stops here, so the last page index is not updated either.
		if (dataList == null || dataList.size() <= 0) {
			return;
		}
		/**
		 * 如果加入的数据大于每个共享对象存对大值 那么根据加入方向来删除全部当前页 因为当前页，包括缓存索引 并且拼接页索引
		 * */
		int added = 0;
		// Counts only the plans not already cached. Plans that are already cached are replaced in
		// place later and do not grow the list.
		for (int i = 0; i < dataList.size(); i++) {
			if (-1 == contains(dataList.get(i))) {
				added++;
			}
		}
		// Example: the window holds 14 plans and the page brings 3, one of them already cached.
		// That gives added = 2, and 14 + 2 = 16 > 15, so the window must be trimmed.
		if (MAX_SIZE < mDataList.size() + added) {
			// When scrolling down, old rows are dropped from the top together with the first page
			// index.
			if (!isUp()) {
				for (int n = 0; n < PAGE_COUNT; n++) {
					mDataList.remove(0);
				}
				mPageList.remove(0);
			} else {
				// When scrolling up, exactly the overflow is cut from the bottom. With the numbers
				// above, c = 14 + 2 − 15 = 1 row.
				int c = mDataList.size() + added - MAX_SIZE;
				for (int i = 0; i < c; i++) {
					mDataList.remove(mDataList.size() - 1);
				}
				mPageList.remove(mPageList.size() - 1);
			}
		}
		/**
		 * 判断数据是否已经加载过，修改或者更新获取状态则不进行再进行加载
		 */
		for (int i = 0; i < dataList.size(); i++) {
			DataPlan dp = dataList.get(i);
			int k = contains(dp);
			// A plan that is already cached keeps its position and gets the newer object.
			if (-1 != k) {
				mDataList.set(k, dp);
			} else {
				// Appends when scrolling down. When scrolling up it inserts at the plan's position
				// within the incoming page, so a page of new plans lands at the top in server
				// order.
				if (!isUp()) {
					mDataList.add(dp);
				} else {
					mDataList.add(i, dp);
				}
			}
		}
		// A page index is recorded only once, at the front or the end to match where its rows
		// went.
		if (!hasPageIndex(pageIndex)) {
			if (!isUp()) {
				mPageList.add(pageIndex);
			} else {
				mPageList.add(0, pageIndex);
			}
		}
		setLastPageIndex(pageIndex);
	}

	private boolean mUp = false;// 上一次往上拉 true=向上 false=向下

	/**
	 * 加入数据时 是向上还是向下加入数据
	 * 
	 * @return
	 */
	public boolean isUp() {
		return mUp;
	}

	/**
	 * 设置数据加入方向
	 * 
	 * @param up
	 */
	public void setUp(boolean up) {
		this.mUp = up;
	}

	/**
	 * The page index is not used. The result is a new list holding every cached plan, so callers
	 * can change it without touching the window.
	 */
	public synchronized ArrayList<DataPlan> getPageData(int pageIndex) {
		ArrayList<DataPlan> list = new ArrayList<DataPlan>();
		list.addAll(mDataList);
		return list;
	}

	/**
	 * Returns the live window list itself. Changes the caller makes show up in the cache and are
	 * not guarded by its lock.
	 */
	public synchronized ArrayList<DataPlan> getData() {
		return mDataList;
	}

	private PlanManagerListener mListener;

	/**
	 * Only one listener is held, and each call replaces the previous one.
	 */
	public void addListener(PlanManagerListener listener) {
		mListener = listener;
	}

	public void removeListener(PlanManagerListener listener) {
	}

	private GoPlanManagerListener mGoPlanManagerListener;

	/**
	 * The only listener that doGoing and doGetGoingDetail report to.
	 */
	public void setGoPlanManagerListener(
			GoPlanManagerListener goPlanManagerListener) {
		mGoPlanManagerListener = goPlanManagerListener;
	}

	/**
	 * The server's total plan count, parsed from the most recent successful list response.
	 */
	private long mPlanTotalCount = 0;

	private long getPlanTotalCount() {
		return mPlanTotalCount;
	}

	public void getPlanBaseList(int type, int pageCount, int pageIndex) {
		doGetPlanBaseList(type, pageCount, pageIndex);
	}

	/**
	 * The request manager is created on the calling thread. The fetch, the merge into the window
	 * and the per-plan base fetches all run on one new worker thread.
	 */
	private void doGetPlanBaseList(int type, int pageCount, int pageIndex) {
		final GetPlanListManager manager = new GetPlanListManager(type,
				pageCount, pageIndex);
		// This thread also runs getPlanBase for each returned plan in sequence, so the finish
		// callback comes only after all of those requests.
		new Thread(new Runnable() {

			@Override
			public void run() {
				GetPlanListResponse res = manager.startSync();
				if (res != null) {
					try {
						// The total count is parsed only on success. If it is not a
						// number, the exception skips the rest of the success branch, including add.
						if ("0".equals(res.getStatus())) {
							mPlanTotalCount = Long.parseLong(res.getTotalcount());
							add(manager.getRequest().getPageIndex(),
									res.getPlans());
							if (mListener != null) {
								// Reports how many plans this page contained, not the server
								// total.
								mListener.onUpdateGetPlanBaseCount(res
										.getPlans().size());
							}
							// The list type from the request is stored on each plan as a string
							// before its base data is fetched and written to the database.
							for (int i = 0; i < res.getPlans().size(); i++) {
								DataPlan dp = res.getPlans().get(i);
								dp.setType(String.valueOf(manager.getType()));
								getPlanBase(dp);
							}
						} else if ("3".equals(res.getStatus())) {
							// Status "3" opens the login screen and sends no onResult.
							TimeBoxApplication.getTimeBoxApplication()
									.startLogin();
						} else {
							if (null != mListener) {
								try {
									mListener.onResult(Integer.parseInt(res
											.getStatus()), res.getMsg());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// A null response is reported with the manager's own state code and a fixed
					// message.
					if (null != mListener) {
						try {
							mListener.onResult(manager.getStateCode(),
									"get plan base list is null");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Runs after every branch above, so a list waiting on this callback is told the
				// load has ended even after a failure.
				if (mListener != null) {
					mListener.onFinishUpdateGetPlanBaseList();
				}

			}
		}).start();

	}

	/**
	 * Deletes the plan on the server first. Only a "0" status then clears the local row, leaves
	 * the chat room, deletes the plan's note folder and calls the listener.
	 */
	public void deletePlanBase(final DataPlan dp,
			final DeletePlanManager.OnDeletePlanManagerListener onDeletePlanManagerListener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DeletePlanManager manager = new DeletePlanManager();
				DeletePlanRequest req = manager.getRequest();
				req.setPlanId(dp.getPlanid());
				BaseResponse res = manager.startSync();
				if (res != null && "0".equals(res.getStatus())) {
					// The chat id is read before the row is deleted, because the delete removes
					// the only place it is stored. The database key is "<userId>_<planId>".
					String chatid = DaoPlan
							.queryChatIdByPlanId(
									TimeBoxApplication.getInstance(),
									UserInfo.getUserId(TimeBoxApplication
											.getInstance()) + "_"
											+ req.getPlanId());
					DaoPlan.delete(TimeBoxApplication.getInstance(),
							UserInfo.getUserId(TimeBoxApplication.getInstance())
									+ "_" + req.getPlanId());
					// Tells the chat service to leave the room that belonged to the deleted plan.
					MucService.sendChatroomDeleteBroadcast(
							TimeBoxApplication.getInstance(), chatid);
					// Note files are stored under the note path in a folder named after the plan
					// id.
					FileUtil.delFolder(PlanPicManager.getInstance()
							.getNotePath()
							+ "/"
							+ req.getPlanId());
					onDeletePlanManagerListener.onUpdate(0, null);
				}

			}
		}).start();
	}

	/**
	 * Copies the server's base fields onto the plan and then inserts or updates the matching
	 * database row.
	 */
	private void doGetPlanBase(GetPlanBaseResponse res, DataPlan dp) {
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		dp.setUser_id(uid);
		dp.setDepart_place(res.getDepart_place());
		dp.setDepart_placeid(res.getDepart_placeid());
		dp.setDepart_gdgps_x(res.getDepart_gdgpsx());
		dp.setDepart_gdgpx_y(res.getDepart_gdgpsy());
		dp.setDes_place(res.getDes_place());
		dp.setDes_placeid(res.getDes_placeid());
		dp.setDes_gdgps_x(res.getDes_gdgpsx());
		dp.setDes_gdgps_y(res.getDes_gdgpsy());
		dp.setDepart_time(res.getDepart_time());
		dp.setVersion(res.getVersion());
		dp.setDay(res.getDay());
		dp.setFileid(res.getFileid());
		dp.setHeadimg(res.getHeadimg());
		dp.setPlanpic(res.getPic_url());
		dp.setLast_modify_time(System.currentTimeMillis());
		// Builds the composite keys that the database uses. For user "u7" and plan "42" the key is
		// "u7_42". The going and travel keys use the ids already on the plan.
		dp.setPlan_and_user_id(String.format("%s_%s", uid, res.getPlanid()));
		dp.setGoing_and_user_id(String.format("%s_%s", uid, dp.getGoingid()));
		dp.setTravel_and_user_id(String.format("%s_%s", uid, dp.getTravelid()));
		dp.setChat_id(res.getChat_id());
		dp.setName(res.getName());
		dp.setChoice(res.getChoice());
		// The lookup uses the composite key built just above, so it finds the row for this user
		// only.
		DataPlan dbdp = DaoPlan.queryOne(TimeBoxApplication.getInstance(),
				dp.getPlan_and_user_id());
		// When the server sends a cover picture and a row exists, the row id and local picture
		// path are carried over. That way the update below targets the same row and keeps the
		// downloaded file.
		if (!TextUtils.isEmpty(dp.getPlanpic()) && dbdp != null) {
			dp.setId(dbdp.getId());
			dp.setLocalplanpic(dbdp.getLocalplanpic());
			if (dp.getVersion().equals(dbdp.getVersion())) {
				if (!TextUtils.isEmpty(dbdp.getLocalplanpic())) {
					String filename = dbdp.getLocalplanpic();
					File file = new File(filename);
					if (file.exists() && 20 <= file.length()) {

					}

				}

			}
		}
		// A new plan is inserted and its chat room is announced. An existing row is written only
		// when the server version has changed.
		if (dbdp == null) {
			DaoPlan.insert(TimeBoxApplication.getInstance(), dp);
			MucService.sendChatroomAddBroadcast(
					TimeBoxApplication.getInstance(), dp.getChat_id());
		} else {
			if (!dbdp.getVersion().equals(dp.getVersion())) {
				DaoPlan.update(TimeBoxApplication.getInstance(), dp);
			}
		}

	}

	private GetPlanBaseListener mGetPlanBaseListener;

	public void setGetPlanBaseListener(
			GetPlanBaseListener getPlanBaseListener) {
		mGetPlanBaseListener = getPlanBaseListener;
	}

	/**
	 * Builds a plan that has only its id and composite key, fetches its base data on a new thread,
	 * then hands that same object to the base listener.
	 */
	public final void getPlanBase(final String planid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String uid = UserInfo.getUserId(TimeBoxApplication
						.getInstance());
				DataPlan dp = new DataPlan();
				dp.setPlan_and_user_id(String.format("%s_%s", uid, planid));
				dp.setPlanid(planid);
				// On failure the object handed to the listener still has only planid and the
				// composite key set.
				getPlanBase(dp);
				if (mGetPlanBaseListener != null) {
					mGetPlanBaseListener.onFinishGetPlanBase(dp);
				}
			}
		}).start();

	}

	/**
	 * Runs synchronously on the caller's thread. The list and single-plan loaders both call it
	 * from their own worker threads.
	 */
	private void getPlanBase(final DataPlan dp) {
		GetPlanBaseManager manager = new GetPlanBaseManager();
		GetPlanBaseRequest req = manager.getRequest();
		req.setDataPlan(dp);
		req.setPlanId(dp.getPlanid());
		GetPlanBaseResponse res = manager.startSync();
		if (res != null) {
			if ("0".equals(res.getStatus())) {
				// Only a "0" status writes the plan to the database.
				doGetPlanBase(res, dp);
			} else if ("3".equals(res.getStatus())) {
				TimeBoxApplication.getTimeBoxApplication().startLogin();
			} else {
				if (null != mListener) {
					try {
						mListener.onResult(
								Integer.parseInt(res.getStatus()),
								res.getMsg());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (null != mListener) {
				try {
					mListener.onResult(manager.getStateCode(),
							"get plan base is null");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Saves the downloaded note body to the database and to files, then downloads the note's
	 * images. It expects a database row for the note to exist already, which the detail loaders
	 * insert before asking for the note.
	 */
	private void doGetNote(GetNoteResponse res, GetNoteRequest req) {
		DataNote dn = req.getDataNote();
		dn.setNote_info(res.getNote_info());
		dn.setNote_version(res.getNote_version());

		DataNote dbdn = DaoNote.queryOne(TimeBoxApplication.getInstance(),
				dn.getUid_note_id());

		// The note gets the stored row id, so the update below overwrites the existing row instead
		// of adding one.
		dn.setId(dbdn.getId());
		// The folder is chosen in order: the note's own path, then the stored path, then a new
		// plan folder.
		String lp = dn.getLocal_path();
		if (TextUtils.isEmpty(lp)) {
			lp = dbdn.getLocal_path();
		}
		if (TextUtils.isEmpty(lp)) {
			lp = PlanPicManager.getInstance().newPlanDir(req.getPlanid());
		}
		String path = PlanPicManager.getInstance().newNoteDir(lp);
		// Trims the note folder to one level below the plan folder. Example: for plan "P1" and
		// path ".../P1/abc/def", t is "P1/abc/def" and lastSlash is 6, which is not 2. slashIndex
		// is then 6, so the path becomes ".../P1/abc". A path that ends in "P1/abc" is left as it
		// is.
		int planStart = path.lastIndexOf("/" + req.getPlanid() + "/") + 1;
		String t = path.substring(planStart);
		int lastSlash = t.lastIndexOf("/");
		if (req.getPlanid().length() != lastSlash) {
			int slashIndex = t.indexOf("/", req.getPlanid().length() + 1);
			path = path.substring(0, planStart + slashIndex);
		}
		dn.setLocal_path(path);
		dn.setNote_type(dbdn.getNote_type());

		// The database row is updated before the files are written, so the stored path and body
		// match the folder used below.
		DaoNote.update(TimeBoxApplication.getInstance(), dn);

		// editor.txt gets the raw body. main.html gets the page template followed by the body.
		writeHtml(dn);
		saveHtml(dn);
		for (int i = 0; i < res.getFiles().size(); i++) {
			DataFile df = res.getFiles().get(i);
			// Each server file name is made relative to the note's img folder.
			df.setFilename(String.format("%s/img/%s", path, df.getFilename()));
			// A file is downloaded only if its name resolves inside the img folder. A name with
			// ".." segments that leads outside the folder is skipped.
			if (isInDir(String.format("%s/img", path), df.getFilename())) {
				getDataFile(df);
			}

		}
	}

	/**
	 * Both paths are made canonical first, so "." and ".." segments and symbolic links cannot
	 * change the result.
	 */
	private static boolean isInDir(String dir, String filename) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			// Adding the separator keeps a sibling such as "img2" from matching "img". The folder
			// itself also does not count as being inside it.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void getDataNote(final DataNote dn, final String planid) {
		getDataNote(dn, planid, false);
	}

	/**
	 * Fetches the body of one note synchronously. isGoing chooses the ongoing-trip form of the
	 * request.
	 */
	private void getDataNote(final DataNote dn, final String planid,
			boolean isGoing) {
		try {

			GetNoteManager manager = new GetNoteManager();
			// Exceptions anywhere in the fetch or in the file writes are caught at the end of this
			// method, so one failing note does not stop the caller's loop.
			manager.setGoing(isGoing);
			GetNoteRequest req = manager.getRequest();
			req.setPlanid(planid);
			req.setNote_id(dn.getNote_id());
			req.setDataNote(dn);
			GetNoteResponse res = manager.startSync();
			if (res != null) {
				if ("0".equals(res.getStatus())) {
					doGetNote(res, req);
				} else if ("3".equals(res.getStatus())) {
					TimeBoxApplication.getTimeBoxApplication().startLogin();
				} else {
					if (null != mListener) {
						try {
							mListener.onResult(
									Integer.parseInt(res.getStatus()),
									res.getMsg());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (null != mListener) {
					try {
						mListener.onResult(manager.getStateCode(),
								"get note is null");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overwrites editor.txt in the note folder. A note with no body gets an empty file.
	 */
	private void writeHtml(DataNote dn) {
		try {
			File file = new File(String.format("%s/editor.txt", dn.getLocal_path()));

			OutputStream os = new FileOutputStream(file);
			try {
				if (TextUtils.isEmpty(dn.getNote_info())) {
					dn.setNote_info("");
				}
				// String.getBytes uses the platform default charset, which is UTF-8 on Android.
				os.write(dn.getNote_info().getBytes());
				os.flush();
			} finally {
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds main.html by copying the raw "main" template resource and then appending the body and
	 * closing tags. The template is expected to end inside an open body.
	 */
	private final void saveHtml(DataNote dn) {
		try {
			InputStream is = TimeBoxApplication.getInstance().getResources()
					.openRawResource(R.raw.main);
			try {
				File file = new File(String.format("%s/main.html", dn.getLocal_path()));
				OutputStream os;

				os = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024];
					int len = -1;

					// Reads in 1 KB chunks until read returns -1 at end of stream.
					while (0 < (len = is.read(buffer))) {
						os.write(buffer, 0, len);
					}
					os.flush();
					if (TextUtils.isEmpty(dn.getNote_info())) {
						dn.setNote_info("");
					}
					// The empty-body check is repeated so this method still works when it is
					// called without writeHtml.
					os.write(dn.getNote_info().getBytes());
					os.write("</body></html>".getBytes());
					os.flush();
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs synchronously. It stores the plan's cover data, then walks the plan notes (owner type
	 * 0), the days, each day's schedules and their notes (type 2), and the day notes (type 1). A
	 * note body is fetched when the note is new or its version has changed.
	 */
	public void doGetPlanDetail(final DataPlan dp) {
		GetPlanDetailManager manager = new GetPlanDetailManager();
		GetPlanDetailRequest req = manager.getRequest();
		req.setPlanId(dp.getPlanid());
		req.setDataPlan(dp);
		DataPlanDetail res = manager.startSync();
		if (res != null) {
			if ("0".equals(res.getStatus())) {
				dp.setAuthor_heading(res.getHeadimg());
				dp.setPlanpic(res.getPlancoverpic());
				dp.setFile_status(res.getFile_status());
				String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
				// Sets up the picture manager for this user before any plan or note folder is
				// created.
				PlanPicManager.getInstance().init(uid);

				DaoPlan.update(TimeBoxApplication.getInstance(), dp);
				// All new notes of this plan share one plan folder. doGetNote later moves each
				// into its own subfolder.
				String path = PlanPicManager.getInstance().newPlanDir(
						dp.getPlanid());
				for (int i = 0; i < res.getNotes().size(); i++) {
					DataNote dn = res.getNotes().get(i);
					dn.setUid_note_id(String.format("%s_%s", uid,
							dn.getNote_id()));
					DataNote dbdn = DaoNote.queryOne(
							TimeBoxApplication.getInstance(),
							dn.getUid_note_id());
					dn.setOwner_id(dp.getPlanid());
					dn.setUid_owner_id(dp.getPlan_and_user_id());
					dn.setOwner_type(0);
					boolean isGetDataNote = true;
					// A new note is inserted first so that doGetNote can find its row when the
					// body arrives.
					if (dbdn == null) {
						dn.setLocal_path(path);
						DaoNote.insert(TimeBoxApplication.getInstance(), dn);
					} else {
						dbdn.setNote_shorttext(dn.getNote_shorttext());
						// Equal versions mean the stored body is current, so no download is made.
						if (dbdn.getNote_version().equals(dn.getNote_version())) {
							isGetDataNote = false;
						} else {
							dbdn.setNote_version(dn.getNote_version());
						}
					}
					if (isGetDataNote) {

						getDataNote(dn, dp.getPlanid());
					}
				}
				// Each day is keyed per user as "<userId>_<dayId>", and its planid field holds the
				// plan's composite key.
				for (int i = 0; i < res.getDays().size(); i++) {
					DataDay dd = res.getDays().get(i);
					dd.setUid_day_id(String.format("%s_%s", uid, dd.getDay_id()));
					dd.setPlanid(dp.getPlan_and_user_id());
					DataDay dbdd = DaoDay.queryOne(
							TimeBoxApplication.getInstance(),
							dd.getUid_day_id());

					if (dbdd == null) {
						DaoDay.insert(TimeBoxApplication.getInstance(), dd);
					} else {
						if (!dbdd.getDay_id().equals(dd.getDay_id())) {
							dbdd.setVersion(dd.getVersion());
						}
						dd.setId(dbdd.getId());
						DaoDay.update(TimeBoxApplication.getInstance(), dd);
					}

					for (int j = 0; j < dd.getSchedule().size(); j++) {
						DataSchedule ds = dd.getSchedule().get(j);
						ds.setPlanid(dp.getPlanid());
						ds.setDay_id(dd.getDay_id());

						// Schedules are inserted on every load. Nothing is looked up before the
						// insert.
						DaoSchedule.insert(TimeBoxApplication.getInstance(),
								ds);

						for (int k = 0; k < ds.getNotes().size(); k++) {
							DataNote dn = ds.getNotes().get(k);
							dn.setUid_note_id(String.format("%s_%s", uid,
									dn.getNote_id()));
							dn.setOwner_id(ds.getS_id());
							dn.setOwner_type(2);
							DataNote dbdn = DaoNote.queryOne(
									TimeBoxApplication.getInstance(),
									dn.getUid_note_id());
							if (dbdn == null) {
								dn.setLocal_path(path);
								DaoNote.insert(TimeBoxApplication.getInstance(), dn);
							}
							// Schedule notes are fetched every time, with no version check.
							getDataNote(dn, dp.getPlanid());
						}
					}
					for (int k = 0; k < dd.getNotes().size(); k++) {
						boolean isGetDataNote = true;
						DataNote dn = dd.getNotes().get(k);
						dn.setUid_note_id(String.format("%s_%s", uid,
								dn.getNote_id()));
						dn.setOwner_id(dd.getDay_id());
						dn.setUid_owner_id(dd.getUid_day_id());
						dn.setOwner_type(1);
						DataNote dbdn = DaoNote.queryOne(
								TimeBoxApplication.getInstance(),
								dn.getUid_note_id());
						if (dbdn == null) {
							dn.setLocal_path(path);
							DaoNote.insert(TimeBoxApplication.getInstance(), dn);
						} else {
							dn.setId(dbdn.getId());
							dbdn.setNote_shorttext(dn.getNote_shorttext());
							dbdn.setNote_info(dn.getNote_info());
							if (dbdn.getNote_version().equals(
									dn.getNote_version())) {
								isGetDataNote = false;
							}
						}
						// Day notes are fetched only when they are new or their version has
						// changed, like the plan notes.
						if (isGetDataNote)
							getDataNote(dn, dp.getPlanid());
					}
				}
				// The response is passed as the third onResult argument on success and on error
				// statuses alike.
				try {
					if (null != mListener) {
						mListener.onResult(Integer.parseInt(res.getStatus()),
								res.getMsg(), res);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("3".equals(res.getStatus())) {
				TimeBoxApplication.getTimeBoxApplication().startLogin();
			} else {
				if (null != mListener) {
					try {
						mListener.onResult(Integer.parseInt(res.getStatus()),
								res.getMsg(), res);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (null != mListener) {
				try {
					mListener.onResult(manager.getStateCode(),
							"get detail is null");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// This runs on every path, including status "3" and a null response, so the caller always
		// gets the same plan object back.
		if (mListener != null) {
			mListener.onFinishUpdateGetPlanDetail(dp);
		}
	}

	/**
	 * Runs doGetPlanDetail on a new thread. Its callbacks therefore arrive on that thread.
	 */
	public void getPlanDetail(final DataPlan dp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doGetPlanDetail(dp);
			}
		}).start();
	}

	/**
	 * Works like doGetPlanDetail but is keyed by goingid. It stores no plan row and fetches each
	 * note with the ongoing-trip request.
	 */
	private void doGetGoingDetail(String goingid) {
		GetGoingDetailManager manager = new GetGoingDetailManager();
		GetGoingDetailRequest req = manager.getRequest();
		req.setGoingid(goingid);
		DataPlanDetail res = manager.startSync();
		// The whole parse is wrapped, so the going listener below is still called after an
		// exception.
		try {
			if (res != null) {
				if ("0".equals(res.getStatus())) {
					String path = PlanPicManager.getInstance().newPlanDir(
							goingid);
					String uid = UserInfo.getUserId(TimeBoxApplication
							.getInstance());
					for (int i = 0; i < res.getNotes().size(); i++) {
						DataNote dn = res.getNotes().get(i);
						dn.setUid_note_id(String.format("%s_%s", uid,
								dn.getNote_id()));
						DataNote dbdn = DaoNote.queryOne(
								TimeBoxApplication.getInstance(),
								dn.getUid_note_id());
						dn.setOwner_id(goingid);
						dn.setUid_owner_id(String.format("%s_%s", uid, goingid));
						dn.setOwner_type(0);
						boolean isGetDataNote = true;
						if (dbdn == null) {
							dn.setLocal_path(path);
							DaoNote.insert(TimeBoxApplication.getInstance(), dn);
						} else {
							// An existing note keeps its stored folder, so a new body overwrites
							// the files in that folder.
							dn.setLocal_path(dbdn.getLocal_path());
							dbdn.setNote_shorttext(dn.getNote_shorttext());
							if (dbdn.getNote_version().equals(
									dn.getNote_version())) {
								isGetDataNote = false;
							} else {
								dbdn.setNote_version(dn.getNote_version());
							}
						}
						if (isGetDataNote) {

							getDataNote(dn, goingid, true);
						}
					}
					for (int i = 0; i < res.getDays().size(); i++) {
						DataDay dd = res.getDays().get(i);
						dd.setUid_day_id(String.format("%s_%s", uid,
								dd.getDay_id()));
						// Days of a trip are linked by "<userId>_<goingId>" rather than by a plan
						// key.
						dd.setPlanid(String.format("%s_%s", uid, goingid));
						DataDay dbdd = DaoDay.queryOne(
								TimeBoxApplication.getInstance(),
								dd.getUid_day_id());

						if (dbdd == null) {
							DaoDay.insert(TimeBoxApplication.getInstance(), dd);
						} else {
							if (!dbdd.getDay_id().equals(dd.getDay_id())) {
								dbdd.setVersion(dd.getVersion());
							}
							dd.setId(dbdd.getId());
							DaoDay.update(TimeBoxApplication.getInstance(), dd);
						}

						for (int j = 0; j < dd.getSchedule().size(); j++) {
							DataSchedule ds = dd.getSchedule().get(j);
							ds.setPlanid(goingid);
							ds.setDay_id(dd.getDay_id());

							DaoSchedule.insert(
									TimeBoxApplication.getInstance(), ds);

							for (int k = 0; k < ds.getNotes().size(); k++) {
								DataNote dn = ds.getNotes().get(k);
								dn.setUid_note_id(String.format("%s_%s", uid,
										dn.getNote_id()));
								dn.setOwner_id(ds.getS_id());
								dn.setOwner_type(2);
								DataNote dbdn = DaoNote.queryOne(
										TimeBoxApplication.getInstance(),
										dn.getUid_note_id());
								if (dbdn == null) {
									dn.setLocal_path(path);
									DaoNote.insert(
											TimeBoxApplication.getInstance(), dn);
								}
								getDataNote(dn, goingid, true);
							}
						}
						for (int k = 0; k < dd.getNotes().size(); k++) {
							boolean isGetDataNote = true;
							DataNote dn = dd.getNotes().get(k);
							dn.setUid_note_id(String.format("%s_%s", uid,
									dn.getNote_id()));
							dn.setOwner_id(dd.getDay_id());
							dn.setUid_owner_id(dd.getUid_day_id());
							dn.setOwner_type(1);
							DataNote dbdn = DaoNote.queryOne(
									TimeBoxApplication.getInstance(),
									dn.getUid_note_id());
							if (dbdn == null) {
								dn.setLocal_path(path);
								DaoNote.insert(TimeBoxApplication.getInstance(), dn);
							} else {
								dn.setId(dbdn.getId());
								dbdn.setNote_shorttext(dn.getNote_shorttext());
								dbdn.setNote_info(dn.getNote_info());
								if (dbdn.getNote_version().equals(
										dn.getNote_version())) {
									isGetDataNote = false;
								}
							}
							if (isGetDataNote)
								getDataNote(dn, goingid, true);
						}
					}
				} else if ("3".equals(res.getStatus())) {
					TimeBoxApplication.getTimeBoxApplication().startLogin();
				} else {
					if (null != mListener) {
						try {
							mListener.onResult(
									Integer.parseInt(res.getStatus()),
									res.getMsg());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (null != mListener) {
					try {
						mListener.onResult(manager.getStateCode(),
								"get going detail is null");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called after every outcome. res is null when the request returned nothing.
		if (mGoPlanManagerListener != null) {
			mGoPlanManagerListener.onFinishUpdateGetPlanDetail(res);
		}

	}

	public void getGoingDetail(final String goingid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doGetGoingDetail(goingid);
			}
		}).start();
	}

	/**
	 * Downloads a note image synchronously, and only if the target is not already a non-empty
	 * file. Existing files are never fetched again.
	 */
	private void getDataFile(final DataFile df) {
		DownloadFileManager manager = new DownloadFileManager();
		manager.setDataFile(df);
		File file = new File(df.getFilename());
		if (file.isFile() && file.exists() && 0 < file.length()) {
		} else {
			manager.startSync();
		}

	}

	private void doUploadNotePic(DataFile df) {

	}

	/**
	 * Starts an upload of one file without waiting for it. The listener may be called once per
	 * slice.
	 */
	public void uploadNotePic(final DataFile df) {
		UpLoadFileManager manager = new UpLoadFileManager();
		UpLoadFileRequest req = manager.getRequest();
		req.setDataFile(df);
		manager.setListener(new UpLoadFileManager.OnUpLoadFileManagerListener() {

			@Override
			public void onUpdate(int stateCode, Object... data) {
				// The manager passes the response and the request as the first two data items.
				UpLoadFileResponse res = (UpLoadFileResponse) data[0];
				UpLoadFileRequest req = (UpLoadFileRequest) data[1];
				if (200 == stateCode) {
					if ("0".equals(res.getStatus())) {
						// The file is recorded only when the last slice succeeds. With 3 slices
						// that is slice number 2, so a file whose final slice fails is never
						// recorded.
						if (req.getDataFile().getSliceno() == req
								.getDataFile().getSlices() - 1) {
							DaoNoteFile.insert(
									TimeBoxApplication.getInstance(),
									req.getDataFile());
						}
					}
				}
			}
		});
		manager.start();
	}

	/**
	 * Sends the note, then copies the server's id, version and short text onto it. It notifies the
	 * listener, starts uploading the note's files and writes the note to the database.
	 */
	private void doSaveNote(DataNote dn) {
		SaveNoteManager manager = new SaveNoteManager();
		// Request model 1 is used when setGoSaveNote(true) was called, and 0 otherwise.
		manager.setReqModel(mGoSaveNote ? 1 : 0);
		SaveNoteRequest req = manager.getRequest();
		req.setDataNote(dn);
		SaveNoteResponse res = manager.startSync();
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		if (res != null) {
			if ("0".equals(res.getStatus())) {
				dn.setNote_version(res.getNote_version());
				dn.setNote_id(res.getNote_id());
				dn.setUid_note_id(String.format("%s_%s", uid, dn.getNote_id()));
				dn.setNote_shorttext(res.getNote_shorttext());
				// The listener is told before the uploads start and before the database write.
				if (mListener != null) {
					mListener.onFinishSaveNote(dn);
				}
				// Server files are matched to the note's files by position. Both lists must be in
				// the same order, and the note needs at least as many files as the response.
				for (int i = 0; i < res.getFiles().size(); i++) {
					DataFile df = dn.getFiles().get(i);
					DataFile rdf = res.getFiles().get(i);
					df.setFileid(rdf.getFileid());
					df.setOwnerid(dn.getNote_id());
					df.setOwnertype(1);
					df.setDatasize(UpLoadFileManager.DATA_SIZE);
					// A file of 2.5 × DATA_SIZE bytes gives 2 + 1 = 3 slices.
					df.setSlices((int) (df.getFilesize() / UpLoadFileManager.DATA_SIZE + 1));
					uploadNotePic(df);
				}

				DataNote dbdn = DaoNote.queryOne(
						TimeBoxApplication.getInstance(), dn.getUid_note_id());
				// An existing row keeps its own fields. Only the short text, version and file
				// count are updated.
				if (dbdn == null) {
					DaoNote.insert(TimeBoxApplication.getInstance(), dn);

				} else {
					dbdn.setNote_shorttext(res.getNote_shorttext());
					dbdn.setNote_version(res.getNote_version());
					dbdn.setFiles_count(dn.getFiles_count());
					DaoNote.update(TimeBoxApplication.getInstance(), dbdn);
				}

			} else {
				if (null != mListener) {
					try {
						mListener.onResult(Integer.parseInt(res.getStatus()),
								res.getMsg());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (null != mListener) {
				try {
					mListener.onResult(manager.getStateCode(),
							"save note state is null");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs doSaveNote on a new thread. Note that mGoSaveNote is read on that thread when the
	 * request is built.
	 */
	public void saveNote(final DataNote dn) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doSaveNote(dn);
			}
		}).start();

	}

	/**
	 * Chooses the request model for later note saves until it is changed again.
	 */
	private boolean mGoSaveNote = false;

	public void setGoSaveNote(boolean goSaveNote) {
		mGoSaveNote = goSaveNote;
	}

	/**
	 * Submits a trip start for the plan. On success it stores the going id and state 3 and saves
	 * the plan.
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
				req.setIsopengps(SysUtil.isGpsEnable(TimeBoxApplication
						.getInstance()) ? "1" : "0");// 无GPS 0 有GPS 1
				SubmitGoingResponse res = manager.startSync();
				// On success the HTTP-level state code and an empty message are reported.
				int stateCode = manager.getStateCode();
				if (res != null) {
					if ("0".equals(res.getStatus())) {
						dp.setGoingid(res.getGoingid());
						dp.setState(3);
						DaoPlan.update(TimeBoxApplication.getInstance(), dp);
					} else {
						rc = res.getMsg();
						stateCode = Integer.parseInt(res.getStatus());
					}
				} else {
					rc = "submitgoing is null";
				}
				// Called for every outcome, with the code and a message that is empty on success.
				if (mGoPlanManagerListener != null) {
					mGoPlanManagerListener.onFinishSendGoing(stateCode, rc);
				}
			}
		}).start();
	}

	/**
	 * Sends choice "2" for the plan. The response is not read and no listener is called.
	 */
	public void doRejectPlan(final DataPlan dp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SubmitChoiceManager manager = new SubmitChoiceManager();
				SubmitChoiceRequest req = manager.getRequest();
				req.setPlanId(dp.getPlanid());
				req.setChoise("2");
				manager.startSync();
			}
		}).start();
	}

	public void doCancelPlan(final DataPlan dp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				CancelPlanManager manager = new CancelPlanManager();
				CancelPlanRequest req = manager.getRequest();
				req.setPlanid(dp.getPlanid());
				BaseResponse res = manager.startSync();
				if (res != null) {
					if ("0".equals(res.getStatus())) {
					}
				}
			}
		}).start();
	}

	private PublishPlanListener mPublishPlanListener;

	public void setPublishPlanListener(
			PublishPlanListener publishPlanListener) {
		mPublishPlanListener = publishPlanListener;
	}

	/**
	 * Publishes the plan on a new thread and passes the raw response, or null, to the publish
	 * listener.
	 */
	public void publishRelease(final String planid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PublishPlanManager manager = new PublishPlanManager();
				manager.setPlanid(planid);
				PublishPlanResponse res = manager.startSync();
				if (mPublishPlanListener != null) {
					mPublishPlanListener.onFinishPublishPlan(res);
				}
			}
		}).start();
	}
}
