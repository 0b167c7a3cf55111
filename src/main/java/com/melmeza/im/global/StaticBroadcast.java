/*
 * Answers connectivity changes and the heartbeat alarm so the IM session is kept or restored. On a
 * connectivity broadcast it reads the stored credentials. If the app had no network before, it
 * sends a heartbeat whose failure triggers a new login, and then it records the new state in
 * IMApplication. On the alarm broadcast it sends the heartbeat whenever credentials exist, with
 * the same login fallback.
 */
package com.melmeza.im.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.utils.NetworkUtils;
import com.melmeza.im.callback.IMCallback;
import com.melmeza.im.chat.IMManager;

public class StaticBroadcast extends BroadcastReceiver {
	
	private final String tag = StaticBroadcast.class.getSimpleName();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	if (NetworkUtils.isConnected(context)){//表示网络连接成功
        		if(GlobalConfig.debug){
					Toast.makeText(context, "网络连接成功....", Toast.LENGTH_LONG).show();
					Log.i(tag, "网络连接成功...");
        		}
				final IMSp sp = new IMSp(context);
				// 0 and a null password are the values IMSp returns when nothing was saved, so
				// both checks below mean that no one has logged in.
				final int userId = sp.getUserId();
				final String password = sp.getPassword();
				// The isNetConn check limits the heartbeat to a change from disconnected to
				// connected; for example, a second connected broadcast while already online sends
				// nothing. This check must run before setNetConn(true) below, because afterwards
				// it would always be false.
				if(0 != userId && null != password && !IMApplication.getInstance().isNetConn()){//表示登陆相关的信息已经存在，发送心跳包，失败时重新登录
					IMManager.getInstance().sendKeepActive(new IMCallback() {
						@Override
						public void onError(int code, String error) {
							if(GlobalConfig.debug){
								Log.i(tag, "心跳包发送失败："+code+error);
							}
							// The id and password are held in final locals so that the callback
							// can use them to log in again.
							IMManager.getInstance().loginIM(userId, password);
						}
					});
				}
				IMApplication.getInstance().setNetConn(true);
			}else{
		         //网络断开
				IMApplication.getInstance().setNetConn(false);
		         if(GlobalConfig.debug){
					 Toast.makeText(context, "手机没有任何的网络....", Toast.LENGTH_LONG).show();
		        	 Log.i(tag, "手机没有任何的网络...");
		         }
			}
        }else if(action.equals(IMManager.ALARM_ACTION)){
        	if(GlobalConfig.debug){
        		Log.i(tag, "收到闹钟广播...");
        	}
        	final IMSp sp = new IMSp(context);
			final int userId = sp.getUserId();
			final String password = sp.getPassword();
			// Unlike the connectivity path, this path checks no network state, so a heartbeat is
			// tried on every alarm even while offline, and its failure leads to loginIM.
			if(0 != userId && null != password){//表示登陆相关的信息已经存在，发送心跳包，失败时重新登录
				IMManager.getInstance().sendKeepActive(new IMCallback() {
					@Override
					public void onError(int code, String error) {
						if(GlobalConfig.debug){
							Log.i(tag, "心跳包发送失败："+code+error);
						}
						IMManager.getInstance().loginIM(userId, password);
					}
				});
			}
        }
	}
}
