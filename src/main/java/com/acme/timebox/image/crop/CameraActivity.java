/*
 * Full-screen capture screen: a tap on the take-photo button asks CameraSurfaceView to shoot, and
 * the view reports back through onFinishTakePhoto with an intent holding the saved path under
 * "file". The activity then has the media scanner index that path; when the scan completes, the
 * content uri is put on the same intent, returned as RESULT_OK, and the activity finishes. One
 * scanner connection at a time is shared by the client callbacks and the lifecycle methods.
 */
package com.acme.timebox.image.crop;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.acme.timebox.R;

public class CameraActivity extends ActionBarActivity implements View.OnClickListener, CameraSurfaceView.CameraSurfaceViewListener
{

    private CameraSurfaceView mCameraSurfaceView;
    private Intent mIntent;
    private String mPath;
    private MediaScannerConnection mMediaScannerConnection;
    /**
     * The client runs connect, then scanFile of mPath, then onScanCompleted, so mIntent and mPath
     * must be set before connect is called.
     */
    private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient()
    {
        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            mIntent.setData(uri);
            mMediaScannerConnection.disconnect();
            setResult(RESULT_OK, mIntent);
            finish();
        }

        @Override
        public void onMediaScannerConnected()
        {
            mMediaScannerConnection.scanFile(mPath, "image/*");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_camera);
        mCameraSurfaceView = (CameraSurfaceView) findViewById(R.id.camera_surface_view);
        mCameraSurfaceView.setListener(this);
        findViewById(R.id.action_take_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.action_take_photo:
                onTakePhotoClick();
                break;
        }
    }

    private void onTakePhotoClick()
    {
        mCameraSurfaceView.takePhoto();
    }

    @Override
    public void onFinishTakePhoto(Intent intent)
    {
        mIntent = intent;
        mPath = intent.getStringExtra("file");
        // A second photo replaces any earlier connection, and the earlier one is disconnected
        // first.
        if (mMediaScannerConnection != null)
        {
            mMediaScannerConnection.disconnect();
        }
        mMediaScannerConnection = new MediaScannerConnection(this, mMediaScannerConnectionClient);
        mMediaScannerConnection.connect();
    }

    @Override
    protected void onDestroy()
    {
        // Closes a scan still running when the activity is destroyed before onScanCompleted.
        if (mMediaScannerConnection != null)
        {
            mMediaScannerConnection.disconnect();
        }
        super.onDestroy();
    }
}
