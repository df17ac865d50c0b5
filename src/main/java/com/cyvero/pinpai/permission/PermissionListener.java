package com.cyvero.pinpai.permission;

import java.util.List;

/**
 * 监听权限请求结果。
 *
 */
public interface PermissionListener {

    /**
     * 成功回调。
     *
     * @param requestCode 请求码。
     */
    void onSucceed(int requestCode, List<String> grantPermissions);

    /**
     * 失败回调。
     *
     * @param requestCode 请求码。
     */
    void onFailed(int requestCode, List<String> deniedPermissions);

}
