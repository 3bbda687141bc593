// Stand-in for the Flurry SDK and its analytics service: each call logs what it would record.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgent
{
	private static final String TAG = "Flurry";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "Session started with API key " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "Session ended");
	}

	public static void logEvent(String eventName)
	{
		logEvent(eventName, new HashMap<String, String>(), false);
	}

	public static void logEvent(String eventName, boolean timed)
	{
		logEvent(eventName, new HashMap<String, String>(), timed);
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		logEvent(eventName, parameters, false);
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, (timed ? "Timed event " : "Event ") + eventName + " " + parameters);
	}

	public static void endTimedEvent(String eventName, Map<String, String> parameters)
	{
		Log.i(TAG, "Timed event ended " + eventName + " " + parameters);
	}

	/**
	 * errorClass is ignored here, while the SDK records it with the error.
	 */
	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "Error " + errorId + ": " + message);
	}

	public static void onPageView()
	{
		Log.i(TAG, "Page view");
	}
}
