/*
 * Builds two full-screen modal popups from layouts. One shows HTML notice content in a WebView;
 * the other prompts an unverified user to start real-name verification. Both inflate their layout,
 * wrap it in a focusable PopupWindow that fills the parent, wire a close area to dismiss, and show
 * it centred. The notice popup also dismisses on a tap inside the WebView, using the static x and
 * y to remember where the press began.
 */
package com.cyvero.pinpai.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyvero.pinpai.R;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;

public class UIUtils {
    /**
     * Press-down position in dp from the latest notice WebView touch, compared with the release
     * position to tell a tap from a drag; static, so it is shared across popups.
     */
    public static float x, y;

    public static void showGonggao(final Activity context, String content) {

        View view = LayoutInflater.from(context).inflate(R.layout.pop_gonggao, null);
        RelativeLayout ll_finish = (RelativeLayout) view.findViewById(R.id.ll_finish);
        WebView wv_webview = (WebView) view.findViewById(R.id.tv_content);
        // The final true makes the popup focusable, so it takes input from the window beneath
        // while it is shown.
        final PopupWindow popupWindow = new PopupWindow(view, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        // 设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_selector));//设置背景图片，不能在布局中设置，要通过代码来设置
        // Returning false intercepts nothing, so touches go on to the popup's own views.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        wv_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // The null base URL and history URL load the content string directly as inline UTF-8 HTML.
        wv_webview.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);

        wv_webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Dividing pixel coordinates by the screen density gives dp, so the stored press
                // point and the release point use the same unit.
                final float scale = context.getResources().getDisplayMetrics().density;
                float x1 = motionEvent.getX() / scale; // DP
                float y1 = motionEvent.getY() / scale; // DP
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = x1;
                        y = y1;
                        Log.e("MotionEvent", "ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("MotionEvent", "ACTION_UP");
                        float disX = Math.abs(x1 - x);
                        float disY = Math.abs(y1 - y);

                        // The threshold 10/scale dp equals 10 pixels. For example, on a density 2
                        // screen, movement under 5 dp on both axes counts as a tap and closes the
                        // popup.
                        if (disX < 10 / scale && disY < 10 / scale) {
                            // 关闭Popupwindow
                            popupWindow.dismiss();
                        }
                        break;
                }

                // Returning false leaves the event to the WebView, so scrolling inside it still
                // works.
                return false;

            }
        });
        // 为关闭按钮设置监听

        ll_finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    //未实名认证弹框
    public static void showNoreal(final Fragment fragment, final String auth) {
        // Inflated against the fragment's activity, so the fragment must be attached when this is
        // called.
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.pop_norealname, null);
        RelativeLayout ll_finish = (RelativeLayout) view.findViewById(R.id.ll_finish);
        Button btn_realName = (Button) view.findViewById(R.id.btn_realName);
        final PopupWindow popupWindow = new PopupWindow(view, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        // 设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.btn_selector));//设置背景图片，不能在布局中设置，要通过代码来设置
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        btn_realName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same routing as LoginManagerUtils.noRealName, but started from the fragment, so
                // the request code 45 result reaches the fragment; the popup stays open after the
                // press.
                if (auth.equals("2")) {
                    Intent intent = new Intent(fragment.getActivity(), RealStatusActivity.class);
                    intent.putExtra("auth", auth);
                    fragment.startActivity(intent);
                } else if (auth.equals("1")) {
                    Intent intent = new Intent(fragment.getActivity(), RealStatusActivity.class);
                    intent.putExtra("auth", auth);
                    fragment.startActivity(intent);
                } else {
                    Intent intentsm = new Intent(fragment.getActivity(), RealNameActivity.class);
                    fragment.startActivityForResult(intentsm, 45);
                }
            }
        });
        // 为关闭按钮设置监听
        ll_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing is the only way out besides the back key, because the touch
                // interceptor lets every touch through.
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
