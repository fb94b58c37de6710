/*
 * Feeds a list view with rows that pair an icon resource and a text by position. The row count
 * comes from the text list, and getView indexes both lists with the same position.
 */
package com.renlalix.placesnearme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlacesAdapter extends BaseAdapter{
	Activity m_main = null;
	ArrayList<String> m_textList = new ArrayList<String>();
	/**
	 * Indexed by the same position as m_textList, so it needs at least as many entries as the text
	 * list.
	 */
	int[] m_imageList = null;
	LayoutInflater m_inflater = null;
	
	public PlacesAdapter(Activity main, ArrayList<String> textList, int[] imageList){
		m_main = main;
		m_textList = textList;
		m_imageList = imageList;
		
		m_inflater = (LayoutInflater) m_main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {		
		return m_textList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View vi = convertView;
        // A recycled row is reused, and a new one is inflated only when none is given.
        if(convertView == null)
            vi = m_inflater.inflate(R.layout.places_list, null);
		
		ImageView placesImageIcon = (ImageView)vi.findViewById(R.id.placesImageIcon);
		// Both the icon and the text are set on every call because a recycled row still holds the
		// content of its previous position.
		placesImageIcon.setImageResource(m_imageList[position]);
		TextView placesTextView = (TextView)vi.findViewById(R.id.placesTextView); 
		placesTextView.setText(m_textList.get(position));
		return vi;
	}
}
