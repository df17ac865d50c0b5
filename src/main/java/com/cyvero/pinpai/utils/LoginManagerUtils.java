/*
 * Gates navigation on login and real-name status read from the local person database. Each
 * clickInto entry point refreshes the shared static session from the stored login record. An empty
 * session sends the user to the login screen with request code LOGIN_CODE. A logged-in person
 * whose auth value is not "2" gets a toast or a real-name screen instead, and only auth "2" lets
 * the caller's Runnable run or opens the web module page. Activity overloads delegate to noLogin
 * and noRealName, while Fragment overloads repeat the same steps inline so that results return to
 * the fragment.
 */
package com.cyvero.pinpai.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.db.PersonDBManager;

public class LoginManagerUtils {
    /**
     * Fetched once when the class is initialized; every method reads the login and person records
     * through this shared manager.
     */
    public static PersonDBManager manager = MyApplication.getManager();
    public static final int LOGIN_CODE = 99;
    /**
     * Session from the most recent clickInto call, overwritten on each call; an empty value means
     * not logged in.
     */
    public static String session = "";

    /**
     * Activity 跳转,传Runnable，以及是否需要检验实名认证，0说明不需要，1说明需要
     */
    public static void clickInto(Activity activity, Runnable runnable, int code) {
        // A missing login record is treated the same as an empty session string.
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
        }

        if (session.equals("")) {
            noLogin(activity);
        } else {
            // When no person record exists, the call does nothing at all: no login prompt, no
            // toast and no runnable.
            if (manager.findPerson() != null) {
                String auth = manager.findPerson().getAuth();
                // Only auth "2" counts as verified. With code 1 the user is routed to a status or
                // real-name screen; with any other code only a toast is shown.
                if (!auth.equals("2")) {
                    if (code == 1) {
                        noRealName(activity, auth);
                    } else {
                        noRealName(activity);
                    }
                } else {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Fragment 跳转,传Runnable，以及是否需要检验实名认证，0说明不需要，1说明需要
     */
    public static void clickInto(Fragment fragment, Runnable runnable, int code) {
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
        }

        if (session.equals("")) {
            Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
            // Starting from the fragment delivers the login result with LOGIN_CODE to the
            // fragment's onActivityResult rather than only to the host activity.
            fragment.startActivityForResult(intent, LOGIN_CODE);
        } else {
            if (manager.findPerson() != null) {
                String auth = manager.findPerson().getAuth();
                if (!auth.equals("2")) {
                    if (code == 1) {
                        if (auth.equals("2")) {
                            Intent intent = new Intent(fragment.getActivity(), RealStatusActivity.class);
                            intent.putExtra("auth", auth);
                            fragment.startActivity(intent);
                        } else if (auth.equals("1")) {
                            // As in noRealName(Activity, String), auth "1" opens the status screen
                            // with auth attached, and any other unverified value starts real-name
                            // entry for a result with request code 45.
                            Intent intent = new Intent(fragment.getActivity(), RealStatusActivity.class);
                            intent.putExtra("auth", auth);
                            fragment.startActivity(intent);
                        } else {
                            Intent intentsm = new Intent(fragment.getActivity(), RealNameActivity.class);
                            fragment.startActivityForResult(intentsm, 45);
                        }
                    } else {
                        Toast.makeText(fragment.getActivity(), "请在收款页实名认证", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Activity 跳转
     *
     * @param url 拼连接的最后部分,如：step_version
     */
    public static void clickInto(Activity activity, String url) {
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
        }

        if (session.equals("")) {
            noLogin(activity);
        } else {
            if (manager.findPerson() != null) {
                String auth = manager.findPerson().getAuth();
                if (!auth.equals("2")) {
                    noRealName(activity);
                } else {
                    // The web module page receives the session, the url suffix as "type", fixed
                    // dealer and index values of "1", the app's id key, version and platform, plus
                    // the person's phone and auth.
                    Intent intent = new Intent(activity, WebPageModuleActivity.class);
                    intent.putExtra("type", url);
                    intent.putExtra("session", session);
                    intent.putExtra("dealer", 1 + "");
                    intent.putExtra("index", 1 + "");
                    intent.putExtra("id_key", MyApplication.getId_key());
                    intent.putExtra("version", Constants.version);
                    intent.putExtra("platform", "android");
                    if (manager.findPerson() != null) {
                        intent.putExtra("phone", manager.findPerson().getMobile());
                        intent.putExtra("auth", manager.findPerson().getAuth());
                    }
                    activity.startActivity(intent);
                }
            }
        }
    }


    /**
     * Fragmene 跳转
     *
     * @param url 拼连接的最后部分,如：step_version
     */
    public static void clickInto(Fragment fragment, String url) {
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
        }
        if (session.equals("")) {
            Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
            fragment.startActivityForResult(intent, LOGIN_CODE);
        } else {
            if (manager.findPerson() != null) {
                String auth = manager.findPerson().getAuth();
                if (!auth.equals("2")) {
                    // Unlike the Fragment Runnable overload, this one never opens a real-name
                    // screen; an unverified user only sees a toast.
                    Toast.makeText(fragment.getActivity(), "请在收款页实名认证", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(fragment.getActivity(), WebPageModuleActivity.class);
                    intent.putExtra("type", url);
                    intent.putExtra("session", session);
                    intent.putExtra("dealer", 1 + "");
                    intent.putExtra("id_key", MyApplication.getId_key());
                    intent.putExtra("index", 1 + "");
                    intent.putExtra("version", Constants.version);
                    intent.putExtra("platform", "android");
                    if (manager.findPerson() != null) {
                        intent.putExtra("phone", manager.findPerson().getMobile());
                        intent.putExtra("auth", manager.findPerson().getAuth());
                    }
                    fragment.startActivity(intent);
                }
            }
        }
    }

    /**
     * Opens login for a result, so the calling activity receives LOGIN_CODE in onActivityResult.
     */
    public static void noLogin(Activity activity) {
        //未登录,跳到登录页面进行登录操作
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, LOGIN_CODE);
    }

    public static void noRealName(Activity activity) {
        Toast.makeText(activity, "请在收款页实名认证", Toast.LENGTH_SHORT).show();
    }

    /**
     * Auth "1" and "2" both open the status page with auth attached; any other value, such as "0",
     * starts real-name entry for a result with request code 45.
     */
    public static void noRealName(Activity activity, String auth) {
        if (auth.equals("2")) {
            Intent intent = new Intent(activity, RealStatusActivity.class);
            intent.putExtra("auth", auth);
            activity.startActivity(intent);
        } else if (auth.equals("1")) {
            Intent intent = new Intent(activity, RealStatusActivity.class);
            intent.putExtra("auth", auth);
            activity.startActivity(intent);
        } else {
            Intent intentsm = new Intent(activity, RealNameActivity.class);
            activity.startActivityForResult(intentsm, 45);
        }
    }
}
