package com.cyvero.pinpai.permission;

/**
 * 权限被拒绝后弹框。
 *
 */
public interface RationaleListener {

    /**
     * 弹框，{@link Rationale#resume()}继续，{@link Rationale#cancel()} 终止。
     *
     * @param rationale {@link Rationale}.
     */
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
