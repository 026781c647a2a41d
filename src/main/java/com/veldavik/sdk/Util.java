/*
 * Writes SDK debug messages to the Android log under one fixed tag.
 */
package com.veldavik.sdk;

import android.util.Log;

public class Util {
	/**
	 * SDK のデバッグログを出力します。
	 */
	public static void LogD(String msg)
	{
		Log.d("VeldavikSDK", msg);
	}
}
