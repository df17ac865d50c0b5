/*
 * Uploads a list of files in one multipart/form-data POST to a signed URL and returns the response
 * body as UTF-8 text. Any exception, including a non-success status that makes getInputStream
 * throw, is printed and turned into null.
 */
package com.cyvero.pinpai.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * 文件上传：multipart/form-data POST，请求链接按接口规则加签名
 */
public class UploadUtil {

    /**
     * @return 服务器返回的内容，失败时为 null
     */
    public static String uploadFile(List<File> files, String url) {
        // A random UUID makes it very unlikely that the boundary text appears inside the file
        // bytes.
        String boundary = UUID.randomUUID().toString();
        try {
            // The signature is computed from the URL before "&sign=" is added, so it covers only
            // the original query string.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "&sign=" + MD5Util.getSign(url)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (File file : files) {
                out.writeBytes("--" + boundary + "\r\n");
                // Every part uses the same field name "file"; only the filename differs.
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                FileInputStream in = new FileInputStream(file);
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                // The CRLF ends this part's body, so the next "--boundary" line starts on a line
                // of its own.
                out.writeBytes("\r\n");
            }
            // The closing boundary ends with "--"; with an empty list this is the only part sent.
            out.writeBytes("--" + boundary + "--\r\n");
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The whole response is buffered in memory before it is decoded.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
