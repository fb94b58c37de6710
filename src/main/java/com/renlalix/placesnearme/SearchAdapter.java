package com.renlalix.placesnearme;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalix.dataservices.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeMap;

public class SearchAdapter extends BaseAdapter {
	
	/**
	 * These indexes follow the order in which DistanceFinderThread joins the fields.
	 */
	private static final int NAME_INDEX = 0;
	private static final int VICINITY_INDEX = 1;
	private static final int PHOTO_URL_INDEX = 2;
	private static final int RATING_INDEX = 3;
	private static final double KM_TO_MILES = 0.621371;
	private Activity m_activity = null;
    private ArrayList<Double> m_keyList = null;
    private TreeMap<Double, String> m_dataMap = null; 
    private LayoutInflater m_inflater = null;
    /**
     * Built from the application context rather than the activity.
     */
    public ImageLoader m_imageLoader; 

	public SearchAdapter(Activity activity, ArrayList<Double> keyList,
			TreeMap<Double, String> dataMap) {
		m_activity = activity;
		m_keyList = keyList;
		m_dataMap = dataMap;
		m_inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_imageLoader = new ImageLoader(m_activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		// The row count comes from the key list, which holds every key of the map in ascending
		// order.
		return m_keyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not objects here; the position itself is returned.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is, so every field and the star layout below must be reset
		// for the new position.
		if (v == null) {
			// Releases before Honeycomb use the legacy row layout.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				v = m_inflater.inflate(R.layout.search_data_legacy, null);
			} else {
				v = m_inflater.inflate(R.layout.search_data, null);
			}
		}
		
		// The key is both the map lookup and the distance shown, offset included.
		double key = m_keyList.get(position);
		String data = m_dataMap.get(key);
		String [] dataList = data.split("\u221a");
		String name = dataList[NAME_INDEX];
		String vicinity = dataList[VICINITY_INDEX];
		String photo_url = dataList[PHOTO_URL_INDEX];
		String rating = dataList[RATING_INDEX];
		
		//get photo as an image view
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
		m_imageLoader.DisplayImage(photo_url, imageView);
		
		//set name
		TextView nameView = (TextView) v.findViewById(R.id.nameView);
        nameView.setText(name);
        
        //set distance and address
        DecimalFormat df = new DecimalFormat("#.#");
        String distance = df.format(key);
        String distanceMiles = df.format(key * KM_TO_MILES);
        TextView addressView = (TextView) v.findViewById(R.id.addressView);
        addressView.setText(vicinity);
        TextView distanceView = (TextView) v.findViewById(R.id.distanceView);
        distanceView.setText("Distance: " + distance + " km (" + distanceMiles + " miles)");
        
        //set rating
        rating = rating.trim();
        LinearLayout imagesLayout = (LinearLayout) v.findViewById(R.id.imagesLayout);
        // Stars from the row's previous use are cleared before new ones are added.
        imagesLayout.removeAllViews();
        if (!(rating == null || rating.length() <= 0)) {
        	double double_rating = Double.parseDouble(rating);
        	// Rounding picks the last filled star: 3.4 rounds to 3 and diff 0.4 moves start to 4
        	// with a half star, giving three full, one half and one empty; 3.6 rounds to 4 and
        	// diff -0.4 keeps start 4, giving four full and one empty.
        	int rounded_rating = (int)Math.round(double_rating);
        	int start = rounded_rating;
        	
        	double diff;
        	boolean needsPartialRating = false;
        	//a rating rounded down gets an extra half star
        	if ((diff = (double_rating - rounded_rating) ) > 0.0) {
        		start = rounded_rating + 1;
        		needsPartialRating = true;
        	} else if (diff < 0.0) {
        		start = rounded_rating;
        	}
        	
        	// Positions above start are empty, the position equal to start is half or full, and
        	// those below are full, always five images in all.
        	for (int i = 1; i <= 5; i++) {
        		if (i > start) {
        			//add empty images
        			ImageView iv = new ImageView(m_activity);
        	        iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(15, 15));
        	        iv.setImageResource(R.drawable.star_rating_empty);
        	        imagesLayout.addView(iv);
        		} else if (i == start){
        			if (needsPartialRating) {
        				//add half star image
	        			ImageView iv = new ImageView(m_activity);
	        			iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(15, 15));
	        			iv.setImageResource(R.drawable.star_rating_half);
	        	        imagesLayout.addView(iv);
        			} else {
        				ImageView iv = new ImageView(m_activity);
        		        iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(15, 15));
        		        iv.setImageResource(R.drawable.star_rating_full);
        		        imagesLayout.addView(iv);
        			}
        		} else {
        			ImageView iv = new ImageView(m_activity);
        	        iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(15, 15));
        	        iv.setImageResource(R.drawable.star_rating_full);
        	        imagesLayout.addView(iv);
        		}
        	}
        }
		
		return v;
	}

}
