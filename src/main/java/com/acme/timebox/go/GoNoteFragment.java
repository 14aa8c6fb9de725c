/*
 * Shows one trip plan's header and its day-by-day notes, and lets the user edit each day's private
 * note. The plan comes from the host activity's intent; PlanManager.getGoingDetail fetches the
 * detail, and the listener callbacks are posted to mHandler so the views are rebuilt on the main
 * thread. addDay builds one row per day from the notes stored in DaoNote, and it renders note HTML
 * into WebViews that MyWebChromeClient resizes to fit their content. A tap on a private-note area
 * records mSelectedView and opens NotePadActivity; its result is saved through saveNote, and
 * onFinishSaveNote then refreshes that same row. mGetGoingDetail keeps onActivityCreated and
 * onResume from both requesting the detail, and mWebViewList holds every WebView so onDestroy can
 * destroy them.
 */
package com.acme.timebox.go;

import android.content.Intent;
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
import com.acme.timebox.db.DaoNote;
import com.acme.timebox.db.DaoNoteFile;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.plan.PlanManager;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataNote;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GoNoteFragment extends Fragment implements View.OnClickListener {

	/**
	 * Request code for NotePadActivity; onActivityResult handles only results that carry this
	 * code.
	 */
	private static final int REQ_NOTE_PAD = 5230;
	private DataPlan mDataPlan;
	private PlanManager mPlanManager;
	private LinearLayout mDayBody;
	/**
	 * The view tapped last. Its tag is the day row view, and the row's tag is its DataDay;
	 * gotoNotePadActivity, onActivityResult and onFinishSaveNote all follow this chain.
	 */
	private View mSelectedView;
    /**
     * Each runnable listed here is removed from mHandler in onDestroy, so none of them runs after
     * the fragment is gone.
     */
    private ArrayList<Runnable> mDelayedRunnableList = new ArrayList<Runnable>();
    private Handler mHandler = new Handler();
    /**
     * True once a detail request has gone out for the current view, so the request is not sent
     * twice.
     */
    private boolean mGetGoingDetail = false;
	/**
	 * Every WebView this fragment configures, so onDestroy can release each one.
	 */
	private List<WebView> mWebViewList = new ArrayList<WebView>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Any failure while cleaning up is only logged, so super.onDestroy has already run and
		// teardown is not interrupted.
		try{
			for(int i = 0; i<mDelayedRunnableList.size(); i++){
				mHandler.removeCallbacks(mDelayedRunnableList.get(i));
			}
			mDelayedRunnableList.clear();
			for(int j=0; j<mWebViewList.size(); j++){
				mWebViewList.get(j).destroy();
			}
			mWebViewList.clear();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_go_note, container, false);
	    mDayBody = (LinearLayout) view.findViewById(R.id.day_body);
	    
	    return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try{
		    // The plan arrives as a Serializable extra named "plan". A failure anywhere in this
		    // header binding is caught, so the listener setup below still runs.
		    mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
	    
		    View view = getView();
		    TextView tvPlanName = (TextView) view.findViewById(R.id.go_note_plan_name);
		    tvPlanName.setText(mDataPlan.getName());
		    
		    TextView tvTravelDay = (TextView) view.findViewById(R.id.go_note_travel_day);
		    tvTravelDay.setText(getString(R.string.plan_item_travel_day, mDataPlan.getDay()));
		    
		    TextView tvDepartTime = (TextView) view.findViewById(R.id.go_note_depart_time);
		    // Departure time is stored as "year-month-day"; it is shown with dots in place of the
		    // dashes.
		    tvDepartTime.setText(mDataPlan.getDepart_time().replace("-", "."));
		    
		    TextView tvDepartPlace = (TextView) view.findViewById(R.id.go_note_depart_place);
		    tvDepartPlace.setText(mDataPlan.getDepart_place());
		    
		    TextView tvDestPlace = (TextView) view.findViewById(R.id.go_note_dest_place);
		    tvDestPlace.setText(mDataPlan.getDes_place());
		    
		    TextView tvUserName = (TextView) view.findViewById(R.id.go_note_user_name);
		    tvUserName.setText(mDataPlan.getAuthor());
		    
		    ImageView ivPic = (ImageView) view.findViewById(R.id.go_note_pic);
		    ImageLoader.getInstance().displayImage(mDataPlan.getPlanpic(), ivPic);
		    
		    ImageView ivUserIcon = (ImageView) view.findViewById(R.id.go_note_user_icon);
		    ivUserIcon.setTag(mDataPlan.getHeadimg());
		    ImageLoader.getInstance().displayImage(mDataPlan.getHeadimg(), ivUserIcon, new RoundImageLoaderListener());
		}
		catch(Exception e){
			e.printStackTrace();
		}
			    
	    mPlanManager = PlanManager.getInstance(this);
		mPlanManager.setGoPlanManagerListener(new PlanManager.GoPlanManagerListener() {

			@Override
			public void onFinishSendGoing(final int stateCode, final Object... data) {
				// Posted to mHandler so the activity call and the toast run on the thread that
				// created the handler, whatever thread the manager calls back on.
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						// On status 200 the detail is fetched again. On any other status the
						// activity is closed, and data[0] is shown as the error text.
						if(200 == stateCode){
							if (!TextUtils.isEmpty(mDataPlan.getGoingid())) {
								mPlanManager.getGoingDetail(mDataPlan.getGoingid());
							}
						}
						else{
							if(null != getActivity()){
								getActivity().finish();
							}
							ToastUtil.show(TimeBoxApplication.getInstance(), (String)data[0]);
						}
					}
					
				});
			}

			@Override
			public void onFinishUpdateGetPlanDetail(final DataPlanDetail dpp) {
				if(null == dpp){
					return;
				}

				mHandler.post(new Runnable() {
						
					@Override
					public void run() {
						// The fragment may have been detached or lost its view between the post
						// and the run, so the update is skipped then.
						if(null == getActivity() || null == getView()){
							return ;
						}
	
						String goingid = mDataPlan.getGoingid();
						String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
	
			    		// This is the header preview WebView from the fragment root, not a day
			    		// row's. It is tracked in mWebViewList so onDestroy releases it.
			    		WebView wv = (WebView) getView().findViewById(R.id.go_note_preview);
			    		mWebViewList.add(wv);
						wv.getSettings().setJavaScriptEnabled(true);
			    		wv.clearHistory();
			    		wv.clearCache(true);
			    		wv.setWebViewClient(new MyWebViewClient());
			    		wv.setWebChromeClient(new MyWebChromeClient());              		
		
			    		// Header notes are keyed "uid_goingid". A type 0 match loads main.html
			    		// from that matched note's own directory.
			    		ArrayList<DataNote> dbdn_list=DaoNote.queryAny(TimeBoxApplication.getInstance(), String.format("%s_%s", uid, goingid));
		    			if(dbdn_list!=null&&dbdn_list.size()>0){
		    				for(int i=0;i<dbdn_list.size();i++){
		    					DataNote dn=dbdn_list.get(i);
		    					// Every type 0 note issues a loadUrl, so when several match, the
		    					// last one in the list decides what is shown.
		    					if(dn.getNote_type()==0){
		    						Log.e("progress", "has get uri");
						    		wv.loadUrl("file://"+dn.getLocal_path()+"/main.html");
		    					}
		    				}
		    			}
	    		
		        		// With no days, the rows already on screen stay as they are.
		        		if(dpp.getDays() == null || dpp.getDays().size() == 0){
		            		return;
		            	}
		            	// The old rows' WebViews are gathered before the rows are removed, then
		            	// dropped from mWebViewList and destroyed. Without this, each refresh
		            	// would leave dead WebViews in the list.
		            	List<WebView> removed = new ArrayList<WebView>();
		            	for(int k = 0; k < mDayBody.getChildCount(); k++){
		            		View row = mDayBody.getChildAt(k);
		            		removed.add((WebView) row.findViewById(R.id.go_note_preview));
		            		removed.add((WebView) row.findViewById(R.id.go_note_pivate));
		            	}
		            	mDayBody.removeAllViews();
		            	for(WebView old : removed){
		            		mWebViewList.remove(old);
		            		old.destroy();
		            	}
		            	
		            	// Rows are rebuilt in server order. The index i gives both the day number
		            	// shown and the day offset from the departure date.
		            	for(int i = 0; i < dpp.getDays().size(); i++){
		            		DataDay dd = dpp.getDays().get(i);
		            		addDay(i, dd);
		            	}
					}
					
				});
			}
			
		});
		// Of this listener's callbacks, only onFinishSaveNote does any work.
		mPlanManager.addListener(new PlanManager.PlanManagerListener() {
				
			@Override
			public void onResult(int stateCode, Object... data) {
			}
			
			@Override
			public void onFinishUpdateGetPlanDetail(DataPlan dp) {
			}
			
			@Override
			public void onFinishUpdateGetPlanBaseList() {
			}

			@Override
			public void onFinishSaveNote(final DataNote dn) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try{
							// The saved note is written to the database first, so a later addDay
							// that queries DaoNote sees the new content.
							DaoNote.update(TimeBoxApplication.getInstance(), dn);
						
							View view = (View) mSelectedView.getTag();
				    		// For plan type "0" the private note is shown as HTML in the row's
				    		// private WebView. For every other type it is shown as short text plus
				    		// an attachment icon.
				    		if("0".equals(mDataPlan.getType())){
				        		WebView wv = (WebView) view.findViewById(R.id.go_note_pivate);
				    			
				        		wv.loadUrl("file://" + dn.getLocal_path() + "/main.html");
				    			view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);	
				         		
				    		}
				    		else{
				    			TextView tv = (TextView) view.findViewById(R.id.today_private_text);
				    			String note_info = dn.getNote_shorttext();
				        		if(!TextUtils.isEmpty(note_info)){
				        			view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
				        			ImageView iv = (ImageView) view.findViewById(R.id.today_private_icon);
				        			// The attachment icon is hidden when the file count is null or
				        			// "0", and shown otherwise.
				        			if(dn.getFiles_count() == null || "0".equals(dn.getFiles_count())){
				        				iv.setVisibility(View.GONE);
				        			}
				        			else{
				        				iv.setVisibility(View.VISIBLE);
				        			}
				        			view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);	
				            		tv.setText(Html.fromHtml(note_info));
				        		}
				        		else{
				        			view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
				        			view.findViewById(R.id.action_go_note_private).setVisibility(View.VISIBLE);	
				        		}
				    		}         		
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					
				});
			}

			@Override
			public void onUpdateGetPlanBaseCount(int count) {				
			}
			
		});

		sendGo();
	}
	
	/**
	 * Requests the detail only when the plan has a going id, and sets the flag so onResume does
	 * not send the request again.
	 */
	private void sendGo(){
		if (!TextUtils.isEmpty(mDataPlan.getGoingid())) {
			mGetGoingDetail = true;
			Log.e("progress", "sendgo get plandetail");
			mPlanManager.getGoingDetail(mDataPlan.getGoingid());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On first display onActivityCreated has already sent the request, so this branch runs
		// only after onDestroyView has cleared the flag.
		if(!mGetGoingDetail){
			if (!TextUtils.isEmpty(mDataPlan.getGoingid())) {
				mGetGoingDetail = true;
				Log.e("progress", "resume get plan detail");
				mPlanManager.getGoingDetail(mDataPlan.getGoingid());
			}
		}
		
		// Page timing for analytics starts here and ends in onPause under the same page name.
		MobclickAgent.onPageStart("BeiZhu");  
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("BeiZhu");
	}
	
	public void update(){
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cleared so that when the view is recreated, the next onResume fetches the detail again.
		mGetGoingDetail = false;
	}

	
	/**
	 * Inflates and fills one day row, appends it to mDayBody and returns it. id is the zero-based
	 * day index.
	 */
	private View addDay(int id, DataDay dd){
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View view = inflater.inflate(R.layout.view_go_note_day, mDayBody, false);
    	
    	TextView tvDayIndex2 = (TextView) view.findViewById(R.id.go_note_day_index2);
    	tvDayIndex2.setText(getString(R.string.day_num, id + 1));
    	TextView tvDayIndex = (TextView) view.findViewById(R.id.go_note_day_index);
    	tvDayIndex.setText(String.valueOf(id + 1));
    	String[] lines = mDataPlan.getDepart_time().split("-");
    	Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the -1. Adding id to the day relies on Calendar's
		// lenient roll-over: with id 1, day 31 of a 31-day month becomes day 1 of the next month.
		c.set(Integer.parseInt(lines[0]), Integer.parseInt(lines[1]) - 1, Integer.parseInt(lines[2]) + id);

    	TextView tvDempartTime = (TextView) view.findViewById(R.id.go_note_dempart_time);
		// The weekday label is looked up by string resource name: "wednesday" followed by
		// DAY_OF_WEEK (1 for Sunday through 7 for Saturday), so a Sunday looks up "wednesday1".
		int weekdayid = getResources().getIdentifier("wednesday" + c.get(Calendar.DAY_OF_WEEK), "string", 
				getActivity().getPackageName());

    	tvDempartTime.setText(String.format("%s.%s.%s(%s)", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), getString(weekdayid)));
    	
    	WebView wvPreview = (WebView) view.findViewById(R.id.go_note_preview);
    	mWebViewList.add(wvPreview);
		wvPreview.getSettings().setJavaScriptEnabled(true);
    	wvPreview.clearHistory();
    	wvPreview.clearCache(true);
    	wvPreview.setWebViewClient(new MyWebViewClient());
    	wvPreview.setWebChromeClient(new MyWebChromeClient());              		
    	WebView wvPrivate = (WebView) view.findViewById(R.id.go_note_pivate); 
    	mWebViewList.add(wvPrivate);
		wvPrivate.getSettings().setJavaScriptEnabled(true);
    	wvPrivate.clearHistory();
    	wvPrivate.clearCache(true);
    	wvPrivate.setWebViewClient(new MyWebViewClient());
    	wvPrivate.setWebChromeClient(new MyWebChromeClient());              		

    	// Notes are keyed by the day's uid_day_id. Type 0 notes load into the preview WebView; all
    	// other types go to the private area.
    	ArrayList<DataNote> dbdn_list=DaoNote.queryAny(TimeBoxApplication.getInstance(), dd.getUid_day_id());
    	if(null != dbdn_list && dbdn_list.size() > 0){
			for(int i = 0; i <dbdn_list.size(); i++ ){
				DataNote dn = dbdn_list.get(i);
				if(dn.getNote_type() == 0){
					wvPreview.loadUrl("file://" + dn.getLocal_path() + "/main.html");
					// A type 0 note hides the private WebView, but a later non-zero note in the
					// same list can show it again.
					wvPrivate.setVisibility(View.GONE);
				}
				else{     					
		    		if("0".equals(mDataPlan.getType())){
		    			wvPrivate.setVisibility(View.VISIBLE);
		        		wvPrivate.loadUrl("file://" + dn.getLocal_path() + "/main.html"); 
		    		}
		    		else{
		    			wvPrivate.setVisibility(View.GONE);
		    			TextView tvPrivateText = (TextView) view.findViewById(R.id.today_private_text);
		        		if(!TextUtils.isEmpty(dn.getNote_shorttext())){
		        			tvPrivateText.setVisibility(View.VISIBLE);
		            		tvPrivateText.setText(Html.fromHtml(dn.getNote_shorttext())) ;
		            		view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
		            		view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
		        		}
		        		else{
		        			tvPrivateText.setVisibility(View.GONE);
		        			view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
		        			view.findViewById(R.id.action_go_note_private).setVisibility(View.VISIBLE);
		        		}
			        	ImageView iv = (ImageView) view.findViewById(R.id.today_private_icon);
		        		// Attachments force the private body visible and hide the add button, even
		        		// when the short text was empty.
		        		if(!TextUtils.isEmpty(dn.getFiles_count()) && !"0".equals(dn.getFiles_count())){
		        			iv.setVisibility(View.VISIBLE);
		        			view.findViewById(R.id.body_today_private).setVisibility(View.VISIBLE);
		        			view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
		        		}
		        		else{
		        			iv.setVisibility(View.GONE);
		        		}
		    		}
		    		// When the private WebView is showing HTML, the text body and the add button
		    		// are hidden, so the WebView is the only private view on the row.
		    		if(wvPrivate.getVisibility() == View.VISIBLE){
	        			view.findViewById(R.id.body_today_private).setVisibility(View.GONE);
	        			view.findViewById(R.id.action_go_note_private).setVisibility(View.GONE);
		    		}
				}
			}
    	}    	
    	
    	dd.setDay_order(id);
    	// Each tappable view carries the row as its tag, and the row carries its DataDay (set
    	// below). onClick and gotoNotePadActivity depend on both tags.
    	view.findViewById(R.id.body_today_private).setOnClickListener(this);
    	view.findViewById(R.id.body_today_private).setTag(view);
    	view.findViewById(R.id.action_go_note_private).setOnClickListener(this);
    	view.findViewById(R.id.action_go_note_private).setTag(view);
    	view.findViewById(R.id.go_note_private_web).setOnClickListener(this);
    	view.findViewById(R.id.go_note_private_web).setTag(view);
    	view.findViewById(R.id.action_day).setOnClickListener(this);
    	view.findViewById(R.id.action_day).setTag(view);
    	
    	view.setTag(dd);
    	mDayBody.addView(view);
    	return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		// -1 is Activity.RESULT_OK, so a cancelled note pad leaves the note unchanged.
		if(-1 == resultCode){
			if(REQ_NOTE_PAD == requestCode){
				try {
					switch(mSelectedView.getId()){
					case R.id.go_note_private_web:
					case R.id.body_today_private:
					case R.id.action_go_note_private:
							getTodayPrivate((View) mSelectedView.getTag(), data);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as a file record under this note's id has the same file name;
	 * comparison is by name only, not by path or size.
	 */
	private boolean existFile(DataNote dn, File file){
		boolean rc = false;
		ArrayList<DataFile> list = DaoNoteFile.queryAny(TimeBoxApplication.getInstance(), dn
				.getNote_id());
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				DataFile df = list.get(i);
				if (df.getFilename().equals(file.getName())) {
					return true;
				}
			}
		}
		
		return rc;
	}

	/**
	 * Reads the note pad result into the day's private note and saves it only when the content
	 * changed. dd.getNotes() is the list set in gotoNotePadActivity, and its type 1 entry is
	 * used.
	 */
	private void getTodayPrivate(View view, Intent data){
		try{
			// Missing content is turned into "" so the comparison with the stored note info below
			// has a string to work with.
			String note_info = data.getStringExtra("content");
			if(TextUtils.isEmpty(note_info)){
				note_info = "";
			}
			String path = data.getStringExtra("path");

			DataDay dd = (DataDay) view.getTag();
			DataNote dn = null;
			for(int i = 0; i < dd.getNotes().size(); i++){
				if(1 == dd.getNotes().get(i).getNote_type()){
					dn = dd.getNotes().get(i);
					break;
				}
			}
			// Nothing is saved when the text is unchanged.
			if(!note_info.equals(dn.getNote_info())){
				dn.setNote_info(note_info);
				dn.setLocal_path(path);

				// Images live in path/img. Files already recorded for the note are skipped, so
				// only new ones are attached, yet the count covers the whole directory: with 3
				// images of which 2 are recorded, the list holds 1 file and the count is "3".
				File dir = new File(path + "/img");
				File[] fs = dir.listFiles();
				if(null != fs && 0 < fs.length){
					ArrayList<DataFile> fl = new ArrayList<DataFile>();
					for(int i = 0; i < fs.length; i++){
						File file = fs[i];
						if(existFile(dn, file)){
							continue;
						}
						DataFile df = new DataFile();
						df.setFileid("");
						df.setFile(file);
						df.setFilename(file.getName());
						df.setFilesize(file.length());
						fl.add(df);
					}
					dn.setFiles(fl);
					dn.setFiles_count(String.valueOf(fs.length));
				}
				else{
					dn.setFiles_count("0");
				}
				
				mPlanManager.setGoSaveNote(true);
				mPlanManager.saveNote(dn);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds or creates the day's type 1 note, makes sure it has a local directory, and opens
	 * NotePadActivity on that path.
	 */
	private void gotoNotePadActivity(int rid){
		String path = "";
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
    	switch(rid){
		case R.id.go_note_private_web:
		case R.id.body_today_private:
		case R.id.action_go_note_private:
			try {
				View view = (View) mSelectedView.getTag();
				DataDay dd = (DataDay) view.getTag();				
	            ArrayList<DataNote> dn_list=DaoNote.queryAny(TimeBoxApplication.getInstance(), dd.getUid_day_id());
	            DataNote dn = null;
		        // A null query result gets a new list holding a fresh type 1 note. A list with no
		        // type 1 note gets a fresh note appended in the check below.
		        if(dn_list!=null){
			     for(int i=0;i<dn_list.size();i++){
			    	 DataNote note=dn_list.get(i);
			    	 if(1 == note.getNote_type()){
			    		 dn = note;
			    		 break;
			   		 }
			     }
		        }
		        else{
		        	dn_list = new ArrayList<DataNote>();
	                dn=new DataNote();
	                dn.setNote_id("");
	                dn.setNote_version("0");
	                dn.setOwner_id(dd.getDay_id());
	                dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
	                dn.setOwner_type(1);
	                dn.setNote_type(1);
	                dn_list.add(dn);
		        }

	            if(dn == null){
	                dn=new DataNote();
	                dn.setNote_id("");
	                dn.setNote_version("0");
	                dn.setOwner_id(dd.getDay_id());
	                dn.setUid_owner_id(String.format("%s_%s", uid, dd.getDay_id()));
	                dn.setOwner_type(1);
	                dn.setNote_type(1);
	                dn_list.add(dn);
	            }
	            // The list is stored on the DataDay so getTodayPrivate later finds this same note
	            // object.
	            dd.setNotes(dn_list);
	            
	            if(dn != null){
                    String lp = dn.getLocal_path();
                    // A note without a local path gets a new directory for the plan, then a note
                    // directory inside it.
                    if(TextUtils.isEmpty(lp)){
                    	path=PlanPicManager.getInstance().newPlanDir(mDataPlan.getPlanid());
                        path=PlanPicManager.getInstance().newNoteDir(path);
                    }
                    else{
                    	path = lp;
                    }
                    dn.setLocal_path(path);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
    	}
    	
		// If the path is still empty, for example because of an exception above, the note pad is
		// not opened.
		if(!TextUtils.isEmpty(path)){
			Intent intent = new Intent(getActivity(), NotePadActivity.class);
			intent.putExtra("path", path);
			// Launched through the activity with REQ_NOTE_PAD; onActivityResult matches that code
			// before reading the result.
			getActivity().startActivityForResult(intent, REQ_NOTE_PAD);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the day's body. The arrow shows ic_up while collapsed and ic_down while
		// expanded.
		case R.id.action_day:{
			View view = (View) v.getTag();
			View bodyContent = view.findViewById(R.id.body_content);
			if(bodyContent.getVisibility() == View.VISIBLE){
				bodyContent.setVisibility(View.GONE);
				view.findViewById(R.id.sanjiao).setBackground(getResources().getDrawable(R.drawable.ic_up));
			}
			else{
				bodyContent.setVisibility(View.VISIBLE);
				view.findViewById(R.id.sanjiao).setBackground(getResources().getDrawable(R.drawable.ic_down));
			}
		}
			break;
		case R.id.go_note_private_web:
		case R.id.body_today_private:
		case R.id.action_go_note_private:
			// Recorded before the note pad opens, because the result callback finds the row only
			// through this view.
			mSelectedView = v;
			gotoNotePadActivity(v.getId());
			break;
		}
	}

	/**
	 * When loading reaches 100, sets the WebView's height to its content height times its scale,
	 * so the whole note shows without scrolling inside the view.
	 */
	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(100 == newProgress){
				Log.e("progress", "script finish load!:" + view.getUrl());   
				int ch = view.getContentHeight();
				// Only FrameLayout and LinearLayout parameters are resized; a WebView under any
				// other parent keeps its height.
				if(view.getLayoutParams() instanceof FrameLayout.LayoutParams){
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
					// For example, a content height of 500 at scale 2.0 gives a height of 1000
					// pixels.
					lp.height = (int) (ch * view.getScale());
					view.setLayoutParams(lp);
			        view.requestLayout();
				}
				else if(view.getLayoutParams() instanceof LinearLayout.LayoutParams){
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
					lp.height = (int) (ch * view.getScale());
					view.setLayoutParams(lp);
			        view.requestLayout();
				}
			}
		}
	}
	
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links load in this same WebView, and returning true tells the WebView the URL has
			// already been handled.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Log.e("progress", "finish load!:" + view.getUrl());   
		}
	}

}
