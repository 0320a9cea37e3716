/*
 * Stand-in for the ad library's AdView: ad services are not rebuilt here. It is a plain, empty
 * view that fills the ad slot and loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		// No ad is loaded: ad services are not rebuilt here.
	}
}
