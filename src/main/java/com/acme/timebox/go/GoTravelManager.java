/*
 * Runs the server calls for a going (travel) record on a shared pool of three threads and hands
 * each result to a listener kept for that kind of call. Every operation method except
 * uploadPlanPic builds a protocol manager, fills its request, blocks on startSync inside a pool
 * thread, then calls whichever listener of that kind is set at that moment, so callbacks arrive on
 * a pool thread, not the caller's. Only the travel detail result is kept, in mData, and
 * uploadPlanPic reads the travel id from it, so a detail fetch must have finished before a plan
 * picture upload. Callers reach the object through getInstance, which creates it on first use and
 * returns the same one afterwards.
 */
package com.acme.timebox.go;

import android.text.TextUtils;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataFeelDay;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.manager.FinishGoingManager;
import com.acme.timebox.protocol.manager.GetTravelDetailManager;
import com.acme.timebox.protocol.manager.PreviewTravelManager;
import com.acme.timebox.protocol.manager.PublishTravelManager;
import com.acme.timebox.protocol.manager.SubmitDayTextManager;
import com.acme.timebox.protocol.manager.SubmitPicTextManager;
import com.acme.timebox.protocol.manager.SubmitTravelPicManager;
import com.acme.timebox.protocol.manager.SubmitTravelTextManager;
import com.acme.timebox.protocol.manager.UpLoadFileManager;
import com.acme.timebox.protocol.request.FinishGoingRequest;
import com.acme.timebox.protocol.request.GetTravelDetailRequest;
import com.acme.timebox.protocol.request.GetTravelDetailResponse;
import com.acme.timebox.protocol.request.PreviewTravelRequest;
import com.acme.timebox.protocol.request.PreviewTravelResponse;
import com.acme.timebox.protocol.request.PublishTravelRequest;
import com.acme.timebox.protocol.request.SubmitDayTextRequest;
import com.acme.timebox.protocol.request.SubmitDayTextResponse;
import com.acme.timebox.protocol.request.SubmitPicTextRequest;
import com.acme.timebox.protocol.request.SubmitPicTextResponse;
import com.acme.timebox.protocol.request.SubmitTravelPicRequest;
import com.acme.timebox.protocol.request.SubmitTravelPicResponse;
import com.acme.timebox.protocol.request.SubmitTravelTextRequest;
import com.acme.timebox.protocol.request.SubmitTravelTextResponse;
import com.acme.timebox.protocol.request.UpLoadFileRequest;
import com.acme.timebox.protocol.request.UpLoadFileResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoTravelManager
{
    /**
     * Shared object handed out by getInstance; stays null until the first call to it.
     */
    private static GoTravelManager instance;
    /**
     * With three threads, up to three requests run at once and later ones wait in the queue, so
     * results can come back in a different order from the calls that started them.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(3);
    /**
     * Latest detail response; replaced by every finished getTravelDetail and read by getData and
     * by uploadPlanPic for the owner id.
     */
    private GetTravelDetailResponse mData;
    /**
     * Each listener field holds at most one listener per operation; a setter replaces the earlier
     * one, and null means the result is dropped. The field is read when the request finishes, so
     * the listener set at that time is the one called.
     */
    private GoTravelDetailListener mGoTravelDetailListener;
    private SubmitTravelTextListener mSubmitTravelTextListener;
    private SubmitDayTextListener mSubmitDayTextListener;
    private SubmitPicTextListener mSubmitPicTextListener;
    private FinishGoingListener mFinishGoingListener;
    private PublishTravelListener mPublishTravelListener;
    private PreviewTravelListener mPreviewTravelListener;
    private SubmitTravelPicListener mSubmitTravelPicListener;
    private UploadPlanPicListener mUploadPlanPicListener;

    /**
     * Returns null until a getTravelDetail call has finished, and otherwise the most recent detail
     * response.
     */
    public GetTravelDetailResponse getData()
    {
        return mData;
    }

    public static GoTravelManager getInstance()
    {
        if (instance == null)
        {
            instance = new GoTravelManager();
        }
        return instance;
    }

    public void setGoTravelDetailListener(GoTravelDetailListener goTravelDetailListener)
    {
        mGoTravelDetailListener = goTravelDetailListener;
    }

    /**
     * The callback takes no argument; a listener gets the result by calling getData after it
     * fires.
     */
    public void getTravelDetail(final String goingid)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                GetTravelDetailManager manager = new GetTravelDetailManager();
                GetTravelDetailRequest req = manager.getRequest();
                req.setGoingId(goingid);
                GetTravelDetailResponse res = manager.startSync();
                // Stored before the listener is told, so getData inside onFinishTravelDetail
                // already returns this response.
                mData = res;
                if (mGoTravelDetailListener != null)
                {
                    mGoTravelDetailListener.onFinishTravelDetail();
                }
            }
        });
    }

    public void setSubmitTravelTextListener(SubmitTravelTextListener submitTravelTextListener)
    {
        mSubmitTravelTextListener = submitTravelTextListener;
    }

    /**
     * Unlike getTravelDetail, the response goes straight to the listener and is not kept on this
     * object.
     */
    public void submitTravelText(final String goingid, final String feeltext)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SubmitTravelTextManager manager = new SubmitTravelTextManager();
                SubmitTravelTextRequest req = manager.getRequest();
                req.setGoingid(goingid);
                req.setFeeltext(feeltext);
                SubmitTravelTextResponse res = manager.startSync();
                if (mSubmitTravelTextListener != null)
                {
                    mSubmitTravelTextListener.onFinishSubmitTravelText(res);
                }
            }
        });
    }

    public void setSubmitDayTextListener(SubmitDayTextListener submitDayTextListener)
    {
        mSubmitDayTextListener = submitDayTextListener;
    }

    /**
     * Sends the per-day entries through the day-text manager and passes its response to the
     * day-text listener.
     */
    public void submitDayText(final String goingid, final ArrayList<DataFeelDay> days)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SubmitDayTextManager manager = new SubmitDayTextManager();
                SubmitDayTextRequest req = manager.getRequest();
                req.setGoingId(goingid);
                req.setDays(days);
                SubmitDayTextResponse res = manager.startSync();
                if (mSubmitDayTextListener != null)
                {
                    mSubmitDayTextListener.onFinishSubmitDayText(res);
                }
            }
        });
    }

    public void setSubmitPicTextListener(SubmitPicTextListener submitPicTextListener)
    {
        mSubmitPicTextListener = submitPicTextListener;
    }

    /**
     * Same shape as submitDayText but goes through the picture-text manager and reports to the
     * picture-text listener.
     */
    public void submitPicText(final String goingid, final ArrayList<DataFeelDay> days)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SubmitPicTextManager manager = new SubmitPicTextManager();
                SubmitPicTextRequest req = manager.getRequest();
                req.setGoingid(goingid);
                req.setDays(days);
                SubmitPicTextResponse res = manager.startSync();
                if (mSubmitPicTextListener != null)
                {
                    mSubmitPicTextListener.onFinishSubmitPicText(res);
                }
            }
        });
    }

    public void setFinishGoingListener(FinishGoingListener finishGoingListener)
    {
        mFinishGoingListener = finishGoingListener;
    }

    /**
     * The result is a plain BaseResponse, so the listener gets no call-specific fields.
     */
    public void finishGoing(final String goingid)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                FinishGoingManager manager = new FinishGoingManager();
                FinishGoingRequest req = manager.getRequest();
                req.setGoingid(goingid);
                BaseResponse res = manager.startSync();
                if (mFinishGoingListener != null)
                {
                    mFinishGoingListener.onFinishGoing(res);
                }
            }
        });
    }

    public void setPublishTravelListener(PublishTravelListener publishTravelListener)
    {
        mPublishTravelListener = publishTravelListener;
    }

    /**
     * Publishing reports a plain BaseResponse to the publish listener; the method is final and
     * cannot be overridden.
     */
    public final void publishTravel(final String goingid)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                PublishTravelManager manager = new PublishTravelManager();
                PublishTravelRequest req = manager.getRequest();
                req.setGoingid(goingid);
                BaseResponse res = manager.startSync();
                if (mPublishTravelListener != null)
                {
                    mPublishTravelListener.onFinishPublishTravel(res);
                }
            }
        });
    }

    public void setPreviewTravelListener(PreviewTravelListener previewTravelListener)
    {
        mPreviewTravelListener = previewTravelListener;
    }

    /**
     * The preview result is passed whole to the preview listener and not stored here.
     */
    public final void previewTravel(final String goingid)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                PreviewTravelManager manager = new PreviewTravelManager();
                PreviewTravelRequest req = manager.getRequest();
                req.setGoingid(goingid);
                PreviewTravelResponse res = manager.startSync();
                if (mPreviewTravelListener != null)
                {
                    mPreviewTravelListener.onFinishPreviewTravel(res);
                }
            }
        });
    }

    public void setSubmitTravelPicListener(SubmitTravelPicListener submitTravelPicListener)
    {
        mSubmitTravelPicListener = submitTravelPicListener;
    }

    /**
     * Only the file name string is sent; this call does not open or read a local file, unlike
     * uploadPlanPic.
     */
    public final void submitTravelPic(final String goingid, final String filename)
    {
        mExecutorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                SubmitTravelPicManager manager = new SubmitTravelPicManager();
                SubmitTravelPicRequest req = manager.getRequest();
                req.setGoingid(goingid);
                req.setFilename(filename);
                SubmitTravelPicResponse res = manager.startSync();
                if (mSubmitTravelPicListener != null)
                {
                    mSubmitTravelPicListener.onFinishSubmitTravelPic(res);
                }
            }
        });
    }

    public void setUploadPlanPicListener(UploadPlanPicListener uploadPlanPicListener)
    {
        mUploadPlanPicListener = uploadPlanPicListener;
    }

    /**
     * Checks and prepares the upload on the calling thread, not on the pool. Empty arguments or a
     * missing file end it quietly, and no listener is called in that case.
     */
    public final void uploadPlanPic(String fileid, String filename, String goingid)
    {
        // TextUtils.isEmpty is true for both null and a zero-length string, so either one stops
        // the upload.
        if (TextUtils.isEmpty(fileid) || TextUtils.isEmpty(filename) || TextUtils.isEmpty(goingid))
        {
            return;
        }
        // The filename argument is treated as a local path here and checked on disk before
        // anything is sent.
        File file = new File(filename);
        if (!file.exists())
        {
            return;
        }
        DataFile df = new DataFile();
        df.setFile(file);
        df.setFileid(fileid);
        // The DataFile receives only the last part of the path, while the full path was used to
        // find the file.
        df.setFilename(file.getName());
        df.setFilesize(file.length());
        df.setDatasize(UpLoadFileManager.DATA_SIZE);
        df.setOwnertype(3);
        // Reads the travel id from the stored detail response, which exists only after
        // getTravelDetail has completed.
        df.setOwnerid(mData.getTravel_id());
        // Integer division plus one: a file of 10 bytes with a slice size of 4 gives 10 / 4 = 2,
        // plus 1, so 3 slices.
        df.setSlices((int) (file.length() / UpLoadFileManager.DATA_SIZE + 1));
        UpLoadFileManager manager = new UpLoadFileManager();
        UpLoadFileRequest req = manager.getRequest();
        req.setDataFile(df);
        // The upload manager reports progress through this callback; the listener below is told
        // only on one particular slice.
        manager.setListener(new UpLoadFileManager.OnUpLoadFileManagerListener()
        {
            @Override
            public void onUpdate(int stateCode, Object... data)
            {
                // The casts depend on the manager passing the response first and the request
                // second in data.
                UpLoadFileResponse resUpLoad = (UpLoadFileResponse) data[0];
                UpLoadFileRequest reqUpLoad = (UpLoadFileRequest) data[1];
                // notify once the last slice has been uploaded
                if (reqUpLoad.getDataFile().getSliceno() == reqUpLoad.getDataFile().getSlices() - 1)
                {
                    if (mUploadPlanPicListener != null)
                    {
                        mUploadPlanPicListener.onFinishUploadPlanPic();
                    }
                }
            }
        });
        manager.start();
    }

    /**
     * Fires without data after a detail fetch; read the result with getData.
     */
    public interface GoTravelDetailListener
    {
        public void onFinishTravelDetail();
    }

    public interface SubmitTravelTextListener
    {
        public void onFinishSubmitTravelText(SubmitTravelTextResponse res);
    }

    public interface SubmitDayTextListener
    {
        public void onFinishSubmitDayText(SubmitDayTextResponse res);
    }

    public interface SubmitPicTextListener
    {
        public void onFinishSubmitPicText(SubmitPicTextResponse res);
    }

    public interface FinishGoingListener
    {
        public void onFinishGoing(BaseResponse res);
    }

    public interface PublishTravelListener
    {
        public void onFinishPublishTravel(BaseResponse res);
    }

    public interface PreviewTravelListener
    {
        public void onFinishPreviewTravel(PreviewTravelResponse res);
    }

    public interface SubmitTravelPicListener
    {
        public void onFinishSubmitTravelPic(SubmitTravelPicResponse res);
    }

    /**
     * Fires without data once the last slice of a plan picture has reported.
     */
    public interface UploadPlanPicListener
    {
        public void onFinishUploadPlanPic();
    }
}
