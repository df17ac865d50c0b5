package com.uzmap.pkg.openapi;

/**
 * 替身：APICloud 的页面事件监听，按事件名接收模块页面发来的事件。
 */
public abstract class Html5EventListener {
    private final String name;

    public Html5EventListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void onReceive(WebViewProvider provider, Object extra);
}
