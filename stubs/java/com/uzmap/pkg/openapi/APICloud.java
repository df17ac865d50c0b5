package com.uzmap.pkg.openapi;

import android.content.Context;

/**
 * 替身：APICloud 引擎的入口。真引擎不在这里，启动时没有要准备的：
 * 模块页面由 {@link ExternalActivity} 承载。
 */
public class APICloud {
    public static void initialize(Context context) {
    }
}
