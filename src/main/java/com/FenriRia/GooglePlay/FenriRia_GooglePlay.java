package com.FenriRia.GooglePlay;

import android.content.Intent;
import android.util.Log;

import com.FenriRia.GooglePlay.Utils.IabException;
import com.FenriRia.GooglePlay.Utils.IabHelper;
import com.FenriRia.GooglePlay.Utils.IabResult;
import com.FenriRia.GooglePlay.Utils.Inventory;
import com.FenriRia.GooglePlay.Utils.Purchase;
import com.FenriRia.GooglePlay.Utils.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All state is static, so there is one store per process. Results go back as Unity messages to the
 * object named in InitializeBudgeStore.
 */
public class FenriRia_GooglePlay
{
	//////////////////////////////////////////////////////////////////////////
	// "Private" Members
	//////////////////////////////////////////////////////////////////////////
	// Flag indicating if the store has initialized and is ready to use
	private static boolean						m_IsHelperInitialized = false;
	// Flag indicating if the store is in the process of requesting information about a product
	private static boolean						m_IsRequestingProductInformation = false;
	
	private static String 						m_Base64EncodedPublicKey;
	
	/**
	 * Stays null until the UI-thread runnable in InitBilling runs.
	 */
	public static IabHelper 					m_Helper;
	private static String						m_CallbackObjectName;
	// The ID of the product that the player is currently trying to purchase
	private static String						m_ProductIdForPurchase = "";
	// A list of all the Product Ids we want to query the store for
	private static ArrayList<String>			m_ProductRequestIds;
	// A list of all the Product Ids that we want to query for but are having to wait for other requests to go through this one
	private static ArrayList<String>			m_PendingProductRequestIds;
	// Flag indicating if we're currently in the process of restoring purchases
	private static boolean						m_IsRestoringPurchases = false;
	// Flag indicating development mode, in which missing product details are logged instead of used
	private static boolean						m_IsDevMode = false;
	
	private static String TAG = "FenriRia_GooglePlay";
	
	//////////////////////////////////////////////////////////////////////////
	// Public Methods - Management
	//////////////////////////////////////////////////////////////////////////
	// Starts up the store
	public static void InitializeBudgeStore(String callbackObject, String base64PublicKey, boolean devMode)
	{
		// Must be called before any other method, because the request lists are created here.
		// Calling it again replaces them and drops any pending ids.
		m_CallbackObjectName = callbackObject;
		m_Base64EncodedPublicKey = base64PublicKey;
		m_ProductRequestIds = new ArrayList<String>();
		m_PendingProductRequestIds = new ArrayList<String>();
		m_IsDevMode = devMode;
		// Sets up the in-app billing
		InitBilling();
	}
	
	// Gets a product's information such as title, description, price, etc.
	// The product id is queued and queried once the store is ready and no other request is in progress.
	public static void GetProductInformation(String productId)
	{
		// Repeated ids are queued only once.
		if(!m_PendingProductRequestIds.contains(productId))
		{
			m_PendingProductRequestIds.add(productId);
		}
		
		// A queued id is sent only when a later call finds the store ready, or when a running
		// query finishes. Completing setup does not send it.
		if(m_IsHelperInitialized && !m_IsRequestingProductInformation)
		{
			QueryInventory();
		}
		else
		{
			// Store not ready or busy, so the product id stays pending.
			Log.e(TAG, "Getting Product Information before Store is initialized");
		}
	}
	
	// Requests to purchase a product.	Will fire Unity messages to the Callback Object alerting
	// the plugin's success or failure in purchasing the product.
	// If call executed before the store is initialized or while another purchase
	// is in progress, the call does nothing.
	public static void BuyAsset(String productId)
	{
		if(m_IsHelperInitialized)
		{
			// Ignore requests while another purchase is in progress.
			if(m_ProductIdForPurchase.isEmpty())
			{
				// Runs a blocking inventory query on the calling thread before the purchase
				// starts.
				if(IsProductPurchased(productId))
				{
					UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCompleteAlreadyOwn", productId);
					UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseTransactionOver", "");
				}
				else
				{
					// Set before the runnable is posted so that the runnable reads it. It stays
					// set, which blocks further BuyAsset calls, until the purchase listener clears
					// it.
					m_ProductIdForPurchase = productId;
					// The purchase flow runs in a separate proxy activity
					UnityPlayer.currentActivity.runOnUiThread(new Runnable()
					{ 
					    public void run() 
					    {
					    	Intent startProxyActivity = new Intent(UnityPlayer.currentActivity, FenriRia_GooglePlay_ProxyActivity.class);
					    	// Pass information to the activity regarding the ID of the product to buy
					    	startProxyActivity.putExtra("product", m_ProductIdForPurchase);
					    	UnityPlayer.currentActivity.startActivity(startProxyActivity);
					    }
					});								
				}
			}
		}
		else
		{
			// Product request made before the store is initialized, so the call gets ignored.
			Log.e(TAG, "Getting Product Information before Store is initialized");
		}
	}
	
	// Starts the process of restoring player's previous transactions.
	// If call executed before the store is initialized or if the call is in the process
	// of executing, the call does nothing.
	public static void RestorePurchases(final String products)
	{
		// Restore uses the same query listener as product queries, so both flags are set. While it
		// runs, GetProductInformation only queues ids.
		if(m_IsHelperInitialized && !m_IsRestoringPurchases && !m_IsRequestingProductInformation)
		{
			m_IsRestoringPurchases = true;
			m_IsRequestingProductInformation = true;
			// Have to do this request on the UI thread
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{ 
			    public void run() 
			    {
					// Retrieves a list of all items the player may have purchased
					m_Helper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(products.split(" "))), m_QueryInventoryFinishedListener);
			    }
			});										
		}
		else
		{
			// Failed to restore purchases. Either tried to restore before store initialized or
			// another call to RestorePurchases is in progress.
			// Alert the plugin of the failure. 
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "RestoreFailed", "");	
			Log.e(TAG, "Restoring Purchases before Store is initialized");
		}
	}
	
	public static boolean IsProductPurchased(String productId)
	{
		// Ends false when the query throws IabException. Otherwise it is true only if productId is
		// among the owned SKUs.
		boolean result = true;
		try
		{
			Inventory inv = m_Helper.queryInventory(true, null);
			List<String> OwnedSKUs = inv.getAllOwnedSkus();
			result = false;
			if(OwnedSKUs.contains(productId))
				result = true;
		}
		catch(IabException e)
		{
			Log.e(TAG, "IsProductPurchased Failed.");
			result = false;
		}		
	
		return result;
	}
	
	public static boolean CanMakePurchases()
	{
		// Becomes true only after setup succeeds. A failed setup is not retried, so this stays
		// false.
		return m_IsHelperInitialized;
	}
	
	// Not implemented
	public static void CancelPurchase()
	{
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////////////
	// Initializes the billing process
	private static void InitBilling()
	{
		// Have to do this request on the UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{ 
		    public void run() 
		    {
				m_Helper = new IabHelper(UnityPlayer.currentActivity, m_Base64EncodedPublicKey);
				// Start the setup process
				m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess())
						{
							Log.e(TAG, "Problem setting up In-App Billing: " + result);
						}
						else
						{
							// The billing system setup fully, so we can now call the
							// store to retrieve product information and attempt to purchase items
							m_IsHelperInitialized = true;		
						}
				   }
				});	        	
		    }
		});								
	}
	
	// Queries the store for information about provided products
	private static void QueryInventory()
	{
		// We can't make a new request while we have one in progress, so we need to keep it's Product
		// ID around to try again later.
		if(!m_IsRequestingProductInformation)
		{
			// Set before the lists are touched so that a second call cannot start an overlapping
			// query. It is cleared in the query listener.
			m_IsRequestingProductInformation = true;
			// Clear the list of products to request and repopulate it with the ids we haven't queried for yet
			m_ProductRequestIds.clear();
			for(String prodId : m_PendingProductRequestIds)
			{
				m_ProductRequestIds.add(prodId);
			}
			// Ids that arrive while this query runs collect in the pending list for the next
			// round.
			m_PendingProductRequestIds.clear();
			// Have to do this request on the UI thread
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{ 
			    public void run() 
			    {
			    	// Passes the shared list itself. The listener reads this same list and then
			    	// clears it.
			    	m_Helper.queryInventoryAsync(true, m_ProductRequestIds, m_QueryInventoryFinishedListener);		    	
			    }
			});								
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Event Listener
	//////////////////////////////////////////////////////////////////////////
	
	// Called when the plugin receives information back from the store regarding the details of a product or purchase history.
	private static IabHelper.QueryInventoryFinishedListener m_QueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			// On failure, no product or RestoreCompleted messages are sent.
			if(result.isFailure()) 
			{
				Log.e(TAG, "Error retrieving inventory: " + result);
			}
			else
			{
				for(int i = 0; i < m_ProductRequestIds.size(); i++)
				{
					SkuDetails sd = inv.getSkuDetails(m_ProductRequestIds.get(i));
					// In dev mode, an id the store returns no details for is logged and skipped.
					if(m_IsDevMode)
					{
						// The details of a product might be null, so check before using them.
						if(sd != null)
						{
							LoadSkuDetails(sd);
						}
						else
						{
							Log.e(TAG, "SkuDetails for product " + m_ProductRequestIds.get(i) + " are null!");
						}
					}
					else
					{
						LoadSkuDetails(sd);
					}
				}
				m_ProductRequestIds.clear();
				
				if(m_IsRestoringPurchases)
				{
					m_IsRestoringPurchases = false;
					List<String> OwnedSKUs = inv.getAllOwnedSkus();
					String Skus = "";
					// Every SKU is followed by a comma. Owned "a" and "b" give "a,b,", and no
					// owned SKUs give "".
					for(int i = 0; i < OwnedSKUs.size(); i++)
						Skus = String.format("%s%s%s", Skus, OwnedSKUs.get(i),",");
					// Finished restoring purchases, so let the plugin know.
					UnityPlayer.UnitySendMessage(m_CallbackObjectName, "RestoreCompleted", Skus);
				}
			}	
			// Cleared on success and on failure alike so that the pending queue can advance.
			m_IsRequestingProductInformation = false;
			
			// Sends any ids queued while this query was in flight.
			if(m_PendingProductRequestIds.size() > 0)
			{
				QueryInventory();
			}
		}
		
		// Load each piece of information stored in the SkuDetails object as well as product ID and send it
		// back to the plugin individually.
		private void LoadSkuDetails(SkuDetails sd)
		{
			// ProductIdStart and ProductIdEnd bracket one product's fields. The receiver relies on
			// this order.
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductIdStart", sd.getSku());
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductTitle", sd.getTitle());
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductDescription", sd.getDescription());
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductCurrency", sd.getCurrency());
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductPrice", sd.getPrice());
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "ProductIdEnd", sd.getSku());
		}		
	};
	
	public static IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
		{
			// Test the response code from the store to indicate whether we bought, cancelled or failed to purchase a product
			// 7: item already owned, 0: ok, 1: user cancelled
			if(result.getResponse() == 7 || result.getResponse() == 0)
			{
				UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCompleted", m_ProductIdForPurchase);
			}
			else if(result.getResponse() == 1)
			{
				UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseCancelled", m_ProductIdForPurchase);
			}
			else
			{
				UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseFailed", m_ProductIdForPurchase);
			}
			// Let the plugin know that the transaction is over
			UnityPlayer.UnitySendMessage(m_CallbackObjectName, "PurchaseTransactionOver", "");
			// Cleared last so that BuyAsset accepts a new purchase only after every message for
			// this one has been sent.
			m_ProductIdForPurchase = "";
		}
	};
}
