package com.tencent.connect.share;

/**
 * 替身：QQ 互联 SDK 分享到 QQ 空间的参数名（替身自己的值）。
 */
public class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "qzone.type";
    /**
     * The QQ SDK gives this constant 1, not 0.
     */
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 0;
    public static final String SHARE_TO_QQ_TITLE = "qzone.title";
    public static final String SHARE_TO_QQ_SUMMARY = "qzone.summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "qzone.target";
    public static final String SHARE_TO_QQ_IMAGE_URL = "qzone.image";
    public static final String SHARE_TO_QQ_APP_NAME = "qzone.app";
}
