// Stand-in for the Google Mobile Ads SDK's AdListener, which the SDK calls as an ad loads.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the SDK's AdListener also has callbacks such as onAdClosed and
 * onAdFailedToLoad.
 */
public abstract class AdListener
{
	public void onAdLoaded()
	{
	}
}
