/*
 * Stand-in for the ad library's AdView: ad services are not rebuilt here. It is a plain, empty
 * view of the size it is given (within what its parent allows), so the ad slot stays one banner
 * high and blank; it loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final AdSize _adSize;

	/**
	 * The ad unit id is ignored in this stub, while the library's AdView uses it to name the ad
	 * unit whose ads it requests.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		_adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		// No ad is loaded: ad services are not rebuilt here.
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(_adSize.getWidth() * density), widthMeasureSpec),
				resolveSize(Math.round(_adSize.getHeight() * density), heightMeasureSpec));
	}
}
