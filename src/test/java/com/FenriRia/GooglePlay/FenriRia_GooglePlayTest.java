/*
 * Tests FenriRia_GooglePlay's Unity-facing store functions end to end under Robolectric, with an
 * in-process billing service bound in place of the Play Store. Each test resets the store's static
 * flag, installs a service and calls the static functions as Unity would. It then reads the
 * messages sent to Unity back from UnityPlayer's "Unity" log. Purchases carry real SHA1withRSA
 * signatures from key pairs made for each test, so the store's checks pass or fail as they would
 * in the app. Background queries are awaited by idling the main looper.
 */
package com.FenriRia.GooglePlay;

import static com.FenriRia.GooglePlay.FenriRia_GooglePlay.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenriRia_GooglePlayTest
{
	/**
	 * Product JSON for SKUs a and b as the service returns it; org.json accepts the single quotes.
	 */
	private static final String[] CATALOG = {
		"{'productId':'a','title':'A','description':'Item A','price':'$1','price_currency_code':'USD'}",
		"{'productId':'b','title':'B','description':'Item B','price':'$2','price_currency_code':'USD'}"};
	
	private Activity	m_Activity;
	// The key pair whose public half the store is handed, and one that it doesn't know
	private KeyPair		m_Keys;
	private KeyPair		m_OtherKeys;
	
	// Answers paid, for the tests alone: owns the given SKUs, signed by signer, and hands out a buy screen
	private static class PaidBillingService extends InAppBillingStandIn
	{
		/**
		 * Purchase JSON and signatures, paired by index as getPurchases must return them.
		 */
		private ArrayList<String>	m_Data = new ArrayList<String>();
		private ArrayList<String>	m_Signatures = new ArrayList<String>();
		
		PaidBillingService(KeyPair signer, String... owned) throws Exception
		{
			super(CATALOG);
			for(String sku : owned)
			{
				m_Data.add(PurchaseData(sku));
				// The store accepts this signature only when signer is m_Keys.
				m_Signatures.add(Sign(signer, PurchaseData(sku)));
			}
		}
		
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// Keeps response code 0 from the base class and replaces the empty lists with the
			// owned ones.
			Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", m_Data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", m_Signatures);
			return result;
		}
		
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			// Always 0, so every buy reaches the screen; the PendingIntent only has to exist for
			// startIntentSenderForResult.
			Bundle result = Response(0);
			// FLAG_IMMUTABLE because Android 12 and later require a mutability flag on every
			// PendingIntent.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return result;
		}
	}
	
	@Before
	public void setUp() throws Exception
	{
		// The store's state is static, so each test starts it afresh
		Field initialized = FenriRia_GooglePlay.class.getDeclaredField("m_IsHelperInitialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		m_Activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = m_Activity;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Two fresh pairs for each test, so no signature carries over from one test to another.
		generator.initialize(1024);
		m_Keys = generator.generateKeyPair();
		m_OtherKeys = generator.generateKeyPair();
	}
	
	private void Start(InAppBillingStandIn service, boolean devMode)
	{
		// Every bindService call is answered with this service, so the setup that follows connects
		// to it.
		shadowOf(m_Activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), service);
		// The store gets m_Keys' public half as base64 X.509 bytes, the form IabHelper decodes.
		InitializeBudgeStore("Store", Base64.encodeToString(m_Keys.getPublic().getEncoded(), Base64.DEFAULT), devMode);
		// Runs the posted connection callback, after which setup has reported.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CanMakePurchases());
	}
	
	private static String PurchaseData(String sku)
	{
		// Only productId, the one field Purchase reads.
		return "{'productId':'" + sku + "'}";
	}
	
	private static String Sign(KeyPair signer, String data) throws Exception
	{
		// The same algorithm and base64 encoding that IabHelper.Verified checks against.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
	}
	
	// The Unity messages sent so far
	private static List<String> Messages()
	{
		List<String> messages = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}
	
	// Lets the background queries run until the message arrives
	private static List<String> WaitFor(String message) throws InterruptedException
	{
		// Up to 500 rounds of 10 ms, about five seconds; if the message never arrives, the
		// messages so far are returned and the caller's assertion shows the difference.
		for(int i = 0; i < 500 && !Messages().contains(message); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Messages();
	}
	
	// Buys through the proxy activity that BuyAsset starts, as Android would start it
	private Activity BuyThroughProxy(String sku)
	{
		BuyAsset(sku);
		// getNextStartedActivity takes the intent BuyAsset started off the queue; setup runs the
		// proxy's onCreate, which launches the purchase flow.
		return Robolectric.buildActivity(FenriRia_GooglePlay_ProxyActivity.class, shadowOf(m_Activity).getNextStartedActivity()).setup().get();
	}
	
	// Buys "a" and hands the proxy activity the buy screen's result, with the purchase signed by signer
	private void BuyAndDeliver(int resultCode, KeyPair signer) throws Exception
	{
		Activity proxy = BuyThroughProxy("a");
		// The request code is read back from the recorded intent-sender launch, so
		// handleActivityResult accepts it; the extras imitate the buy screen's answer.
		shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, resultCode, new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", PurchaseData("a")).putExtra("INAPP_DATA_SIGNATURE", Sign(signer, PurchaseData("a"))));
		// Every delivered result finishes the proxy, whatever the outcome.
		assertTrue(proxy.isFinishing());
	}
	
	@Test
	public void setupFailsWithoutBillingServiceAndRestoreFails()
	{
		// No service is installed, so setup ends with billing unavailable.
		InitializeBudgeStore("Store", "", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CanMakePurchases());
		RestorePurchases("a");
		// Checked without waiting, so the failure is sent from within RestorePurchases itself.
		assertEquals(asList("Store.RestoreFailed()"), Messages());
	}
	
	@Test
	public void productInformationSkipsUnknownSkusInDevModeAndSendsQueuedIds() throws Exception
	{
		// Dev mode on; the test expects the unknown zz to send no messages.
		Start(new InAppBillingStandIn(CATALOG), true);
		GetProductInformation("a");
		// Asked for while the query for "a" runs, so sent in the next one
		GetProductInformation("zz");
		GetProductInformation("b");
		// Waiting for b's end also covers zz, which goes in the same second query.
		List<String> messages = WaitFor("Store.ProductIdEnd(b)");
		assertEquals(asList("Store.ProductIdStart(a)", "Store.ProductTitle(A)", "Store.ProductDescription(Item A)", "Store.ProductCurrency(USD)",
			"Store.ProductPrice($1)", "Store.ProductIdEnd(a)", "Store.ProductIdStart(b)"), messages.subList(0, 7));
		// Twelve messages: six for a and six for b, of which subList checks only the first; so zz
		// sent none.
		assertEquals(12, messages.size());
		// zz's miss is the third line logged under the plugin's tag.
		assertEquals("SkuDetails for product zz are null!", ShadowLog.getLogsForTag("FenriRia_GooglePlay").get(2).msg);
	}
	
	@Test
	public void nothingIsOwnedUnpaidOrWithABadSignature() throws Exception
	{
		Start(new InAppBillingStandIn(CATALOG), false);
		assertFalse(IsProductPurchased("a"));
		// a is owned but signed with m_OtherKeys, so verification drops it.
		Start(new PaidBillingService(m_OtherKeys, "a"), false);
		assertFalse(IsProductPurchased("a"));
		RestorePurchases("a b");
		// Nothing between the parentheses: restore completes with nothing owned.
		assertEquals(asList("Store.RestoreCompleted()"), WaitFor("Store.RestoreCompleted()"));
	}
	
	@Test
	public void paidPurchasesAreOwnedAndRestored() throws Exception
	{
		// Both purchases are signed with m_Keys; restore lists each SKU followed by a comma,
		// giving a,b,.
		Start(new PaidBillingService(m_Keys, "a", "b"), false);
		assertTrue(IsProductPurchased("b"));
		RestorePurchases("a b");
		assertEquals(asList("Store.RestoreCompleted(a,b,)"), WaitFor("Store.RestoreCompleted(a,b,)"));
	}
	
	@Test
	public void buyingFromTheUnpaidStandInFailsAndAllowsTheNextBuy() throws Exception
	{
		Start(new InAppBillingStandIn(CATALOG), false);
		// The service refuses the buy, so the listener runs inside the proxy's onCreate and the
		// proxy is finishing already.
		assertTrue(BuyThroughProxy("a").isFinishing());
		assertEquals(asList("Store.PurchaseFailed(a)", "Store.PurchaseTransactionOver()"), Messages());
		BuyAsset("b");
		// The new intent carries b, so the failed buy of a does not stop the next BuyAsset.
		assertEquals("b", shadowOf(m_Activity).getNextStartedActivity().getStringExtra("product"));
	}
	
	@Test
	public void paidBuyCompletesUnlessCancelledOrBadlySignedOrOwned() throws Exception
	{
		Start(new PaidBillingService(m_Keys, "b"), false);
		// b is owned, and the first two expected messages show it answered as already owned.
		BuyAsset("b");
		// Signed with m_Keys and RESULT_OK: the purchase verifies and completes.
		BuyAndDeliver(Activity.RESULT_OK, m_Keys);
		// RESULT_CANCELED gives response 1 whatever the extras, reported as cancelled.
		BuyAndDeliver(Activity.RESULT_CANCELED, m_Keys);
		// Wrong key: verification fails, response 0 becomes 6, reported as failed.
		BuyAndDeliver(Activity.RESULT_OK, m_OtherKeys);
		assertEquals(asList(
			"Store.PurchaseCompleteAlreadyOwn(b)", "Store.PurchaseTransactionOver()",
			"Store.PurchaseCompleted(a)", "Store.PurchaseTransactionOver()",
			"Store.PurchaseCancelled(a)", "Store.PurchaseTransactionOver()",
			"Store.PurchaseFailed(a)", "Store.PurchaseTransactionOver()"), Messages());
	}
}
