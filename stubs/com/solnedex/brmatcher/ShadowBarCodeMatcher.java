/*
 * Stand-in for SolneDex's native licence library (libEADQ), which cannot be had here.
 * A Robolectric shadow of BarCodeMatcher's native registerJava: it refuses every key,
 * answering with a string that is no MD5, so the matcher always stays unlicensed.
 */
package com.solnedex.brmatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarCodeMatcher.class)
public class ShadowBarCodeMatcher {

	@Implementation
	protected String registerJava(String libkey, String packageName, String key, int filters) {
		return "";
	}
}
