/*
 * Builds a swipeable pager of photos from the "photo_list" string list in the fragment's arguments
 * and links a circle page indicator to it.
 */
package com.renlalix.placesnearme;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class PhotoFragment extends SherlockFragment{
	private ArrayList<String> m_photoList = new ArrayList<String>();
	private ViewPager m_pager = null;
	private PhotoSlidesFragmentAdapter m_adapter = null;
	private PageIndicator m_pageIndicator = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	{
		Bundle bundle = this.getArguments();
		// Without arguments the list stays empty and the pager has zero pages.
		if(bundle != null){	
			//Read the photo list passed in the fragment's arguments
			m_photoList = (ArrayList<String>)bundle.getSerializable("photo_list");
		}
		
		View v = inflater.inflate(R.layout.photos_data, container, false);
		// The adapter is given the activity's fragment manager, and each page becomes a
		// PhotoSlideFragment.
		m_adapter = new PhotoSlidesFragmentAdapter(this.getActivity(),
				this.getActivity().getSupportFragmentManager(), m_photoList);
			
		m_pager = (ViewPager) v.findViewById(R.id.pager);
		m_pager.setAdapter(m_adapter);
		// The indicator is attached after setAdapter because it reads the pager's adapter when it
		// is bound.
		m_pageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		m_pageIndicator.setViewPager(m_pager);		
		((CirclePageIndicator) m_pageIndicator).setSnap(true);		
		
		return v;		
	}
}
