/*
 * Plays a Unity host inside Robolectric. It sets UnityPlayer.currentActivity, calls the Flurry
 * functions from session start to end, and fires an AdMob interstitial load. It then binds
 * InAppBillingStandIn and walks the store from setup through product queries, ownership and
 * restore to a purchase. The store's queries run on background threads and report through the main
 * looper, so Settle follows each group of store calls. ShadowLog writes to System.out, so each
 * call's effect shows as a log line.
 */
import static com.FenriRia.GooglePlay.FenriRia_GooglePlay.*;
import static com.Flurry.FlurryPlugin.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.AdMob.AdMobInterstitialListener;
import com.FenriRia.GooglePlay.FenriRia_GooglePlay_ProxyActivity;
import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

// The example: does the host's part, as a Unity game would, and prints the stand-ins' logs.
// Start it with: mvn -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		
		flurryOnStartSession("FLURRY_API_KEY");
		// Keys and values alternate, so this logs level=3 and score=12.
		flurryLogEvent("Won", new String[] {"level", "3", "score", "12"});
		flurryStartTimedEvent("Boss", null);
		flurryEndTimedEvent("Boss", new HashMap<String, String>());
		flurryLogError("E1", "Disk full");
		OnPageView();
		flurryOnEndSession();
		
		// Calls the load callback as the ad SDK would; the listener answers by showing the
		// interstitial.
		new AdMobInterstitialListener(new InterstitialAd(activity)).onAdLoaded();
		
		// Every bindService call is answered with this service, whose catalog holds gems and
		// noads; it must be installed before InitializeBudgeStore so that setup connects to it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(
			"{'productId':'gems','title':'Gems','description':'100 gems','price':'$1','price_currency_code':'USD'}",
			"{'productId':'noads','title':'No ads','description':'No ads','price':'$3','price_currency_code':'USD'}"));
		InitializeBudgeStore("Store", "PUBLIC_KEY", false);
		// Lets the posted connection callback run, so setup has finished before the store is used.
		Settle();
		// A SKU asked for while a query runs goes into the next query; Settle lets both finish.
		GetProductInformation("gems");
		GetProductInformation("noads");
		Settle();
		// Prints false, since this service reports nothing owned.
		System.out.println("IsProductPurchased(noads): " + IsProductPurchased("noads"));
		// SKUs are separated by spaces.
		RestorePurchases("gems noads");
		Settle();
		BuyAsset("noads");
		// BuyAsset only starts the proxy activity; building it from that intent runs onCreate,
		// where the service refuses the buy with 6, so the purchase fails and the proxy finishes
		// at once.
		Robolectric.buildActivity(FenriRia_GooglePlay_ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
	}
	
	// Lets the background queries finish and their results arrive
	private static void Settle() throws InterruptedException
	{
		// Fifty rounds of 10 ms, about half a second, for background threads to post results and
		// the main looper to run them.
		for(int i = 0; i < 50; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
