/*
 * Sends debug text to the Android info log only while the static debug flag is on.
 */
package com.solnedex.brmatcher;

import android.util.Log;

final class DebugLogger {

	private static boolean isDebugModeOn = false;
	
	public static void dLog(String LogString){
		
		if(isDebugModeOn){
			Log.i("SOLNEDEX ARbrowser DebugMode", LogString);
		}
	}
	
	
}
