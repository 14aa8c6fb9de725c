/*
 * Handles the GPS track of one trip. It sends single points or batches of points to the server
 * through SubmitGPSManager. It fetches points from the server through GetGPSInfoManager and stores
 * them in the all_gps table, and it reads stored points back into a caller's LatLng list for
 * drawing. Progress for each user and trip (last upload time, last failed time, resend offset,
 * first-save flag) is kept in the "gps" SharedPreferences file, under keys built from the user id
 * and usually mGoingid, so prepareGoing or openGoingid should run before those helpers. Most work
 * runs on new threads, and results reach the listener interfaces on those threads. Static append
 * streams opened by initLocal hold plain text point logs.
 */
package com.acme.timebox.go;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataPartner;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.DownloadFileManager;
import com.acme.timebox.protocol.manager.GetGPSInfoManager;
import com.acme.timebox.protocol.manager.SubmitGPSManager;
import com.acme.timebox.protocol.request.GetGPSInfoRequest;
import com.acme.timebox.protocol.request.GetGPSInfoResponse;
import com.acme.timebox.protocol.request.SubmitGPSRequest;
import com.acme.timebox.protocol.request.SubmitGPSResponse;
import com.acme.timebox.sql.util.DBHelper;
import com.acme.timebox.sql.util.DBdetail;
import com.acme.timebox.sql.util.GPSbean;
import com.acme.timebox.utils.SysUtil;
import com.acme.timebox.utils.UserInfo;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.PolylineOptions;
import com.umeng.socialize.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 发布GPS信息的管理
 * 
 * @why 管理发布GPS信息的操作
 */

public class GoManager {

	/**
	 * Created on the first getInstance call with that call's Context. Later calls return the same
	 * object, so setContext is the way to change its context.
	 */
	private static volatile GoManager instance;
	private boolean mQuit = false;
	
	private ISendGpsListener mISendGpsListener;
	private IGetGpsInfo mIGetGpsInfo;
	private IGetDataFileListener mIGetDataFileListener;
	private IReadDrawGpsListener mIReadDrawGpsListener;

	private PolylineOptions mPolylineOptions = null;
	/**
	 * Held by readGpsUpload around each batch send and by the batch sendGps itself. The batch send
	 * sets mSendOk, and the caller reads it inside the same block.
	 */
	private Object mSendLock = new Object();
	private Object mReadLock = new Object();
	/**
	 * Outcome of the latest batch send. It is true only when the network was up, a response came
	 * back and its status was "0".
	 */
	private boolean mSendOk = false;

	/**
	 * Sets mSendOk only on HTTP 200 with status "0" and never clears it. Whatever the outcome, it
	 * then wakes one thread waiting on mSendLock.
	 */
	private SubmitGPSManager.SubmitGPSManagerListener mSubmitGPSManagerListener = new SubmitGPSManager.SubmitGPSManagerListener() {

		@Override
		public void onUpdate(int stateCode, Object... data) {
			if (200 == stateCode) {
				SubmitGPSResponse res = (SubmitGPSResponse) data[0];
				SubmitGPSRequest request = (SubmitGPSRequest) data[1];
				if ("0".equals(res.getStatus())) {
					mSendOk = true;
				}
			}
			// 唤醒等待发送结果的线程
			synchronized (mSendLock) {
				mSendLock.notify();
			}
		}
	};
	
	private Context context;
	/**
	 * Part of most preference keys in this class. Changing it switches which trip's saved times
	 * and offsets are read and written.
	 */
	public String mGoingid;
	/**
	 * The caller's list, set by drawLineFromDatbase. readDrawGps and readCotinueGps append to it,
	 * so it must be set before either of them runs.
	 */
	private List<LatLng> points;
	private PolylineOptions polylineOptions;
	/**
	 * Replaced with the contents of each list passed to sendGps(ArrayList).
	 */
	private ArrayList<AMapLocation> mList = new ArrayList<AMapLocation>();
	private FileOutputStream mGpsFileOutputStream;
	private FileOutputStream mUploadFailedGpsFileOutputStream;
	private DataPlan plan;
	private DBHelper helper;
	/**
	 * Index of the next local.gps line that getLocalGps will deliver. It is static, so every
	 * instance shares it.
	 */
	public static int currentReadLine = 0;
	public static BufferedReader localReader;
	public LocalGpsListener localListener;
	

	
	/**
	 * Opened in append mode by initLocal under <external storage>/<mGoingid>/. The matching
	 * saveGps* text writers use these, so initLocal must run first.
	 */
	public static FileOutputStream Gpsall;
	public static FileOutputStream Gpsfaild;
	public static FileOutputStream uploadSuccessGps;
	public static FileOutputStream gps_Has_been_translate_to_foreground;

	public static boolean isfirst=true;
	/**
	 * 发送GPS点后得到结果的监听器
	 * 
	 */
	public static interface ISendGpsListener {
		/**
		 * 发送GPS点后，得到结果的回调函数
		 * 
		 */
		public void onResult(int stateCode, Object... data);

	}

	/**
	 * 激活GoManager，记录线路的id 并打开数据库
	 * 
	 * @param dp
	 */
	public void prepareGoing(DataPlan dp) {
		plan = dp;
		mGoingid = plan.getGoingid();
		// DBHelper is obtained from the context given to getInstance or setContext, so that
		// context must already be set.
		helper = DBHelper.getInstance(context);
		helper.getReadableDatabase();

	}

	/**
	 * 注入的监听器
	 * 
	 */
	public static interface IGetGpsInfo {
		/**
		 * 一旦获得gps , 即被调用.
		 * 
		 * @param stateCode
		 * @param data
		 *            有两个个数据, 一个是请求, 一个是响应
		 */
		public void onResult(int stateCode, Object... data);

		/**
		 * 当完成... 后，被调用 <br>
		 * 
		 * @param tag
		 *            动作
		 * @param message
		 *            结果描述
		 */
		public void preResult(String tag, String message);

	}

	/**
	 * Stores the target list, then starts a thread that appends every stored point of the trip to
	 * it and ends with onFinishDrawData.
	 */
	public void drawLineFromDatbase(List<LatLng> points, String currentGoingid) {
		this.points = points;
		readDrawGps(currentGoingid);
	}

	public static GoManager getInstance(Context context) {
		if (instance == null) {
			if (instance == null) {
				instance = new GoManager(context);
			}
		}
		return instance;
	} 

	private GoManager() {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Makes an instance apart from the singleton. The static streams and the read counter are
	 * still shared with it.
	 */
	public GoManager(Context context) {
		this.context = context;

	}

	/**
	 * Only flips mQuit, and init flips it back.
	 */
	public void destory() {
		mQuit = true;

	}

	public void init() {
		mQuit = false;

	}

	public void openGoingid(String goingid) {
		mGoingid = goingid;

	}

	public void closeGoingid() {

	}

	public void setIGetGpsInfo(IGetGpsInfo iGetGpsInfo) {

		mIGetGpsInfo = iGetGpsInfo;
	}

	/**
	 * The whole exchange runs on a new thread, because startSync blocks until the server answers.
	 */
	public void getGpsInfo(final DataPlan dp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String goingid = dp.getGoingid();
				GetGPSInfoManager manager = new GetGPSInfoManager();

				GetGPSInfoRequest req = manager.getRequest();
				req.setDataPlan(dp);
				req.setGoingid(goingid);
				// lasttime comes from the key for mGoingid, not from dp, so the server is asked
				// only for points after that saved time.
				req.setLasttime(readLastUploadTime());
				Log.e("json", "befroe");
				GetGPSInfoResponse res = manager.startSync();
				int stateCode = manager.getStateCode();
				Log.e("json", "after");
				// A null response leaves the manager's state code unchanged. The listener then
				// gets that code with a null response.
				if (null != res) {
					if ("0".equals(res.getStatus())) {
						downloadPanaterImage(res, req);
						// Partner avatars are fetched before the points are stored. Both run on
						// this worker thread, one after the other.
						saveGps(res);

					} else {
						// A non-zero status replaces the code, so status "3" reaches the listener
						// as stateCode 3.
						stateCode = Integer.parseInt(res.getStatus());
					}
				}

				// data[0] is the response, which may be null, and data[1] is the request.
				if (mIGetGpsInfo != null) {
					mIGetGpsInfo.onResult(stateCode, res, req);
				}
			}
		}).start();
	}

	/**
	 * For each partner the target is <notePath>/<goingid>/<pid>. Each missing file is downloaded
	 * synchronously, one partner at a time.
	 */
	protected void downloadPanaterImage(GetGPSInfoResponse res,
			GetGPSInfoRequest req) {
		ArrayList<DataPartner> list = res.getPartner();
		if (null != list&&list.size()>0)
			for (int i = 0; i < list.size(); i++) {
				DataPartner dp = list.get(i);
				String dir = String.format("%s/%s", PlanPicManager
						.getInstance().getNotePath(), req.getGoingid());
				String fn = String.format("%s/%s/%s", PlanPicManager
						.getInstance().getNotePath(), req.getGoingid(),
						dp.getPid());
				File file = new File(fn);
				// A pid such as "../x" resolves outside the trip folder and is skipped.
				if (!isInsideDir(new File(dir), file)) {
					continue;
				}
				// An existing file is not fetched again here, and getDataFile also skips files
				// that are non-empty.
				if (!file.exists()) {
					DataFile df = new DataFile();
					df.setFileurl(dp.getHeadpic());
					df.setFilename(fn);
					getDataFile(df);
				}
			}
	}

	/**
	 * Compares canonical paths, so "." and ".." parts are resolved first. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/trip2" from matching the base
			// "/a/trip".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public static interface IGetDataFileListener {

		void onFinishGetDataFile();

	}

	/**
	 * onFinishDrawData follows readDrawGps and readCotinueGps. restartGps follows only
	 * readCotinueGps.
	 */
	public static interface IReadDrawGpsListener {
		/**
		 * 当读取数据库操作完成后，被调用 <br>
		 */
		void onFinishDrawData();

		/**
		 * 读取数据后得数据结构
		 */
		void onResultDrawData(ArrayList<Double> Gpsx,ArrayList<Double> Gpsy, ArrayList<Long> Gpst);

		void restartGps();
	}

	public void setLocalListener(LocalGpsListener localListener) {
		this.localListener = localListener;
	}

	public static interface LocalGpsListener {
		public void afterGetLocalGps(Double x, Double y, Long t);
	}

	/**
	 * Each call starts one thread that delivers at most one line of local.gps to localListener,
	 * which must be set.
	 */
	public void getLocalGps() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("progress", "thread is start!");

				// Locking on the class lets only one reader move currentReadLine at a time, so
				// concurrent calls deliver successive lines.
				synchronized (GoManager.class) {
				BufferedReader reader = null;
				try {

					String tempString = null;
					int position = 0;
					File local = new File(
							Environment.getExternalStorageDirectory().getPath()
									+ "/" + "local.gps");
					reader = new BufferedReader(new FileReader(local));
					// Reading stops at end of file, since readLine returns null, or at the first
					// empty line. Any lines after a blank one are never reached.
					while (!TextUtils.isEmpty(tempString = reader
							.readLine())) {
						Log.e("progress", "gps is load!");
						String array[] = tempString.split(",");
						// Every call reopens the file and skips lines up to currentReadLine. With
						// the counter at 2, the third line is delivered and the counter becomes 3.
						if (position == currentReadLine) {
							// The counter moves before the line is parsed, so a malformed line
							// still advances it and is skipped on the next call.
							currentReadLine++;
							localListener.afterGetLocalGps(
									Double.parseDouble(array[0]),
									Double.parseDouble(array[1]),
									Long.parseLong(array[2]));
							break;
						}
						position++;
					}
				} catch (Exception e) {
					Log.e("progress", e.toString());
				} finally {
					IOUtils.closeQuietly(reader);
				}
				}

			}
		}).start();

	}

	/**
	 * 初始化缓存化的写文件
	 */
	public void initLocal() {
		// Any exception stops the opening steps and is only logged. Streams not reached yet keep
		// their previous values.
		try {

			Log.e("progress", "initlocal");
			File sdCardDir = Environment.getExternalStorageDirectory();
			String sdcard = sdCardDir.getPath();
			Log.e("progress", mGoingid);
			File allgps=new File(sdcard+"/"+mGoingid+"/");
			if(!allgps.exists()){
				allgps.mkdirs();
			}
			// 全部gps
			File gpsall = new File(sdcard + "/" + mGoingid + "/" + "all.gps");
			// Closing the old stream before reopening keeps repeated calls from leaving open
			// handles. Append mode keeps the file's earlier lines.
			IOUtils.closeQuietly(Gpsall);
			Gpsall = new FileOutputStream(gpsall, true);
			// 失败carry 失败gps缓存放入faild.gps
			File gpsfaild = new File(sdcard + "/" + mGoingid + "/"
					+ "faild.gps");
			IOUtils.closeQuietly(Gpsfaild);
			Gpsfaild = new FileOutputStream(gpsfaild, true);
			// 上传成功
			File gpsuploadsuccess = new File(sdcard + "/" + mGoingid + "/"
					+ "uploadsuccess.gps");
			IOUtils.closeQuietly(uploadSuccessGps);
			uploadSuccessGps = new FileOutputStream(gpsuploadsuccess, true);
			// 被转换为前台运行
			File foregroundgps = new File(sdcard + "/"
					+ mGoingid + "/" + "translate_to_forground.gps");
			IOUtils.closeQuietly(gps_Has_been_translate_to_foreground);
			gps_Has_been_translate_to_foreground = new FileOutputStream(foregroundgps, true);
			// 本地gps文件
			File localgps = new File(sdcard + "/" + "local.gps");
			// local.gps is opened last, so when it is missing the four output streams are already
			// open.
			IOUtils.closeQuietly(localReader);
			localReader = new BufferedReader(new FileReader(localgps));
		} catch (Exception e) {
			Log.e("progress", e.toString());
		}
	}

	public void setIGetDataFileListener(IGetDataFileListener iGetDataFileListener) {
		mIGetDataFileListener = iGetDataFileListener;
	}

	/**
	 * Downloads the current user's icon to fn on a new thread. The listener is then called whether
	 * or not a download took place.
	 */
	public void getDataFile(final String fn) {
		new Thread(new Runnable() {
			public void run() {
				DataFile df = new DataFile();
				df.setFileurl(UserInfo.getIconUrl(TimeBoxApplication
						.getInstance()));
				df.setFilename(fn);
				getDataFile(df);
				if (null != mIGetDataFileListener) {
					mIGetDataFileListener.onFinishGetDataFile();
				}
			}
		}).start();
	}

	private void getDataFile(DataFile df) {
		DownloadFileManager manager = new DownloadFileManager();
		manager.setDataFile(df);
		File file;
		file = new File(df.getFilename());
		// A path that exists but holds 0 bytes is downloaded again. A non-empty regular file is
		// left as it is.
		if (!file.isFile() || (!file.exists())
				|| 0L >= file.length()) {
			manager.startSync();
		}
	}

	/**
	 * On the first call for a user and trip, it clears that pair's all_gps rows and then stores
	 * the flag, so later calls keep the data.
	 */
	public void dailFirstSave() {
		if (readFirstSave(mGoingid)) {
			DBdetail dd = new DBdetail(context);
			dd.deleteSQL("all_gps", "null", "null", "null",
					UserInfo.getUserId(TimeBoxApplication.getInstance()),mGoingid);
			setFirstSave(false);
		}
	}

	/*重载*/
	public void saveGps(GetGPSInfoResponse r) {
		// Stores the points only when all three arrays are non-null, non-empty and of equal
		// length. For example, lengths 3, 3 and 2 store nothing.
		if(r!=null){
			if(r.getGdgpsx()!=null 
					&& r.getGdgpsy()!=null 
					&& r.getGpstime()!=null){
				if( 0!=r.getGdgpsx().length 
						&& 0!=r.getGdgpsy().length 
						&& 0!=r.getGpstime().length){
					if(r.getGdgpsx().length==r.getGdgpsy().length 
							&& r.getGdgpsy().length==r.getGpstime().length 
							&& r.getGdgpsx().length == r.getGpstime().length ){
						long currentLastTime = Long.parseLong(readLastUploadTime());//最近的一次上传时间
						saveGps(r.getGdgpsx(),r.getGdgpsy(),r.getGpstime(),currentLastTime);
					}
				}
			}
		}
	}

	
	/**
	 * 将获取的GPS点放入数据库，
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 * @param lt
	 */
	public void saveGps(Double[] Gpsx, Double[] Gpsy, Long[] Gpst, long lt) {
		// The saved time is advanced before the insert. The rows themselves are written with the
		// old value lt.
		DBdetail dd = new DBdetail(context);
		dailSaveT(Gpst, lt);
		dd.insertSQL("all_gps", Gpsx, Gpsy, Gpst, UserInfo
				.getUserId(TimeBoxApplication.getInstance()), mGoingid, lt);
	}
	
	/**
	 * 将GPS点写入all.gps文件
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 */
	public void saveGpsall(double Gpsx, double Gpsy, long Gpst) {
		// Each point becomes one line "x,y,t" ending in CRLF, the same format getLocalGps splits
		// on commas. The flush after each write keeps a crash from losing buffered lines.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Gpsx);
		stringBuffer.append(",");
		stringBuffer.append(Gpsy);
		stringBuffer.append(",");
		stringBuffer.append(Gpst);
		stringBuffer.append("\r\n");
		String writeMSGall = stringBuffer.toString();
		try {
			Gpsall.write(writeMSGall.getBytes());
			Gpsall.flush();
		} catch (Exception e) {
			Log.e("progress", e.toString());
		}
	}
	/**
	 * 将上传成功的GPS暂存起来
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 */
	public void saveGpsUploadSu(double Gpsx, double Gpsy, long Gpst) {
		// Same line format as saveGpsall, but written to the upload-success log.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Gpsx);
		stringBuffer.append(",");
		stringBuffer.append(Gpsy);
		stringBuffer.append(",");
		stringBuffer.append(Gpst);
		stringBuffer.append("\r\n");
		String writeMSGall = stringBuffer.toString();
		try {
			uploadSuccessGps.write(writeMSGall.getBytes());
			uploadSuccessGps.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 将上传失败的GPS暂存起来
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 */
	public void saveGpsfaild(double Gpsx, double Gpsy, long Gpst) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Gpsx);
		stringBuffer.append(",");
		stringBuffer.append(Gpsy);
		stringBuffer.append(",");
		stringBuffer.append(Gpst);
		stringBuffer.append("\r\n");
		String writeMSGall = stringBuffer.toString();
		try {
			Gpsfaild.write(writeMSGall.getBytes());
			Gpsfaild.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 将转为前台运行时的GPS暂存起来
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 */
	public void saveGpsForeground(double Gpsx, double Gpsy, long Gpst) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Gpsx);
		stringBuffer.append(",");
		stringBuffer.append(Gpsy);
		stringBuffer.append(",");
		stringBuffer.append(Gpst);
		stringBuffer.append("\r\n");
		String writeMSGall = stringBuffer.toString();
		try {
			gps_Has_been_translate_to_foreground.write(writeMSGall.getBytes());
			gps_Has_been_translate_to_foreground.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将获取的GPS点放入数据库，
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 * @param lt
	 * @param goingid
	 */
	public void saveGps(Double[] Gpsx, Double[] Gpsy, Long[] Gpst, long lt,
			String goingid) {
		DBdetail dd = new DBdetail(context);
		dailSaveT(Gpst, lt, goingid);
		dd.insertSQL("all_gps", Gpsx, Gpsy, Gpst, UserInfo
				.getUserId(TimeBoxApplication.getInstance()), goingid, lt);
	}

	/**
	 * Finds the newest timestamp, starting from 0, and saves it only if it is strictly newer than
	 * lt. For {5, 9, 7} with lt 8, 9 is saved; with lt 9 nothing is saved.
	 */
	public void dailSaveT(Long[] Gpst, long lt) {
		long temp = 0L;
		for (int i = 0; i < Gpst.length; i++) {
			if (Gpst[i] > temp) {
				temp = Gpst[i];
			}
		}
		if (temp > lt) {
			saveLastUploadTime(temp);
		}
	}

	/**
	 * Same rule, but keyed by the given goingid instead of mGoingid.
	 */
	public void dailSaveT(Long[] Gpst, long lt, String goingid) {

		long temp = 0L;
		for (int i = 0; i < Gpst.length; i++) {
			if (Gpst[i] > temp) {
				temp = Gpst[i];
			}
		}
		if (temp > lt) {
			saveLastUploadTime(temp, goingid);

		}
	}

	/**
	 * 将上传失败GPS点放入数据库
	 * 
	 * @param Gpsx
	 * @param Gpsy
	 * @param Gpst
	 * @param goingid
	 */
	public void saveUploadFailedGps(double Gpsx, double Gpsy, long Gpst,
			String goingid) {
		// The failed-time key uses mGoingid, while the row is stored under goingid.
		DBdetail dd = new DBdetail(context);
		long ln = readFailedLastTime();
		// The default of -1 lets the first point through. After 100 is recorded, a point at 90 is
		// dropped and another point at 100 is inserted.
		if (ln <= Gpst) {
			Double[] GpsxF = new Double[1];
			Double[] GpsyF = new Double[1];
			Long[] GpstF = new Long[1];
			GpsxF[0] = Gpsx;
			GpsyF[0] = Gpsy;
			GpstF[0] = Gpst;
			dd.insertSQL("faild_gps", GpsxF, GpsyF, GpstF, UserInfo
					.getUserId(TimeBoxApplication.getInstance()), goingid, 0L);
			saveFailedLastTime(Gpst);
		}
	}

	public void setIReadDrawGpsListener(IReadDrawGpsListener iReadDrawGpsListener) {
		mIReadDrawGpsListener = iReadDrawGpsListener;

	}

	/**
	 * Reads on a new thread for the user from the instance's context.
	 */
	public void readDrawGps(final String goingid) {
		new Thread(new Runnable() {
			public void run() {
				readDrawGps(goingid, UserInfo.getUserId(context));
			}
		}).start();
	}

	/**
	 * @param drawGoingid
	 * @param drawUserid
	 */
	public void readDrawGps(String drawGoingid, String drawUserid) {
		// Points are gathered in a local list and appended in one addAll, so the shared list grows
		// in a single step.
		List<LatLng> prelist = new ArrayList<LatLng>();

		DBdetail dd = new DBdetail(context);
		Cursor cursor = dd.querySQL("all_gps", drawGoingid,
				drawUserid, -1L);
		@SuppressWarnings("unused")
		int ln = cursor.getCount();
		LatLng ll;
		while (cursor.moveToNext()) {
			// Column 1 is used as latitude and column 0 as longitude, matching the senders, which
			// put longitude in gdgpsx.
			ll = new LatLng(cursor.getDouble(1), cursor.getDouble(0));
			prelist.add(ll);
		}
		cursor.close();
		points.addAll(prelist);
		prelist.clear();
		if (mIReadDrawGpsListener != null) {
			Log.e("progress", "read draw");
			mIReadDrawGpsListener.onFinishDrawData();
		}
	}
	
	/**
	 * 在后台线程中重传上传失败的GPS点
	 * @param goingid
	 */
	public void uploadGps(final String goingid) {
		// Resends on a new thread. The resend offset it reads and writes is keyed by mGoingid, not
		// by goingid.
		new Thread(new Runnable() {
			public void run() {
				readGpsUpload(goingid, UserInfo.getUserId(context));

			}
		}).start();
	}

	public void setISendGpsListener(ISendGpsListener iSendGpsListener) {
		mISendGpsListener = iSendGpsListener;
	}

	public void sendGps(AMapLocation loc) {
		sendGps(mGoingid, loc);// 把GPS点发送到服务端
	}

	/**
	 * Sends one fix on a new thread under the given goingid.
	 */
	public void sendGps(final String goingid, final AMapLocation loc) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int stateCode = -1;
				String data = "";

				SubmitGPSManager manager = new SubmitGPSManager();
				SubmitGPSRequest req = manager.getRequest();
				req.setAMapLocation(loc);// gps点放入，请求头中
				ArrayList<Double> gdgpsx = new ArrayList<Double>();
				gdgpsx.add(loc.getLongitude());
				ArrayList<Double> gdgpsy = new ArrayList<Double>();
				gdgpsy.add(loc.getLatitude());
				req.setGdgpsx(gdgpsx);
				req.setGdgpsy(gdgpsy);
				req.setGoingid(goingid);
				ArrayList<Long> gpstime = new ArrayList<Long>();
				gpstime.add(loc.getTime());
				req.setGpstime(gpstime);
				SubmitGPSResponse res = manager.startSync();
				stateCode = manager.getStateCode();
				if (null != res) {
					// 发布成功
					if ("0".equals(res.getStatus())) {
						// On success the saved time for goingid is set to this fix's time, with no
						// check against the time already stored.
						saveLastUploadTime(loc.getTime(), goingid);
					} else {
						data = res.getMsg();
						// The server message goes out in data, so the listener gets four values
						// here but three from the batch send.
						stateCode = Integer.parseInt(res.getStatus());
					}
				}

				if (mISendGpsListener != null) {
					mISendGpsListener.onResult(stateCode, res, req, data);
				}
			}
		}).start();
	}

	/**
	 * The preference key is built from mGoingid. The argument is not part of it. A missing key
	 * reads as true.
	 */
	public boolean readFirstSave(String key) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		boolean ln = sp.getBoolean(String.format("%s_%s_if_first_save", uid,
				mGoingid), true);
		return ln;
	}

	public void setFirstSave(boolean flag) {

		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit().putBoolean(
				String.format("%s_%s_if_first_save", uid, mGoingid), false)
				.commit();
	}

	/**
	 * Stored as a string under "<uid>_<goingid>". readLastUploadTime returns it as text, and
	 * callers parse it with Long.parseLong.
	 */
	public void saveLastUploadTime(long lt) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit()
				.putString(String.format("%s_%s", uid, mGoingid),
						String.valueOf(lt)).commit();
	}

	public void saveLastUploadTime(long lt, String goingid) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit()
				.putString(String.format("%s_%s", uid, goingid),
						String.valueOf(lt)).commit();
	}

	/**
	 * After removal, readLastUploadTime returns "0" for this trip.
	 */
	public void removeLasUploadTime(String goingid) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit().remove(String.format("%s_%s", uid, goingid)).commit();
	}

	public void removeLasUploadTime() {
		removeLasUploadTime(mGoingid);
	}

	public String readLastUploadTime() {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		// "0" is returned when nothing is stored, so a new trip asks the server for all of its
		// points.
		return sp.getString(String.format("%s_%s", uid, mGoingid), "0");
	}

	public void saveFailedLastTime(long lt) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit()
				.putLong(
						String.format("%s_%s_failed_last_time", uid, mGoingid),
						lt).commit();
	}

	public long readFailedLastTime() {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		long ln = sp.getLong(String.format("%s_%s_failed_last_time", uid,
				mGoingid), -1L);
		return ln;
	}

	/**
	 * Number of faild_gps rows already resent for this user and trip. readSendFailedLineNum
	 * returns -1 when nothing has been resent yet.
	 */
	private void saveSendFailedLineNum(long ln) {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		sp.edit()
				.putLong(
						String.format("%s_%s_failed_line_num", uid, mGoingid),
						ln).commit();
	}

	private long readSendFailedLineNum() {
		SharedPreferences sp = TimeBoxApplication.getInstance()
				.getSharedPreferences("gps", Activity.MODE_PRIVATE);
		String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
		long ln = sp.getLong(String.format("%s_%s_failed_line_num", uid,
				mGoingid), -1L);
		return ln;
	}

	public final void setPolylineOptions(PolylineOptions options) {
		mPolylineOptions = options;
	}

	/**
	 * 连续做图，暨无论何时进来，都拿到数据 并将时间保存到最后一次用来做图的时间
	 */
	
	public void readContinueDrawGps(final String goingid, final long lasttime) {
		// Runs readCotinueGps on a new thread for the user from the context.
		new Thread(new Runnable() {
			public void run() {
				readCotinueGps(goingid, UserInfo.getUserId(context), lasttime);
			}

		}).start();
	}

	/**
	 * Appends points newer than lasttime to the shared list. It saves each appended point's time
	 * under mGoingid, so the last row read decides the stored value.
	 */
	public void readCotinueGps(String drawGoingid, String drawUserid,
			long lasttime) {
		Cursor cursor = null;
		try {
			DBdetail dd = new DBdetail(context);
			cursor = dd.querySQL("all_gps", drawGoingid,
					drawUserid, lasttime);
			if (cursor == null) {
				android.util.Log.e("asd", "memeda");
			}
			// Moves the cursor before the first row, so the loop's first moveToNext lands on row
			// 0.
			cursor.moveToPosition(-1);

			if (cursor.getColumnCount() == 0) {
				// Returning here skips the listener calls below. A null cursor instead ends in the
				// catch, and the listeners still run.
				return;
			}
			GPSbean bean;
			while (cursor.moveToNext()) {
				bean = new GPSbean();
				bean.setGpsx(cursor.getDouble(0));
				bean.setGpsy(cursor.getDouble(1));
				bean.setT(cursor.getLong(2));
				bean.setUserid(cursor.getString(3));
				bean.setGoingid(cursor.getString(4));
				// Rows at or before lasttime are skipped even if the query returned them. With
				// lasttime 50, a row at 50 is skipped and a row at 51 is drawn.
				if (lasttime >= cursor.getLong(2)) {
					continue;
				}

				points.add(new LatLng(cursor.getDouble(1), cursor.getDouble(0)));
				saveLastUploadTime(cursor.getLong(2));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("asd", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (mIReadDrawGpsListener != null) {
			mIReadDrawGpsListener.onFinishDrawData();
			mIReadDrawGpsListener.restartGps();
		}
	}

	/**
	 * 读取上传失败的GPS点，尝试重传，
	 * 
	 * @param goingid
	 * @param userid
	 * @return 最后一次发送是否成功
	 */
	private boolean readGpsUpload(String goingid, String userid) {
		// Sends faild_gps rows in batches of up to 100. The number already sent is saved as an
		// offset. Each saved offset counts only batches the server accepted.
		ArrayList<Double> Gpsx = new ArrayList<Double>();
		ArrayList<Double> Gpsy = new ArrayList<Double>();
		ArrayList<Long> Gpst = new ArrayList<Long>();

		DBdetail dd = new DBdetail(context);
		Cursor cursor = dd.querySQL("faild_gps", goingid, userid,
				-1L);
		// With 250 rows and no offset, the batches are 100, 100 and 50, and the saved offset
		// becomes 100, 200 and then 250.
		long ln = readSendFailedLineNum();
		if (ln != -1L) {
			// 已经发送过部分GPS时
			if(cursor.getCount()==ln){
				//不发送
				cursor.close();
				// The offset already covers every row, so nothing is sent. With 300 rows, the
				// other branch starts at row 250 and sends 50.
				return true;
			}else{
				// 跳过已经发送的条数
				cursor.moveToPosition((int) ln);
					// moveToPosition with an offset past the end leaves the cursor after the last
					// row, so no batch is sent.
					while (!cursor.isAfterLast()) {
						// Each row is read before the cursor moves. When moveToNext fails, the
						// cursor is after the last row and the outer loop ends.
						for (int i = 0; i < 100; i++) {
							Gpsx.add(cursor.getDouble(0));
							Gpsy.add(cursor.getDouble(1));
							Gpst.add(cursor.getLong(2));
							if (!cursor.moveToNext()) {
								break;
							}
						}
						boolean sent;
						// The lock is reentrant, so the batch sendGps can lock it again. Reading
						// mSendOk inside the block gets the value that call set.
						synchronized (mSendLock) {
							sendGps(Gpsx, Gpsy, Gpst);// 发送缓存信息
							sent = mSendOk;
						}
						if (sent) {
							// 如果上传成功则做操作
							ln += ((long) Gpsx.size());
							// A failed batch breaks out without saving, so the next call retries
							// from the same offset.
							saveSendFailedLineNum(ln);
							Gpsx.clear();
							Gpsy.clear();
							Gpst.clear();
						} else {
							// 如果上传失败 则做操作
							break;
						}
					}
			}
		} else {
			// 缓存没有发送过GPS，则做操作; 游标停在下一批的第一条
			boolean hasData = cursor.moveToFirst();
			// Starting the count at 0 makes the saved offset the total number of rows sent so far.
			ln = 0L;
			// 循环读取缓存文件
			while (hasData) {
				// 100条gps发送
				for (int i = 0; i < 100; i++) {
					Gpsx.add(cursor.getDouble(0));
					Gpsy.add(cursor.getDouble(1));
					Gpst.add(cursor.getLong(2));
					if (!cursor.moveToNext()) {
						hasData = false;
						break;
					}
				}
				// 发送缓存信息
				boolean sent;
				synchronized (mSendLock) {
					sendGps(Gpsx, Gpsy, Gpst);
					sent = mSendOk;
				}
				if (sent) {

					// 如果上传成功则做操作
					ln += ((long) Gpsx.size());
					saveSendFailedLineNum(ln);
					Gpsx.clear();
					Gpsy.clear();
					Gpst.clear();

				} else {
					// 如果上传失败 则做操作
					break;
				}
			}
		}
		cursor.close();
		// Returns the result of the last batch attempted, or the previous value of mSendOk if no
		// batch was sent.
		return mSendOk;
	}

	/**
	 * Wakes one thread waiting on mReadLock.
	 */
	public void continueReadGpsFile() {
		synchronized (mReadLock) {
			mReadLock.notify();
		}
	}

	/**
	 * The list is copied into mList and into the worker's own copy before the thread starts. Only the first location is sent, and
	 * an empty list throws inside the try, so nothing is sent or reported.
	 */
	public void sendGps(ArrayList<AMapLocation> list) {
		mList.clear();
		mList.addAll(list);
		final ArrayList<AMapLocation> sendList = new ArrayList<AMapLocation>(list);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<Double> gdgpsx = new ArrayList<Double>();
					ArrayList<Double> gdgpsy = new ArrayList<Double>();
					ArrayList<Long> gpstime = new ArrayList<Long>();
					for (int i = 0; i < 1; i++) {
						gdgpsx.add(sendList.get(i).getLongitude());
						gdgpsy.add(sendList.get(i).getLatitude());
						gpstime.add(sendList.get(i).getTime());
					}
					sendGps(gdgpsx, gdgpsy, gpstime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Blocks the calling thread and always sends under mGoingid.
	 */
	public void sendGps(ArrayList<Double> gdgpsx, ArrayList<Double> gdgpsy,
			ArrayList<Long> gpstime) {
		int stateCode = -1;
		SubmitGPSManager manager = new SubmitGPSManager();
		SubmitGPSRequest req = manager.getRequest();
		req.setGdgpsx(gdgpsx);
		req.setGdgpsy(gdgpsy);
		req.setGpstime(gpstime);
		req.setGoingid(mGoingid);
		SubmitGPSResponse res = null;
		SysUtil.isNetworkConnected(TimeBoxApplication.getInstance());
		// When offline, no request is made, mSendOk becomes false and the listener gets stateCode
		// -1 with a null response.
		synchronized (mSendLock) {
		if (SysUtil.isNetworkConnected(TimeBoxApplication.getInstance())) {
			res = manager.startSync();
			boolean rc = true;
			stateCode = manager.getStateCode();
			// 先判断 res中是否包含异常信息，
			if (res != null) {
				if ("0".equals(res.getStatus())) {
					rc = true;
				} else {
					rc = false;
				}
			}  else {
				rc = false;
			}
			mSendOk = rc;
		} else {
			mSendOk = false;
		}
		}

		// Unlike the single-fix send, a non-zero status is not turned into stateCode here. Callers
		// check res.getStatus() or mSendOk.
		if (mISendGpsListener != null) {
			AbLogUtil.e(context, "enter mISendGpsListener");
			mISendGpsListener.onResult(stateCode, res, req);
		}
	}
}
