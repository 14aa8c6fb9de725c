/*
 * Shows the photos of one day record full-screen, one per swipeable page, loading them
 * asynchronously from SQLite through AbSqliteStorage and PhotoDBDao and handing them to
 * AlbumViewPagerAdapter. The activity and the adapter share one list object, so removals made by
 * the adapter are seen here. Each page change stores the page in mCurIndex and refreshes the
 * "n/total" indicator and the upload button. The delete and upload buttons both act on the photo
 * at mCurIndex. Leaving by the return button or back key sets result -1 with the day id, unless
 * the screen was opened with "cameraLastPhotoPath".
 */
package com.acme.timebox.ab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.adapter.AlbumViewPagerAdapter;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.db.storage.AbSqliteStorage;
import com.acme.timebox.ab.db.storage.AbSqliteStorageListener;
import com.acme.timebox.ab.db.storage.AbStorageQuery;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;

import java.util.List;

/**
 * 照片 ViewPager 独立界面，使用 ViewPager 的源生类
 */
public class AlbumViewPagerActivity extends Activity implements View.OnClickListener, AlbumViewPagerAdapter.OnViewUpdateListener{
	private ViewPager mAlbumViewPager = null;
	private String mDayId = null;//时光胶囊 ID 
	/**
	 * Start page: the "curPosition" extra (default 0), or the index of the camera photo once the
	 * query returns; used only for the first page and its indicator.
	 */
	private int mCurPositon = -1;
	
	private AbSqliteStorage mAbSqliteStorage = null;
	private PhotoDBDao mPhotoDBDao = null;
	
	private ImageButton mDeleteButton = null;
	private ImageButton mUploadButton = null;
	
	private LinearLayout mBottomPanel = null;
	private RelativeLayout mTopPanel = null;
	private ImageButton mReturnBtn = null;
	
	private TextView mIndexTextView = null;
	private TextView mTitleTextView = null;
	private TextView mDayDateTextView = null;
	
	private AlbumViewPagerAdapter mAlbumViewPagerAdapter = null;
	/**
	 * Same list object that the adapter holds, since the adapter stores the reference it is given
	 * and getPics returns it.
	 */
	private List<BasePhotoObject> mViewPagerDataList = null;
	
	/**
	 * Page last reported by onPageSelected; delete, upload and setCurUploadBtnState all index the
	 * list with it.
	 */
	private int mCurIndex = 0;//当前索引
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this must
        // stay above that call.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.album_viewpager);
        
        mTopPanel = (RelativeLayout) findViewById(R.id.album_viewpager_top);
        mReturnBtn = (ImageButton) findViewById(R.id.viewpager_return_btn);
        mReturnBtn.setOnClickListener(this);
        mIndexTextView = (TextView) findViewById(R.id.viewpager_index);
        
        mTitleTextView = (TextView) findViewById(R.id.viewpager_title);
        mTitleTextView.setText(getIntent().getStringExtra("daytTitle"));
        
        mDayDateTextView = (TextView) findViewById(R.id.viewpager_day_date);
        mDayDateTextView.setText(getIntent().getStringExtra("dayDate"));
        
        mBottomPanel = (LinearLayout) findViewById(R.id.album_viewpager_bottom);
        mBottomPanel.setOnClickListener(this);
        mDeleteButton = (ImageButton) findViewById(R.id.viewpager_delete);
        mDeleteButton.setOnClickListener(this);
        mUploadButton = (ImageButton) findViewById(R.id.viewpager_upload);
        mUploadButton.setOnClickListener(this);
        
        mAlbumViewPager = (ViewPager) findViewById(R.id.album_viewpager_content);
        mAlbumViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mAbSqliteStorage = AbSqliteStorage.getInstance(AlbumViewPagerActivity.this);
        mPhotoDBDao = new PhotoDBDao(this);
        
        mCurPositon = getIntent().getIntExtra("curPosition", 0);
        mDayId = getIntent().getStringExtra("curDayId");
        // The query answers asynchronously, so every view and field used by its callback has to be
        // assigned before this call.
        getAlbumData();
        
	}

	private void getAlbumData(){
		/**
    	 * 数据库查询
    	 * (local_path!="" or server_url!="") and day_id==当前时光胶囊 ID
    	 */
    	AbStorageQuery reqQuery = new AbStorageQuery();
    	// Both path arguments are empty strings, so only rows with a local path or a server URL
    	// that is not blank are kept, limited to the current day id.
    	reqQuery.setWhereClause("(local_path!=? or server_url!=?) and day_id=?", new String[]{"","",mDayId});
    	// Add-photo rows come first, then uploaded before not uploaded, then oldest date and time
    	// first.
    	reqQuery.setOrderBy("is_add_photo desc,upload_comppleted desc,date(time) asc,time(time) asc");
    	mAbSqliteStorage.findData(reqQuery, mPhotoDBDao, new AbSqliteStorageListener.AbDataSelectListener() {
			
			@Override
			public void onSuccess(List<?> items) {
				// Unchecked cast; the DAO is expected to return BasePhotoObject rows.
				mViewPagerDataList = (List<BasePhotoObject>)items;
				
				mAlbumViewPagerAdapter = new AlbumViewPagerAdapter(AlbumViewPagerActivity.this, mViewPagerDataList);
				mAlbumViewPagerAdapter.setViewTapListener(AlbumViewPagerActivity.this);
				AbLogUtil.e(AlbumViewPagerActivity.this, "viewPager count="+mViewPagerDataList.size());
		        //设置适配器
		        mAlbumViewPager.setAdapter(mAlbumViewPagerAdapter);
		        
		        /**
		         * 需要判断当前目录下是否有拍完立即上传的情况
		         */
		        if(!AbStrUtil.isEmpty(getIntent().getStringExtra("cameraLastPhotoPath"))){
		        	// The first photo whose local path equals the camera path becomes the current
		        	// page; for a match at index 3 the indicator reads 4/N.
		        	String curPosition = getIntent().getStringExtra("cameraLastPhotoPath");
		        	for (int i = 0; i < mViewPagerDataList.size(); i++) {
						if(mViewPagerDataList.get(i).getLocalPath().equals(curPosition)){
							mAlbumViewPager.setCurrentItem(i);
							mCurPositon = i;
							break;
						}
					}
		        }else{
		        	//跳转到当前位置
			        mAlbumViewPager.setCurrentItem(mCurPositon);
		        }
		        mViewPagerDataList = mAlbumViewPagerAdapter.getPics();
		        // An empty result leaves the indicator unset, because setCurUploadBtnState would
		        // fail reading index mCurIndex of an empty list.
		        if(mViewPagerDataList.size()>0){
		        	mIndexTextView.setText(String.valueOf(mCurPositon + 1) + "/" + mViewPagerDataList.size());
			        setCurUploadBtnState();
		        }
			}
			
			@Override
			public void onFailure(int statusCode, String content) {
				AbToastUtil.showToast(AlbumViewPagerActivity.this, content);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.viewpager_return_btn:
			AbLogUtil.e(this, "viewpager_return_btn clicked!");
			// Result code -1 equals Activity.RESULT_OK; the caller receives its own intent with
			// the day id added.
			if(AbStrUtil.isEmpty(getIntent().getStringExtra("cameraLastPhotoPath"))){
				/**
				 * 不是从拍照立即上传进入时才需要返回值
				 */
				Intent intent = getIntent().putExtra("curDayId", mDayId);
				setResult(-1, intent);
			}
			AlbumViewPagerActivity.this.finish();
			break;
		case R.id.viewpager_delete:
			// Skips the action before the query has returned or when mCurIndex is past the end
			// after deletions.
			if(mViewPagerDataList==null || mCurIndex>=mViewPagerDataList.size()){
				break;
			}
			// Deletion runs as a queued task; the outcome comes back through onDelSuccViewUpdate
			// or onDelFailViewUpdate.
			mAlbumViewPagerAdapter.delViewPagerItem(mCurIndex);
			break;
		case R.id.viewpager_upload:
			AbLogUtil.e(this, "AlbumViewPagerActivity upload clicked!");
			if(mViewPagerDataList==null || mCurIndex>=mViewPagerDataList.size()){
				break;
			}
			BasePhotoObject photoObject= mViewPagerDataList.get(mCurIndex);
        	// Only photos with a local file can be uploaded; the in-memory state is set to
        	// uploading first, so the button turns non-clickable before the service is bound and
        	// the upload starts.
        	if(photoObject!=null && !AbStrUtil.isEmpty(photoObject.getLocalPath())){
        		photoObject.setUploadCompleted(AbConstant.PHOTO_UPLOADING);
        		setCurUploadBtnState();
        		UploadManager.getInstance(this).bindUploadService();
            	UploadManager.getInstance(this).startGetFileId(mDayId, photoObject.getLocalPath(), true);
        	}
			break;
		default:
			break;
		}
	}
	/**
	 * 监听物理 back 键
	 */
	@Override
	public void onBackPressed(){
		// Same result as the return button, so both ways out hand the caller the same data.
		if(AbStrUtil.isEmpty(getIntent().getStringExtra("cameraLastPhotoPath"))){
			/**
			 * 不是从拍照立即上传进入时才需要返回值
			 */
			Intent intent = getIntent().putExtra("curDayId", mDayId);
			setResult(-1, intent);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onDestroy() { 
		super.onDestroy(); 
	}
	
	@Override
	public void onViewTop(View v) {
		// Each tap on a photo flips both panels between VISIBLE and GONE.
		mBottomPanel.setVisibility(mBottomPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		mTopPanel.setVisibility(mTopPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
	}
	
	//ViewPage 页面切换监听
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int curIndex) {
			mCurIndex = curIndex;
			mIndexTextView.setText(String.valueOf(mCurIndex+1)+"/"+mViewPagerDataList.size());
			setCurUploadBtnState();
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	/**
	 * 根据当前 ViewPage 的页面改变上传按钮的状态
	 */
	public void setCurUploadBtnState(){
		// Needs a loaded, non-empty list and mCurIndex below its size; it maps uploaded and
		// uploading to a non-clickable button and any other state to a clickable one.
		BasePhotoObject photoObject = mViewPagerDataList.get(mCurIndex);
		if(photoObject.getUploadCompleted()==AbConstant.PHOTO_UPLOADED){
			//上传完成了
			mUploadButton.setBackgroundResource(R.drawable.viewpage_uploaded);
			mUploadButton.setClickable(false);
		}else if(photoObject.getUploadCompleted()==AbConstant.PHOTO_UPLOADING){
			//正在上传
			mUploadButton.setBackgroundResource(R.drawable.viewpage_uploading);
			mUploadButton.setClickable(false);
		}else{
			//未上传
			mUploadButton.setBackgroundResource(R.drawable.viewpage_unupload);
			mUploadButton.setClickable(true);
		}
	}

	@Override
	public void onDelSuccViewUpdate() {
		// Runs after the adapter has already removed the photo from the shared list, so the total
		// shown here is the new, smaller size.
		mIndexTextView.setText(String.valueOf(mCurIndex+1)+"/"+mViewPagerDataList.size());
		// With the last photo deleted there is nothing left to show, so the result is returned and
		// the screen closes.
		if(mViewPagerDataList.size()==0){
			Intent intent = getIntent().putExtra("curDayId", mDayId);
			setResult(-1, intent);
			AlbumViewPagerActivity.this.finish();
		}else{
			// The page at mCurIndex may now show another photo, so refresh the upload button.
			if(mCurIndex<mViewPagerDataList.size()){
				setCurUploadBtnState();
			}
			AbToastUtil.showToast(this, R.string.album_photo_del_succ);
		}
	}

	@Override
	public void onDelFailViewUpdate() {
		// Only a toast; the list and the pages stay unchanged.
		AbToastUtil.showToast(this, R.string.album_photo_del_fail);
	}
}
