/*
 * Keeps the JSON and signature as given and reads the SKU from productId once, so JSON without
 * that field throws JSONException in the constructor.
 */
package com.FenriRia.GooglePlay.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service reports it: its data (JSON) and the signature of that data
public class Purchase
{
	private String	m_OriginalJson;
	private String	m_Signature;
	private String	m_Sku;
	
	public Purchase(String json, String signature) throws JSONException
	{
		m_OriginalJson = json;
		m_Signature = signature;
		m_Sku = new JSONObject(json).getString("productId");
	}
	
	public String getSku()
	{
		return m_Sku;
	}
}
