package com.cyvero.pinpai.permission;

/**
 * 可取消的。
 *
 */
public interface Cancelable {

    /**
     * Cancel something.
     */
    void cancel();

}
