/*
 * Forwards analytics calls from Unity to the Flurry agent through static methods, and starts and
 * ends sessions with the current Unity activity's application context. Event parameters arrive as
 * a flat array of alternating keys and values. One shared helper turns that array into a map
 * capped at ten pairs.
 */
package com.Flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

// -----------------------------------------------------------------
// Flurry Plugin.java
// -----------------------------------------------------------------
public class FlurryPlugin
{
	//////////////////////////////////////////////////////////////////////////
	// Private Members
	//////////////////////////////////////////////////////////////////////////	
	private static String TAG = "FlurryPugin";
	/**
	 * Caps how many key/value pairs go into an event map, and any extra pairs are dropped without
	 * a log message.
	 */
	private static int MAX_EVENT_PARAMS = 10;
	
	//////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////		
	public static void flurryOnStartSession(String newFlurryAPIKey)
	{
		FlurryAgent.onStartSession(UnityPlayer.currentActivity.getApplicationContext(), newFlurryAPIKey);
	}
	
	public static void flurryOnEndSession()
	{
		FlurryAgent.onEndSession(UnityPlayer.currentActivity.getApplicationContext());
	}
	
	//-------------------------------------------------
	public static void flurryLogEvent(String eventName, String[] parameters)
	{
		if(parameters == null)
		{
			FlurryAgent.logEvent(eventName);			
		}
		else if(parameters.length % 2 != 0)
		{
			// An odd length leaves a key with no value, so all parameters are dropped and the
			// event is logged bare.
			Log.e(TAG, "Improper number of parameters!");
			FlurryAgent.logEvent(eventName);
		}
		else
		{
			HashMap<String, String> paramVals = CreateParamHashMap(parameters);
			
			FlurryAgent.logEvent(eventName, paramVals);
		}
	}
	
	public static void flurryStartTimedEvent(String eventName, String[] parameters)
	{
		if(parameters == null)
		{
			// The true flag marks this as a timed event, which flurryEndTimedEvent closes when
			// given the same name.
			FlurryAgent.logEvent(eventName, true);			
		}
		else if(parameters.length % 2 != 0)
		{
			Log.e(TAG, "Improper number of parameters!");
			FlurryAgent.logEvent(eventName, true);
		}
		else
		{
			HashMap<String, String> paramVals = CreateParamHashMap(parameters);
			
			FlurryAgent.logEvent(eventName, paramVals, true);
		}
	}
	
	public static void flurryEndTimedEvent(String eventName, Map<String, String> parameters)
	{
		// This takes a ready map and passes it straight on, so the ten-pair cap does not apply
		// here.
		FlurryAgent.endTimedEvent(eventName, parameters);
	}
	
	public static void flurryLogError(String errorId, String message)
	{
		FlurryAgent.onError(errorId, message, "");
	}
	
	public static void OnPageView()
	{
		FlurryAgent.onPageView();
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////////////
	private static HashMap<String, String> CreateParamHashMap(String[] parameters)
	{
		HashMap<String, String>	paramVals = new HashMap<String, String>();
		// Integer division, for example, {"level","3","mode","hard"} gives 2 pairs.
		int paramsCount = parameters.length / 2;
		
		// Stops at MAX_EVENT_PARAMS, so 12 pairs yield a map of only the first 10.
		for(int i = 0; i < paramsCount && i < MAX_EVENT_PARAMS; i++)
		{
			// A repeated key keeps its later value, because put overwrites the earlier one.
			paramVals.put(parameters[i * 2], parameters[(i * 2) + 1]);
		}
		
		return paramVals;
	}
	
}
