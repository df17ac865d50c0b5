package com.uzmap.pkg.openapi;

import android.content.Context;

/**
 * 替身：APICloud 引擎的入口（H5 模块页面的宿主）。真引擎不在这里，只记下应用，
 * 模块页面由 {@link ExternalActivity} 承载。
 */
public class APICloud {
    private static Context application;

    public static void initialize(Context context) {
        application = context.getApplicationContext();
    }
}
