/*
 * Checks that each FlurryPlugin function reaches FlurryAgent with the right call, reading the last
 * line FlurryAgent logged. The tests pin how a flat array of alternating keys and values becomes a
 * map. Pairs keep their order, and a null or odd-length array gives an empty map. At most ten
 * pairs are kept.
 */
package com.Flurry;

import static com.Flurry.FlurryPlugin.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlurryPluginTest
{
	// What the Flurry stand-in recorded last
	private static String Recorded()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Flurry");
		// Only the last entry counts, so earlier calls in the same test don't matter; with nothing
		// logged, get throws.
		return logs.get(logs.size() - 1).msg;
	}
	
	@Test
	public void sessionStartsAndEnds()
	{
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		flurryOnStartSession("KEY");
		assertEquals("Session started with API key KEY", Recorded());
		flurryOnEndSession();
		assertEquals("Session ended", Recorded());
	}
	
	@Test
	public void eventKeepsTenPairsAndDropsNullOrOddParameters()
	{
		flurryLogEvent("Win", null);
		assertEquals("Event Win {}", Recorded());
		// One key has no value, so the whole array is dropped, not just that key.
		flurryLogEvent("Win", new String[] {"level", "3", "score"});
		assertEquals("Event Win {}", Recorded());
		String[] parameters = new String[22];
		for(int i = 0; i < parameters.length; i++)
		{
			// Builds k0, v0 up to k10, v10: eleven pairs, one more than are kept.
			parameters[i] = (i % 2 == 0 ? "k" : "v") + i / 2;
		}
		flurryLogEvent("Win", parameters);
		// k9 is the tenth pair and is kept; k10, the eleventh, is dropped.
		assertTrue(Recorded().contains("k9=v9"));
		assertTrue(!Recorded().contains("k10"));
	}
	
	@Test
	public void timedEventStartsAndEnds()
	{
		flurryStartTimedEvent("Boss", new String[] {"hp", "5"});
		assertEquals("Timed event Boss {hp=5}", Recorded());
		// Ending takes a map directly, where the start took an array.
		flurryEndTimedEvent("Boss", Collections.singletonMap("won", "yes"));
		assertEquals("Timed event ended Boss {won=yes}", Recorded());
	}
	
	@Test
	public void errorIsRecorded()
	{
		flurryLogError("E1", "Disk full");
		assertEquals("Error E1: Disk full", Recorded());
	}
	
	@Test
	public void pageViewIsRecorded()
	{
		OnPageView();
		assertEquals("Page view", Recorded());
	}
}
