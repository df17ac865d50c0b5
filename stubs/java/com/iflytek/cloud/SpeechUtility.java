package com.iflytek.cloud;

import android.content.Context;

/**
 * 替身：讯飞语音 SDK 的初始化入口。语音服务不在这里，只记下应用和 appid 参数。
 */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext(), params);
        return utility;
    }
}
