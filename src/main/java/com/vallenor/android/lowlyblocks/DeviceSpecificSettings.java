/*
 * Works out once whether the device reports itself as a Kindle Fire by matching the build model
 * string, and caches the answer in static flags. isKindleFire runs that check lazily on its first
 * call.
 */
package com.vallenor.android.lowlyblocks;

import android.os.Build;

public class DeviceSpecificSettings {

	public static final int KINDLE_FIRE_SOFT_MENU_HEIGHT_PIXELS = 20;
	
	private static boolean isKindleFire = false;
	private static boolean deviceInfoSet = false;
	
	public static void printDeviceInfo() {
		String string = "DEVICE: ";
		string += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")"; 
		string += "\n OS API Level: " + android.os.Build.VERSION.SDK;	// API Level
		string += "\n Device: " + android.os.Build.DEVICE;
		string += "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";
		System.out.println(string);
	}
	
	public static void setDeviceInfo() {
		
		String model = android.os.Build.MODEL;
		
		// Reset before matching so each call works the answer out afresh.
		isKindleFire = false;
		
		if (model != null) {
			// Upper-casing makes the match ignore case, so a model such as "Kindle Fire HD" still
			// matches.
			String modelUpperCase = model.toUpperCase();
			
			if (modelUpperCase.contains("KINDLE FIRE")) {
				isKindleFire = true;
			}
		}
		
		deviceInfoSet = true;
	}
	
	public static boolean isKindleFire() {
		if (!deviceInfoSet) {
			setDeviceInfo();
		}
		return isKindleFire;
	}
}
