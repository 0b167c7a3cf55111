/*
 * The application class stores itself in a static field on creation, initializes IMManager with
 * the application context, and records whether the network was connected at startup.
 * StaticBroadcast later reads and overwrites netConn as connectivity broadcasts arrive. alive is a
 * plain flag with a getter and a setter.
 */
package com.melmeza.im.global;

import android.util.Log;

import com.blankj.utilcode.utils.NetworkUtils;
import com.melmeza.common.global.CommonApplication;
import com.melmeza.im.chat.IMManager;

public class IMApplication extends CommonApplication {

    private final String TAG = IMApplication.class.getSimpleName();

    private boolean netConn;

    private static IMApplication instance;

    private boolean alive;

    public static IMApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "============================="+TAG+" onCreate==========================");
        // getInstance returns null until this assignment runs, so StaticBroadcast relies on
        // onCreate having run before it receives anything.
        instance = this;
        //初始化IMManager
        IMManager.getInstance().initIM(getApplicationContext());
        //初始化网络连接状态
        netConn = NetworkUtils.isConnected(this);
    }

    public boolean isNetConn() {
        return netConn;
    }

    public void setNetConn(boolean netConn) {
        this.netConn = netConn;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }
}
