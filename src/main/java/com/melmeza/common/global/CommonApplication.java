package com.melmeza.common.global;

import android.app.Application;

/**
 * Base Application of the apps that use this library; it adds nothing to Application.
 */
public class CommonApplication extends Application {
}
