package com.iflytek.cloud;

import android.content.Context;

/**
 * 替身：讯飞语音 SDK 的初始化入口。语音服务不在这里，app 也不用它的结果。
 */
public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        // Ignores both arguments, unlike the iFlytek SDK, which initializes itself from params.
        return new SpeechUtility();
    }
}
