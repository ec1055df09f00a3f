/*
 * Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): a plain empty view of the
 * banner's size. loadAd reaches no network and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
	}

	public void loadAd(AdRequest request) {
	}
}
