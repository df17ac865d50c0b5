package com.tencent.tauth;

/**
 * 替身：QQ 互联 SDK 的错误（调用方不读其中的内容）。
 */
public class UiError {
}
