/*
 * Checks that an AdMobInterstitialListener shows its interstitial only once told the ad loaded. It
 * reads the "AdMob" log that InterstitialAd.show writes, through Robolectric's ShadowLog.
 */
package com.AdMob;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialListenerTest
{
	@Test
	public void showsTheInterstitialOnceLoaded()
	{
		AdMobInterstitialListener listener = new AdMobInterstitialListener(new InterstitialAd(Robolectric.setupActivity(Activity.class)));
		// Constructing the listener alone shows nothing.
		assertEquals(0, ShadowLog.getLogsForTag("AdMob").size());
		listener.onAdLoaded();
		assertEquals("Interstitial shown", ShadowLog.getLogsForTag("AdMob").get(0).msg);
	}
}
