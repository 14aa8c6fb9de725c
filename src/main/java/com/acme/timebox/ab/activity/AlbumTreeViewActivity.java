/*
 * Shows one trip's photo album as a tree: each day is a node whose only child is a photo grid,
 * built from the loader's response once loading succeeds. Gallery, camera and photo-pager results
 * come back through onActivityResult and are routed to the matching day's grid. A shared delete
 * listener puts every grid into delete mode and shows the confirm bar. Confirming gathers the
 * marked photos into one background task, whose result returns to the same listener. Teardown in
 * onDestroy cancels the loader, the delete queue, the HTTP client and every holder in the tree.
 */
package com.acme.timebox.ab.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.DaysResponseObject;
import com.acme.timebox.ab.dataloader.AlbumDataLoader;
import com.acme.timebox.ab.dataloader.AlbumDeleteListener;
import com.acme.timebox.ab.dataloader.DelTaskListener;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.floatview.StandOutWindow;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.thread.AbTaskQueue;
import com.acme.timebox.ab.treeview.holder.AlbumDayHolder;
import com.acme.timebox.ab.treeview.holder.GridViewHolder;
import com.acme.timebox.treeview.TreeNode;
import com.acme.timebox.treeview.AndroidTreeView;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.ab.util.AbToastUtil;
import com.acme.timebox.ab.view.ViewRefreshListener;
import com.acme.timebox.go.GoAlbumInputDataManager;
import com.acme.timebox.protocol.data.DataPlan;

import java.util.ArrayList;
import java.util.List;

public class AlbumTreeViewActivity extends ActionBarActivity implements ViewRefreshListener, GridViewHolder.GridViewOnclickListener, View.OnClickListener{
    private DataPlan mDataPlan = null;
    /**
     * Static, so it holds the id of the most recently created album screen and stays readable
     * through getGoingId after this activity is gone.
     */
    private static String mGoingId = null;
    private AndroidTreeView mAlbumTreeView;
    private TreeNode mAlbumRootNode = null;
    /**
     * The confirm/cancel bar; its visibility is the only record of delete mode, read by isDelMode
     * and onKeyDown.
     */
    LinearLayout mDelConfirmCancelView = null;
    private AlbumDataLoader mAlbumDataLoader = null;
    ViewGroup containerView = null;
    /**
     * Grid waiting for a gallery pick; set before the picker starts and cleared once the picked
     * path has been added.
     */
    private GridViewHolder mAddPhotoGridViewHolder = null;
    private Button mDelConfirmButton = null;
    private Button mDelCancelButton = null;
    private StandOutWindow.OnFloatWinListener mOnFloatWinListener = null;
    private UploadManager mUploadManager = null;

    /**
     * Created lazily on the first delete confirmation and cancelled in cancel().
     */
    private AbTaskQueue mDelQueue = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        mUploadManager = UploadManager.getInstance(this);
        // The id is read before the loader starts, because startLoad and every AlbumDayHolder use
        // it.
        mGoingId = getIntent().getStringExtra("album_gong_id");
        mAlbumDataLoader = new AlbumDataLoader(this, this);

        containerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.fragment_go_album, null, false);
        mDelConfirmCancelView = (LinearLayout) containerView.findViewById(R.id.delete_view);
        // The delete bar starts hidden, so the screen opens outside delete mode.
        mDelConfirmCancelView.setVisibility(View.GONE);
        mDelConfirmButton = (Button) mDelConfirmCancelView.findViewById(R.id.del_ok);
        mDelConfirmButton.setOnClickListener(this);
        mDelCancelButton = (Button)mDelConfirmCancelView.findViewById(R.id.delete_cancel);
        mDelCancelButton.setOnClickListener(this);
        mAlbumRootNode = TreeNode.root();
        mAlbumTreeView = new AndroidTreeView(this, mAlbumRootNode);
        mAlbumTreeView.setDefaultAnimation(false);
        // Loading starts before the tree view is attached; results arrive through onDataSuccess or
        // onDataFail, which this activity implements.
        mAlbumDataLoader.startLoad(mGoingId);
        if(containerView != null)
            containerView.addView(mAlbumTreeView.getView(), 0);
        LinearLayout treeviewLayout = (LinearLayout) findViewById(R.id.treeview_content);
        treeviewLayout.addView(containerView);

        LinearLayout actionBack = (LinearLayout) findViewById(R.id.action_back);
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as a Back press outside delete mode: the caller always gets RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });


    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 清理异步任务、树视图
     */
    public void cancel() {
        // Each resource is released and nulled only if present, so a second call does nothing but
        // repeat the HTTP client shutdown and the tree teardown.
        if (mAlbumDataLoader != null) {
            mAlbumDataLoader.cancel();
            mAlbumDataLoader = null;
        }
        if(mDelQueue != null)
        {
            mDelQueue.cancel(true);
            mDelQueue = null;
        }
       AbHttpUtil.getInstance(this).shutdownHttpClient();
       cancelTreeView();
    }
    public void cancelTreeView()
    {
        if (mAlbumRootNode != null) {
            // Relies on the shape built by genDayNode: each root child is a day node whose first
            // child holds a GridViewHolder.
            for (int i = 0; i < mAlbumRootNode.size(); i++) {
                List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                for (int j = 0; j < dayChilid.size(); j++) {
                    AlbumDayHolder albumDayHolder = (AlbumDayHolder) dayChilid.get(j).getViewHolder();
                    GridViewHolder gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                    gridViewHolder.cancel();
                    albumDayHolder.cancel();
                }
            }
        }
        // After this the tree is unusable; anything that reads mAlbumRootNode later must cope with
        // null.
        mAlbumRootNode = null;
        mAlbumTreeView = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The upload service is unbound before cancel() tears down loaders and the tree.
        UploadManager.getInstance(this).unBindUploadService();
        cancel();
    }

    // 照片加载成功后
    private void genDayNode(Object data) {

        // The data must be a DaysResponseObject; any other type throws ClassCastException here.
        DaysResponseObject responseDays = (DaysResponseObject) data;
        List<DayObject> days = responseDays.getDays();

        // Two nodes are built per day, so a response with three days yields six nodes, and each
        // day is expanded so its grid is visible at once.
        for (int i = 0; i < days.size(); i++) {
            DayObject dayObj = days.get(i);
            AlbumDayHolder albumDayHolder = new AlbumDayHolder(this, mGoingId);
            TreeNode dayTreeNode = new TreeNode(dayObj).setViewHolder(albumDayHolder);
            
            // Every grid shares the activity-level delete listener, so a delete started in one
            // grid switches all grids into delete mode.
            GridViewHolder gridViewHolder = new GridViewHolder(this, mGridViewDeleteListener);
            gridViewHolder.setGridViewOnclickListener(this);
            TreeNode photoTreeNode = new TreeNode(dayObj.getPics()).setViewHolder(gridViewHolder);

            mAlbumTreeView.addNode(mAlbumRootNode, dayTreeNode);
            mAlbumTreeView.addNode(dayTreeNode, photoTreeNode);
            mAlbumTreeView.expandNode(dayTreeNode);
        }
       

    }
    @Override
    public void onDataStart() {
    }

    @Override
    public void onDataSuccess(Object data) {
        genDayNode(data);
    }

    @Override
    public void onDataFail(Object data) {
        // A failed load only shows a toast; the tree stays empty and nothing retries.
        AbToastUtil.showToast(this, R.string.album_load_fail);
    }
    
    // 调用系统相机和相册
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            GridViewHolder gridViewHolder = null;
            switch (requestCode) {
            // 系统相册
            case AbConstant.PHOTO_PICKED_REQUEST_CODE:
                Uri uri = mIntent.getData();
                String currentPhotoPath = getPhotoPath(uri);
                AbLogUtil.e(this, "currentPhotoPath==============" + currentPhotoPath + "==============jdoe");
                // The pending holder is cleared only when a path is found, so an empty path leaves
                // the same grid waiting for the next pick.
                if (!AbStrUtil.isEmpty(currentPhotoPath) && mAddPhotoGridViewHolder != null) {
                    mAddPhotoGridViewHolder.addDataToGridView(currentPhotoPath);
                    mAddPhotoGridViewHolder = null;
                }
                
                break;
                // 拍照
            case AbConstant.CAMERA_PICKED_REQUEST_CODE:
                if(mAlbumRootNode != null)
                {
                    // The camera result carries its photos in the "cameraList" extra; the grid
                    // reloads them itself, so the list here is only checked for being non-empty.
                    List<BasePhotoObject> photoList = mIntent.getParcelableArrayListExtra("cameraList");
                    if(photoList.size() != 0)
                    {
                        if (mAlbumRootNode.size() > 0) {
                            List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                            for (int j = 0; j < dayChilid.size(); j++) {
                                gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                                // Picks the grid for the current day: with days d1, d2, d3 and
                                // current day id "d2" the loop stops at d2's grid. An empty
                                // current id stops at d1's grid. An id that matches nothing leaves
                                // d3's grid, the last one visited.
                                if(AbStrUtil.isEmpty(GoAlbumInputDataManager.getInstance().getCurr_dayid())){
                                    break;
                                }else if(gridViewHolder.getDayId().equals(GoAlbumInputDataManager.getInstance().getCurr_dayid())){
                                    break;
                                }
                            }
                        }
                        // With no day nodes the holder stays null and the camera photos are not
                        // added anywhere.
                        if(gridViewHolder != null && photoList.size() > 0)
                        {
                            gridViewHolder.addDataToGridViewFromCamera();
                        }
                    }
                }
                break;
            case AbConstant.VIEWPAGER_REQUEST_CODE://ViewPage 返回
                String curDayId = mIntent.getStringExtra("curDayId");
                // Same matching as the camera case, keyed by the "curDayId" the pager returns; an
                // unmatched id falls back to the last day's grid.
                if (mAlbumRootNode.size() > 0) {
                    List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                    for (int j = 0; j < dayChilid.size(); j++) {
                        gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                        if(gridViewHolder.getDayId().equals(curDayId))
                            break;
                    }
                }
                if(gridViewHolder != null)
                    gridViewHolder.refreshData();
                break;
            default:
                break;
            }
        }
    }
    

    /**
     * Returns null for a null Uri; otherwise the path comes from the Uri itself or from the media
     * store.
     */
    public String getPhotoPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String uriStr = uri.toString();
            if (uriStr.startsWith("file:///")) {
                path = uriStr.substring("file://".length());
            } 
            //content:///
            else {
                String[] projection = {MediaStore.MediaColumns.DATA};
                // For content Uris the media store's DATA column gives the file path; the first
                // row of the query is read.
                Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    path = cursor.getString(columnIndex);
                } finally {
                    // The cursor is closed in finally, so it is released even when reading the
                    // column throws.
                    cursor.close();
                }
            }
        }
        return path;
    }
    public void setAddPhotoGridViewHolder(GridViewHolder gridViewHolder)
    {
        this.mAddPhotoGridViewHolder = gridViewHolder;
    }
    private AlbumDeleteListener mGridViewDeleteListener = new AlbumDeleteListener()
    {

        @Override
        public void onDelDropDrown() {
            // Entering delete mode shows the delete view in every day's grid and then shows the
            // confirm bar.
            for (int i = 0; i < mAlbumRootNode.size(); i++) {
                List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                for (int j = 0; j < dayChilid.size(); j++) {
                    GridViewHolder gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                    gridViewHolder.showDelView(true);
                }
            }
            showDelConfirmCancelView(true);
            
        }

        @Override
        public void onDelConfirmed() {
            // One list collects the marked photos of all days, so a single task deletes across
            // days.
            List<DelTaskListener.DelPhotoInfo> delConfirmInfos = new ArrayList<DelTaskListener.DelPhotoInfo>();
            List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
            for (int j = 0; j < dayChilid.size(); j++) {
                GridViewHolder gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                gridViewHolder.delConfirmed(delConfirmInfos);
            }
            if(mDelQueue == null)
                mDelQueue = AbTaskQueue.newInstance();
            AbTaskItem delTask = new AbTaskItem();
            DelTaskListener delTaskListener = new DelTaskListener(AlbumTreeViewActivity.this, delConfirmInfos);
            // The task reports back to this same listener, so onDelSuccess or onDelFail receives
            // the list built here.
            delTaskListener.setAlbumDeleteListener(this);
            delTask.setListener( delTaskListener);
            mDelQueue.execute(delTask);
            // The bar is hidden as soon as the task is queued, before the deletion result arrives.
            showDelConfirmCancelView(false);
        }

        @Override
        public void onDelCancel() {
            // Cancel tells every grid to leave delete mode and then hides the bar, ending delete
            // mode.
            for (int i = 0; i < mAlbumRootNode.size(); i++) {
                List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                for (int j = 0; j < dayChilid.size(); j++) {
                    GridViewHolder gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                    gridViewHolder.delCancel();
                }
            }
            showDelConfirmCancelView(false);
        }

        @Override
        public void onDelSuccess(List<DelTaskListener.DelPhotoInfo> delInfos) {
            // The shared list and each grid's marked set are both cleared, so the next delete
            // starts from nothing.
            delInfos.clear();
            for (int i = 0; i < mAlbumRootNode.size(); i++) {
                List<TreeNode> dayChilid = mAlbumRootNode.getChildren();
                for (int j = 0; j < dayChilid.size(); j++) {
                    GridViewHolder gridViewHolder = (GridViewHolder) dayChilid.get(j).getChildren().get(0).getViewHolder();
                    gridViewHolder.clearDelInfos();
                }
            }
            AbToastUtil.showToast(AlbumTreeViewActivity.this, R.string.album_photo_del_succ);
            
        }

        @Override
        public void onDelFail(List<DelTaskListener.DelPhotoInfo> delInfos) {
            delInfos.clear();
            // After a failure the grids are returned to normal view through the same path as a
            // user cancel.
            onDelCancel();
            AbToastUtil.showToast(AlbumTreeViewActivity.this, R.string.album_photo_del_fail);
            
        }
        
    };
    public void showDelConfirmCancelView(boolean isShow)
    {
        mDelConfirmCancelView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by reference, and both route into the shared delete listener.
        if(v == mDelConfirmButton)
        {
            mGridViewDeleteListener.onDelConfirmed();
            
        }
        else if(v == mDelCancelButton)
        {
            mGridViewDeleteListener.onDelCancel();
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // In delete mode, Back cancels the deletion instead of closing the screen.
            if(mDelConfirmCancelView != null && mDelConfirmCancelView.getVisibility() == View.VISIBLE)
            {
                mGridViewDeleteListener.onDelCancel();
            }
            else
            {
                setResult(RESULT_OK);
                finish();
            }
            // Back is always consumed here; other keys return false without calling super.
            return true;
        default:
            break;
        }
        return false;
    }


    public static String getGoingId() {
        return mGoingId;
    }
    
    public void setOnFloatWinListener(StandOutWindow.OnFloatWinListener onFloatWinListener)
    {
        this.mOnFloatWinListener = onFloatWinListener;
    }

    public boolean isDelMode()
    {
        boolean isDelMode = false;
        if(mDelConfirmCancelView  != null)
        {
            // Delete mode is read from the bar's visibility rather than from a separate flag.
            isDelMode = mDelConfirmCancelView.getVisibility() == View.VISIBLE ? true : false;
        }
        return isDelMode;
    }

    @Override
    public void onAddPhotoClick(GridViewHolder gridViewHolder) {
        try 
        {
            // ACTION_PICK on the external images Uri opens a gallery; the result returns as
            // PHOTO_PICKED_REQUEST_CODE.
            Intent intent = new Intent();  
            intent.setAction(Intent.ACTION_PICK);  
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
            // The holder is stored before launching, so the gallery result knows which grid gets the
            // photo.
            setAddPhotoGridViewHolder(gridViewHolder);
            startActivityForResult(intent, AbConstant.PHOTO_PICKED_REQUEST_CODE);  
        } 
        catch (ActivityNotFoundException e) 
        {
            // Shown when no app can handle the pick intent; the pending holder stays set.
            AbToastUtil.showToast(this, "no photo founded!");
        } 
        
    }

    @Override
    public void onGridViewClick(DayObject dayObject, int position) {
        Intent intent = new Intent(this, AlbumViewPagerActivity.class);
        intent.putExtra("curDayId", dayObject.getDayId());
        // The grid position is shifted down by one before it is sent to the pager, so a click at
        // position 3 opens the pager at 2.
        intent.putExtra("curPosition", position - 1);
        intent.putExtra("daytTitle", dayObject.getDayTitle());
        intent.putExtra("dayDate", dayObject.getDayDate());
        // VIEWPAGER_REQUEST_CODE makes onActivityResult refresh the grid whose day id the pager returns.
        startActivityForResult(intent, AbConstant.VIEWPAGER_REQUEST_CODE);
    }
}
