/*
 * Runs Device.start, then has Robolectric create, start and resume MainActivity, and prints every
 * visible text in its view tree, one per line, with the hint in brackets where a text is empty.
 */
package com.renlalix.placesnearme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: the stand-in web services, the device near their places, and
 * the launcher activity in Robolectric; prints the texts the screen shows. Run by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Device.start();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		System.out.println("Places Near Me shows:");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone group hides all its children too, so the walk stops at it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
