/*
 * Filled directly by IabHelper.queryInventory through its package-private maps, then read through
 * the getters. getSkuDetails gives null for a SKU without details, and getAllOwnedSkus returns a
 * new list on each call.
 */
package com.FenriRia.GooglePlay.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The owned purchases and the product details that one query returned
public class Inventory
{
	Map<String, SkuDetails>		m_SkuMap = new HashMap<String, SkuDetails>();
	// In the order that the service reported them
	Map<String, Purchase>		m_PurchaseMap = new LinkedHashMap<String, Purchase>();
	
	public SkuDetails getSkuDetails(String sku)
	{
		return m_SkuMap.get(sku);
	}
	
	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(m_PurchaseMap.keySet());
	}
}
