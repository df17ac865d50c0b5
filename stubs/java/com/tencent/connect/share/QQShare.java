package com.tencent.connect.share;

/**
 * 替身：QQ 互联 SDK 分享给好友的参数名（替身自己的值）。
 */
public class QQShare {
    public static final String SHARE_TO_QQ_KEY_TYPE = "qq.type";
    /**
     * The QQ SDK gives this constant 1, not 0.
     */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 0;
    public static final String SHARE_TO_QQ_TITLE = "qq.title";
    public static final String SHARE_TO_QQ_SUMMARY = "qq.summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "qq.target";
    public static final String SHARE_TO_QQ_IMAGE_URL = "qq.image";
    public static final String SHARE_TO_QQ_APP_NAME = "qq.app";
}
