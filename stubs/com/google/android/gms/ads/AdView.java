/*
 * Stand-in for the banner view of Google's ads service, which is not rebuilt here: a plain empty
 * View with only the members the app calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * Does nothing here, unlike the library's AdView, which pauses the ad's extra processing.
	 */
	public void pause() {
	}

	public void resume() {
	}
}
