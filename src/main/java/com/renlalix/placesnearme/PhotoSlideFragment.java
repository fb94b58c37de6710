/*
 * Builds one slide as a bare ImageView created in the activity given to the constructor. It hands
 * the view to a fresh ImageLoader, which shows the stub until the photo's URL has downloaded.
 */
package com.renlalix.placesnearme;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlalix.dataservices.ImageLoader;

/**
 * One photo slide: an image that ImageLoader fills from the photo's URL.
 */
public class PhotoSlideFragment extends SherlockFragment {
	private Activity m_main = null;
	private String m_url = "";

	public PhotoSlideFragment(Activity activity, String url) {
		m_main = activity;
		m_url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(m_main);
		// Each slide gets its own loader and so its own Handler.
		new ImageLoader(m_main).DisplayImage(m_url, imageView);
		return imageView;
	}
}
