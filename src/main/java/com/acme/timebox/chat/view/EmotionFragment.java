package com.acme.timebox.chat.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.acme.timebox.R;
import com.acme.timebox.chat.util.FaceEmotionMap;
import com.acme.timebox.chat.util.TextSpannableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Emotion panel: a grid of the FaceEmotionMap pictures and a delete key. A tap hands the emotion,
 * as its code with the picture on it, to the listener.
 */
public class EmotionFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public interface onAddEmotionListener {
		public void onAddEmotion(SpannableString emotion);

		public void onDeleteAction();
	}

	private onAddEmotionListener mListener;
	private final List<String> mKeys = new ArrayList<String>(FaceEmotionMap.getFaceMap().keySet());

	public void setOnAddEmotionListener(onAddEmotionListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A panel that the fragment manager restored has had no setter call: it serves the
		// fragment it sits in.
		if (mListener == null && getParentFragment() instanceof onAddEmotionListener) {
			mListener = (onAddEmotionListener) getParentFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_emotion, container, false);
		GridView grid = (GridView) view.findViewById(R.id.gv_chat_emotion);
		grid.setAdapter(new EmotionAdapter());
		grid.setOnItemClickListener(this);
		view.findViewById(R.id.iv_chat_emotion_delete).setOnClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			mListener.onAddEmotion(TextSpannableUtils.replace(mKeys.get(position), getActivity()));
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onDeleteAction();
		}
	}

	private class EmotionAdapter extends BaseAdapter {
		private final int mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
				getResources().getDisplayMetrics());

		@Override
		public int getCount() {
			return mKeys.size();
		}

		@Override
		public Object getItem(int position) {
			return mKeys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(parent.getContext());
				iv.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			iv.setImageResource(FaceEmotionMap.getFaceMap().get(mKeys.get(position)));
			return iv;
		}
	}
}
