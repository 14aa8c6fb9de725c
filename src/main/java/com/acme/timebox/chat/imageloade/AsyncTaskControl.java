/*
 * Runs a caller-supplied IAirControl.airControl() on a worker thread and passes its string result
 * to IUiCallback on the UI thread, with a timeout. Both execute overloads store the two callbacks
 * before starting, because doInBackground and onPostExecute read them. onPreExecute arms a timer
 * that cancels the task and reports "fail", and onPostExecute disarms that timer before delivering
 * the real result.
 */
package com.acme.timebox.chat.imageloade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executors;

public class AsyncTaskControl extends android.os.AsyncTask<Void, Integer, String>
{
	public interface IUiCallback
	{
		public void uiCallback(String result);
	}
	
	public interface IAirControl
	{
		public String airControl();
	}
	private IAirControl _airControl;
	private IUiCallback _uiCallback;

	/**
	 * Only assigned here.
	 */
	public boolean isdissmissdialog = true;

	@SuppressLint("NewApi")
	public void execute(IAirControl icontrol, IUiCallback icallback)
	{
		_airControl = icontrol;
		_uiCallback = icallback;
		// Each call builds a new cached thread pool for this task. Like any AsyncTask, an instance
		// can be executed only once; a second execute throws IllegalStateException.
		this.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
		
	}
	
	@SuppressLint("NewApi")
	public void execute(IAirControl icontrol, IUiCallback icallback,int loadingTime)
	{
		_airControl = icontrol;
		_uiCallback = icallback;
		// Replaces the 20-second default from the constructor with loadingTime seconds. For
		// example, 5 gives a 5000 ms timer.
		mLoadingEndTime = loadingTime;
		this.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
		
	}

	public Context context;
	public String dialogMsg;

	public AsyncTaskControl(Context con, String dialogMsg)
	{
		this.context = con;
		// The constructor body runs after the field initializer, so 20 seconds, not 0, is the
		// default timeout.
		mLoadingEndTime = 20;
		this.dialogMsg = dialogMsg;
	}


	/**
	 * Created without a Looper, this Handler binds to the constructing thread's looper. The object
	 * must therefore be built on a looper thread, normally the UI thread, for the timeout to fire
	 * there.
	 */
	private Handler handler = new Handler();
	
	// timeout in seconds before "fail" is reported
	private int mLoadingEndTime = 0;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// cancel(true) also interrupts the worker thread running airControl().
			AsyncTaskControl.this.cancel(true);
			if(_uiCallback != null){
				_uiCallback.uiCallback("fail");
			}
		}
	}; 
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// 20 seconds becomes 20000 ms. When the timer fires, the task is cancelled and "fail" is
		// delivered, so onPostExecute does not deliver a result afterwards.
		handler.postDelayed(mRunnable, mLoadingEndTime*1000);
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String ret = null;
		// With no IAirControl, the result delivered is null.
		if(_airControl!=null)
		{
			ret = _airControl.airControl();
		}
		
		return ret;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{

	}

	@Override
	protected void onPostExecute(String result)
	{
		
		// Disarming the timer first keeps a late "fail" from following a result that has already
		// been delivered.
		handler.removeCallbacks(mRunnable);
		if(_uiCallback!=null){
			_uiCallback.uiCallback(result);
		}
	}
}
