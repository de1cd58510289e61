/*
 * Bridges interstitial video ads between Java and native code, keeping an availability flag for
 * each of two zones in private SharedPreferences. init must run first, since it stores the
 * listener and the application context that every preference access uses. A zone with no stored
 * flag counts as available.
 */
package com.pelvevan.montessori;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdColonyHelper {

	/**
	 * Set by init; showInterstitialVideo calls it directly.
	 */
	private static AdColonyHelperListener sAdColonyListener;
	private static Context mContext;

	public interface AdColonyHelperListener
	{
		public void showInterstitialVideo();
	}
	
	/**
	 * Name of the preference file holding one boolean per zone ID.
	 */
	private static String AD_COLONY_PREFF_INTERSTITIAL_NAME = "interstitital_adcolony_availability";
	public static final String sAdColonyZones[] = {
		"vzc93249f1ed654b6788",
		"vzd011f016f6634b31b6"
	};
	
	private static final String TAG = "AdColony";
	
	private static List<String> getInterstitialZonesList()
	{
		List<String> zones = new ArrayList<String>();
		zones.add("vzc93249f1ed654b6788");
		zones.add("vzd011f016f6634b31b6");

		return zones;
	}

	private static boolean isInterstitialZone(String zoneId)
	{
		return getInterstitialZonesList().contains(zoneId);
	}
	
	public static void init(AdColonyHelperListener pListener, Activity activity)
	{
		sAdColonyListener = pListener;
		mContext = activity.getApplicationContext();
	}
	
	public static void showInterstitialVideo()
	{
		sAdColonyListener.showInterstitialVideo();
	}
	
	/**
	 * 
	 * @return null if no zone is available
	 */
	public static String getAvailableInterstitialZone()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(AD_COLONY_PREFF_INTERSTITIAL_NAME, Context.MODE_PRIVATE);
		
		for (String zone : getInterstitialZonesList()) {
			boolean avail = prefs.getBoolean(zone, true);
			
			if(avail)
				return zone;
		}
		return null;
	}
	
	/**
	 * Only the two interstitial zone IDs are stored; any other ID is logged and ignored.
	 */
	public static void setAdColonyAvailability(String zoneId, boolean availability)
	{
		if (isInterstitialZone(zoneId))
		{
			setInterstitialZoneAvailability(zoneId, availability);
		}
		else
		{
			Log.d(TAG, "unknown zone type, zone="+zoneId);
		}
	}
	
	
	public static void setInterstitialZoneAvailability(String zoneId, boolean availability)
	{
		setZoneAvailability(zoneId, availability, AD_COLONY_PREFF_INTERSTITIAL_NAME);
	}
	
	
	public static void setZoneAvailability(String zoneId, boolean avail, String prefName){
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(zoneId, avail);
		// commit writes synchronously, so a following getAvailableInterstitialZone sees the new
		// value.
		editor.commit();
	}
	
	public static void videoHasEnded(){
		videoEnded();
	}
	
	public static native void setBannerProbability(String bannerId, float probability);	
	private static native void setAvailability(boolean avail);
	private static native void videoEnded();
	
	
	/**
	 * Returns true as soon as one zone's flag is true or unset, and false for an empty list.
	 */
	private static boolean checkAvailabilityAtZones(List<String> zones, String prefName)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		boolean hasAvailableZone = false;
		
		for (String zone : zones) {
			boolean avail = prefs.getBoolean(zone, true);
			
			if (avail)
			{
				hasAvailableZone = true;
				break;
			}
		}
		return hasAvailableZone;
	}
}
