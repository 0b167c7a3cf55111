/*
 * Static wrapper that answers whether the device has a network connection by delegating to
 * NetworkUtils with the given Context.
 */
package com.melmeza.im.utils;

import android.content.Context;

import com.blankj.utilcode.utils.NetworkUtils;

public class CommonUtils {

    /**
     * Whether a network connection is up, as NetworkUtils tells it.
     */
    public static boolean isNetWorkConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }
}
