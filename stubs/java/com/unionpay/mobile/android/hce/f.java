package com.unionpay.mobile.android.hce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 替身：银联控件 HCE 部分的控制器，按包名保存应用记录 {@link d}（u）和连接状态 {@link l}（v），
 * 消息由 g 处理。
 */
public class f {
    final HashMap<String, d> u = new HashMap<String, d>();
    final HashMap<String, l> v = new HashMap<String, l>();
    /** 已通知过结果的包名，按顺序 */
    final List<String> notified = new ArrayList<String>();
    boolean started;
    int queries;

    /** 开始向各应用查询 */
    public void b() {
        queries++;
    }

    /** 服务已启动 */
    static void access$2900(f controller) {
        controller.started = true;
    }

    /** 通知某个应用的结果已更新 */
    static void access$3000(f controller, String pkgName) {
        controller.notified.add(pkgName);
    }
}
