// Stand-in for the Unity engine's UnityPlayer: the host sets currentActivity, and each message sent
// to a game object is logged instead of being delivered to a script.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Unity's UnityPlayer is a FrameLayout; this is a plain class with only these static members.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
