/*
 * Lets a logged-in user enter an amount and pick a payment channel, requests a dynamic code from
 * the server, and shows that code as a QR image in a full-screen popup. On create, the session
 * token is read from the local login record and the channel list is fetched; its response fills
 * the parallel arrays str (names) and lstr (ids) that back the channel dialog. The confirm button
 * sends the amount, draw type and chosen channel id in a signed GET request. On success the code
 * is rendered to a temporary file on a worker thread, decoded, passed to the handler for display,
 * and the file is deleted. A 401 reply logs the user out.
 */
package com.cyvero.pinpai.activitys;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.QRCodeUtil;
import com.cyvero.pinpai.utils.ScreenShot;
import com.cyvero.pinpai.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title动态码
 */
public class DongTaiScanActivity extends BaseActivity {

    private ImageView top_back;
    private TextView top_title;
    private EditText et_jine;

    private Button btn_yes;

    /**
     * Shared login store from the application; a null findLogin result means no login, and session
     * then stays an empty string in every request URL.
     */
    private PersonDBManager manager = MyApplication.getManager();
    private String session;
    private RequestQueue queue = MyApplication.getQueue();

    private RelativeLayout rl_tongdao;
    private TextView tv_tongdao;
    /**
     * Read from the intent extra "drawtype" (default 2) and sent as the "way" parameter.
     */
    private  int drawtype;

    /**
     * Parallel to str: the dialog row at index i shows str[i] and selects id lstr.get(i). str
     * stays null until the channel list response arrives.
     */
    private List<Integer> lstr = new ArrayList<>();
    private String[] str = null;
    /**
     * Selected channel id, 1 until the user picks one; it is sent as "type" and also picks the
     * popup icon for values 1, 2 and 3.
     */
    private int type = 1;


    private View qrview = null;
    private LinearLayout ll_qr ;
    private ImageView img_qr;
    private Bitmap bitmap2;
    /**
     * Set in showQRDongtai before the worker thread starts; the handler deletes this file after
     * either outcome.
     */
    private String filePath;
    /**
     * Created on the main thread with the no-argument constructor, so messages run there. what 222
     * means bitmap2 is already decoded; any other value (112 on failure) shows a failure toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 222) {
                img_qr.setImageBitmap(bitmap2);
            } else {
                Toast.makeText(DongTaiScanActivity.this, "生成二维码失败", Toast.LENGTH_SHORT).show();
            }
            // Deleting in both branches is fine because, on success, the image was decoded into
            // bitmap2 before 222 was sent.
            File file = new  File(filePath);
            if (file.exists()){
                file.delete();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtscan);
        drawtype = getIntent().getIntExtra("drawtype", 2);
        if (manager.findLogin()==null){
            session = "";
        }else {
            session = manager.findLogin().getPlum_session_api();
        }
        initView();
        requestZhifu();
    }

    private void initView() {


        top_back = (ImageView) findViewById(R.id.top_back);
        top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("动态二维码");
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is hidden before finishing so it does not stay on screen after
                // the activity closes.
                InputMethodManager imm = (InputMethodManager) DongTaiScanActivity.this.getSystemService(DongTaiScanActivity.this.INPUT_METHOD_SERVICE);
                if (DongTaiScanActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DongTaiScanActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                DongTaiScanActivity.this.finish();
            }
        });
        et_jine  = (EditText) findViewById(R.id.et_jine);
        rl_tongdao = (RelativeLayout) findViewById(R.id.rl_tongdao);
        tv_tongdao = (TextView) findViewById(R.id.tv_tongdao);
        btn_yes = (Button) findViewById(R.id.btn_yes);
        et_jine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Limits input to two decimals. For "12.345" the dot is at index 2 and 6 - 1 - 2 =
                // 3 > 2, so the text becomes "12.34" and the cursor moves to the end. setText
                // fires this watcher again, but the new text passes every check, so it stops.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        et_jine.setText(s);
                        et_jine.setSelection(s.length());
                    }
                }
                // substring(0) returns the whole trimmed text, so only an exact "." matches; it
                // becomes "0." with the cursor after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    et_jine.setText(s);
                    et_jine.setSelection(2);
                }

                // A leading zero may only be followed by a dot: "05" is cut back to "0" while
                // "0.5" is kept. The rewritten text no longer triggers these checks.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        et_jine.setText(s.subSequence(0, 1));
                        et_jine.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rl_tongdao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(DongTaiScanActivity.this);
                // which indexes both str and lstr, keeping the shown name and the stored id
                // aligned.
                dialog.setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tv_tongdao.setText(str[which]);
                        type = lstr.get(which);
                    }

                });
                dialog.create().show();

            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDongQR();
            }
        });

    }

    public void requestZhifu() {
        // The session is appended directly to the constant prefix. The sign is computed by
        // MD5Util.getSign over the whole URL and then appended as the last parameter, so any
        // parameter must be added before signing.
        String url = Constants.ZHIFUTYPE + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        JSONArray jraa = json.getJSONArray("data");
                        // The array is sized to the returned list, and each element adds one name
                        // and one id at the same index.
                        str = new String[jraa.length()];
                        for (int i = 0; i < jraa.length(); i++) {
                            int id = jraa.getJSONObject(i).getInt("id");
                            String name = jraa.getJSONObject(i).getString("name");
                            str[i] = name;
                            lstr.add(id);
                        }
                    } else if (ec == 401) {
                        Tools.logOut(DongTaiScanActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // 20000 ms timeout, one retry and a backoff multiplier of 1.0, so at most two attempts of
        // 20 seconds each.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(request);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key hides the keyboard and finishes before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
            if (this.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void createDongQR( ) {
        final String money = et_jine.getText().toString();
        // Only an empty amount is rejected; otherwise the text is sent as typed, already shaped by
        // the text watcher.
        if (money.equals("")) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // type is the id chosen in the dialog, or the default 1; the sign is again computed last
        // over the complete URL.
        String url = Constants.DONGTAIQR + session + "&way=" + drawtype+"&money="+money+"&type="+type;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        // The progress dialog is dismissed in both the success and the error listener.
        Tools.ShowProgressDialog("请稍候",DongTaiScanActivity.this);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    // On 200 the code from data.code becomes the QR content; on 400 the server
                    // message "em" is shown to the user.
                    if (ec == 200) {
                        JSONObject objectj = json.getJSONObject("data");
                        final  String code = objectj.getString("code");
                        showQRDongtai(money,code);
                    } else if (ec == 401) {
                        Tools.logOut(DongTaiScanActivity.this);
                    } else if (ec == 400) {
                        Toast.makeText(DongTaiScanActivity.this, json.getString("em"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the try block, so the keyboard is hidden and the dialog
                // dismissed even when parsing fails.
                InputMethodManager imm = (InputMethodManager) DongTaiScanActivity.this.getSystemService(DongTaiScanActivity.this.INPUT_METHOD_SERVICE);
                if (DongTaiScanActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DongTaiScanActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                Tools.DissmisProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or timeout failure hides the keyboard, dismisses the progress dialog
                // and shows a toast.
                InputMethodManager imm = (InputMethodManager) DongTaiScanActivity.this.getSystemService(DongTaiScanActivity.this.INPUT_METHOD_SERVICE);
                if (DongTaiScanActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(DongTaiScanActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                Tools.DissmisProgressDialog();
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        queue.add(request);
    }

    /**
     * Builds and shows the popup for one generated code; the url argument is the text encoded into
     * the QR image, and money is only displayed.
     */
    private void showQRDongtai(String money,String url) {
        qrview = LayoutInflater.from(this).inflate(R.layout.pop_qrdongtai, null);
        RelativeLayout ll_finish = (RelativeLayout) qrview.findViewById(R.id.ll_finish);
        ll_qr = (LinearLayout) qrview.findViewById(R.id.ll_qr);
        img_qr = (ImageView) qrview.findViewById(R.id.img_qr);
        Button btn_click = (Button) qrview.findViewById(R.id.btn_click);
        ImageView img_type = (ImageView) qrview.findViewById(R.id.img_type);
        final TextView tv_amout = (TextView) qrview.findViewById(R.id.tv_amout);
        // A full-screen focusable popup; an interceptor that returns false passes touches through
        // to the normal handling.
        final PopupWindow popupWindow = new PopupWindow(qrview, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector));
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        ll_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // The currency sign and the amount are separated by a carriage return.
        tv_amout.setText("¥\r"+money);
        if (type==1) {
            img_type.setImageResource(R.drawable.wx2x);
        }else if (type==2){
            img_type.setImageResource(R.drawable.alpay2x);
        }else if (type==3){
            img_type.setImageResource(R.drawable.qq2x);
        }
        btn_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves a screenshot of the QR area to a new timestamped PNG under AFILEPATH on
                // every tap.
                ScreenShot.shoot(DongTaiScanActivity.this,ll_qr,new File(Constants.AFILEPATH+System.currentTimeMillis()+".png"));

            }
        });

        // A timestamped name keeps each generation in its own file; the field is overwritten on
        // each call.
        filePath = Constants.FILEPATH + "_" + System.currentTimeMillis() + ".jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Encoding runs off the main thread at 90 dp, converted to pixels, for both sides.
                // On success the file is decoded on the UI thread before message 222 is sent, so
                // the handler reads a ready bitmap.
                boolean success = QRCodeUtil.createQRImage(url, Tools.dp2px(DongTaiScanActivity.this,90), Tools.dp2px(DongTaiScanActivity.this,90), null,
                        filePath);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bitmap2 = BitmapFactory.decodeFile(filePath);
                            handler.sendEmptyMessage(222);
                        }
                    });
                } else {
                    handler.sendEmptyMessage(112);
                }
            }
        }).start();
        // The popup appears immediately; the QR image fills in later when the handler receives
        // message 222.
        popupWindow.showAtLocation(qrview, Gravity.CENTER, 0, 0);

    }
}
