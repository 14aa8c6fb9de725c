/*
 * Finishes account registration by collecting a nickname and an avatar, sending them with the
 * phone and password, and on success saving the returned account data and opening MainActivity.
 * The avatar is either a server-supplied system icon picked from the horizontal list
 * (curHeaderIcon) or a camera or album photo that goes through ClipImageActivity and comes back as
 * the bitmap head. A clipped photo clears curHeaderIcon, but picking a list icon leaves head
 * alone. On submit, validCheck runs first, then EncodeAndSubmitTask Base64-encodes head off the UI
 * thread and calls RequestHelper.userRegist.
 */
package com.acme.timebox.login;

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
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.timebox.MainActivity;
import com.acme.timebox.R;
import com.acme.timebox.adapter.HeaderAdapter;
import com.acme.timebox.login.modle.HeaderIcon;
import com.acme.timebox.login.modle.SimpleUserHistory;
import com.acme.timebox.login.provider.UserHistoryManager;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.PinyinUtil;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.HorizontalListView;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserIconActivity extends Activity implements OnClickListener ,OnItemClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Credentials come from the launching Intent; when the phone extra is missing or empty,
		// the stored user id is used in its place.
		mPassWord = getIntent().getStringExtra("password");
		mPhone = getIntent().getStringExtra("phone");
		if(TextUtils.isEmpty(mPhone)){
			mPhone = UserInfo.getUserId(getApplicationContext());
		}
		setContentView(R.layout.activity_user_icon);
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Tapping the background hides the keyboard and drops focus from the nickname field.
		findViewById(R.id.root).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(nickNameEidt.isFocused()){
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nickNameEidt.getWindowToken(),0);
					nickNameEidt.clearFocus();
				}
			}
		});
		
		iconListView = (HorizontalListView)findViewById(R.id.icon_list);
		adapter = new HeaderAdapter();
		iconListView.setAdapter(adapter);
		// Stores the tapped system icon in curHeaderIcon and shows it round in the preview; head
		// is not cleared, but at submit a non-null curHeaderIcon wins and the clipped bitmap is
		// not sent.
		iconListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				curHeaderIcon = adapter.getItem(position);
				headerIcon.setTag(curHeaderIcon.getUrl());
				ImageLoader.getInstance().displayImage(curHeaderIcon.getUrl(),headerIcon,RoundImageLoaderListener.getInstance());
			}
		});
		
		headerIcon = (ImageView)findViewById(R.id.user_icon_preview);
		headerIcon.setOnClickListener(this);
		
		submitBtn = (Button)findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(this);
		
		nickNameEidt = (EditText)findViewById(R.id.nickname_edit);
		
		((TextView)findViewById(R.id.title)).setText("设置昵称头像");
		
		// This replaces the adapter set above; the click listener and getIcons both read the
		// field, so both use this instance.
		adapter = new HeaderAdapter();
		iconListView.setAdapter(adapter);
		
		// The popup must be built before the preview can be tapped, because showChooser and
		// hideChooser dereference menu.
		initMenuView();
		getIcons();
	}

	String mPhone;
	String mPassWord;
	/**
	 * Fetches the system icons for mPhone and fills the adapter from the response's "sysimage"
	 * array; a parse failure inside the try is swallowed and the list stays as it was.
	 */
	private void getIcons() {
		RequestHelper.getHeaderIcon(mPhone, new SimpleHttpCallback(){

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				JSONObject object = JSONObject.parseObject(result);
				try{
					boolean hasData = object.containsKey("sysimage");
					if(hasData){
						List<HeaderIcon> icons = JSONObject.parseArray(object.getJSONArray("sysimage").toJSONString(), HeaderIcon.class);
						adapter.setData((ArrayList<HeaderIcon>)icons);
					}
				}catch(Exception e){}
				// Once the icon list arrives, any clipped bitmap in head is recycled and set to
				// null, so validCheck then needs a list icon or a new clip.
				if(head!=null&&!head.isRecycled()){
					head.recycle();
					head = null;
				}
			}
			
		});
	}
	
	/**
	 * Camera output file in the external storage root; it is deleted before each capture and again
	 * in onDestroy.
	 */
	private File tempFile;
	/**
	 * These request codes tell the camera, clip and album results apart in onActivityResult.
	 */
	private final int REQUEST_TAKE_PHOTO = 0;
	private final int REQUEST_CLIP = 1;
	private final int REQUEST_ALBUM = 2;
	// 裁剪后的图片
	Bitmap head;

	/**
	 * Handles submit, the preview image, and the camera, album and cancel buttons that
	 * initMenuView wires to this listener; the first two are matched by reference, the popup
	 * buttons by id.
	 */
	@Override
	public void onClick(View v) {
		if(v == submitBtn){
			// 提交
			if(validCheck()){
				// The token from the Intent is put on HttpUtil before the request and saved
				// through UserInfo.setToken after a successful registration.
				HttpUtil.token = getIntent().getStringExtra("token");
				// head may be null when a system icon is chosen; doInBackground then sends an
				// empty image string.
				new EncodeAndSubmitTask().execute(head);
			}
		}else if(v == headerIcon){
			if(nickNameEidt.isFocused()){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nickNameEidt.getWindowToken(),0);
				nickNameEidt.clearFocus();
			}
			showChooser();
		}else if(R.id.cancel == v.getId()){
			hideChooser();
		}else if(R.id.camera == v.getId()){
			// 照相获取头像
			Intent takePhotoIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Removing an earlier file keeps a stale photo from being handed to the clipper if the
			// camera writes nothing.
			tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
			if(tempFile.exists()){
				tempFile.delete();
			}
			Uri uri = Uri.fromFile(tempFile);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
			hideChooser();
		}else if(R.id.album == v.getId()){
			// 从相册选取
			Intent picture = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(picture, REQUEST_ALBUM);
			hideChooser();
		}
	}

	/**
	 * Requires a list icon or a clipped bitmap, and a non-empty nickname; the avatar check comes
	 * first, so a single toast is shown per attempt. A nickname of only spaces passes, since the
	 * raw length is tested.
	 */
	private boolean validCheck() {
		boolean result = false;
		//提交前执行本地检查 头像&昵称不能为空
		if(curHeaderIcon == null && head == null){
			//头像不能为空
			Toast.makeText(getApplicationContext(), "头像不能为空", Toast.LENGTH_LONG).show();
		}else if(nickNameEidt.getText().length() == 0){
			//昵称不能为空
			Toast.makeText(getApplicationContext(), "昵称不能为空", Toast.LENGTH_LONG).show();
		}else{
			result = true;
		}
		return result;
	}

	// PATH
	private String PHOTO_FILE_PATH = Environment.getExternalStorageDirectory()
			.getPath();

	private final String PHOTO_FILE_NAME = "temp_icon.jpg";

	/**
	 * Camera and album results both go on to ClipImageActivity under REQUEST_CLIP, and that clip
	 * result then sets head. A canceled result falls through to the super call at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK){
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Log.i("TestFile",
						"SD card is not avaiable/writeable right now.");
				// Returning here skips the super call at the end of the method.
				return;
			}
			// 有可能会返回data，也有可能不会返回
			Uri pictureUri = null;
			if(data != null && data.getData() != null){
				pictureUri = data.getData();
			}else{
				// tempFile is null when this instance did not start the capture, for example after
				// recreation, so the same fixed path is rebuilt.
				if(tempFile == null){
					tempFile = new File(PHOTO_FILE_PATH, PHOTO_FILE_NAME);
				}
				pictureUri = Uri.fromFile(tempFile);
			}
			
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ClipImageActivity.class);
			intent.setData(pictureUri);
			startActivityForResult(intent, REQUEST_CLIP);
		} else if(REQUEST_CLIP == requestCode && Activity.RESULT_OK == resultCode){
			// 头像裁剪好了
			head = ClipImageActivity.getClipBitmap();
			encodeString = "";
			headerIcon.setImageBitmap(head);
			curHeaderIcon = null;
		} else if(REQUEST_ALBUM == requestCode && Activity.RESULT_OK == resultCode && data != null){
			// 相册图片
			Uri selectedImage = data.getData();
			// The DATA column of the media store row holds the picked image's file path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							picturePath = cursor.getString(columnIndex);
						}
					}
				} finally {
					cursor.close();
				}
			}
			// With no row or no DATA column there is no path to clip; super is called here because
			// the early return skips the call at the end.
			if (picturePath == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ClipImageActivity.class);
			intent.setData(Uri.fromFile(new File(picturePath)));
			startActivityForResult(intent, REQUEST_CLIP);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private HorizontalListView iconListView;
	private HeaderAdapter adapter;
	private HeaderIcon curHeaderIcon;
	private Button submitBtn;
	private EditText nickNameEidt;
	private ImageView headerIcon;

	/**
	 * Shows the tapped item's image without the round listener and without changing curHeaderIcon.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String url = adapter.getItem(position).getUrl();
		ImageLoader.getInstance().displayImage(url, headerIcon);
	}

	/**
	 * Writes the bitmap as JPEG quality 100 into a "myImage" folder under a timestamp name, then
	 * opens it in ClipImageActivity. If that name already exists, createNewFile returns false and
	 * nothing is clipped. hh is the 12-hour field, so two saves twelve hours apart on the same day
	 * get the same name.
	 */
	private void saveAndClipBitMap(Bitmap bm) {

		File f = new File(Environment.getExternalStorageDirectory()
				+ "/myImage");
		if (!f.exists()) {
			f.mkdirs();
		}

		DateFormat formatter = new DateFormat();
		String str = formatter.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File img = new File(f.getPath(), str);
		try {
			if (!img.createNewFile()) {
				return;
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(img);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ClipImageActivity.class);
			intent.setData(Uri.fromFile(img));
			startActivityForResult(intent, REQUEST_CLIP);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	PopupWindow menu;
	/**
	 * The popup is anchored below the view with id temp.
	 */
	private void showChooser(){
		menu.showAsDropDown(findViewById(R.id.temp));
	}

	private void hideChooser() {
		menu.dismiss();
	}

	/**
	 * Builds a full-screen popup (-1 is MATCH_PARENT for width and height) over a translucent
	 * backdrop. Its bottom padding equals the status bar height. A tap on the backdrop dismisses
	 * it, and its three buttons go to this activity's onClick.
	 */
	private void initMenuView() {
		View menuView =  getLayoutInflater().inflate(R.layout.view_pic_choser, null);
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
		
		menu = new PopupWindow(menuView, -1, -1, false);
		menu.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
		menu.setOutsideTouchable(true);
		menu.setFocusable(true);
		menu.setContentView(menuView);
	}
	
	/**
	 * Releases the bitmap held by ClipImageActivity and removes the camera temp file.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClipImageActivity.destoryClipBitMap();
		if (tempFile != null && tempFile.isFile()) {
			tempFile.delete();
		}
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name; yields 0 when the resource id
	 * is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
		    result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	String encodeString;
	/**
	 * Compresses to PNG, which ignores the quality argument because it is lossless, and returns
	 * the bytes as Base64 with DEFAULT flags, so line breaks are inserted.
	 */
	String bitmapToString(Bitmap bitmap, int bitmapQuality) {

		Bitmap bitmaptemp;

		ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
		// bitmaptemp is the same object as bitmap, so the density change applies to the caller's
		// bitmap.
		bitmaptemp = bitmap;
		if (bitmaptemp.getDensity() > 100) {  
		bitmaptemp.setDensity(100);  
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
	
	/**
	 * Shows a wait dialog, then in the background builds the request and starts
	 * RequestHelper.userRegist; doInBackground returns null right away, and each callback branch
	 * closes the dialog, not onPostExecute.
	 */
	class EncodeAndSubmitTask extends AsyncTask<Bitmap, Void, String> {
		private ProgressDialog dialog;
		private String pingyin;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = UIHelper.waitDialogShow(UserIconActivity.this, "", "正在注册", null);
		}
		
		@Override
		protected String doInBackground(Bitmap... params) {
			// The nickname's full pinyin and the push client id are sent with the registration.
			pingyin = PinyinUtil.getFullPinyin(nickNameEidt.getText().toString(), false);
			String cid = PushManager.getInstance().getClientid(UserIconActivity.this);
			final String encode;
			if(params[0] != null){
				encode = bitmapToString(params[0], 100);
			}else{
				encode = "";
			}
			// Exactly one avatar field is filled: with a list icon the image string is empty and
			// its syscode is sent; without one the encoded bitmap, possibly empty, is sent with an
			// empty syscode.
			RequestHelper.userRegist(mPhone, nickNameEidt.getText().toString(), mPassWord, curHeaderIcon == null ? encode : "", curHeaderIcon == null ? "" : curHeaderIcon.getSyscode(), pingyin, cid, new SimpleHttpCallback(){
				@Override
				public void onSuccess(String result) {
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
					// The response is read for headimg, nickname, chatpwd and userid, which are
					// cached below.
					JSONObject object = JSONObject.parseObject(result);
					boolean discard = false;
					// 缓存结果
					if(!discard){
						// The phone, password and icon URL go into the login history through
						// UserHistoryManager.
						SimpleUserHistory userInfo = new SimpleUserHistory();
						userInfo.setPhone(mPhone);
						userInfo.setPassword(mPassWord);
						userInfo.setIconUrl(object.getString("headimg"));
						UserHistoryManager manager = UserHistoryManager.getInstance(getApplicationContext());
						manager.insert(userInfo);
					}
					UserInfo.setToken(getApplicationContext(), HttpUtil.token);
					UserInfo.setUserPhone(getApplicationContext(), mPhone);
					UserInfo.setIconUrl(getApplicationContext(), object.getString("headimg"));
					UserInfo.setNickName(getApplicationContext(), object.getString("nickname"));
					UserInfo.setChatPas(getApplicationContext(), object.getString("chatpwd"));
					UserInfo.setUserId(getApplicationContext(), object.getString("userid"));
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					// RESULT_OK is set before finish so the activity that launched this one sees
					// the registration succeed.
					setResult(RESULT_OK);
					finish();
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
				}
				@Override
				public void onError(HttpResponse response) {
					super.onError(response);
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
				}
				@Override
				public void onFailer(String failerMsg) {
					// An empty failure message is replaced with a default before the base callback
					// handles it.
					failerMsg = TextUtils.isEmpty(failerMsg) ? "注册失败！" : failerMsg;
					super.onFailer(failerMsg);
					if(dialog != null && dialog.isShowing()){
						dialog.cancel();
					}
				}
				
			});
			return null;
		}
		
	}
}
