/*
 * Shows a plan's live track on an AMap 2D map. It styles the user's own location marker as a round
 * avatar inside a pin drawable, draws partner markers and a polyline of visited points, and feeds
 * AMap's location layer through LocationSource. Points arrive from GoManager callbacks (a server
 * poll re-queued ten seconds after each result, database reads and buffered rows), from
 * LocationManager fixes and from "UPDATE" broadcasts; map work is posted onto mHandler so it runs
 * on the main thread. onCreate wires the GoManager listeners, onCreateView builds the map, and
 * onActivityCreated reads the plan and starts polling. The points buffer and pathList are shared
 * by every drawing path.
 */
package com.acme.timebox.go;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.LocationManager;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.TimeBoxService;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.protocol.data.DataPartner;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.request.GetGPSInfoRequest;
import com.acme.timebox.protocol.request.GetGPSInfoResponse;
import com.acme.timebox.sql.util.GPSbean;
import com.acme.timebox.sql.util.MapUtil;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint warning is suppressed for the anonymous mHandler, which holds this fragment until its
 * queued messages run; onDestroy removes the queued poll, location and database-draw messages
 * before dropping the handler.
 */
@SuppressLint("HandlerLeak")
public class GoTrackFragment extends Fragment implements LocationSource {

    /**
     * Message codes handled by mHandler; code 0, which re-requests server GPS info, is used as a
     * bare literal.
     */
    private static final int READ_DRAW_GPS_LINE = 2;
    private static final int READ_CONTINUE_DRAW_GPS_LINE = 4;
    private static final int LOCATION_GPS = 1;
    private GoManager mGoManager;
    private static final int SEND_GPS = 3;
    private MapView mapView;
    AMap mAMap;
    PolylineOptions mPolylineOptions;
    private AMapLocation mLastAMapLocation;
    private UiSettings mUiSettings;
    private DataPlan mDataPlan;
    /**
     * Lets refreshMapLine register the broadcast receiver only once and lets onDestroyView
     * unregister it only when it is registered.
     */
    private boolean isReceiverRegist = false;
    private boolean isDestroy = false;
    /**
     * Gates location callbacks: it is set in onActivityCreated and cleared in onStop and
     * onDestroy, so fixes that arrive while stopped are ignored until the activity is created
     * again.
     */
    private boolean back_flag = true;
    GpsServiceReceiver receiver = new GpsServiceReceiver();
    /**
     * Time of the latest drawn fix, written by the location listener and the broadcast receiver;
     * onResume passes it to readContinueDrawGps so reading picks up from there. It is static, so
     * every instance shares it.
     */
    private static long mDrawLastTime;
    /**
     * When true, sendGPS ignores the real fix and moves the last location 0.001 degrees north and
     * east on each call.
     */
    private boolean mTest = false;
    /**
     * Keyed by partner pid so each server result replaces that partner's earlier marker instead of
     * adding a second one.
     */
    private Map<String, Marker> mPartnerMarker = new HashMap<String, Marker>();
    /**
     * 第一次调用onLocationChanged（）
     */
    private boolean mFirst = true;
    /**
     * Makes only the first server result after the view is created trigger the database track
     * read; onDestroyView sets it back.
     */
    private boolean mFirstRead = true;
    /**
     * destroy 状态标记
     */
    private int destoryGlag = 0;
    private boolean isPause = false;
    private LocationSource.OnLocationChangedListener mOnLocationChangedListener = null;
    /**
     * Each polyline added by addPath is kept here so later points can be appended to the last one.
     */
    private List<Polyline> pathList = new ArrayList<Polyline>(); //最终轨迹容器
    /**
     * Points not yet drawn; addPath moves them onto the map and then empties this list.
     */
    private List<LatLng> points = new ArrayList<LatLng>();  //存放每次得到的点
    private static final int color = Color.argb(255, 207, 79, 44);  //轨迹点着色
    /**
     * onResultDrawData collects database batches into mPolylineOptions. onFinishDrawData queues
     * LOCATION_GPS and then posts refreshMapLine; both go into the same queue, so the location
     * source is set before the buffered points are drawn.
     */
    GoManager.IReadDrawGpsListener mIReadDrawGpsListener = new GoManager.IReadDrawGpsListener() {
        @Override
        public void onResultDrawData(ArrayList<Double> x, ArrayList<Double> y, ArrayList<Long> t) {
            drawLineOverlay(x, y, t);
        }

        @Override
        public void onFinishDrawData() {
            mHandler.sendEmptyMessage(LOCATION_GPS);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    refreshMapLine();
                }
            });
        }

        @Override
        public void restartGps() {
            getGPSInfo();
        }
    };
    private LocationManager.LocationManagerListener mLocationManagerListener = new LocationManager.LocationManagerListener() {

        // Runs only after activate has supplied a listener and while back_flag is set; fixes with
        // an error code, or with a latitude or longitude of exactly 0, are dropped.
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (mOnLocationChangedListener != null && back_flag) {
                if (loc.getAMapException().getErrorCode() == 0) {
                    if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                        // Only the first valid fix centres the camera at zoom 15 and is forwarded
                        // to the location layer; later fixes just advance mDrawLastTime.
                        if (mFirst) {
                            mFirst = false;

                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(),
                                    loc.getLongitude()), 15));
                            mOnLocationChangedListener.onLocationChanged(loc);
                        }
                        mDrawLastTime = loc.getTime();

                    }

                }


            }
        }

    };
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Polls the server again; onResult queues this code ten seconds after each result.
                case 0:
                    getGPSInfo();
                    break;
                case LOCATION_GPS:
                    if (mUiSettings != null) {
                        mUiSettings.setMyLocationButtonEnabled(true);
                    }

                    if (mAMap != null) {
                        // Makes this fragment the map's location source, which leads AMap to call
                        // activate.
                        mAMap.setLocationSource(GoTrackFragment.this);// 设置定位监听

                        // The my-location layer is turned on only for choice "0" or "4", the same
                        // choices that register the receiver and start the recording service in
                        // refreshMapLine.
                        if (mDataPlan != null && (mDataPlan.getChoice().equals("0") || mDataPlan.getChoice().equals("4")))
                            mAMap.setMyLocationEnabled(true);
                    }
                    break;
                case READ_DRAW_GPS_LINE:
                    // Hands the points buffer to GoManager to fill from the database for this
                    // going id; the listener's onFinishDrawData then draws it.
                    mGoManager.drawLineFromDatbase(points, mDataPlan.getGoingid());
                    break;
                case SEND_GPS:
                    AMapLocation loc = (AMapLocation) msg.obj;
                    sendGPS(loc, mDataPlan.getGoingid());

                    break;
                case READ_CONTINUE_DRAW_GPS_LINE:
                    // Reads points recorded after mDrawLastTime, used after a pause.
                    mGoManager.readContinueDrawGps(mDataPlan.getGoingid(), mDrawLastTime);
                    Log.e("wert", "" + mDrawLastTime);
                    break;
            }
        }
    };
    private boolean isPatnerCameraMoveFirst = true;
    private GoManager.IGetGpsInfo mIGetGpsInfo = new GoManager.IGetGpsInfo() {
        @Override
        public void onResult(int stateCode, Object... data) {
            // While hidden, the whole result is dropped, including the ten-second re-queue, so
            // polling stops until getGPSInfo is called again.
            if (!isVisible()) return;
            if (200 == stateCode) {
                GetGPSInfoResponse res = (GetGPSInfoResponse) data[0];
                GetGPSInfoRequest req = (GetGPSInfoRequest) data[1];
                if (res != null) {
                    // Status "0" draws partners and stores the server's current date, day and day
                    // id; status "3" starts the login flow.
                    if ("0".equals(res.getStatus())) {
                        drawLineOverlay(req, res);
                        GoAlbumInputDataManager.getInstance().setCurr_date(res.getCurr_date());
                        GoAlbumInputDataManager.getInstance().setCurr_day(res.getCurr_day());
                        GoAlbumInputDataManager.getInstance().setCurr_dayid(res.getCurr_dayid());
                    } else if ("3".equals(res.getStatus())) { // 重登陆
                        TimeBoxApplication.getTimeBoxApplication().startLogin();
                    }

                }
            }
            // Runs whatever the status code, so even a failed first request still starts the
            // database track read.
            if (mFirstRead) {

                mFirstRead = false;
                mHandler.sendEmptyMessage(READ_DRAW_GPS_LINE);
            }

            if (mHandler != null) mHandler.sendEmptyMessage(LOCATION_GPS);
            // Queues the next poll ten seconds from now; onPause and onDestroy remove it.
            mHandler.sendEmptyMessageDelayed(0, 10000);
        }

        @Override
        public void preResult(String goingid, String userid) {
            // Before a request, points held back in the buffer table for this going id are drawn.
            ouBufferDraw(goingid, userid);
        }
    };
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("wert", "oncreate");
        // GoManager is a singleton built on the application context; the listeners set here are
        // cleared in onDestroy so it stops calling this fragment.
        mGoManager = GoManager.getInstance(getActivity().getApplicationContext());
        mGoManager.setIGetGpsInfo(mIGetGpsInfo);
        mGoManager.setIReadDrawGpsListener(mIReadDrawGpsListener);
        // When an avatar download finishes, the own-location style is rebuilt on the main thread;
        // any exception, such as a missing plan or map, is swallowed and the old style stays.
        mGoManager.setIGetDataFileListener(new GoManager.IGetDataFileListener() {

            @Override
            public void onFinishGetDataFile() {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MyLocationStyle myLocationStyle = new MyLocationStyle();
                                // Path is the user picture folder plus the last segment of
                                // headimg, or "heading.png" when there is none; headimg
                                // "a/b/c.png" gives userPath + "/c.png".
                                String fn = String.format("%s/%s", PlanPicManager.getInstance().getUserPath(),
                                        formatImgurl(mDataPlan.getHeadimg() == null ? "heading.png" : mDataPlan.getHeadimg()));
                                File file = new File(fn);
                                if (file.exists()) {
                                    Bitmap b = null;
                                    // Choice "0" gets the guiji0 pin, every other choice guiji1.
                                    if (mDataPlan != null && mDataPlan.getChoice().equals("0")) { //leader
                                        b = mergerBitmap(fn, R.drawable.guiji0);
                                    } else {
                                        b = mergerBitmap(fn, R.drawable.guiji1);
                                    }
                                    myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(b));
                                }
                                myLocationStyle.strokeColor(Color.BLACK);
                                myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));

                                myLocationStyle.anchor(0.5f, 1f);
                                myLocationStyle.strokeWidth(1.0f);
                                mAMap.setMyLocationStyle(myLocationStyle);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e("wert", "oncreateView");
        View view = inflater.inflate(R.layout.fragment_go_track, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // The map view must get the saved state before init asks it for the AMap.
        mapView.onCreate(savedInstanceState);
        init();
        return view;
    }

    private void init() {
        // Fetches the AMap once; it is called again from onActivityCreated and from
        // drawLineOverlay when the map is missing.
        if (mAMap == null && mapView != null) {
            mAMap = mapView.getMap();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Errors while saving the map state are ignored so the fragment's own state is still
        // saved.
        try {
            if (mapView != null) {
                mapView.onSaveInstanceState(outState);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroyView() {
        Log.e("wert", "destoryview");
        super.onDestroyView();
        isDestroy = true;
        destoryGlag = destoryGlag | 16; //2^4
        // Only choices "0" and "4" register the receiver, so only they unregister it here.
        if (isReceiverRegist && mDataPlan != null && (mDataPlan.getChoice().equals("0") || mDataPlan.getChoice().equals("4"))) {
            getActivity().unregisterReceiver(receiver);
            isReceiverRegist = false;
        }
        if (pathList.size() > 0) {
            // Each polyline is given an empty point list before the list is cleared, removing the
            // drawn track from the map.
            for (Polyline pl : pathList) {
                List<LatLng> tempList = new ArrayList<LatLng>();
                tempList.clear();
                pl.setPoints(tempList);
                tempList.clear();
            }
        }
        points.clear();
        pathList.clear();
        if (mPartnerMarker != null) mPartnerMarker.clear();
        if (mapView != null)
            mapView.onDestroy();
        mapView = null;
        mAMap = null;
        // Reset so a recreated view recentres on the first fix and reads the database track again.
        mFirst = true;
        mFirstRead = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("wert", "onstop");
        // Stops the location listener from forwarding fixes while the fragment is not visible.
        back_flag = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("wert", "destory");

        destoryGlag = destoryGlag | 1; //2^0
        // Detaching the listeners stops GoManager from calling back into this fragment after it is
        // destroyed.
        mGoManager.setIGetGpsInfo(null);
        mGoManager.setIReadDrawGpsListener(null);
        mHandler.removeMessages(LOCATION_GPS);
        mHandler.removeMessages(READ_DRAW_GPS_LINE);
        mHandler.removeMessages(0);
        // mHandler is null from here on, so nothing may post to it after onDestroy.
        mHandler = null;
        back_flag = false;
        GoManager.isfirst = true;
        mGoManager.destory();
        mListener = null;
        if (mapView != null) mapView.onDestroy();
        // Dropping the options means a new instance builds fresh ones in onActivityCreated.
        mPolylineOptions = null;
    }

    private String formatImgurl(String url) {
        // Returns the text after the last "/", or "heading.png" for null or empty input.
        // "x/y/z.jpg" gives "z.jpg"; since split drops trailing empty strings, "x/y/" gives "y".
        String s = "";
        if (url == null) {
            return "heading.png";
        } else if (url.equals("")) {
            return "heading.png";
        } else {
            String[] str = url.split("/");
            s = str[str.length - 1];
        }
        return s;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Set before anything else so location fixes are accepted again.
        back_flag = true;
        super.onActivityCreated(savedInstanceState);
        init();
        mUiSettings = mAMap.getUiSettings();//设置模式  放大缩小等等
        mUiSettings.setCompassEnabled(true);// 设置指南针
        mUiSettings.setZoomControlsEnabled(true);// 显示默认的放大缩小控制组件
        mUiSettings.setScaleControlsEnabled(true);// 显示比例尺
        mUiSettings.setScrollGesturesEnabled(true);// 允许地图拖动事件。
        mUiSettings.setZoomGesturesEnabled(true);// 用于开启或禁止通过双击事件来改变缩放级别。

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));

        myLocationStyle.anchor(0.5f, 1f);
        myLocationStyle.strokeWidth(1.0f);
        // The plan comes from the host activity's "plan" extra; when it is absent no avatar is
        // styled, no going is prepared and no poll starts.
        mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
        // Choice "3" gets no own avatar icon.
        if (mDataPlan != null && mDataPlan.getChoice() != null && !mDataPlan.getChoice().equals("3")) {

            String fn = String.format("%s/%s", PlanPicManager.getInstance().getUserPath(),
                    formatImgurl(mDataPlan.getHeadimg() == null ? "heading.png" : mDataPlan.getHeadimg()));
            File file = new File(fn);

            if (file.exists()) {
                if (mDataPlan != null)
                    setMyLocationIcon(myLocationStyle, fn);
            } else {
                // The download is requested and the icon set at once; with the file missing
                // mergerBitmap returns the bare pin, and onFinishGetDataFile restyles once it
                // arrives.
                mGoManager.getDataFile(fn);
                setMyLocationIcon(myLocationStyle, fn);
            }
        }
        mAMap.setMyLocationStyle(myLocationStyle);

        // Created once and kept across view recreation until onDestroy clears it; drawLineOverlay
        // adds database points to it.
        if (mPolylineOptions == null) {
            mPolylineOptions = new PolylineOptions();
            mPolylineOptions.width(10f).color(Color.argb(255, 207, 79, 44));
        }
        try {
            // The going is opened and prepared only when the plan has a non-empty going id.
            if (mDataPlan != null && !TextUtils.isEmpty(mDataPlan.getGoingid())) {
                mGoManager.openGoingid(mDataPlan.getGoingid());
                mGoManager.prepareGoing(mDataPlan);
            }

            // Queued before the listener is added and the poll starts, so the location source is
            // set first.
            mHandler.sendEmptyMessage(LOCATION_GPS);
            LocationManager.getInstance().addListener(mLocationManagerListener);

            if (mDataPlan != null) {

                getGPSInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addPath(MapView map, List<Polyline> paths, List<LatLng> points, int color, boolean append) {
        // An empty buffer does nothing, so no empty polyline is ever added.
        if (points.size() == 0) {
            return;
        }
        // Appending copies the last polyline's points and adds the buffer: 3 drawn points plus 2
        // buffered give 5. Otherwise a new polyline is made, which needs a non-null map view.
        if (append && paths.size() != 0) {   //追加到已有的最后一条轨迹
            Polyline lastPolyline = paths.get(paths.size() - 1);
            List<LatLng> pathPoints = new ArrayList<LatLng>();
            pathPoints.addAll(lastPolyline.getPoints());
            pathPoints.addAll(points);
            lastPolyline.setPoints(pathPoints);
        } else {
            AMap aMap = map.getMap();

            PolylineOptions polylineOptions = new PolylineOptions().addAll(points).width(10f).color(color);
            Polyline polyline = aMap.addPolyline(polylineOptions);

            paths.add(polyline);
        }
        // The buffer is always emptied, so each point is drawn only once.
        points.clear();
    }

    public void setMyLocationIcon(MyLocationStyle myLocationStyle, String fn) {
        Bitmap b = null;
        // Needs mDataPlan set; choice "0" gets the guiji0 pin, all others guiji1.
        if (mDataPlan.getChoice().equals("0")) {//leader
            b = mergerBitmap(fn, R.drawable.guiji0);
        } else {
            b = mergerBitmap(fn, R.drawable.guiji1);
        }
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(b));
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void ouBufferDraw(String goingid, String userid) {
        // The ids are kept in static fields that the worker thread reads.
        buffer_gogingid = goingid;
        buffer_userid = userid;
        new Thread(new Runnable() {

            public void run() {
                // The class lock is the one drawLineFromBack holds while touching points, so the
                // two never change it together.
                synchronized (GoTrackFragment.class) {
                    try {
                        if (!TextUtils.isEmpty(buffer_gogingid)) {
                            ArrayList<GPSbean> beans = TimeBoxApplicationManager.getInstance().getTimeBoxApplication(getActivity())
                                    .dbManager.getDbManager_gps(true).getOutBufferGps(buffer_gogingid);

                            if (beans.size() > 0) {
                                // Rows are drawn from the end of the list back to the start; each
                                // draw is posted to the main thread.
                                for (int i = beans.size() - 1; i >= 0; i--) {
                                    drawLineFromBack(beans.get(i));
                                }
                                // Deleting while holding the GPS database manager's lock keeps
                                // other users of that manager out during the delete.
                                synchronized (TimeBoxApplicationManager.getInstance().getTimeBoxApplication(getActivity()).dbManager.getDbManager_gps(true)) {
                                    // Rows are deleted only after all were queued for drawing; any
                                    // exception is swallowed, leaving the rows in place.
                                    TimeBoxApplicationManager.getInstance().getTimeBoxApplication(getActivity()).dbManager.getDbManager_gps(true).deleteOutOfBufferGps(buffer_gogingid);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    private void startTimeBoxService() {
        // Starts TimeBoxService with action "start_record_gps" and the plan's going id, plan id
        // and choice as extras.
        Intent intent = new Intent(TimeBoxApplication.getInstance(), TimeBoxService.class);
        intent.setAction("start_record_gps");
        intent.putExtra("goingid", mDataPlan.getGoingid());
        intent.putExtra("planid", mDataPlan.getPlanid());
        intent.putExtra("choice", mDataPlan.getChoice());
        getActivity().startService(intent);

    }

    /**
     * Static, so every instance shares these; ouBufferDraw writes the two buffer ids.
     */
    public static String buffer_gogingid;
    public static String buffer_userid;
    public static Polyline polyline = null;
    public static boolean isDownLoadFinish = false;
    public static GPSbean last_bean = null;

    public void update() {

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("wert", "pause");
        // Marks the pause so onResume reads the points recorded meanwhile.
        isPause = true;
        if (mapView != null) mapView.onPause();
        LocationManager.getInstance().removeListener(mLocationManagerListener);
        // Cancels the queued server poll while paused.
        mHandler.removeMessages(0);

    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Only a resume after a pause reads missed points and re-adds the location listener; the
        // first resume skips both because onActivityCreated already did them.
        if (isPause) {

            mHandler.sendEmptyMessage(READ_CONTINUE_DRAW_GPS_LINE);
            LocationManager.getInstance().addListener(mLocationManagerListener);
            Log.e("progress", "read_draw_gps");
            isPause = false;
        }
    }

    private void getGPSInfo() {
        // Asks GoManager for server GPS info; it calls preResult first and delivers the answer to
        // mIGetGpsInfo.onResult.
        mGoManager.getGpsInfo(mDataPlan);
    }

    // 为了确保两线程不一起操作
    private void drawLineOverlay(final GetGPSInfoRequest req, final GetGPSInfoResponse res) {

        // Returns without drawing when there is no response or no map.
        if (res == null) return;
        if (mAMap == null) return;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Before the partners are drawn, the own-location icon is rebuilt when the avatar
                // file exists, for any choice but "3".
                if (mDataPlan != null && !mDataPlan.getChoice().equals("3")) {

                    try {
                        MyLocationStyle myLocationStyle = new MyLocationStyle();

                        String fn = String.format("%s/%s", PlanPicManager.getInstance().getUserPath(),
                                formatImgurl(mDataPlan.getHeadimg() == null ? "heading.png" : mDataPlan.getHeadimg()));
                        File file = new File(fn);

                        if (file.exists()) {
                            Bitmap b = null;
                            if (mDataPlan != null && mDataPlan.getChoice().equals("0")) { //leader
                                b = mergerBitmap(fn, R.drawable.guiji0);
                            } else {
                                b = mergerBitmap(fn, R.drawable.guiji1);
                            }
                            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(b));
                        }
                        myLocationStyle.strokeColor(Color.BLACK);
                        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
                        myLocationStyle.anchor(0.5f, 1f);
                        myLocationStyle.strokeWidth(1.0f);
                        mAMap.setMyLocationStyle(myLocationStyle);
                    } catch (Exception e) {
                    }

                }
                for (int i = 0; i < res.getPartner().size(); i++) {

                    DataPartner p = res.getPartner().get(i);

                    Log.e("json", p.getGdgpsx() + "");
                    Log.e("json", p.getGdgpsy() + "");
                    Log.e("json", p.getName() + "");
                    if (p != null) {
                        // Each partner's avatar is read from the notes folder under the going id
                        // and the partner's pid.
                        String fn = String.format("%s/%s/%s", PlanPicManager.getInstance().getNotePath(), req.getGoingid(), p.getPid());
                        Bitmap b;
                        String title;
                        Log.e("json", mDataPlan.getHeadimg() + "");
                        // A choice "0" viewer shows every partner with the guiji2 pin as a member;
                        // other viewers see a partner with choice "0" with the guiji4 pin as
                        // leader and the rest with guiji2.
                        if (mDataPlan != null && mDataPlan.getChoice().equals("0")) {
                            Log.e("json", "leader");
                            b = mergerBitmap(fn, R.drawable.guiji2);
                            title = "队员:" + p.getName();
                        } else {
                            if (p.getChoice().equals("0")) {
                                Log.e("json", "this is leader");
                                b = mergerBitmap(fn, R.drawable.guiji4); //leader
                                title = "队长:" + p.getName();
                            } else {
                                b = mergerBitmap(fn, R.drawable.guiji2);
                                title = "队员:" + p.getName();
                            }

                        }
                        MarkerOptions moption = new MarkerOptions();
                        moption.anchor(0.5f, 1f);
                        moption.icon(BitmapDescriptorFactory.fromBitmap(b));
                        // gdgpsy is used as latitude and gdgpsx as longitude.
                        moption.position(new LatLng(p.getGdgpsy(), p.getGdgpsx()));

                        moption.title(title);
                        // Any earlier marker for this pid is removed from the map before the new
                        // one is added.
                        Marker m = mPartnerMarker.remove(p.getPid());
                        if (m != null) {
                            try {
                                m.remove();
                                m.destroy();
                            } catch (Exception e) {
                            }
                        }
                        if (mAMap != null) {

                            // A choice "3" viewer follows the first partner in the response, not
                            // p: the first time the camera moves there at zoom 15, later that
                            // position is appended to the track.
                            if (mDataPlan.getChoice().equals("3")) {
                                if (isPatnerCameraMoveFirst) {
                                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(res.getPartner().get(0).getGdgpsy(),
                                            res.getPartner().get(0).getGdgpsx()), 15));
                                    isPatnerCameraMoveFirst = false;
                                } else {
                                    points.add(new LatLng(res.getPartner().get(0).getGdgpsy(), res.getPartner().get(0).getGdgpsx()));
                                    addPath(mapView, pathList, points, color, true);
                                }
                            }

                            mPartnerMarker.put(p.getPid(), mAMap.addMarker(moption));
                        } else {
                            // With no map the marker is skipped and init tries to fetch the map
                            // for the next result.
                            init();
                        }

                        b.recycle();

                    }


                }
            }
        });
    }

    private Bitmap mergerBitmap(String fn, int rid) {
        // The pin drawable is copied into an ARGB_8888 bitmap so the avatar can be drawn on top.
        Bitmap b = BitmapFactory.decodeResource(getResources(), rid);
        Bitmap rc = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(rc);
        c.drawBitmap(b, 0, 0, null);
        File f = new File(fn);
        // A missing or undecodable avatar leaves the bare pin copy.
        if (f.exists()) {
            Bitmap h = BitmapFactory.decodeFile(fn);
            if (h != null) {
                Matrix m = new Matrix();
                float border = 12.0f;
                // The avatar is scaled evenly to fit inside a 12 px border: a 100x120 pin and
                // 200x200 avatar give rx 0.38, ry 0.48, so r is 0.38.
                float rx = (b.getWidth() - 2.0f * border) / h.getWidth();
                float ry = (b.getHeight() - 2.0f * border) / h.getHeight();
                float r = Math.min(rx, ry);
                BitmapShader bs = new BitmapShader(h, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                m.setScale(r, r);
                bs.setLocalMatrix(m);
                Paint p = new Paint();
                p.setShader(bs);

                // Same example: radius (100 - 24) / 2 = 38, and the translate moves both circle
                // and shader by 12, so the circle is centred at (50, 50).
                float radius = (b.getWidth() - 2.0f * border) / 2.0f;
                c.translate(border, border);
                c.drawCircle(radius, radius, radius, p);
                h.recycle();
            }

        }
        // The decoded pin is recycled here; the caller owns the returned bitmap.
        b.recycle();
        return rc;
    }


    public void drawLineFromBack(GPSbean bean) {
        // Skipped while hidden, so such points are not drawn.
        if (!isVisible()) return;

        final GPSbean gb = bean;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The shared location object is moved to the bean's position and pushed to the
                // location layer; gpsx is longitude and gpsy latitude.
                if (MapUtil.loc != null) {
                    MapUtil.loc.setLongitude(gb.getGpsx());
                    MapUtil.loc.setLatitude(gb.getGpsy());
                    if (mOnLocationChangedListener != null) mOnLocationChangedListener.onLocationChanged(MapUtil.loc);
                }
                LatLng ll = new LatLng(gb.getGpsy(), gb.getGpsx());
                if (mAMap != null) {
                    // Held while points changes so ouBufferDraw's worker does not run alongside
                    // it.
                    synchronized (GoTrackFragment.class) {
                        points.add(ll);
                        Log.e("progress", "draw line from back");
                        addPath(mapView, pathList, points, Color.argb(255, 207, 79, 44), true);
                    }
                }
            }
        });
    }

    private void sendGPS(AMapLocation loc, String goingid) {

        // Nothing happens without a going id.
        if (TextUtils.isEmpty(goingid)) return;

        // Seeds the last location from LocationManager the first time.
        if (this.mLastAMapLocation == null) {
            this.mLastAMapLocation = LocationManager.getInstance().getLastAMapLocation();
        }

        if (mTest) {
            this.mLastAMapLocation.setLatitude(this.mLastAMapLocation.getLatitude() + 0.001d);
            this.mLastAMapLocation.setLongitude(this.mLastAMapLocation.getLongitude() + 0.001d);
            loc = this.mLastAMapLocation;
        } else {
            // filterLocation returns its input unchanged, so the real fix is stored and forwarded.
            loc = filterLocation(loc);
            this.mLastAMapLocation = loc;
        }
        if (mOnLocationChangedListener != null) {
            mOnLocationChangedListener.onLocationChanged(loc);
        }
    }

    private void drawLineOverlay(final ArrayList<Double> x, final ArrayList<Double> y, final ArrayList<Long> t) {

        // Pairs y[i] with x[i] as latitude and longitude, so y must be at least as long as x; once
        // onDestroy has cleared the options the loop stops.
        for (int i = 0; i < x.size(); i++) {

            LatLng ll = new LatLng(y.get(i), x.get(i));
            if (mPolylineOptions == null)
                break;
            mPolylineOptions.add(ll);
        }


    }

    private void refreshMapLine() {
        if (!isVisible()) return;
        if (mAMap == null) return;
        if (mAMap == null) {
            return;
        }

        // Moves buffered points onto the last polyline.
        addPath(mapView, pathList, points, Color.argb(255, 207, 79, 44), true);

        // The receiver is registered only once, but the recording service is started on every call
        // for choices "0" and "4".
        if (!isReceiverRegist && mDataPlan != null && (mDataPlan.getChoice().equals("0") || mDataPlan.getChoice().equals("4"))) { //leader
            IntentFilter filter = new IntentFilter();
            filter.addAction("UPDATE");
            getActivity().registerReceiver(receiver, filter);
            isReceiverRegist = true;

        }
        if (mDataPlan != null && (mDataPlan.getChoice().equals("0") || mDataPlan.getChoice().equals("4"))) { //leader
            startTimeBoxService();
        }
    }

    // 直接返回原始定位，不做滤波
    private AMapLocation filterLocation(AMapLocation org) {
        return org;


    }

    public void onButtonPressed(Uri uri) {
        // Does nothing when mListener is null, which onDestroy sets.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /*
  * GPS接收器
  */
    class GpsServiceReceiver extends BroadcastReceiver {

        /**
         * Replaced with a new bean on every broadcast.
         */
        GPSbean bean = new GPSbean();

        @Override

        public void onReceive(Context context, Intent intent) {
            if (intent != null && context != null) {
                // Only "UPDATE" broadcasts are handled: their time becomes the last drawn and last
                // uploaded time, and the point is drawn like a buffered one.
                if (intent.getAction().equals("UPDATE")) {
                    Bundle bundle = intent.getExtras();

                    double gps_x = bundle.getDouble("GPS_X");
                    double gps_y = bundle.getDouble("GPS_Y");
                    long time = bundle.getLong("TIME");
                    mDrawLastTime = time;
                    bean = new GPSbean();
                    bean.setGpsx(gps_x);
                    bean.setGpsy(gps_y);
                    bean.setT(time);
                    mGoManager.saveLastUploadTime(time);
                    drawLineFromBack(bean);
                }
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // The listener is kept so later fixes and drawn points can move the location marker; GPS
        // is started each time AMap activates this source.
        mOnLocationChangedListener = onLocationChangedListener;

        LocationManager.getInstance().startGPS();
    }

    @Override
    public void deactivate() {

    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
