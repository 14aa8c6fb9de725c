/*
 * Keeps per-user storage paths on external storage: a user root from the app's external files
 * directory, img and note folders beneath it, and a camera folder under public DCIM named after
 * the app. getInstance returns one shared object, and init(String) must run first, since every
 * getter returns null until it sets the fields. The note helpers build their paths from the note
 * path and name new entries after the current time in milliseconds.
 */
package com.acme.timebox.db;

import android.os.Environment;
import android.text.TextUtils;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;

import java.io.File;

public class PlanPicManager {

	/**
	 * This is created on the first getInstance call and shared after that.
	 */
	private static PlanPicManager instance;
	/** 用户根目录 **/
	private String mUserPath;
	/** 方案图片目录 **/
	private String mPlanPicPath;
	/** 方案笔记目录 **/
	private String mNotePath;
	
	/** 相机目录 **/
	private String mCameraPath;

	public static PlanPicManager getInstance() {
		if (instance == null) {
			instance = new PlanPicManager();
		}
		return instance;
	}

	/**
	 * A null or empty user, or a null external files directory, leaves all paths unchanged.
	 */
	public void init(String user) {
		if (!TextUtils.isEmpty(user)) {
			File file = TimeBoxApplication.getInstance().getExternalFilesDir(user);
			if(file != null){
				if(file.exists()){
					file.mkdirs();
				}
				mUserPath = file.getAbsolutePath();
				// This fills mPlanPicPath and mNotePath as the img and note folders under the user
				// root.
				init(file);
				
				
				//创建照相目录
				File dir = new File(Environment.getExternalStoragePublicDirectory(
        				Environment.DIRECTORY_DCIM), TimeBoxApplication.getInstance().getString(R.string.app_name));
        		if (! dir.exists()){
        				dir.mkdirs();
        		}
        		mCameraPath = dir.getAbsolutePath();
			}
		}
	}

	public void init(File dir) {
		// 检测方案目录
		File planpic_path = new File(dir, "img");
		if (!planpic_path.exists()) {
			planpic_path.mkdirs();
		}
		mPlanPicPath = planpic_path.getAbsolutePath();
		// 检测笔记目录
		File note_path = new File(dir, "note");
		if (!note_path.exists()) {
			note_path.mkdirs();
		}
		mNotePath = note_path.getAbsolutePath();

	}
	
	public String getUserPath(){
		return mUserPath;
	}

	public String newFileName() {
		// A call at 1234 ms gives "1234.jpg", and two calls in the same millisecond give the same
		// name.
		return String.format("%d.jpg", System.currentTimeMillis());
	}

	public String getPlanPicFilePath() {
		// This only builds a path and creates no file; before init the path starts with "null".
		return String.format("%s/%s", mPlanPicPath, newFileName());
	}

	public String getPlanPicPath() {
		return mPlanPicPath;
	}

	public String getNotePath() {
		return mNotePath;
	}
	
	public String getCameraPath() {
		return mCameraPath;
	}

	public String newNoteDir() {
		String dirName = String.valueOf(System.currentTimeMillis());
		// This creates <note>/<millis>/img but returns <note>/<millis>, without the img part.
		String path = String.format("%s/%s", getNotePath(), dirName);
		File dir = new File(String.format("%s/img", path));
		dir.mkdirs();
		return path;
	}

	public String newNoteDir(String planDir) {
		String dirName = String.valueOf(System.currentTimeMillis());
		String path = String.format("%s/%s", planDir, dirName);
		File dir = new File(String.format("%s/img", path));
		dir.mkdirs();
		return path;
	}

	/** 在笔记目录下创建方案目录 **/
	public String newPlanDir(String planid) {
		String path = String.format("%s/%s", getNotePath(), planid);
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}
	/** 创建目录 **/
	public String createPlanDir(String planid){ 
		// This goes under the user root, unlike newPlanDir, which goes under the note folder.
		File dir = new File(mUserPath,planid);
		if(!dir.exists()){
			 dir.mkdirs();
		}
		return dir.getAbsolutePath();
		
	}
}
