package com.acme.timebox.ab.floatview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * A Service that keeps floating windows over other apps, one per id. show starts the subclass given
 * by its class (if needed) and shows window id, creating it the first time; hide only hides it and
 * close removes it. The service stops itself when it holds no window. A window can be dragged; a
 * tap calls onWindowClick. Needs the "draw over other apps" permission (SYSTEM_ALERT_WINDOW);
 * without it nothing is shown.
 */
public abstract class StandOutWindow extends Service {

	private static final String EXTRA_ID = "id";

	/** The running service of each subclass; hide and close reach it directly. */
	private static final HashMap<Class<?>, StandOutWindow> sInstances = new HashMap<Class<?>, StandOutWindow>();
	/** The listener of each window id; it cannot travel in the Intent. */
	private static final SparseArray<OnFloatWinListener> sListeners = new SparseArray<OnFloatWinListener>();

	private WindowManager mWindowManager;
	private final SparseArray<View> mWindows = new SparseArray<View>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id, OnFloatWinListener listener) {
		sListeners.put(id, listener);
		StandOutWindow service = sInstances.get(cls);
		if (service != null) {
			service.showWindow(id);
		} else {
			context.startService(new Intent(context, cls).putExtra(EXTRA_ID, id));
		}
	}

	public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
		StandOutWindow service = sInstances.get(cls);
		if (service != null) {
			service.hideWindow(id);
		}
	}

	public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
		sListeners.remove(id);
		StandOutWindow service = sInstances.get(cls);
		if (service != null) {
			service.closeWindow(id);
		}
	}

	/** The content of window id. */
	protected abstract View createWindowView(int id);

	/** A tap on window id; by default it is passed to the listener given to show. */
	protected void onWindowClick(int id) {
		OnFloatWinListener listener = sListeners.get(id);
		if (listener != null) {
			listener.onFloatWinClick();
		}
	}

	protected OnFloatWinListener getListener(int id) {
		return sListeners.get(id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		sInstances.put(getClass(), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// also after a stopSelf that has not destroyed the service yet
		sInstances.put(getClass(), this);
		if (intent != null) {
			showWindow(intent.getIntExtra(EXTRA_ID, 0));
		}
		if (mWindows.size() == 0) {
			sInstances.remove(getClass());
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (sInstances.get(getClass()) == this) {
			sInstances.remove(getClass());
		}
		for (int i = 0; i < mWindows.size(); i++) {
			mWindowManager.removeView(mWindows.valueAt(i));
		}
		mWindows.clear();
		super.onDestroy();
	}

	private void showWindow(int id) {
		View window = mWindows.get(id);
		if (window != null) {
			window.setVisibility(View.VISIBLE);
		} else if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
			window = createWindowView(id);
			mWindowManager.addView(window, newLayoutParams());
			setDragAndClick(window, id);
			mWindows.put(id, window);
		}
	}

	private void hideWindow(int id) {
		View window = mWindows.get(id);
		if (window != null) {
			window.setVisibility(View.GONE);
		}
	}

	private void closeWindow(int id) {
		View window = mWindows.get(id);
		if (window != null) {
			mWindowManager.removeView(window);
			mWindows.remove(id);
		}
		if (mWindows.size() == 0) {
			sInstances.remove(getClass());
			stopSelf();
		}
	}

	@SuppressWarnings("deprecation")
	private WindowManager.LayoutParams newLayoutParams() {
		int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		int margin = (int) (24 * getResources().getDisplayMetrics().density);
		params.x = margin;
		params.y = margin * 4;
		return params;
	}

	/** Moves the window with the finger; a touch that stays within the touch slop is a tap. */
	private void setDragAndClick(final View window, final int id) {
		final int slop = ViewConfiguration.get(this).getScaledTouchSlop();
		window.setOnTouchListener(new View.OnTouchListener() {
			private float mDownX, mDownY;
			private int mStartX, mStartY;
			private boolean mMoved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mStartX = params.x;
					mStartY = params.y;
					mMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - mDownX;
					float dy = event.getRawY() - mDownY;
					if (mMoved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
						mMoved = true;
						// gravity is right|bottom, so x and y grow towards the left and the top
						params.x = mStartX - (int) dx;
						params.y = mStartY - (int) dy;
						mWindowManager.updateViewLayout(window, params);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!mMoved) {
						onWindowClick(id);
					}
					break;
				}
				return true;
			}
		});
	}

	public interface OnFloatWinListener {
		void onFloatWinClick();
	}
}
