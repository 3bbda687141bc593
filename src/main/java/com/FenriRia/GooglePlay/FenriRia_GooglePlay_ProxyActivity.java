/*
 * Shows Google Play's buy screen for the shared helper in FenriRia_GooglePlay.m_Helper. onCreate
 * starts the flow with this activity as host, and onActivityResult passes the screen's answer back
 * to that helper. The helper may report the outcome at once on a refusal, or later from the
 * screen's result. In both cases the outcome goes on to
 * FenriRia_GooglePlay.m_PurchaseFinishedListener and the activity finishes.
 */
package com.FenriRia.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.FenriRia.GooglePlay.Utils.IabHelper;
import com.FenriRia.GooglePlay.Utils.IabResult;
import com.FenriRia.GooglePlay.Utils.Purchase;

/**
 * Runs the purchase flow for the product that BuyAsset hands it in the extra "product", and
 * finishes once the flow is over.
 */
public class FenriRia_GooglePlay_ProxyActivity extends Activity
{
	private static final int PURCHASE_REQUEST_CODE = 10001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FenriRia_GooglePlay.m_Helper.launchPurchaseFlow(this, getIntent().getStringExtra("product"), PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
		{
			public void onIabPurchaseFinished(IabResult result, Purchase info)
			{
				FenriRia_GooglePlay.m_PurchaseFinishedListener.onIabPurchaseFinished(result, info);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper acts only on request code 10001 from onCreate; any other code is ignored and
		// this activity stays open.
		FenriRia_GooglePlay.m_Helper.handleActivityResult(requestCode, resultCode, data);
	}
}
