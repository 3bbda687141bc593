// Stand-in for the Google Mobile Ads SDK's InterstitialAd and the ad service: show() logs that the
// interstitial is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	/**
	 * The context is ignored, and unlike the SDK class there is no loadAd or isLoaded.
	 */
	public InterstitialAd(Context context)
	{
	}

	public void show()
	{
		Log.i("AdMob", "Interstitial shown");
	}
}
