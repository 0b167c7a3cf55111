/*
 * Keeps an IM session alive with a periodic heartbeat that starts and stops on login broadcasts. A
 * single MsgReceiver hears IM login and logout actions through the in-process broadcast manager
 * and screen on/off through system broadcasts. Login success posts heartbeatRunnable on the
 * Handler. Each run sends a keep-active, stores the result in the application's alive flag and
 * posts itself again, until logout removes it. Turning the screen on sends one extra keep-active
 * and logs in again with the stored credentials if it fails. onDestroy stops the heartbeat, undoes
 * both registrations and starts the service again.
 */
package com.melmeza.im.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.melmeza.im.callback.IMCallback;
import com.melmeza.im.chat.IMManager;
import com.melmeza.im.global.GlobalConfig;
import com.melmeza.im.global.IMApplication;
import com.melmeza.im.global.IMSp;

public class MsgService extends Service {
    private final String tag = MsgService.class.getSimpleName();
    private LocalBroadcastManager localBroadcastManager;
    private MsgReceiver receiver;
    private IntentFilter imFilter;
    private IntentFilter screenFilter;

    /**
     * In milliseconds, because it goes straight to Handler.postDelayed, so each heartbeat runs
     * 20000 ms after the previous run posted it.
     */
    private int heartbeatInterval = 20 * 1000; //默认20秒的心跳间隔
    /**
     * Built when the service is constructed, so it posts to the looper of that thread, which for a
     * Service is the main thread; heartbeat runs and every removeCallbacks call act on this one
     * queue.
     */
    private Handler handler = new Handler();
    /**
     * Runs once right away on login success, then reschedules itself. Logout and onDestroy
     * (removeCallbacks) stop it.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            IMManager.getInstance().sendKeepActive(new IMCallback() {
                @Override
                public void onError(int resultCode, String msg) {
                    if (GlobalConfig.debug) {
                        Log.i(tag, "心跳包发送失败：" + resultCode + msg);
                    }
                    // The alive flag only holds the result of the latest send and is not reset
                    // when the heartbeat is stopped.
                    IMApplication.getInstance().setAlive(false);
                }
                @Override
                public void onSuccess() {
                    if (GlobalConfig.debug) {
                        Log.i(tag, "心跳正常");
                    }
                    IMApplication.getInstance().setAlive(true);
                }
            });
            // Rescheduled whatever the send result, so after failures it keeps retrying every
            // heartbeatInterval until logout or onDestroy.
            handler.postDelayed(this, heartbeatInterval);
        }
    };

    /**
     * It has no methods, so a client that binds gets a handle but nothing to call through it.
     */
    public class LocalBinder extends Binder {
    }
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        if (GlobalConfig.debug) {
            Log.i(tag, "MsgService.onBind....................");
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (GlobalConfig.debug) {
            Log.i(tag, "MsgService.onCreate.............");
        }
        // The same receiver instance serves both registrations below, so onReceive must tell the
        // IM actions and the screen actions apart by action string.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new MsgReceiver();

        //注册IM登录的广播监听，控制心跳包发送
        imFilter = new IntentFilter();
        imFilter.addAction(IMManager.LOGIN_SUCCESS_ACTION);
        imFilter.addAction(IMManager.LOGIN_FAILED_ACTION);
        imFilter.addAction(IMManager.LOGOUT_SUCCESS_ACTION);
        localBroadcastManager.registerReceiver(receiver, imFilter);

        //注册屏幕开关的广播监听
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts reach only receivers registered in code like this, not
        // receivers declared in the manifest.
        registerReceiver(receiver, screenFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GlobalConfig.debug) {
            Log.i(tag, "MsgService.onStartCommand...........");
        }
        // START_NOT_STICKY means that if the system kills the process, it does not recreate the
        // service unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (GlobalConfig.debug) {
            Log.i(tag, "MsgService onDestroy========================");
        }
        // The heartbeat is removed first so no run is posted after the service is gone; if either
        // unregister call throws, the rest of the try, including startService, is skipped and only
        // the stack trace is printed.
        handler.removeCallbacks(heartbeatRunnable);
        try {
            unregisterReceiver(receiver);
            localBroadcastManager.unregisterReceiver(receiver);
            //保证Service一直运行
            startService(new Intent(this, MsgService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private class MsgReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(IMManager.LOGIN_SUCCESS_ACTION)) {
                //登录成功，启动心跳
                handler.removeCallbacks(heartbeatRunnable);
                handler.postDelayed(heartbeatRunnable, 0);
            } else if (action.equals(IMManager.LOGIN_FAILED_ACTION)) {
                //登录失败
                short resultCode = intent.getExtras().getShort("resultCode");
                String resultStr = intent.getExtras().getString("resultStr");

                if (GlobalConfig.debug) {
                    Toast.makeText(context, "登录失败(Service)：" + resultCode + resultStr, Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals(IMManager.LOGOUT_SUCCESS_ACTION)) {
                //注销成功，停止心跳
                handler.removeCallbacks(heartbeatRunnable);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                //屏幕关闭
                if (GlobalConfig.debug) {
                    Log.i(tag, "屏幕关闭...");
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                //屏幕开启
                if (GlobalConfig.debug) {
                    Log.i(tag, "屏幕开启...");
                }
                //开启屏幕时续租IM
                final IMSp sp = new IMSp(context);
                final int userId = sp.getUserId();
                final String password = sp.getPassword();
                //检查上次用户登录信息，有登录信息的情况下执行续租
                if (0 != userId && null != password) {
                    //执行续租IM操作
                    IMManager.getInstance().sendKeepActive(new IMCallback() {
                        @Override
                        public void onError(int resultCode, String msg) {
                            if (GlobalConfig.debug) {
                                Log.i(tag, "心跳包发送失败：" + resultCode + msg);
                            }
                            //IM心跳非正常状态时，重新登录(重连)
                            IMManager.getInstance().loginIM(userId, password);
                        }
                    });
                }
            }
        }
    }
}
