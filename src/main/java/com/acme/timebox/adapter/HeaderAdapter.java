package com.acme.timebox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.acme.timebox.R;
import com.acme.timebox.login.modle.HeaderIcon;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The system head images offered for choosing, one round picture per HeaderIcon.
 */
public class HeaderAdapter extends BaseAdapter<HeaderIcon, HeaderAdapter.ViewHolder> {

	@Override
	public HeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		return new HeaderAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_icon,
				parent, false));
	}

	@Override
	public void onBindView(HeaderAdapter.ViewHolder holder, HeaderIcon data, int position) {
		// RoundImageLoaderListener only rounds the picture while the tag still names its url
		holder.icon.setTag(data.getUrl());
		ImageLoader.getInstance().displayImage(data.getUrl(), holder.icon, RoundImageLoaderListener.getInstance());
	}

	static class ViewHolder extends BaseAdapter.ViewHolder {
		ImageView icon;

		public ViewHolder(View view) {
			super(view);
			icon = (ImageView) findViewById(R.id.header_icon);
		}
	}
}
