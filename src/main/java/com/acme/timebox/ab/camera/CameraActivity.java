/*
 * Full-screen camera screen that resolves the current day, passes it to the CameraContainer, and
 * collects each photo the container reports through onTakePictureEnd. The shutter disables itself
 * until that callback arrives. The thumbnail is reloaded from the newest stored camera photo on
 * each resume and updated after each capture animation. Tapping the thumbnail opens the album
 * pager for the day. Leaving by the back button or the system back key returns RESULT_OK, with the
 * captured photos attached when there are any.
 */
package com.acme.timebox.ab.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.activity.AlbumViewPagerActivity;
import com.acme.timebox.ab.db.dao.DayDBDao;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.go.GoAlbumInputDataManager;

import java.util.ArrayList;
import java.util.List;

/*
 * 相机模块
 */
public class CameraActivity extends Activity implements View.OnClickListener, CameraContainer.TakePictureListener{

	
	public static final String TAG = "Camera";
	
	private CircleImageView mThumbView;
	private ImageButton mCameraShutterButton;
	private CameraContainer mContainer;
	private ImageButton mBackButton = null;

	//拍照返回结果
	private List<BasePhotoObject> mRetPhotoList = new ArrayList<BasePhotoObject>();
	/**
	 * May stay null, as initDay shows; the thumbnail tap then does nothing.
	 */
	private DayObject mCurDayObject = null;
	//最后一张图片的路径
	private String mLastCameraPhotoPath = null; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);    
	    getWindow().setFlags(  
	    WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    setContentView(R.layout.camera);
	    initDay();
	    mContainer = (CameraContainer) findViewById(R.id.container);
	    mContainer.setDayObject(mCurDayObject);
	    mBackButton = (ImageButton)findViewById(R.id.camera_back);
	    mBackButton.setOnClickListener(this);
	    mThumbView = (CircleImageView) findViewById(R.id.btn_thumbnail);
	    mThumbView.setOnClickListener(this);
	    mCameraShutterButton = (ImageButton) findViewById(R.id.btn_shutter_camera);
	    mCameraShutterButton.setOnClickListener(this);
	}
	
	/**
	 * Among the rows for the intent's going id, picks the one whose day id equals the manager's
	 * current day id, or the first row when that id is null. With no rows but a non-empty day id,
	 * it builds a DayObject from the manager's current values. If rows exist but none match, the
	 * day stays null.
	 */
	private void initDay(){
		String goingId = getIntent().getStringExtra("album_gong_id");
		if(goingId == null){
			AbLogUtil.e(this, "camera going id=null");
			
		}else{
			AbLogUtil.e(this, "camera going id="+goingId);
		}
		
		String day = GoAlbumInputDataManager.getInstance().getCurr_dayid();
		
		DayDBDao dayDao = new DayDBDao(this);
		dayDao.startReadableDatabase();
		List<DayObject> list = dayDao.queryList("going_id=?", new String[]{goingId});
		dayDao.closeDatabase();
		
		if(list.size() > 0){
			if(day != null){
				for(int i = 0; i < list.size(); i++){
					if(list.get(i).getDayId().equals(day)){
						mCurDayObject = list.get(i);
						break;
					}
				}
			}else{
				//取first day
				mCurDayObject = list.get(0);
			}
		}else if(!AbStrUtil.isEmpty(day)){
			mCurDayObject = new DayObject();
			mCurDayObject.setDayId(day);
			mCurDayObject.setDayDate(GoAlbumInputDataManager.getInstance().getCurr_date());
			mCurDayObject.setTitle(GoAlbumInputDataManager.getInstance().getCurr_day());
		}
		
		if(mCurDayObject == null){
			AbLogUtil.e(this, "camera activity cur day=null");
		}else{
			AbLogUtil.e(getApplicationContext(), "camera activity cur day="+mCurDayObject.getDayId());
		}

	}
	
	/**
	 * Also sets mLastCameraPhotoPath from the camera photo with the highest _id. Its thumbnail
	 * path comes from replacing every "camera" in that path with "thumbnail", e.g.
	 * /sdcard/camera/a.jpg becomes /sdcard/thumbnail/a.jpg. If decoding fails, the current image
	 * is kept.
	 */
	private void initThumbnail(){
		PhotoDBDao dao = new PhotoDBDao(this);
		dao.startReadableDatabase();
		// Sorted by _id descending, so the first element is the camera photo with the highest _id.
		List<BasePhotoObject> list = dao.queryList(null, "camera_type=?", new String[]{ "1" }, null, null, "_id desc", null);
		dao.closeDatabase();
		if(list != null && list.size() > 0){
			mLastCameraPhotoPath = list.get(0).getLocalPath();
			String thumbnailPath = mLastCameraPhotoPath.replace("camera", "thumbnail");
			Bitmap bmp = BitmapFactory.decodeFile(thumbnailPath);
			if(bmp != null)
				mThumbView.setImageBitmap(bmp);
		}else{
			mThumbView.setImageResource(R.drawable.camera_thumbnail_bg);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.camera_back:
				setResult();
				finish();
			break;
			case R.id.btn_shutter_camera:
				// Ignores further taps until onTakePictureEnd makes the button clickable again.
				mCameraShutterButton.setClickable(false);
				mContainer.takePicture(this);
			break;
			case R.id.btn_thumbnail:
				// Needs both a day and a path. The path is cleared in onPause and set again by
				// initThumbnail in onResume only when a camera photo is stored, or by a new
				// capture.
				if(mCurDayObject != null && !AbStrUtil.isEmpty(mLastCameraPhotoPath)){
					Intent intent = new Intent(this, AlbumViewPagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("curDayId", mCurDayObject.getDayId());
					intent.putExtra("cameraLastPhotoPath", mLastCameraPhotoPath);
					intent.putExtra("daytTitle", mCurDayObject.getDayTitle());
					intent.putExtra("dayDate", mCurDayObject.getDayDate());
					intent.putExtra("dayDate", mCurDayObject.getDayDate());
					startActivity(intent);
				}
			break;
		}
	}
	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}
	
	/**
	 * Returns the launching intent itself, so its original extras go back too. The "cameraList"
	 * extra is added only after at least one capture.
	 */
	private void setResult(){
		AbLogUtil.e(this, "camera setResult OK");
		Intent intent = getIntent();
		if(mRetPhotoList.size() > 0)
			intent.putParcelableArrayListExtra("cameraList", (ArrayList)mRetPhotoList);
		setResult(Activity.RESULT_OK, intent); 
	}
	/**
	 * Records the photo for the result, re-enables the shutter and makes this photo the one the
	 * thumbnail tap opens.
	 */
	@Override
	public void onTakePictureEnd(BasePhotoObject obj) {
		AbLogUtil.e(this, "camera add item! path="+obj.getLocalPath());
		mRetPhotoList.add(obj);
		mCameraShutterButton.setClickable(true);
		mLastCameraPhotoPath = obj.getLocalPath();
	}
	/**
	 * A null bitmap leaves the current thumbnail unchanged.
	 */
	@Override
	public void onAnimtionEnd(Bitmap bmp) {
		if(bmp != null){
			mThumbView.setImageBitmap(bmp);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initThumbnail();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// initThumbnail in onResume reads the path back from the database.
		mLastCameraPhotoPath = null;
	}


}
