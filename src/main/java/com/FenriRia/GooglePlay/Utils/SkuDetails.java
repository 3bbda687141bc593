/*
 * Parses the JSON once in the constructor and answers every getter from the parsed object with
 * optString. A missing field never throws; only malformed JSON does, and it throws from the
 * constructor.
 */
package com.FenriRia.GooglePlay.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details, from the JSON that the billing service returns
public class SkuDetails
{
	private JSONObject m_Json;
	
	public SkuDetails(String json) throws JSONException
	{
		m_Json = new JSONObject(json);
	}
	
	public String getSku()
	{
		return m_Json.optString("productId");
	}
	
	public String getTitle()
	{
		return m_Json.optString("title");
	}
	
	public String getDescription()
	{
		return m_Json.optString("description");
	}
	
	public String getCurrency()
	{
		return m_Json.optString("price_currency_code");
	}
	
	public String getPrice()
	{
		return m_Json.optString("price");
	}
}
