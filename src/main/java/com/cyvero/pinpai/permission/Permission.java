package com.cyvero.pinpai.permission;

import android.support.annotation.NonNull;

/**
 * 权限。
 *
 */
public interface Permission {

    /**
     * 需要的权限。
     *
     * @param permission 权限，{@link Manifest.permission}。
     *
     * @return {@link Permission}.
     */
    @NonNull
    Permission permission(String... permission);

    /**
     * 权限被拒绝后弹框。
     *
     * @param listener {@link RationaleListener}.
     *
     * @return {@link Permission}.
     */
    @NonNull
    Permission rationale(RationaleListener listener);

    /**
     * 请求码。
     *
     * @param requestCode like: {@code 1}.
     *
     * @return {@link Permission}.
     */
    @NonNull
    Permission requestCode(int requestCode);

    /**
     * 执行。
     */
    void send();
}
