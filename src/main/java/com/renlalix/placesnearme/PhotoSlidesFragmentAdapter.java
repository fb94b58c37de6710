/*
 * Supplies one PhotoSlideFragment per string in the photo list to a pager, so the page count is
 * the list size; every page uses the same stub icon for the indicator.
 */
package com.renlalix.placesnearme;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class PhotoSlidesFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{
	ArrayList<String> m_photoList = new ArrayList<String>();
	Activity m_main = null;
	
	public PhotoSlidesFragmentAdapter(Activity activity, FragmentManager fm, ArrayList<String> photoList) {
		super(fm);
		m_main = activity;
		m_photoList = photoList;
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.stub;
	}

	@Override
	public Fragment getItem(int item) {
		// A new fragment is built here only when the pager has none for that position yet.
		return new PhotoSlideFragment(m_main, m_photoList.get(item));
	}

	@Override
	public int getCount() {
		return m_photoList.size();
	}
}
