/*
 * Shows the given interstitial as soon as it finishes loading, because the show-on-load flag is
 * set true at construction and never changed.
 */
package com.AdMob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitialListener extends AdListener
{
	private InterstitialAd			m_Interstitial;
	private boolean					m_ShowInterstitialOnLoad;
	
	public AdMobInterstitialListener(InterstitialAd newInterstitial)
	{
		m_ShowInterstitialOnLoad = true;
		m_Interstitial = newInterstitial;
	}
	
	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		
		if(m_ShowInterstitialOnLoad)
		{
			m_Interstitial.show();
		}
	}
}
