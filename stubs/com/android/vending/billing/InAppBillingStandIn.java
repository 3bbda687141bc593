// Stand-in for the Play Store's in-app billing service, run in the process. It answers unpaid:
// billing is supported, product details come from the catalog it is handed, nothing is owned, and
// every buy is refused.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
	// Product JSON as the service returns it, by productId
	private Map<String, String> m_Catalog = new HashMap<String, String>();

	public InAppBillingStandIn(String... products) throws JSONException
	{
		for(String product : products)
		{
			m_Catalog.put(new JSONObject(product).getString("productId"), product);
		}
	}

	/**
	 * Always 0 whatever the version or type, while the Play Store answers 3 for an unsupported
	 * version.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if(m_Catalog.containsKey(sku))
			{
				details.add(m_Catalog.get(sku));
			}
		}
		Bundle result = Response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// 6: error, so nothing gets paid
		return Response(6);
	}

	/**
	 * continuationToken is ignored and none is ever returned, so there is always a single page.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = Response(0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	protected static Bundle Response(int responseCode)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", responseCode);
		return result;
	}
}
