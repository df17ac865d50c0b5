package com.tencent.tauth;

/**
 * 替身：QQ 互联 SDK 的结果回调。
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
