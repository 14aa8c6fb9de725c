/*
 * Downloads the file described by a DataFile from its URL and gives the task the DataFile's
 * filename. setDataFile must be called before either start method, because both read mDataFile at
 * once. startSync runs the transfer on the calling thread and records its state code. start runs
 * it on a NetAsyncTask and reports to the listener.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetHeader;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.protocol.data.DataFile;

import java.util.ArrayList;

public class DownloadFileManager {
    private OnDownloadFileManagerListener mListener;

    private DataFile mDataFile;
    private int mStateCode;

    public void setListener(OnDownloadFileManagerListener listener) {
        mListener = listener;
    }

    public DataFile getDataFile() {
        return mDataFile;
    }
    public void setDataFile(DataFile dataFile) {
        this.mDataFile = dataFile;
    }
    public final int getStateCode() {
        return mStateCode;
    }

    public void startSync() {
        NetSyncTask task = new NetSyncTask(mDataFile.getFileurl());
        task.setFileName(mDataFile.getFilename());
        task.run();
        mStateCode = task.getStateCode();
    }
    public void start() {
        ArrayList<NetHeader> list = new ArrayList<NetHeader>();
        // Only the async path sends this multipart/form-data Content-Type header; startSync builds
        // its task without headers.
        NetHeader nh = new NetHeader("Content-Type", "multipart/form-data");
        list.add(nh);
        NetAsyncTask task = new NetAsyncTask(mDataFile.getFileurl(), list);
        task.setFileName(mDataFile.getFilename());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                if (stateCode == 200){
                    NetAsyncTask task = (NetAsyncTask) data[0];
                }
                if (mListener != null) {
                    // The listener receives the same DataFile whatever the state code. No reply
                    // body is parsed here, so callers judge success by the code alone.
                    mListener.onUpdate(stateCode, mDataFile);
                }
            }
        });
        task.execute();
    }

    public interface OnDownloadFileManagerListener {
        void onUpdate(int stateCode, Object... data);
    }
}
