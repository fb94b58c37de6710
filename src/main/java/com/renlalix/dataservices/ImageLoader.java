/*
 * Puts the stub drawable in the ImageView at once, then downloads and decodes the URL's image on a
 * new thread. It posts the bitmap to the main looper through a Handler built from the context. The
 * view's tag records the last URL asked for, which lets the posted step drop a bitmap that arrived
 * for an earlier URL.
 */
package com.renlalix.dataservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.renlalix.placesnearme.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image from the web: the stub at once, then the image, downloaded off the main thread.
 * A recycled view shows only the image of the last URL it was given.
 */
public class ImageLoader {
	private Handler m_handler = null;

	public ImageLoader(Context context) {
		m_handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		imageView.setImageResource(R.drawable.stub);
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							// Bytes that fail to decode give a null bitmap, and the view keeps the
							// stub.
							if (bitmap != null && url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					// A failed download is only printed, and the stub stays.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
