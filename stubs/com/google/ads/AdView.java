/*
 * Stand-in for the ad service's banner view. The ad service is not rebuilt here: this view loads
 * nothing and shows nothing, so the app's own code runs without it.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
