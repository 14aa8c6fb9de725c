/*
 * Shows and edits the signed-in user's profile: nickname, gender label, password, avatar, and
 * logout. onCreate fills the views from UserInfo and then refreshes the gender from a self-info
 * request. Each row opens a child screen, and onActivityResult applies what that screen returns.
 * The avatar runs through several steps in order: the chooser popup, then camera or album, then
 * ClipImageActivity, then EncodeAndSubmitTask, which Base64-encodes the clipped bitmap and uploads
 * it. The camera step and onDestroy share the tempFile field.
 */
package com.acme.timebox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.acme.timebox.ab.util.AbStrUtil;
import com.acme.timebox.login.ClipImageActivity;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.selfinfo.SelfInfoManager;
import com.acme.timebox.selfinfo.SelfInfoManager.OnSelfinfoListener;
import com.acme.timebox.selfinfo.Selfinfo;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ChangeUserActivity extends Activity implements OnClickListener {
	ImageView back;
	TextView mName;
	TextView mGender;
	TextView mPwd;
	RelativeLayout nicheng;
	RelativeLayout xingbie;
	RelativeLayout mima;
	Button exit;
	private ImageView photo;
	private PopupWindow menu;
	/**
	 * Request codes for the avatar flow; the child screens use the literal codes 1000 (gender and
	 * password) and 10001 (nickname) instead.
	 */
	private final int REQUEST_TAKE_PHOTO = 0;
	private final int REQUEST_CLIP = 1;
	private final int REQUEST_ALBUM = 2;
	private Bitmap head;
	private File tempFile;
	/**
	 * Read when the activity instance is constructed, so it is fixed before onCreate runs.
	 */
	private String PHOTO_FILE_PATH = Environment.getExternalStorageDirectory().getPath();
	private final String PHOTO_FILE_NAME = "temp_icon.jpg";
	private Dialog loginoutDialog = null;
	private Context context = null;
	/**
	 * Filled from the server reply or from the gender screen's result, and passed to that screen
	 * as its starting value.
	 */
	private boolean mIsFemale;
	private String mNickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The "ex" extra is shown as the gender label until the self-info reply overwrites it.
		String value = this.getIntent().getStringExtra("ex");
		setContentView(R.layout.activity_user);
		mName = (TextView) findViewById(R.id.name);
		mName.setText(UserInfo.getNickName(this));
		self();
		mGender = (TextView) findViewById(R.id.sex);
		mGender.setText(value);
		photo = (ImageView) this.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		String url = UserInfo.getIconUrl(getApplicationContext());
		photo.setTag(url);
		ImageLoader.getInstance().displayImage(url, photo, RoundImageLoaderListener.getInstance());

		nicheng = (RelativeLayout) findViewById(R.id.nicheng);
		xingbie = (RelativeLayout) findViewById(R.id.xingbie);
		mima = (RelativeLayout) findViewById(R.id.mima);
		exit = (Button) findViewById(R.id.exit);
		back = (ImageView) findViewById(R.id.back);
		nicheng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ni = new Intent(ChangeUserActivity.this, ChangeNameActivity.class);
				startActivityForResult(ni, 10001);
			}
		});
		xingbie.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent xing = new Intent(ChangeUserActivity.this, ChangeSexActivity.class);
				xing.putExtra("gender", mIsFemale);
				startActivityForResult(xing, 1000);
			}
		});
		mima.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mi = new Intent(ChangeUserActivity.this, PwdChangeActivity.class);
				startActivityForResult(mi, 1000);
			}
		});
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Built lazily and reused; the dialog's cancel button clears this field, so the
				// next tap builds a fresh dialog.
				if (loginoutDialog == null) {
					loginoutDialog = createLoadingDialog();
				}
				loginoutDialog.show();
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "ShangChuanTouXiang");
				showChooser();
			}
		});

		// On success the nickname and gender are parsed from the JSON reply; any parse error is
		// swallowed, leaving the label from the "ex" extra.
		RequestHelper.getSelfInfo(new SimpleHttpCallback() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onError(HttpResponse response) {
				super.onError(response);
			}

			@Override
			public void onFailer(String failerMsg) {
				super.onFailer(failerMsg);
			}

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject object = JSONObject.parseObject(result);
					mNickName = object.getString("nickname");
					String gender = object.getString("gender");
					// A gender of "1" gives mIsFemale true; null, empty, or any other value such
					// as "0" gives false.
					mIsFemale = TextUtils.isEmpty(gender) ? false : gender.equals("1");
					mGender.setText(mIsFemale ? "美女": "帅哥");
				} catch (Exception e) {
				}
			}
		});
		initMenuView();
	}

	private void self() {
		SelfInfoManager manager = SelfInfoManager.CreateInstance();
		manager.getRequest();
		manager.setListener(new OnSelfinfoListener() {

			@Override
			public void onUpdate(int stateCode, Object... data) {
				if (stateCode == 200) {
					Selfinfo selfinfo = (Selfinfo) data[0];
				}
			}
		});
		manager.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WoDeZiLiao");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WoDeZiLiao");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				return;
			}
			Uri uri;
			// The camera was given EXTRA_OUTPUT, so it may return no data; in that case the image
			// is read from tempFile instead.
			if (data != null && data.getData() != null) {
				uri = data.getData();
			} else {
				// tempFile can be null here if the activity was recreated while the camera was
				// open; it is rebuilt from the same directory and name that onClick used.
				if (tempFile == null) {
					tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
				}
				uri = Uri.fromFile(tempFile);
			}
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ClipImageActivity.class);
			intent.setData(uri);
			startActivityForResult(intent, REQUEST_CLIP);
		} else if (REQUEST_CLIP == requestCode && RESULT_OK == resultCode) {
			head = ClipImageActivity.getClipBitmap();
			new EncodeAndSubmitTask().execute(head);
		} else if (REQUEST_ALBUM == requestCode && RESULT_OK == resultCode && null != data) {
			Uri selectedImage = data.getData();
			String picturePath = getPhotoPath(selectedImage);
			if (!AbStrUtil.isEmpty(picturePath)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ClipImageActivity.class);
				intent.setData(Uri.fromFile(new File(picturePath)));
				startActivityForResult(intent, REQUEST_CLIP);
			}
		}
		// Code 1000 is shared by the gender and password screens, so any OK result with that code
		// is read as a gender, defaulting to false when the extra is absent.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			mIsFemale = data.getBooleanExtra("gender", false);
			String s = mIsFemale?"美女":"帅哥";
			mGender.setText(s);
		}
		if (requestCode==10001&&resultCode==RESULT_OK) {
			mName.setText(UserInfo.getNickName(getApplicationContext()));
		}
	}

	/**
	 * Returns null for a null URI, a null or empty cursor, or a missing DATA column; callers check
	 * for that with AbStrUtil.isEmpty.
	 */
	public String getPhotoPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String uriStr = uri.toString();
			if (uriStr.startsWith("file:///")) {
				path = uriStr.substring("file://".length());
			} else {
				String[] projection = {MediaStore.Images.Media.DATA};
				// 从媒体库查询图片路径
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							// 最后根据索引值获取图片路径
							int columnIndex = cursor.getColumnIndex(projection[0]);
							if (columnIndex >= 0) {
								path = cursor.getString(columnIndex);
							}
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
		return path;
	}

	/**
	 * Builds the full-screen chooser popup once; its camera, album and cancel buttons route to
	 * this activity's onClick, and a tap anywhere else on the popup view closes it.
	 */
	private void initMenuView() {
		View menuView = getLayoutInflater().inflate(R.layout.view_pic_choser, null);
		// 底部留出导航栏高度
		menuView.setPadding(0, 0, 0, getStatusBarHeight());
		menuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
			}
		});
		menuView.findViewById(R.id.camera).setOnClickListener(this);
		menuView.findViewById(R.id.album).setOnClickListener(this);
		menuView.findViewById(R.id.cancel).setOnClickListener(this);
		menu = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		menu.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
		menu.setOutsideTouchable(true);
		// Focusable lets the popup take key events, such as back, while it is shown.
		menu.setFocusable(true);
		menu.setContentView(menuView);
	}

	@Override
	public void onClick(View v) {
		if (R.id.cancel == v.getId()) {
			hideChooser();
		} else if (R.id.camera == v.getId()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
			// An earlier capture is removed so the file handed to the camera starts out empty.
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			hideChooser();
		} else if (R.id.album == v.getId()) {
			Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(picture, REQUEST_ALBUM);
			hideChooser();
		}
	}

	private void showChooser() {
		// The popup is anchored below the title bar container.
		menu.showAsDropDown(findViewById(R.id.titleBar_container));
	}

	private void hideChooser() {
		menu.dismiss();
	}

	// 返回的是导航栏高度
	public int getStatusBarHeight() {
		// Stays 0 when the platform has no such dimension.
		int result = 0;
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Releases the bitmap that ClipImageActivity holds statically, then removes the camera
		// temp file if one was written.
		ClipImageActivity.destoryClipBitMap();
		super.onDestroy();
		if (tempFile != null && tempFile.isFile()) {
			tempFile.delete();
		}
	}

	/**
	 * Encodes the clipped avatar off the UI thread and starts the upload; the progress dialog is
	 * closed only in the upload callbacks, since the task returns null and has no onPostExecute.
	 */
	class EncodeAndSubmitTask extends AsyncTask<Bitmap, Void, String> {

		private ProgressDialog dialog;
		private String pingyin;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = UIHelper.waitDialogShow(ChangeUserActivity.this, "", "正在上传", null);
		}

		@Override
		protected String doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			// A null bitmap still triggers the upload, with empty content.
			String content = "";
			if (bitmap != null) {
				content = bitmapToString(bitmap, 100);
			}
			// Sends the stored nickname and the Base64 image; the other two arguments are empty
			// strings.
			RequestHelper.uploadedHeaderIcon(UserInfo.getNickName(getApplicationContext()), "", content, "", new SimpleHttpCallback() {

				@Override
				public void onSuccess(String result) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					// The new avatar URL under "headimg" is saved to UserInfo before it is shown,
					// so other screens that read UserInfo get the same URL.
					JSONObject object = JSONObject.parseObject(result);
					UserInfo.setIconUrl(getApplicationContext(),object.getString("headimg"));
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					ImageLoader.getInstance().displayImage(object.getString("headimg"), photo);
				}

				@Override
				public void onError(HttpResponse response) {
					super.onError(response);
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}

				@Override
				public void onFailer(String failerMsg) {
					// An empty failure message is replaced by a default upload-failed text before
					// the base handling runs.
					super.onFailer(TextUtils.isEmpty(failerMsg) ? "上传失败！" : failerMsg);
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
			});
			return null;
		}

	}

	/**
	 * PNG is lossless, so Android ignores bitmapQuality here. The density cap changes only the
	 * bitmap's density metadata, not its pixels. Base64.DEFAULT wraps its output with line breaks.
	 */
	String bitmapToString(Bitmap bitmap, int bitmapQuality) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		if (bitmap.getDensity() > 100)
			bitmap.setDensity(100);
		bitmap.compress(CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		try {
			bStream.flush();
			bStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Builds the logout confirmation. Confirm closes the dialog, returns to MainActivity with
	 * CLEAR_TOP, stops the app's two services, and blanks the stored token. Cancel closes it and
	 * drops the cached reference.
	 */
	public Dialog createLoadingDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.logout_dialog, null);// 得到加载view
		LinearLayout confirmBtn = (LinearLayout) v.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loginoutDialog != null && loginoutDialog.isShowing()) {
					loginoutDialog.dismiss();
				}
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				((TimeBoxApplication) TimeBoxApplication.getInstance()).stopService();
				((TimeBoxApplication) TimeBoxApplication.getInstance()).stopChatService();
				UserInfo.setToken(getApplicationContext(), "");
			}
		});
		LinearLayout cancelBtn = (LinearLayout) v.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loginoutDialog != null && loginoutDialog.isShowing()) {
					loginoutDialog.dismiss();
					loginoutDialog = null;
				}
			}
		});
		// This local shadows the field; the button listeners read the field, which the exit
		// button's handler assigns from this return value.
		Dialog loginoutDialog = new Dialog(this);
		loginoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginoutDialog.setCancelable(true);// 可以用“返回键”取消
		loginoutDialog.setContentView(v);// 设置布局
		return loginoutDialog;
	}
}
