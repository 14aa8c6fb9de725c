package com.acme.timebox.chat.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records voice messages (AMR, as MucService sends and stores them) into the app's cache folder
 * and plays one voice file at a time.
 */
public class SoundUtil {
	private static final String TAG = "SoundUtil";

	public interface OnPlayStopedListener {
		public void onPlayStop(String playContent);
	}

	private static SoundUtil sInstance;

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private String mPlayingPath;
	private OnPlayStopedListener mOnPlayStopedListener;

	public static synchronized SoundUtil getInstance() {
		if (sInstance == null) {
			sInstance = new SoundUtil();
		}
		return sInstance;
	}

	public String getRecordFileName() {
		return System.currentTimeMillis() + ".amr";
	}

	public String getFilePath(Context context, String fileName) {
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		return new File(dir, fileName).getPath();
	}

	public void startRecord(Context context, String fileName) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(getFilePath(context, fileName));
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e(TAG, "startRecord: " + e);
		}
	}

	/**
	 * stop() throws a RuntimeException when nothing usable was recorded; the recorder is released
	 * all the same.
	 */
	public void stopRecord() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * Volume of the recording since the last call, from 0 to about 12.
	 */
	public double getAmplitude() {
		return mRecorder != null ? mRecorder.getMaxAmplitude() / 2700.0 : 0;
	}

	public void setOnPlayStopedListener(OnPlayStopedListener listener) {
		mOnPlayStopedListener = listener;
	}

	public boolean isPlaying(String path) {
		return mPlayer != null && path != null && path.equals(mPlayingPath);
	}

	public void playRecorder(Context context, String path) {
		stopPlay();
		mPlayer = new MediaPlayer();
		mPlayingPath = path;
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "playRecorder: " + e);
			stopPlay();
		}
	}

	/**
	 * Ends the playback, if any, and tells the listener which file it was.
	 */
	public void stopPlay() {
		if (mPlayer != null) {
			String path = mPlayingPath;
			mPlayer.release();
			mPlayer = null;
			mPlayingPath = null;
			if (mOnPlayStopedListener != null) {
				mOnPlayStopedListener.onPlayStop(path);
			}
		}
	}
}
