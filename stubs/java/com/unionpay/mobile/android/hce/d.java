package com.unionpay.mobile.android.hce;

/**
 * 替身：银联控件 HCE 部分里一个应用（包名）的结果记录。
 */
public class d {
    final String pkgName;
    String result;
    String reserved;
    boolean finished;
    boolean closed;

    public d(String pkgName) {
        this.pkgName = pkgName;
    }

    /** 记下结果 */
    public void a(String result) {
        this.result = result;
    }

    /** 记下保留信息 */
    public void b(String reserved) {
        this.reserved = reserved;
    }

    /** 这次请求已结束 */
    public void e() {
        finished = true;
    }

    /** 应用的服务已断开 */
    public void f() {
        closed = true;
    }
}
