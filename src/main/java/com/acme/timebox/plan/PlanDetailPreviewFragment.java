/*
 * Shows a plan preview: a header filled from the DataPlan passed as the hosting activity's "plan"
 * intent extra, an overview WebView, and one collapsible row per day whose WebViews load each
 * note's local main.html. For type "0" plans the day rows are built from the local database on
 * every onResume. For type "1" plans the detail is first requested through PlanManager, and the
 * rows are built when its listener reports completion. The resize tasks and WebViews are tracked
 * in lists so they can be cancelled and destroyed on rebuild or detach. Tapping a day's
 * private-note area opens NotePadActivity, whose result is saved through PlanManager, and the save
 * callback refreshes that row.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.db.DaoDay;
import com.acme.timebox.db.DaoNote;
import com.acme.timebox.db.DaoNoteFile;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.dialog.WaitDialogFragment;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataNote;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.request.PublishPlanResponse;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ShareUtils;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlanDetailPreviewFragment extends Fragment implements View.OnClickListener {

	/**
	 * Obtained in onActivityCreated and bound to mPlanManagerListener, which receives the detail,
	 * publish and note-save results.
	 */
	private PlanManager mPlanManager;
	private DataPlan mDataPlan;

	/**
	 * The clicked private-note view. Its tag is the day row view, and that row's tag is the
	 * DataDay. gotoNotePadActivity, onActivityResult and onFinishSaveNote all follow this chain,
	 * so it must stay set until the save callback runs.
	 */
	private View mSelectedView;
	/**
	 * Request code for NotePadActivity. onActivityResult checks it before reading a private note
	 * back.
	 */
	private static final int REQ_NOTE_PAD = 1230;

	/**
	 * Pending WebView resize tasks from MyWebViewClient, kept so initBody and onDetach can remove
	 * them from mHandler before the views they touch are destroyed.
	 */
	private ArrayList<Runnable> mDelayedRunnableList = new ArrayList<Runnable>();
	private Handler mHandler = new Handler();
	private WaitDialogFragment mWaitDialogFragment = new WaitDialogFragment();

	/**
	 * Every WebView set up by initPandect and addDay, including the hidden private one in each day
	 * row. It is emptied on rebuild and on detach.
	 */
	private List<WebView> mWebViewList = new ArrayList<WebView>();
	/**
	 * Preview URL used to build mShare. It is set from outside through setShareUrl, or from the
	 * plan detail result in onResult.
	 */
	private String mSahreUrl = null;
	private UMSocialService mShare;
	private LinearLayout mDayBody;

	public PlanDetailPreviewFragment() {
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Shows the wait dialog first. For type "0" it is dismissed in onResume, and for type "1" in
	 * onFinishUpdateGetPlanDetail. The header is filled before the manager is set up.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mWaitDialogFragment != null) {
			mWaitDialogFragment.showWaitDialog(getChildFragmentManager());
		}
		try {
			mDataPlan = (DataPlan)getActivity().getIntent().getSerializableExtra("plan");
		} catch (Exception e ) {
			e.printStackTrace();
		}
		init();
		mPlanManager = PlanManager.getInstance(this);
		mPlanManager.addListener(mPlanManagerListener);
		// Type "1" plans load their detail from PlanManager, and the body is built when
		// onFinishUpdateGetPlanDetail arrives. The action pane with the release and share buttons
		// is hidden for them.
		if("1".equals(mDataPlan.getType())) {
			mPlanManager.getPlanDetail(mDataPlan);
			getView().findViewById(R.id.action_pane).setVisibility(View.GONE);
		}
		// A share panel is only built here if setShareUrl ran before this point. Otherwise it may
		// still be built later in onResult.
		if(!TextUtils.isEmpty(mSahreUrl)) {
			// The local plan picture is preferred over the remote one, and "plan_defualt" is used
			// when both are empty.
			String planpic = (TextUtils.isEmpty(mDataPlan.getLocalplanpic())) ? mDataPlan.getPlanpic(): mDataPlan.getLocalplanpic();
			if(TextUtils.isEmpty(planpic)) {
				planpic = "plan_defualt";
			}
			mShare = ShareUtils.createInstance(getActivity(),
					getResources().getString(R.string.share_plan),
					mSahreUrl,
					planpic);
		}

	}

	/**
	 * Fills the header views from mDataPlan. Any failure, such as a missing depart time, is caught
	 * and logged, and the remaining header fields stay unset.
	 */
	private void init() {
		if(mDataPlan != null) {
			try {
				TextView tv = (TextView)getView().findViewById(R.id.go_note_plan_name);
				tv.setText(mDataPlan.getName());
				tv = (TextView)getView().findViewById(R.id.go_note_travel_day);
				tv.setText(getString(R.string.plan_item_travel_day, mDataPlan.getDay()));
				tv = (TextView)getView().findViewById(R.id.go_note_depart_time);
				// Shows the depart time with dots in place of dashes.
				tv.setText(mDataPlan.getDepart_time().replace("-", "."));
				tv = (TextView)getView().findViewById(R.id.go_note_depart_place);
				tv.setText(mDataPlan.getDepart_place());
				tv = (TextView)getView().findViewById(R.id.go_note_dest_place);
				tv.setText(mDataPlan.getDes_place());
				tv = (TextView)getView().findViewById(R.id.go_note_user_name);
				// Type "0" shows the current user's nickname, and any other type shows the plan's
				// author.
				if("0".equals(mDataPlan.getType())) {
					tv.setText(UserInfo.getNickName(TimeBoxApplication.getInstance()));
				} else {
					tv.setText(mDataPlan.getAuthor());
				}
				ImageView iv = (ImageView)getView().findViewById(R.id.go_note_pic);
				ImageLoader.getInstance().displayImage(mDataPlan.getPlanpic(), iv);
				iv = (ImageView)getView().findViewById(R.id.go_note_user_icon);
				iv.setTag(mDataPlan.getHeadimg());
				ImageLoader.getInstance().displayImage(mDataPlan.getHeadimg(), iv, new RoundImageLoaderListener());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets up the overview WebView and loads the type 0 note stored under the plan-and-user id. If
	 * several such notes exist, each loadUrl replaces the previous one, so the last one wins.
	 */
	private void initPandect() {
		WebView wv = (WebView)getView().findViewById(R.id.go_note_pandect);
		mWebViewList.add(wv);
		wv.setBackgroundColor(0);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.clearHistory();
		wv.clearCache(true);
		wv.setWebViewClient(new MyWebViewClient());
		wv.setWebChromeClient(new WebChromeClient());
		ArrayList<DataNote> dbdn_list = DaoNote.queryAny(TimeBoxApplication.getInstance(), mDataPlan.getPlan_and_user_id());
		if(dbdn_list != null && dbdn_list.size() > 0) {
			for(int i = 0; i < dbdn_list.size(); ++i) {
				DataNote dn = dbdn_list.get(i);
				if(0 == dn.getNote_type()) {
					wv.loadUrl("file://" + dn.getLocal_path() + "/main.html");
				}
			}
		}
	}

	/**
	 * Inflates one day row for index id, zero-based, and appends it to mDayBody. The row shows the
	 * day number and date, loads the day's notes into its WebViews, and wires its clickable parts
	 * back to onClick.
	 */
	private View addDay(int id, DataDay dd) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.view_go_note_day, mDayBody, false);
		view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
		TextView tv = (TextView)view.findViewById(R.id.go_note_day_index2);
		tv.setText(getString(R.string.day_num, id+1));
		tv = (TextView)view.findViewById(R.id.go_note_day_index);
		tv.setText(String.valueOf(id+1));
		// The depart time is expected as year-month-day with dashes. The month is reduced by one
		// for Calendar's zero-based months, and id is added to the day. Calendar rolls overflow
		// forward, so day 30 plus id 3 in a 31-day month becomes day 2 of the next month.
		String[] lines = mDataPlan.getDepart_time().split("-");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(lines[0]), Integer.parseInt(lines[1])-1, Integer.parseInt(lines[2])+id);
		tv = (TextView)view.findViewById(R.id.go_note_dempart_time);
		// Looks up a string resource by name from the day of week. Calendar numbers Sunday as 1,
		// so a Sunday resolves to "wednesday1".
		int wednesdayid = getResources().getIdentifier("wednesday" + c.get(Calendar.DAY_OF_WEEK), "string", getActivity().getPackageName());
		tv.setText(String.format("%s.%s.%s(%s)",
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH)+1,
				c.get(Calendar.DAY_OF_MONTH),
				getString(wednesdayid)));
		WebView wv = (WebView)view.findViewById(R.id.go_note_preview);
		mWebViewList.add(wv);
		wv.setBackgroundColor(0);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.clearHistory();
		wv.clearCache(true);
		wv.setWebViewClient(new MyWebViewClient());
		wv.setWebChromeClient(new WebChromeClient());
		// The private-note WebView starts hidden. Only loadUrl is called on it later, so it is
		// never shown here.
		wv = (WebView)view.findViewById(R.id.go_note_pivate);
		wv.setVisibility(View.GONE);
		mWebViewList.add(wv);
		wv.setBackgroundColor(0);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.clearHistory();
		wv.clearCache(true);
		wv.setWebViewClient(new MyWebViewClient());
		wv.setWebChromeClient(new WebChromeClient());

		// Type "0" hides the private-note entry points up front. The note loop below can still
		// reveal them only for type "1".
		if("0".equals(mDataPlan.getType())) {
			view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
			view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
		}

		ArrayList<DataNote> dbdn_list = DaoNote.queryAny(TimeBoxApplication.getInstance(), dd.getUid_day_id());
		if(dbdn_list != null && dbdn_list.size() > 0) {
			for(int i = 0; i < dbdn_list.size(); ++i) {
				DataNote dn = dbdn_list.get(i);
				// Type 0 notes go to the public preview WebView. Every other type is treated as
				// the private note.
				if(0 == dn.getNote_type()) {
					wv = (WebView)view.findViewById(R.id.go_note_preview);
					wv.loadUrl("file://" + dn.getLocal_path() + "/main.html");
				} else {
					wv = (WebView)view.findViewById(R.id.go_note_pivate);
					if("0".equals(mDataPlan.getType())) {
						wv.loadUrl("file://" + dn.getLocal_path() + "/main.html");
					} else {
						wv.setVisibility(View.GONE);
					}
					if("1".equals(mDataPlan.getType())) {
						view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);

						ImageView iv = (ImageView)view.findViewById(R.id.today_private_icon);
						// For type "1", the private summary block shows an icon when the note has
						// files and the HTML short text when it has any. If neither is present, it
						// falls back to the add-note button.
						if(dn.getFiles_count() == null || "0".equals(dn.getFiles_count())) {
							iv.setVisibility(View.GONE);
						} else {
							iv.setVisibility(View.VISIBLE);
						}
						view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
						tv = (TextView)view.findViewById(R.id.today_private_text);
						if(!TextUtils.isEmpty(dn.getNote_shorttext())) {
							tv.setVisibility(View.VISIBLE);
							tv.setText(Html.fromHtml(dn.getNote_shorttext()));
						} else {
							tv.setVisibility(View.GONE);
						}
						if(View.GONE == iv.getVisibility() && View.GONE == tv.getVisibility()) {
							view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
							view.findViewById(R.id.action_go_note_private).setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		// Both private-note views and the expand header are tagged with the row, and the row is
		// tagged with its DataDay. onClick and gotoNotePadActivity read that chain.
		view.findViewById(R.id.action_go_note_private).setOnClickListener(this);
		view.findViewById(R.id.action_go_note_private).setTag(view);
		view.findViewById(R.id.body_today_private).setOnClickListener(this);
		view.findViewById(R.id.body_today_private).setTag(view);
		view.findViewById(R.id.action_day).setOnClickListener(this);
		view.findViewById(R.id.action_day).setTag(view);
		view.setTag(dd);
		mDayBody.addView(view);
		return view;
	}


	public void update() {

	}

	/**
	 * Type "0" plans rebuild the body on each resume, so a note edited elsewhere shows up after
	 * returning. Type "1" is built from the detail callback instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if("0".equals(mDataPlan.getType())) {
			initBody();
			if(mWaitDialogFragment != null) {
				mWaitDialogFragment.dismiss();
			}
		}
	}

	private void initBody() {
		try {
			// initBody runs on every onResume for type "0", so old rows are removed first to avoid
			// duplicating days. Their WebViews are destroyed, and the overview WebView is kept and
			// registered again by initPandect.
			mDayBody.removeAllViews();
			for(Runnable r : mDelayedRunnableList) {
				mHandler.removeCallbacks(r);
			}
			mDelayedRunnableList.clear();
			for(WebView w : mWebViewList) {
				if(w.getId() != R.id.go_note_pandect) {
					w.destroy();
				}
			}
			mWebViewList.clear();
			initPandect();
			// Builds mDataPlan.getDay() rows from the day list by index. An exception in this loop
			// is caught below, and rows already added stay in place.
			ArrayList<DataDay> list = DaoDay.queryAny(getActivity(), mDataPlan.getPlan_and_user_id());
			if(list != null) {
				for(int i = 0; i < mDataPlan.getDay(); ++i) {
					DataDay dd = list.get(i);
					addDay(i, dd);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_plan_detail_preview, container, false);
		// mDayBody is captured here, before onActivityCreated, because init, initBody and addDay
		// all use it.
		mDayBody = (LinearLayout)view.findViewById(R.id.day_body);
		view.findViewById(R.id.action_plan_release).setOnClickListener(this);
		view.findViewById(R.id.action_plan_share).setOnClickListener(this);
		return view;
	}

	/**
	 * Cancels pending resize tasks before destroying every tracked WebView, including the overview
	 * one, so no task touches a destroyed view.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		int i;
		for(i = 0; i < mDelayedRunnableList.size(); ++i) {
			mHandler.removeCallbacks(mDelayedRunnableList.get(i));
		}
		mDelayedRunnableList.clear();

		for(i = 0; i < mWebViewList.size(); ++i) {
			mWebViewList.get(i).destroy();
		}
		mWebViewList.clear();
		mListener = null;
	}

	/**
	 * Resizes each WebView to its content once a page finishes loading.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(final WebView view, String url) {
			super.onPageFinished(view, url);
			// The resize runs 500 ms later, giving the page time to report its content height.
			// Content height is in CSS pixels and is scaled by density. For example, 400 at
			// density 2.0 gives 800 pixels.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					int ch = view.getContentHeight();
					// Only LinearLayout and FrameLayout parents are handled. Under any other
					// parent type the height is left unchanged.
					if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
						lp.height = (int)(ch * getResources().getDisplayMetrics().density);
						view.setLayoutParams(lp);
					} else if(view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
						lp.height = (int)(ch * getResources().getDisplayMetrics().density);
						view.setLayoutParams(lp);
					}
				}
			};
			mDelayedRunnableList.add(r);
			mHandler.postDelayed(r, 500);
		}
	}

	private OnFragmentInteractionListener mListener;

	/**
	 * Finds or creates the day's type 1 note and makes sure it has a local folder, then opens
	 * NotePadActivity on that folder. Nothing launches if the path stays empty, for example after
	 * a caught exception.
	 */
	private void gotoNotePadActivity(int rid) {
		String path = "";
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());

		switch(rid) {
		case R.id.body_today_private:
		case R.id.action_go_note_private:
			try {
				View view = (View)mSelectedView.getTag();
				DataDay dd = (DataDay)view.getTag();

				ArrayList<DataNote> dn_list = DaoNote.queryAny(TimeBoxApplication.getInstance(), dd.getUid_day_id());
				DataNote dn = null;
				if(dn_list != null) {
					for(int i = 0; i < dn_list.size(); ++i) {
						DataNote t = dn_list.get(i);
						if(1 == t.getNote_type()) {
							dn = t;
							break;
						}
					}
				} else {
					// With no query result, a fresh note list is built holding a new type 1 note
					// owned by the day. Its uid_owner_id is the user id and day id joined by an
					// underscore.
					dn_list = new ArrayList<DataNote>();
					dn = new DataNote();
					dn.setNote_id("");
					dn.setNote_version("0");
					dn.setOwner_id(dd.getDay_id());
					dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
					dn.setOwner_type(1);
					dn.setNote_type(1);
					dn_list.add(dn);
				}

				// Notes were found but none was type 1, so a new one is added to the existing
				// list.
				if(dn == null) {
					dn = new DataNote();
					dn.setNote_id("");
					dn.setNote_version("0");
					dn.setOwner_id(dd.getDay_id());
					dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
					dn.setOwner_type(1);
					dn.setNote_type(1);
					dn_list.add(dn);
				}
				// Storing the list on the DataDay lets getTodayPrivate find this same note object
				// when the result comes back.
				dd.setNotes(dn_list);

				if(dn != null) {
					String lp = dn.getLocal_path();
					if(!TextUtils.isEmpty(lp)) {
						path = lp;
					} else {
						// A note without a path gets a new note directory inside a newly requested
						// plan directory.
						path = PlanPicManager.getInstance().newPlanDir(mDataPlan.getPlanid());
						path = PlanPicManager.getInstance().newNoteDir(path);
					}
					dn.setLocal_path(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		if(!TextUtils.isEmpty(path)) {
			Intent intent = new Intent(getActivity(), NotePadActivity.class);
			intent.putExtra("path", path);
			startActivityForResult(intent, REQ_NOTE_PAD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed to the share helper first, whatever its request code.
		if(mShare != null) {
			ShareUtils.onActivityResult(mShare, requestCode, resultCode, data);
		}

		if(Activity.RESULT_OK == resultCode && REQ_NOTE_PAD == requestCode) {
			try {
				switch(mSelectedView.getId()) {
				case R.id.body_today_private:
				case R.id.action_go_note_private:
					getTodayPrivate((View)mSelectedView.getTag(), data);
					break;
				default:
					break;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies NotePadActivity's result into the day's type 1 note and saves it through PlanManager,
	 * unless the content is unchanged. onFinishSaveNote then refreshes the row.
	 */
	private void getTodayPrivate(View view, Intent data) {
		try {
            // A missing "content" extra is treated as an empty note.
            String note_info = data.getStringExtra("content");
            if(TextUtils.isEmpty(note_info)) {
                note_info = "";
            }
            String path = data.getStringExtra("path");
			DataDay dd = (DataDay)view.getTag();
			int i;
			DataNote dn = null;

			for(i = 0; i < dd.getNotes().size(); ++i) {
				DataNote t = dd.getNotes().get(i);
				if(1 == t.getNote_type()) {
					dn = t;
					break;
				}
			}

			if(dn != null) {
				if(note_info.equals(dn.getNote_info())) {//如果没有修改
					return;
				}
				dn.setNote_info(note_info);
                dn.setLocal_path(path);
                // Only images under the note's img folder that are not yet recorded for this note
                // are attached as new files, but the count covers every file. With 3 images of
                // which 2 are known, one DataFile is attached and the count becomes "3".
                File dir = new File(path + "/img");
                File[] fs = dir.listFiles();
                if(fs != null && fs.length > 0) {
                    ArrayList<DataFile> fl = new ArrayList<>();
                    for(i = 0; i < fs.length; ++i) {
                        File file = fs[i];
                        boolean exist = existFile(dn, file);
                        if(!exist) {
                            DataFile df = new DataFile();
                            df.setFileid("");
                            df.setFile(file);
                            df.setFilename(file.getName());
                            df.setFilesize(file.length());
                            fl.add(df);
                        }
                    }
                    dn.setFiles(fl);
                    dn.setFiles_count(String.valueOf(fs.length));
                } else {
                    dn.setFiles_count("0");
                }
				mPlanManager.saveNote(dn);
			}
        } catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Matches by file name only, against the files stored for the note id.
     */
    private boolean existFile(DataNote dn, File file) {
        boolean rc = false;
        ArrayList<DataFile> list =  DaoNoteFile.queryAny(TimeBoxApplication.getInstance(), dn.getNote_id());
        if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
                DataFile df = list.get(i);
                if(df.getFilename().equals(file.getName())) {
                    return true;
                }
            }
        }
        return rc;
    }

	private void onPlanShareClick() {
		if(mShare != null) {
			ShareUtils.showShare(getActivity(), mShare);
		}
	}

	/**
	 * Sets the publish callback before starting the request. The result is handled on the main
	 * thread through mHandler, and a non-"0" status shows the server message.
	 */
	private void onPlanReleaseClick() {
		mPlanManager.setPublishPlanListener(new PlanManager.PublishPlanListener() {
			@Override
			public void onFinishPublishPlan(final PublishPlanResponse res) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(res != null) {
							if(!"0".equals(res.getStatus())) {
								ToastUtil.show(TimeBoxApplication.getInstance(), res.getMsg());
								return;
							}
							// When the fragment is no longer attached, a toast is shown instead of
							// the dialog.
							if(getActivity() != null) {
								UIHelper.TipDialogShow(getActivity(),"", getActivity().getString(R.string.tip_message_publish, "计划"));
							} else {
								ToastUtil.show(TimeBoxApplication.getInstance(), "发布成功");
							}
						}
					}
				});
			}
		});
		mPlanManager.publishRelease(mDataPlan.getPlanid());
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {

		case R.id.action_plan_release://发布
			MobclickAgent.onEvent(getActivity(), "FaBuBtn");
			onPlanReleaseClick();
			break;
		case R.id.action_plan_share://分享
			MobclickAgent.onEvent(getActivity(), "FenXiangBtn");
			onPlanShareClick();
			break;
		// Toggles the row body. The sanjiao view shows ic_up while the body is collapsed and
		// ic_down while it is open.
		case R.id.action_day:
			View view = (View)v.getTag();
			View vv = view.findViewById(R.id.body_content);
			if(vv.getVisibility() == View.VISIBLE) {
				vv.setVisibility(View.GONE);
				view.findViewById(R.id.sanjiao).setBackgroundResource(R.drawable.ic_up);
			} else {
				vv.setVisibility(View.VISIBLE);
				view.findViewById(R.id.sanjiao).setBackgroundResource(R.drawable.ic_down);
			}
			break;
		case R.id.action_go_note_private:
		case R.id.body_today_private:
			// mSelectedView is recorded before launching, because the result and save callbacks
			// read it back.
			mSelectedView = v;
			gotoNotePadActivity(v.getId());
			break;
		}
	}

	/**
	 * Must be called before onActivityCreated for the share panel to be built there.
	 */
	public void setShareUrl(String url) {
		mSahreUrl = url;
	}

	private PlanManager.PlanManagerListener mPlanManagerListener = new PlanManager.PlanManagerListener() {

		@Override
		public void onResult(int stateCode, Object... data) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(data[0] instanceof String) {
						ToastUtil.show(TimeBoxApplication.getInstance(), (String)data[0]);
					} else {
						DataPlanDetail res = (DataPlanDetail)data[1];
						mSahreUrl = res.getPreviewurl();
						if(getActivity() != null) {
							String planpic = (TextUtils.isEmpty(mDataPlan.getLocalplanpic())) ? mDataPlan.getPlanpic(): mDataPlan.getLocalplanpic();
							if(TextUtils.isEmpty(planpic)) {
								planpic = "plan_defualt";
							}
							mShare = ShareUtils.createInstance(getActivity(),
									getResources().getString(R.string.share_plan),
									mSahreUrl,
									planpic);
						}
					}
				}
			});
		}

		@Override
		public void onFinishUpdateGetPlanDetail(DataPlan dp) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The body is rebuilt only while the fragment is added. Otherwise the wait
					// dialog is not dismissed here. (Not isVisible: a quick reply can come before
					// the view is attached to the window, and the body would never be built.)
					if(PlanDetailPreviewFragment.this.isAdded()) {
						initBody();
						try {
							if(mWaitDialogFragment != null) {
								mWaitDialogFragment.dismiss();
							}
						} catch(Exception e){}
					}
				}
			});
		}

		@Override
		public void onFinishUpdateGetPlanBaseList() {

		}

		@Override
		public void onFinishSaveNote(final DataNote dn) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					DaoNote.update(TimeBoxApplication.getInstance(), dn);
					View view = (View)mSelectedView.getTag();
					TextView tv = (TextView)view.findViewById(R.id.today_private_text);
					String note_info = dn.getNote_shorttext();
					ImageView iv = (ImageView)view.findViewById(R.id.today_private_icon);
					if(dn.getFiles_count() == null || "0".equals(dn.getFiles_count())) {
						iv.setVisibility(View.GONE);
					} else {
						iv.setVisibility(View.VISIBLE);
					}
					if(!TextUtils.isEmpty(note_info)) {
						tv.setVisibility(View.VISIBLE);
						view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
						view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
						tv.setText(Html.fromHtml(note_info));
					} else {
						tv.setVisibility(View.GONE);
					}
					if(View.GONE == iv.getVisibility() && View.GONE == tv.getVisibility()) {
						view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
						view.findViewById(R.id.action_go_note_private).setVisibility(View.VISIBLE);
					}

				}
			});
		}

		@Override
		public void onUpdateGetPlanBaseCount(int count) {

		}
	};

}
