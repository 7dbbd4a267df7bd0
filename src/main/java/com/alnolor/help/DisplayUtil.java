package com.alnolor.help;

import android.content.Context;

public class DisplayUtil {
	/**
	 * Pixels to sp for this screen's font scale, rounded.
	 */
	public static int px2sp(Context context, float pxValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}
}
