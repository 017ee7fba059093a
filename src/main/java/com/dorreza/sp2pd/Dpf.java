/*
 * Writes a message to the Android error log under the tag Sp2p.
 */
package com.dorreza.sp2pd;

import android.util.Log;

public class Dpf
{
	public static void dpf(String err)
	{
		Log.e("Sp2p", err);
	}
}
