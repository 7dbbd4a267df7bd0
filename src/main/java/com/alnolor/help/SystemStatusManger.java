/*
 * Lays a coloured view under the status bar and under the navigation bar the first time each is
 * enabled; later calls only show or hide that view. Both bars go through tintView, which takes the
 * bar's height from the system's own dimension, pins the view to the top or bottom of the decor
 * view and pads the content by that height. A colour set before its bar is enabled has no view and
 * is dropped.
 */
package com.alnolor.help;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the translucent status and navigation bars: a coloured view is laid under each bar in the
 * window's decor view, and the content is kept clear of both.
 */
public class SystemStatusManger {
	private final Activity activity;
	private View statusBarView;
	private View navigationBarView;

	public SystemStatusManger(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarView = tintView(statusBarView, enabled, "status_bar_height", Gravity.TOP);
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		navigationBarView = tintView(navigationBarView, enabled, "navigation_bar_height", Gravity.BOTTOM);
	}

	public void setStatusBarTintColor(int color) {
		if (statusBarView != null) {
			statusBarView.setBackgroundColor(color);
		}
	}

	public void setNavigationBarTintColor(int color) {
		if (navigationBarView != null) {
			navigationBarView.setBackgroundColor(color);
		}
	}

	/**
	 * Example: with a status bar height of 72 px the first enable adds a 72 px view at the top and
	 * sets the content's top padding to 72, keeping its bottom padding; left and right padding
	 * become 0. An unknown dimension gives id 0 and height 0.
	 */
	private View tintView(View view, boolean enabled, String heightName, int gravity) {
		if (view == null && enabled) {
			int id = activity.getResources().getIdentifier(heightName, "dimen", "android");
			int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity);
			view = new View(activity);
			((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
			View content = activity.findViewById(android.R.id.content);
			if (gravity == Gravity.TOP) {
				content.setPadding(0, height, 0, content.getPaddingBottom());
			} else {
				content.setPadding(0, content.getPaddingTop(), 0, height);
			}
		}
		if (view != null) {
			view.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
