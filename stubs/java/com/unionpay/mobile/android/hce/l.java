package com.unionpay.mobile.android.hce;

/**
 * 替身：银联控件 HCE 部分里一个应用（包名）的连接状态。
 */
public class l {
    boolean ended;

    /** 连接结束 */
    public void e() {
        ended = true;
    }
}
