/*
 * Shows an update prompt and, once the user agrees, downloads an installer and hands it to the
 * system installer. update() builds the dialog from the Builder's settings, and its positive
 * button calls download(). download() streams the file on a new thread, then moves to the UI
 * thread to close the progress dialog and either start the install or show an error. With force
 * set, the prompt cannot be dismissed, and a failed download shows it again, so the user cannot
 * get past it without a successful download.
 */
package com.cyvero.pinpai.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：询问后下载安装包并交给系统安装；强制更新时不能拒绝
 */
public class AppUpdater {
    private Activity activity;
    private String url;
    private String title;
    private String app;
    private boolean force;

    private AppUpdater(Builder builder) {
        activity = builder.activity;
        url = builder.url;
        title = builder.title;
        app = builder.app;
        force = builder.force;
    }

    public void update() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        // The app name starts the message; a forced update asks the user to update before using
        // the app instead of asking whether to update now.
        dialog.setMessage(app + "有新版本，" + (force ? "请更新后使用" : "是否现在更新？"));
        // A forced dialog ignores back and outside taps and has no negative button, so "update
        // now" is the only way to close it.
        dialog.setCancelable(!force);
        dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                download();
            }
        });
        if (!force) {
            dialog.setNegativeButton("以后再说", null);
        }
        dialog.create().show();
    }

    private void download() {
        Tools.ShowProgressDialog("正在下载...", activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file goes to the external cache directory and is named after the app; a file
                // left there by an earlier download is overwritten, because FileOutputStream
                // truncates it.
                final File apk = new File(activity.getExternalCacheDir(), app + ".apk");
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    // A download counts as successful only if no exception was thrown and the
                    // response code is 200.
                    ok = conn.getResponseCode() == 200;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean done = ok;
                // The dialog, toast and startActivity all touch the UI, so the result is posted to
                // the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tools.DissmisProgressDialog();
                        if (done) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The file Uri together with the package-archive MIME type is what
                            // lets the system's installer pick up the intent.
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            activity.startActivity(intent);
                        } else {
                            Toast.makeText(activity, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                            if (force) {
                                // A forced update shows the prompt again after a failure, so the
                                // user can retry but cannot skip the update.
                                update();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Any field left unset stays null or false; with force unset the update is optional.
     */
    public static class Builder {
        private Activity activity;
        private String url;
        private String title;
        private String app;
        private boolean force;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder app(String app) {
            this.app = app;
            return this;
        }

        public Builder force(boolean force) {
            this.force = force;
            return this;
        }

        public AppUpdater build() {
            return new AppUpdater(this);
        }
    }
}
