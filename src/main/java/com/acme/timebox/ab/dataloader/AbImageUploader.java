/*
 * Runs one background thread that turns queued photos into slice upload tasks. startUpload reads a
 * day's unfinished photos from the photo table into a shared list under the instance lock and
 * calls notify. run polls that list and picks the least busy of three UploadTaskQueue instances.
 * For each photo whose local file exists, it records every slice not yet uploaded in the upload
 * table and hands one task per slice to that queue. When the list is empty, run waits on the
 * instance until the next startUpload. cancel stops the queues, ends the loop and clears the
 * singleton, so the next getInstance builds a new uploader.
 */
package com.acme.timebox.ab.dataloader;

import android.content.Context;
import android.content.Intent;

import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.Object.PhotoUploadBlockObject;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.ab.db.dao.PhotoUploadDBDao;
import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.ab.task.AbTaskItem;
import com.acme.timebox.ab.task.thread.AbTaskQueue;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.ab.util.AbStrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片分块上传线程
 */
public class AbImageUploader extends Thread {

    /**
     * The singleton is held in a volatile field so the double-checked creation in getInstance
     * publishes a fully built instance; cancel resets it to null.
     */
    private static volatile AbImageUploader mAbImageUploader = null;
    private Context mContext = null;
    /**
     * Set by cancel; run checks it after each photo and after an interrupted wait, and returns
     * when it is set.
     */
    private boolean quit = false;
    /**
     * Three upload queues are added by initTaskQueueList in the constructor; run spreads photos
     * over them and cancel empties the list.
     */
    private List<UploadTaskQueue> taskQueueList = new ArrayList<UploadTaskQueue>(3);

    //待上传的图片
    private List<BasePhotoObject> mUploadPhotoList = null;

    /**
     * The context is only used when the first instance is created; later calls return the existing
     * uploader and ignore the argument until cancel clears it.
     */
    public static AbImageUploader getInstance(Context context) {

        if (null == mAbImageUploader) {
            synchronized (AbImageUploader.class) {
                if (null == mAbImageUploader) {
                    mAbImageUploader = new AbImageUploader(context);
                }
            }
        }
        return mAbImageUploader;
    }

    private AbImageUploader(Context context) {

        this.mContext = context;
        this.mUploadPhotoList = new ArrayList<BasePhotoObject>();

        initTaskQueueList();
    }


    private void initTaskQueueList() {

        for (int i = 0; i < 3; i++) {
            taskQueueList.add(new UploadTaskQueue());
        }
    }

    /**
     * Calls Thread.start only while the thread is not alive, so repeated calls during the loop do
     * nothing.
     */
    @Override
    public void start() {
        if (!isRuning()) {
            super.start();
        }
    }

    public boolean isRuning() {
        return super.isAlive();
    }

    @Override
    public void run() {

        while (!quit) {
            try {
                BasePhotoObject basePhotoObject = null;
                AbLogUtil.e(mContext, "start upload thread");
                // Drains the pending list one photo at a time; pollUploadPhoto removes from the
                // front under the instance lock, so photos are handled in the order startUpload
                // added them.
                while ((basePhotoObject = pollUploadPhoto()) != null) {
                    int tempNum = 0;
                    UploadTaskQueue taskQueue = null;
                    // Picks the queue with the fewest items and keeps the lower index on ties:
                    // sizes 4, 2, 2 select index 1.
                    taskQueue = taskQueueList.get(0);
                    int tempTaskListItemCount = taskQueue.getTaskItemListSize();

                    for (int i = 1; i < taskQueueList.size(); i++) {
                        taskQueue = taskQueueList.get(i);
                        //找到当前任务队列最少的作为添加对象
                        if (tempTaskListItemCount > taskQueue.getTaskItemListSize()) {
                            tempNum = i;
                            tempTaskListItemCount = taskQueue.getTaskItemListSize();
                        }
                    }

                    addPhotoBlockItemToQueue(basePhotoObject, taskQueueList.get(tempNum));

                    // cancel may run while photos are still pending; returning here leaves the
                    // rest of the list unprocessed.
                    if (quit) {
                        taskQueueList.clear();
                        return;
                    }
                }

                try {
                    // Checking for emptiness and waiting under the same lock that startUpload
                    // holds while adding and notifying means an addition made after the drain loop
                    // is either seen by this check or wakes the wait.
                    synchronized (this) {
                        if (mUploadPhotoList.isEmpty())
                            wait();
                    }
                } catch (InterruptedException e) {
                    // cancel(true) interrupts this wait; if quit is not set, the loop goes round
                    // and drains again.
                    AbLogUtil.e("AbTaskQueue", "thread interrupted!");
                    e.printStackTrace();
                    if (quit) {
                        taskQueueList.clear();
                        return;
                    }
                }
            } catch (Exception e) {
                // Any other failure while slicing or queuing a photo is printed, and the outer
                // loop starts another pass.
                e.printStackTrace();
            }
        }
    }


    /**
     * 关闭线程和队列，并将运行实例设置为null
     *
     * @param interrupt 是否中断线程
     */
    public void cancel(boolean interrupt) {

        // Asks every queue to cancel before the list is cleared, which covers tasks already handed
        // to them.
        for (int i = 0; i < taskQueueList.size(); i++) {
            AbTaskQueue taskQueue = taskQueueList.get(i);
            taskQueue.cancel(true);
        }
        taskQueueList.clear();

        try {
            // Setting quit and interrupting a waiting run lets the thread leave its loop; without
            // the interrupt, a thread blocked in wait stays there until the next notify.
            quit = true;
            if (interrupt)
                interrupt();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the singleton cleared, getInstance creates a fresh thread later; a thread that has
        // finished cannot be started again.
        mAbImageUploader = null;
    }


    //开始启动上传任务
    public synchronized void startUpload(DayObject dayObject, String localPath) {

        if (null != dayObject) {
            //待上传图片列表
            PhotoDBDao photoDBDao = new PhotoDBDao(mContext);
            photoDBDao.startReadableDatabase();
            // Selects this day's photos whose upload_comppleted is not 2. An empty localPath gives
            // local_path!='' so every photo of the day with a non-empty path is queued; otherwise
            // only the photo at that path is queued.
            StringBuilder clauseSb = new StringBuilder();
            clauseSb.append("day_id=? and upload_comppleted!=? and local_path");
            if (AbStrUtil.isEmpty(localPath))
                clauseSb.append("!=?");
            else
                clauseSb.append("=?");

            List<BasePhotoObject> list = photoDBDao.queryList(clauseSb.toString(), new String[]{dayObject.getDayId(), String.valueOf(2), AbStrUtil.isEmpty(localPath) ? "" : localPath});
            photoDBDao.closeDatabase();

            // Appends rather than replaces, so calling twice before the thread drains the list
            // queues the same photos twice; notify is allowed because the method holds the
            // instance lock, and it wakes run if run is waiting.
            mUploadPhotoList.addAll(list);
            notify();
        }
    }

    private synchronized BasePhotoObject pollUploadPhoto() {
        return mUploadPhotoList.isEmpty() ? null : mUploadPhotoList.remove(0);
    }

    /**
     * Does nothing when the photo is null, has no local path or its file is missing; otherwise it
     * resumes from the count of slices already marked as uploaded.
     */
    private void addPhotoBlockItemToQueue(BasePhotoObject basePhotoObject, UploadTaskQueue uploadTaskQueue) {

        AbTaskItem photoUploadTask = null;
        PhotoUploadSliceTaskListener photoUploadTaskListener = null;
        PhotoUploadBlockObject photoUploadBlockObj = null;
        if (null != basePhotoObject) {

            String localPhotoPath = basePhotoObject.getLocalPath();
            //发送上传通知
            if (!AbStrUtil.isEmpty(localPhotoPath)) {

                File file = new File(localPhotoPath);
                if (file.exists()) {
                    //查出文件已上传的分块数量
                    PhotoUploadDBDao photoUploadDBDao = new PhotoUploadDBDao(mContext);
                    photoUploadDBDao.startWritableDatabase(false);

                    // Counts this file's slices whose is_upload is 2; the slice loop below starts
                    // at that index, so lower indices are not queued again.
                    int uploadedSliceCount = photoUploadDBDao.queryCount("day_id=? and file_id=? and is_upload=?",
                            new String[]{basePhotoObject.getDayId(), basePhotoObject.getFileId(), String.valueOf(2)});

                    //按512KB分块
                    long fileLength = file.length();
                    // The slice count is the number of whole blocks plus one for the remainder:
                    // with block size B and a file of 2.5 B, sliceCount is 3 and the last slice
                    // carries 0.5 B.
                    int sliceCount = (int) (fileLength / AbConstant.UPLOAD_BLOCK_SIZE) + 1;
                    long lastSliceLength = fileLength % AbConstant.UPLOAD_BLOCK_SIZE;

                    // The broadcast action embeds the local path and day id, so a receiver
                    // registered for this one photo gets its uploaded and total slice counts
                    // before its tasks are queued.
                    Intent actionIntent = new Intent("com.acme.time.ab.progress" + basePhotoObject.getLocalPath() + basePhotoObject.getDayId());
                    AbLogUtil.e(mContext, "generate block send action=com.acme.time.ab.progress" + basePhotoObject.getLocalPath() + basePhotoObject.getDayId());
                    actionIntent.putExtra("uploaded_silces", uploadedSliceCount);
                    actionIntent.putExtra("total_slices", sliceCount);
                    mContext.sendBroadcast(actionIntent);

                    for (int i = uploadedSliceCount; i < sliceCount; i++) {

                        photoUploadBlockObj = new PhotoUploadBlockObject();
                        photoUploadBlockObj.setAction("uploadfile");
                        photoUploadBlockObj.setFileId(basePhotoObject.getFileId());
                        photoUploadBlockObj.setLocalPath(basePhotoObject.getLocalPath());
                        photoUploadBlockObj.setOwnerType(2);
                        photoUploadBlockObj.setDayId(basePhotoObject.getDayId());
                        photoUploadBlockObj.setFileSize(fileLength);
                        photoUploadBlockObj.setSlices(sliceCount);
                        photoUploadBlockObj.setSliceIndex(i);
                        // The offset is the index times the block size, so slice 2 starts at 2 B.
                        photoUploadBlockObj.setSliceOffset(i * AbConstant.UPLOAD_BLOCK_SIZE);

                        //最后一块小于限制，需要单独判断块长度
                        if (i < sliceCount - 1) {
                            photoUploadBlockObj.setSliceDataLength(AbConstant.UPLOAD_BLOCK_SIZE);
                        } else {
                            photoUploadBlockObj.setSliceDataLength(lastSliceLength);
                        }

                        // The inserted row id becomes the slice id, which ties the task to its
                        // record in the upload table.
                        long rowid = photoUploadDBDao.insert(photoUploadBlockObj);

                        AbLogUtil.e(mContext, "the slice dabase rowId=" + rowid);
                        photoUploadBlockObj.setId((int) rowid);

                        photoUploadTaskListener = new PhotoUploadSliceTaskListener(mContext, photoUploadBlockObj);
                        //当前的上传任务状态要向对应队列的响应队列发送。
                        photoUploadTaskListener.setResponderHandler(uploadTaskQueue.getResponderHandler());
                        photoUploadTask = new AbTaskItem(photoUploadTaskListener);
                        // Each slice replaces the queue's response listener with its own, so after
                        // the loop the queue holds the last slice's listener.
                        uploadTaskQueue.setAbHttpResponseListener(photoUploadTaskListener.getAbHttpResponseListener());
                        uploadTaskQueue.execute(photoUploadTask);
                    }
                    // One writable connection serves all inserts for this photo and is closed once
                    // its slices are queued.
                    photoUploadDBDao.closeDatabase();
                }
            }
        }
    }

}
