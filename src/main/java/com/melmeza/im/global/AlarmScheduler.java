/*
 * A lazily created singleton schedules a repeating wake-up broadcast of IMManager.ALARM_ACTION
 * every 120 seconds, and StaticBroadcast answers it by sending a heartbeat.
 */
package com.melmeza.im.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melmeza.im.chat.IMManager;

public class AlarmScheduler {

	private static AlarmScheduler instance = null;
	
	private PendingIntent pendingIntent;
	
	private AlarmManager alarmManager;
 
	private AlarmScheduler() {

	}
 
	public static AlarmScheduler getInstance() {
		if (instance == null) {
			instance = new AlarmScheduler();
		}
		return instance;
	}
 
	public void start(Context context) {
		// Cancelling first means that calling start again leaves a single repeating schedule.
		this.stop();
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(IMManager.ALARM_ACTION), 0);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 120 * 1000 ms is 120 seconds; the first broadcast fires one interval after start, not
		// immediately.
		int interval = 120 * 1000;
		//每隔120秒发送一次心跳广播
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + interval, interval, pendingIntent);
	}
 
	public void stop() {
		if(alarmManager!=null){
			alarmManager.cancel(pendingIntent);
		}
	}
}
