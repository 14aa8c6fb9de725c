/*
 * Submits a plan's base data to NetConfig.URL in the background and uploads the plan's local
 * picture in slices through UpLoadFileManager. Both methods run on a lazily created singleton with
 * a private constructor, so its request and listener are shared. start posts the request and gives
 * the listener the state code, the parsed SubmitPlanBaseResponse (or null) and the plan taken from
 * the request before sending. uploadPlanPic describes the picture in a DataFile, starts an async
 * upload, and calls onUploadPlanPic once the slice numbered slices - 1 is reported.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import android.text.TextUtils;

import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.request.SubmitPlanBaseRequest;
import com.acme.timebox.protocol.request.SubmitPlanBaseResponse;
import com.acme.timebox.protocol.request.UpLoadFileRequest;
import com.acme.timebox.protocol.request.UpLoadFileResponse;
import com.acme.timebox.utils.JSONHelper;

import java.io.File;

import org.json.JSONException;

public class SubmitPlanBaseManager {


    private OnSubmitPlanBaseListener mListener;


    public void setListener(OnSubmitPlanBaseListener listener) {
        mListener = listener;
    }

    private SubmitPlanBaseRequest mRequest = new SubmitPlanBaseRequest();

    public SubmitPlanBaseRequest getRequest() {
        return mRequest;
    }

    public void setRequest(SubmitPlanBaseRequest request) {
        this.mRequest = request;
    }

    private static SubmitPlanBaseManager instance;

    private SubmitPlanBaseManager() {
    }

    public static SubmitPlanBaseManager getInstance() {
        if(instance == null) {
            instance = new SubmitPlanBaseManager();
        }
        return instance;
    }


    public void start() {

        // Captured before sending, so the callback reports the plan that was submitted even if the
        // request is replaced in the meantime.
        final Object plan = mRequest.getPlan();
        NetAsyncTask task = new NetAsyncTask(NetConfig.URL);
        task.setPostContext(mRequest.toString());
        task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
            @Override
            public void onNetResult(int stateCode, Object... data) {
                SubmitPlanBaseResponse res = null;
                if (stateCode == 200) {
                    NetAsyncTask task = (NetAsyncTask) data[0];

                    String recv = task.recvToString();
                    recv = ThreeDes.decryptString(recv);


                    try {
                        res = JSONHelper.parseObject(recv, SubmitPlanBaseResponse.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mListener != null) {
                    // data[0] is the response, null for a non-200 code or a parse failure. data[1]
                    // is the plan captured when start ran.
                    mListener.onUpdate(stateCode, res, plan);
                }
            }

        });
        task.execute();

    }


    /**
     * Does nothing when dp is null, when it has no local picture path, or when that file does not
     * exist. No listener is called in those cases.
     */
    public void uploadPlanPic(final DataPlan dp) {

        if (dp == null) return;
        String fn = dp.getLocalplanpic();
        if (!TextUtils.isEmpty(fn)) {
            File file = new File(fn);
            if (file.exists()) {
                DataFile df = new DataFile();
                df.setFile(file);
                // The file id comes from the plan. The owner is the plan's id, with owner type 0.
                df.setFileid(dp.getFileid());
                df.setFilename(file.getName());
                df.setFilesize(file.length());
                df.setDatasize(UpLoadFileManager.DATA_SIZE);
                df.setOwnertype(0);
                df.setOwnerid(dp.getPlanid());
                // number of 8192-byte slices to upload
                df.setSlices((int) (file.length() / UpLoadFileManager.DATA_SIZE + 1L));
                UpLoadFileManager manager = new UpLoadFileManager();
                UpLoadFileRequest req = manager.getRequest();
                req.setDataFile(df);
                manager.setListener(new UpLoadFileManager.OnUpLoadFileManagerListener() {
                    @Override
                    public void onUpdate(int stateCode, Object... data) {
                        UpLoadFileResponse response = (UpLoadFileResponse) data[0];
                        // data[1] is the upload request, and its DataFile carries the number of
                        // the slice just reported.
                        UpLoadFileRequest req = (UpLoadFileRequest) data[1];
                        // This check treats slices - 1 as the last slice number, counting from 0.
                        // With 3 slices, onUploadPlanPic fires when slice 2 is reported, and
                        // slices 0 and 1 pass silently.
                        if (req.getDataFile().getSliceno() == req.getDataFile().getSlices() - 1) {
                            if (mListener != null) {
                                mListener.onUploadPlanPic(dp);
                            }
                        }
                    }
                });
                // Returns at once; slice progress arrives through the listener set above.
                manager.startAsync();
            }
        }
    }

    public interface OnSubmitPlanBaseListener {
        void onUpdate(int stateCode, Object... data);

        /**
         * Receives the same DataPlan that was passed to uploadPlanPic.
         */
        void onUploadPlanPic(DataPlan dp);
    }

}
