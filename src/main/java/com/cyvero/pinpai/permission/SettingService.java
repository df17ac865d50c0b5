package com.cyvero.pinpai.permission;

/**
 * 设置管理。
 *
 */
public interface SettingService extends Cancelable {

    /**
     * 打开权限设置页，请使用{@link Activity#startActivityForResult(Intent, int)}打开，设置完成会回调的{@link Activity#onActivityResult(int, int, Intent)}.
     */
    void execute();
}
