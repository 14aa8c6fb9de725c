/*
 * Edits a note as rich text, converting between HTML on disk and spans on screen with
 * Html.fromHtml and Html.toHtml. A picture picked from the gallery is downsized, written as JPEG
 * under img/ with a timestamp name, and inserted as an ImageSpan whose source is its relative
 * path. toHtml then emits an img tag with that path, and the image getter resolves it against the
 * note folder the next time the note opens. mAddedFiles tracks this session's files, so back
 * deletes all of them and save deletes those the HTML no longer references.
 */
package com.acme.timebox.image.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.image.crop.CropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Note editor with text and pictures. The note lives in the folder of extra "path": its HTML in
 * editor.txt, the page the note views load in main.html, and the pictures in img/ (referenced as
 * "img/<name>" in the HTML). Saving returns RESULT_OK with "content" (the HTML) and "path"; back
 * returns RESULT_CANCELED and drops the pictures added since opening.
 */
public class NotePadActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "NotePadActivity";
	private static final int REQ_PICK_IMAGE = 1;
	/** Longest side of a stored picture. */
	private static final int MAX_SIZE = 1024;

	private EditText mEditText;
	private String mPath;
	/** Pictures copied into img/ by this editor session. */
	private final List<String> mAddedFiles = new ArrayList<String>();

	/**
	 * Absolute sources are used as they are, and others are resolved against the note folder. The
	 * bounds are decoded first, then the sample size doubles until the longest side fits MAX_SIZE:
	 * 3000x2000 gives 3000, then 1500, then 750, so inSampleSize is 4. For an unreadable file the
	 * bounds stay negative, the loop stops at 1, and the getter returns null.
	 */
	private final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			File file = new File(source).isAbsolute() ? new File(source) : new File(mPath, source);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			return bitmap == null ? null : toDrawable(bitmap);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_pad);
		mEditText = (EditText) findViewById(R.id.note_pad);
		findViewById(R.id.action_back).setOnClickListener(this);
		findViewById(R.id.action_save).setOnClickListener(this);
		findViewById(R.id.action_insert_pic).setOnClickListener(this);

		mPath = getIntent().getStringExtra("path");
		// Creates the note folder and img/ when they are missing, so later picture writes have a
		// directory to go to.
		new File(mPath, "img").mkdirs();
		File editor = new File(mPath, "editor.txt");
		// A new note has no editor.txt and starts empty; a failed read is only logged and also
		// leaves the editor empty.
		if (editor.exists()) {
			try {
				mEditText.setText(Html.fromHtml(read(editor), mImageGetter, null));
			} catch (IOException e) {
				Log.e(TAG, "read " + editor + " failed", e);
			}
		}
		// The cursor is placed at the end, so new text and pictures are appended.
		mEditText.setSelection(mEditText.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			onBackPressed();
			break;
		case R.id.action_save:
			onSaveClick();
			break;
		case R.id.action_insert_pic:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQ_PICK_IMAGE);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back discards the whole session: every picture copied in since opening is deleted, even
		// one already in the text, because that text is never saved.
		for (String name : mAddedFiles) {
			new File(mPath + "/img", name).delete();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with data goes on; loadBitmap returns null for a missing or
		// unreadable Uri, and insertPicture shows a toast for that.
		if (REQ_PICK_IMAGE == requestCode && RESULT_OK == resultCode && data != null) {
			insertPicture(CropActivity.loadBitmap(this, data.getData(), MAX_SIZE));
		}
	}

	/** Copies the picture into img/ and puts it at the cursor, on a line of its own. */
	private void insertPicture(Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(this, R.string.view_note_pad_pic_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		String name = System.currentTimeMillis() + ".jpg";
		try {
			OutputStream out = new FileOutputStream(new File(mPath + "/img", name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save picture failed", e);
			Toast.makeText(this, R.string.view_note_pad_pic_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		mAddedFiles.add(name);
		// U+FFFC is the object replacement character that the ImageSpan draws over; the span's
		// source string is what toHtml writes as the img src.
		SpannableString picture = new SpannableString("\uFFFC");
		picture.setSpan(new ImageSpan(toDrawable(bitmap), "img/" + name), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable text = mEditText.getText();
		// The selection can be -1 when there is no cursor, and start can exceed end after a
		// backward selection, so both are clamped and ordered.
		int start = Math.max(0, mEditText.getSelectionStart());
		int end = Math.max(0, mEditText.getSelectionEnd());
		// The selection becomes a newline, with the picture and another newline after it; with the
		// cursor at 5, that gives newline at 5, picture at 6 and newline at 7.
		text.replace(Math.min(start, end), Math.max(start, end), "\n");
		text.insert(Math.min(start, end) + 1, picture);
		text.insert(Math.min(start, end) + 2, "\n");
	}

	/** A drawable of the picture at most as wide as the screen's text area. */
	private Drawable toDrawable(Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// The width is capped at the screen width minus the editor padding, and the height keeps
		// the ratio: 1024x768 into 700 gives 700x525.
		int maxWidth = getResources().getDisplayMetrics().widthPixels - mEditText.getPaddingLeft()
				- mEditText.getPaddingRight();
		int width = Math.min(bitmap.getWidth(), maxWidth);
		drawable.setBounds(0, 0, width, bitmap.getHeight() * width / bitmap.getWidth());
		return drawable;
	}

	private void onSaveClick() {
		// This HTML, img sources included, is what editor.txt, main.html and the result extra all
		// carry.
		String content = Html.toHtml(mEditText.getText());
		try {
			write(new File(mPath, "editor.txt"), content.getBytes("UTF-8"));
			// main.html is built like PlanManager builds it for downloaded notes
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			// main.html is the raw template followed by the note HTML; the closing body and html
			// tags are added here, not taken from the template.
			InputStream in = getResources().openRawResource(R.raw.main);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				page.write(buffer, 0, len);
			}
			in.close();
			page.write(content.getBytes("UTF-8"));
			page.write("</body></html>".getBytes("UTF-8"));
			write(new File(mPath, "main.html"), page.toByteArray());
		} catch (IOException e) {
			Log.e(TAG, "save note failed", e);
			Toast.makeText(this, R.string.view_note_pad_save_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// pictures added and deleted again in this session are not part of the note
		for (String name : mAddedFiles) {
			// This is a plain substring test on the saved HTML against the span source
			// "img/<name>".
			if (!content.contains("img/" + name)) {
				new File(mPath + "/img", name).delete();
			}
		}
		Intent intent = new Intent();
		intent.putExtra("content", content);
		intent.putExtra("path", mPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		// Decodes as UTF-8, the same encoding onSaveClick writes with.
		return out.toString("UTF-8");
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			// Closing in finally releases the file even when the write throws; the exception still
			// reaches the caller.
			out.close();
		}
	}
}
