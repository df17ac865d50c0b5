package com.cyvero.pinpai.permission;

/**
 * 拒绝弹框回掉。
 *
 */
public interface Rationale extends Cancelable {

    /**
     * 重新执行权限请求，内部会重新走一遍流程。
     */
    void resume();
}
