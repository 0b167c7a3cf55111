/*
 * Holds process-wide static settings; debug controls the toasts and logs in StaticBroadcast.
 */
package com.melmeza.im.global;

public class GlobalConfig{

	/**
	 * 是否是调试状态 
	 */
	public static boolean debug = false;
	
	public static String separator = "{**}";
	
	public static int counter;
}
