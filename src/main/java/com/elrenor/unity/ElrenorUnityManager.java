/*
 * Static bridge methods, callable from Unity, that forward each call to the imported SDK with
 * UnityPlayer.currentActivity as the context.
 */
package com.elrenor.unity;

import com.elrenor.sdk.Elrenor;
import com.unity3d.player.UnityPlayer;

public class ElrenorUnityManager {
	
	public static void updateUserSegment(String _userSegment) {
		Elrenor.updateUserSegment(UnityPlayer.currentActivity, _userSegment);
	}
	
	public static void addUserSegment(String _userSegment) {
		Elrenor.addUserSegment(UnityPlayer.currentActivity, _userSegment);
	}
	
	public static void removeUserSegment(String _userSegment) {
		Elrenor.removeUserSegment(UnityPlayer.currentActivity, _userSegment);
	}
	
	/**
	 * The segment argument is ignored; the SDK call clears segments using only the activity.
	 */
	public static void clearUserSegment(String _userSegment) {
		Elrenor.clearUserSegment(UnityPlayer.currentActivity);
	}
	
	public static void identify(String _userId) {
		Elrenor.identify(UnityPlayer.currentActivity, _userId);
	}
	
	public static void showEULA() {
		Elrenor.showEULA(UnityPlayer.currentActivity);
	}
	
	public static void useCustomEULA() {
		Elrenor.useCustomEULA(UnityPlayer.currentActivity);
	}
	
	public static void userAcceptedCustomEULA() {
		Elrenor.userAcceptedCustomEULA(UnityPlayer.currentActivity);
	}
	
	/**
	 * Passes the SDK's answer straight back to the caller.
	 */
	public static boolean isGooglePlayInstall() {
		return Elrenor.isGooglePlayInstall(UnityPlayer.currentActivity);
	}
		
	/**
	 * Incognito true switches off collection of the device ID, IMEI and MAC address, and false
	 * switches all three back on.
	 */
	public static void setIncognito(boolean _incognito) {
		Elrenor.setCollectDeviceID(UnityPlayer.currentActivity, !_incognito);
		Elrenor.setCollectIMEI(UnityPlayer.currentActivity, !_incognito);
		Elrenor.setCollectMACAddress(UnityPlayer.currentActivity, !_incognito);
	}
	
}
