/*
 * Lets the user replace their avatar by taking a photo or picking one from the gallery, cropping
 * it, and uploading the result. Tapping the preview opens a full-screen popup chooser. Both the
 * camera and the gallery paths return through onActivityResult and go on to ClipImageActivity
 * under REQUEST_CLIP. The cropped bitmap is stored in head and shown in the preview. Submitting
 * checks that an image exists, copies the "token" extra into HttpUtil.token, and runs
 * EncodeAndSubmitTask, which encodes the bitmap and sends it with
 * RequestHelper.uploadedHeaderIcon. A successful upload returns RESULT_OK to the caller.
 */
package com.acme.timebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.timebox.adapter.HeaderAdapter;
import com.acme.timebox.login.ClipImageActivity;
import com.acme.timebox.login.modle.HeaderIcon;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ChangeHeadimgActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button submitBtn;
	private ImageView headerIcon;
	/**
	 * A preset icon; when it is non-null, the upload sends its syscode instead of the image data.
	 */
	private HeaderIcon curHeaderIcon;
	private HeaderAdapter adapter;
	/**
	 * Cropped bitmap taken from ClipImageActivity; it stays null until a crop succeeds.
	 */
	Bitmap head;
	String encodeString;
	PopupWindow menu;

	/**
	 * The request codes tell onActivityResult which launched activity is returning: camera, crop
	 * or gallery.
	 */
	private final int REQUEST_TAKE_PHOTO = 0;
	private final int REQUEST_CLIP = 1;
	private final int REQUEST_ALBUM = 2; // 相册选择
	/**
	 * Camera output file at a fixed path under external storage; it is deleted before each capture
	 * and in onDestroy.
	 */
	private File tempFile;
	private String PHOTO_FILE_PATH = Environment.getExternalStorageDirectory().getPath();// 照片路径
	private final String PHOTO_FILE_NAME = "temp_icon.jpg";// 照片文件名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_headimg);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerIcon = (ImageView) findViewById(R.id.user_icon_preview);
		headerIcon.setOnClickListener(this);
		submitBtn = (Button) findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(this);
		TextView mTitle = ((TextView) findViewById(R.id.title));
		mTitle.setText("设置头像");
		adapter = new HeaderAdapter();
		initMenuView();
	}

	@Override
	public void onClick(View v) {
		if (v == submitBtn) {
			if (validCheck()) {
				HttpUtil.token = getIntent().getStringExtra("token");
				new EncodeAndSubmitTask().execute(head);
			}
		} else if (v == headerIcon) {
			showChooser();
		} else if (R.id.cancel == v.getId()) {
			hideChooser();
		} else if (R.id.camera == v.getId()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Any earlier capture at the same fixed path is removed, so the file read back later
			// holds only this shot.
			tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			// 从文件中创建uri
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// 启动相机拍一张照片
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			hideChooser();
		} else if (R.id.album == v.getId()) {
			Intent picture = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// 从相册选择一张图片
			startActivityForResult(picture, REQUEST_ALBUM);
			hideChooser();
		}
	}

	/**
	 * Fails, with a toast, only when neither a preset icon nor a cropped bitmap has been chosen.
	 */
	private boolean validCheck() {
		boolean res = true;
		if (curHeaderIcon == null && head == null) {
			res = false;
			Toast.makeText(getApplicationContext(), "头像不能为空",
					Toast.LENGTH_LONG).show();
		}
		return res;
	}

	/**
	 * 处理拍照、相册选择和裁剪的返回结果。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TAKE_PHOTO
				&& resultCode == Activity.RESULT_OK) {
			// The camera path depends on external storage being mounted; if it is not, the method
			// logs and returns early, which also skips the super call below.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Uri uri;
				// 拍照未返回数据时使用临时文件
				if (null != data && null != data.getData()) {
					uri = data.getData();
				} else {
					// tempFile can be null when this instance did not launch the capture itself,
					// so the same fixed path is rebuilt.
					if (tempFile == null) {
						tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
					}
					uri = Uri.fromFile(tempFile);
				}
				// 启动图片裁剪界面
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ClipImageActivity.class);
				intent.setData(uri);
				startActivityForResult(intent, REQUEST_CLIP);
			} else {
				Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				return;
			}
		} else if (REQUEST_CLIP == requestCode && RESULT_OK == resultCode) {
			// The crop result is read from ClipImageActivity's static holder; curHeaderIcon is
			// cleared so that the upload sends this bitmap rather than a syscode.
			head = ClipImageActivity.getClipBitmap();
			encodeString = "";
			headerIcon.setImageBitmap(head);
			curHeaderIcon = null;
		} else if (REQUEST_ALBUM == requestCode && RESULT_OK == resultCode
				&& null != data) {
			// The picked content URI is resolved to a file path through the DATA column. If the
			// cursor is null or empty, or the column is missing, picturePath stays null and
			// nothing further happens.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0) {
						picturePath = cursor.getString(columnIndex);
					}
				}
				cursor.close();
			}

			if (picturePath != null) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ClipImageActivity.class);
				intent.setData(Uri.fromFile(new File(picturePath)));
				startActivityForResult(intent, REQUEST_CLIP);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a wait dialog on the UI thread, then encodes and issues the request in the background.
	 * It returns null, so the dialog is closed only inside the HTTP callbacks.
	 */
	class EncodeAndSubmitTask extends AsyncTask<Bitmap, Void, String> {
		private ProgressDialog dialog;
		private String pingyin;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = UIHelper.waitDialogShow(ChangeHeadimgActivity.this, "", "正在上传", null);
		}

		@Override
		protected String doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			// A null bitmap is sent as an empty string rather than being encoded.
			String bitmapString = bitmap != null ? bitmapToString(bitmap, 100): "";
			// When curHeaderIcon is set, the syscode is sent with an empty image string; otherwise
			// the syscode is empty and the Base64 PNG is sent. The nickname is read from UserInfo.
			RequestHelper.uploadedHeaderIcon(UserInfo.getNickName(getApplicationContext()), curHeaderIcon == null ? "" : curHeaderIcon.getSyscode(), curHeaderIcon != null ? "" : bitmapString, "", new SimpleHttpCallback() {
				@Override
				public void onSuccess(String result) {
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
						
					// The caller gets RESULT_OK only on success; error and failure just close the
					// dialog and leave the screen open.
					ChangeHeadimgActivity.this.setResult(RESULT_OK);
					ChangeHeadimgActivity.this.finish();
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
				}
				
				@Override
				public void onError(HttpResponse errorResponse) {
					super.onError(errorResponse);
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
						
				}
				@Override
				public void onFailer(String failerMsg) {
					// An empty failure message is replaced with a default text before it is handed
					// to the base callback.
					super.onFailer(TextUtils.isEmpty(failerMsg) ? "上传失败！" : failerMsg);
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
				}
			});
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only shows the adapter item's image in the preview; it sets neither head nor
		// curHeaderIcon.
		String url = adapter.getItem(position).getUrl();
		ImageLoader.getInstance().displayImage(url, headerIcon);
	}

	private void showChooser() {
		menu.showAsDropDown(findViewById(R.id.temp));
	}

	private void hideChooser() {
		menu.dismiss();
	}

	private void initMenuView() {
		View menuView = getLayoutInflater().inflate(R.layout.view_pic_choser,
				null);
		// Bottom padding equal to the status bar height keeps the popup's buttons clear of it.
		menuView.setPadding(0, 0, 0, getStatusBarHeight());
		// Tapping the dimmed area outside the buttons dismisses the popup.
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
			}
		});
		menuView.findViewById(R.id.camera).setOnClickListener(this);
		menuView.findViewById(R.id.album).setOnClickListener(this);
		menuView.findViewById(R.id.cancel).setOnClickListener(this);
		menu = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		// A background drawable lets outside touches dismiss the popup; this one is translucent
		// black.
		menu.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
		menu.setOutsideTouchable(true);
		menu.setFocusable(true);
		menu.setContentView(menuView);
	}

	@Override
	protected void onDestroy() {
		// Releases the cropped bitmap that ClipImageActivity holds statically, then removes the
		// camera file if one exists.
		ClipImageActivity.destoryClipBitMap();
		super.onDestroy();
		if (tempFile != null && tempFile.isFile()) {
			tempFile.delete();
		}
	}

	/**
	 * Looks up the platform dimen by name; if it is not found, the identifier is 0 and the method
	 * returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Caps the bitmap's density at 100, which changes the passed bitmap itself. Because PNG is
	 * lossless, the quality value is ignored. Base64.DEFAULT output contains line breaks.
	 */
	String bitmapToString(Bitmap bitmap, int bitmapQuality) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		if (bitmap.getDensity() > 100) {
			bitmap.setDensity(100);
		}
		bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, bStream);
		byte[] bytes = bStream.toByteArray();
		try {
			bStream.flush();
			bStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
}
