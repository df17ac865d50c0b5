/*
 * Computes MD5 hex digests and the request signature used by the upload code, which is the digest
 * of a URL's query string plus a fixed token.
 */
package com.cyvero.pinpai.utils;

import com.cyvero.pinpai.Constants;

import java.security.MessageDigest;

/**
 * MD5 与接口签名
 */
public class MD5Util {

    /**
     * 32 位小写十六进制 MD5
     */
    public static String md5(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff makes the signed byte 0 to 255, so a byte of -1 becomes "ff"
                // and not a sign-extended value; %02x pads 10 to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always available in Java, so this is not expected to happen; the
            // checked exception is wrapped so callers need no try.
            throw new RuntimeException(e);
        }
    }

    /**
     * 请求签名：链接 "?" 之后的全部参数加上签名 token 取 MD5，作为最后一个参数 sign 附在链接后
     */
    public static String getSign(String url) {
        // indexOf returns -1 when there is no "?", so substring(0) signs the whole URL; for
        // "a?x=1&y=2" the MD5 input is "x=1&y=2" followed by the token.
        return md5(url.substring(url.indexOf("?") + 1) + Constants.MD5_TOKEN);
    }
}
