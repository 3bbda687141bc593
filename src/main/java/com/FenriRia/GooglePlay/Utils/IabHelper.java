/*
 * Wraps the Play Store's billing service for one app. startSetup binds to the service and stores
 * its interface in m_Service, which the query and purchase methods use, so they need that
 * connection first. A purchase takes two calls: launchPurchaseFlow starts the buy screen and
 * remembers its request code and listener, and handleActivityResult matches the code and reports
 * once. That second call is fed by the hosting activity's onActivityResult. Query responses pass
 * through Check, which turns a nonzero RESPONSE_CODE into an IabException carrying that code.
 */
package com.FenriRia.GooglePlay.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Talks to the Play Store's in-app billing service (version 3, in-app items). Each purchase that the
// service reports counts only when its signature verifies against the app's public key.
public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	private static final int		API_VERSION = 3;
	private static final String		ITEM_TYPE = "inapp";
	/**
	 * Response codes as the service gives them: 3 billing unavailable, 6 error; 0 means success
	 * throughout.
	 */
	private static final int		BILLING_UNAVAILABLE = 3;
	private static final int		ERROR = 6;
	
	private Context							m_Context;
	private String							m_Base64PublicKey;
	/**
	 * Null until the connection made in startSetup comes up, and null again after the service
	 * disconnects.
	 */
	private IInAppBillingService			m_Service;
	// The purchase flow in progress, until handleActivityResult gets its result
	private int								m_RequestCode;
	/**
	 * Non-null only between a started buy screen and its result; handleActivityResult clears it
	 * before reporting, so a repeated result with the same code is ignored.
	 */
	private OnIabPurchaseFinishedListener	m_PurchaseListener;
	
	/**
	 * The key stays as base64 text and is decoded again in Verified for every purchase checked.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		m_Context = context;
		m_Base64PublicKey = base64PublicKey;
	}
	
	// Binds to the billing service and asks whether it supports in-app items
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent explicit, which bindService requires from Android
		// 5.0 on.
		bind.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// If asInterface gives null, the response stays BILLING_UNAVAILABLE and no call is
				// made.
				m_Service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_UNAVAILABLE;
				try
				{
					if(m_Service != null)
					{
						response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE);
					}
				}
				catch(RemoteException e)
				{
					response = ERROR;
				}
				// Runs on the main thread in the connection callback; response 0 means billing for
				// in-app items is supported.
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}
			
			public void onServiceDisconnected(ComponentName name)
			{
				m_Service = null;
			}
		};
		// False means the service could not be bound; the listener then hears at once from inside
		// startSetup, and onServiceConnected never runs.
		if(!m_Context.bindService(bind, connection, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}
	
	// Blocks. Owned purchases, and with querySkuDetails the details of those SKUs and of moreSkus
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		Inventory inv = new Inventory();
		try
		{
			// Asked once with a null continuation token, so only what the service returns in this
			// one answer is read.
			Bundle owned = Check(m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE, null));
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists pair up by index; a purchase whose signature fails is left out rather
			// than failing the whole query.
			for(int i = 0; i < data.size(); i++)
			{
				Purchase purchase = Verified(data.get(i), signatures.get(i));
				if(purchase != null)
				{
					// Keyed by SKU, so a SKU reported twice keeps its last purchase at its first
					// position.
					inv.m_PurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			// Owned SKUs come first, then moreSkus; owning a with moreSkus [a, b] sends [a, a, b]
			// in one request.
			ArrayList<String> skus = new ArrayList<String>(inv.m_PurchaseMap.keySet());
			if(moreSkus != null)
			{
				skus.addAll(moreSkus);
			}
			// With no SKUs at all, the details call is skipped and m_SkuMap stays empty.
			if(querySkuDetails && !skus.isEmpty())
			{
				Bundle request = new Bundle();
				request.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = Check(m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), ITEM_TYPE, request));
				// A SKU the service doesn't return details for gets no entry, so getSkuDetails
				// gives null for it.
				for(String json : details.getStringArrayList("DETAILS_LIST"))
				{
					SkuDetails sd = new SkuDetails(json);
					inv.m_SkuMap.put(sd.getSku(), sd);
				}
			}
		}
		catch(RemoteException | JSONException e)
		{
			// Remote and JSON failures become response 6; a nonzero service code leaves through
			// Check with that code instead.
			throw new IabException(new IabResult(ERROR, "Inventory query failed: " + e));
		}
		return inv;
	}
	
	// Runs queryInventory on a background thread and reports on the main thread
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// called this.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			public void run()
			{
				// Stays 0 unless queryInventory throws; then inv stays null and the listener gets
				// the exception's result.
				IabResult result = new IabResult(0, "Inventory query");
				Inventory inv = null;
				try
				{
					inv = queryInventory(querySkuDetails, moreSkus);
				}
				catch(IabException e)
				{
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}
	
	// Starts the service's buy intent for a result, which handleActivityResult reads. A refusal is
	// reported at once.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		// Starts at 6, so an exception before the service answers is reported as an error.
		int response = ERROR;
		try
		{
			Bundle buy = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, ITEM_TYPE, "");
			response = buy.getInt("RESPONSE_CODE");
			if(response == 0)
			{
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// The three zeros mean no flag mask, flag values or extra flags; the answer
				// reaches act's onActivityResult under requestCode.
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Stored only once the screen has started; a refusal leaves both fields as they
				// were.
				m_RequestCode = requestCode;
				m_PurchaseListener = listener;
				return;
			}
		}
		catch(RemoteException | IntentSender.SendIntentException e)
		{
		}
		// Reached on a nonzero response or an exception: the listener gets that code, or 6, with a
		// null purchase, before this method returns.
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " not started"), null);
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, and any result after the listener was cleared, are
		// dropped without a callback.
		if(requestCode != m_RequestCode || m_PurchaseListener == null)
		{
			return;
		}
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		m_PurchaseListener = null;
		// 1: user cancelled
		int response = resultCode == Activity.RESULT_CANCELED ? 1 : ERROR;
		Purchase purchase = null;
		// For example, RESULT_CANCELED gives 1, and RESULT_OK without data, or any other result
		// code, gives 6.
		if(resultCode == Activity.RESULT_OK && data != null)
		{
			// On RESULT_OK the service's own code wins; a missing extra reads as 0.
			response = data.getIntExtra("RESPONSE_CODE", 0);
			purchase = Verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// A success whose data fails verification becomes 6, so the listener never gets 0 with
			// a null purchase; a nonzero code keeps its value.
			if(response == 0 && purchase == null)
			{
				response = ERROR;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
	}
	
	// The purchase, or null unless its signature verifies against the public key. Google Play signs
	// the purchase data with RSA (SHA1withRSA), the signature in base64.
	private Purchase Verified(String data, String signature)
	{
		// Any failure, such as a bad key, bad base64, null data or a wrong signature, lands in the
		// catch and counts as unverified.
		try
		{
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key bytes are read as an X.509 encoded RSA public key.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_Base64PublicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes("UTF-8"));
			// A Purchase whose JSON lacks productId throws in its constructor, and the catch turns
			// that into null too.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data, signature) : null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private static Bundle Check(Bundle response) throws IabException
	{
		// getInt gives 0 when RESPONSE_CODE is missing, so such a bundle passes as success.
		int code = response.getInt("RESPONSE_CODE");
		if(code != 0)
		{
			throw new IabException(new IabResult(code, "Billing service refused the query"));
		}
		return response;
	}
}
