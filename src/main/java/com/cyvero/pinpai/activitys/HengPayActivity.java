/*
 * Shows one order's payment details, sends a verification code to the card's phone and confirms
 * the payment with that code. onCreate picks the data source: the intent's serialized HengPayBean,
 * unless the "sucess" extra is 2, in which case initData fetches the bean by the "ordid" saved in
 * SPUtils. Either way setData fills the views. getCode and Zhifu both read the order id from the
 * shared hengPayBean field and send nothing while it is null. Every request URL is an endpoint
 * constant plus the login session, signed by appending an MD5Util sign computed over the unsigned
 * URL.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.CircleImageView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class HengPayActivity extends BaseActivity implements View.OnClickListener {
    private ImageView top_back;
    private TextView top_title;
    private CircleImageView img_bank;
    private TextView tv_jine;
    private TextView tv_bankName;
    private TextView tv_bankdetails;
    private EditText et_name;
    private EditText et_idnum;
    private TextView tv_getCode;
    private EditText et_phone,et_code;
    private TextView tv_xieyi;
    private CheckBox cb_xieyi;
    private Button btn_confirm;
    /**
     * Formats the amount with at least one integer digit and exactly two decimals, e.g. 5 becomes
     * 5.00 and 0.5 becomes 0.50.
     */
    private DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * Empty when nobody is logged in, so the request URLs then carry no session value after the
     * endpoint constant.
     */
    private String session;
    private PersonDBManager manager = MyApplication.getManager();
    private RequestQueue queue = MyApplication.getQueue();
    private HengPayBean hengPayBean=null;
    /**
     * Read from the "sucess" extra: 2 means the bean must be fetched from the server, and any
     * other value (default 0) means it arrives in the intent.
     */
    private int sucess=0;
    private TimeCount time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hengpay);
        sucess =getIntent().getIntExtra("sucess",0);
        // 120000 ms in total with a 1000 ms tick gives a 120-second resend lockout on the code
        // button.
        time=new TimeCount(120000,1000);
        if (manager.findLogin()==null){
            session="";
        }else {
            session=manager.findLogin().getPlum_session_api();
        }
        // initView must run before setData, which writes into the views that initView looks up.
        initView();
        if (sucess!=2){
            hengPayBean= (HengPayBean) getIntent().getSerializableExtra("hengPayBean");
            setData();
        }else {
            initData();
        }
    }

    private void initView() {
        String title=getIntent().getStringExtra("title");
        top_back= (ImageView) findViewById(R.id.top_back);
        top_title= (TextView) findViewById(R.id.top_title);
        if (title!=null&&!title.equals("")){
            top_title.setText(title);
        }else {
            top_title.setText("恒信通");
        }
        img_bank= (CircleImageView) findViewById(R.id.img_bank);
        tv_jine= (TextView) findViewById(R.id.tv_jine);
        tv_bankName= (TextView) findViewById(R.id.tv_bankName);
        tv_bankdetails= (TextView) findViewById(R.id.tv_bankdetails);
        et_name= (EditText) findViewById(R.id.tv_name);
        et_idnum= (EditText) findViewById(R.id.tv_idnum);
        tv_getCode= (TextView) findViewById(R.id.tv_getCode);
        tv_xieyi= (TextView) findViewById(R.id.tv_xieyi);
        cb_xieyi= (CheckBox) findViewById(R.id.cb_xieyi);
        btn_confirm= (Button) findViewById(R.id.btn_confirm);
        et_phone= (EditText) findViewById(R.id.et_phone);
        et_code= (EditText) findViewById(R.id.et_code);
        top_back.setOnClickListener(this);
        tv_getCode.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        // Name, ID number and phone only display the bean's values; the code field is the only
        // input the user types into.
        et_name.setFocusable(false);
        et_name.setEnabled(false);
        et_idnum.setFocusable(false);
        et_idnum.setEnabled(false);
        et_phone.setFocusable(false);
        et_phone.setEnabled(false);
        // Checking the agreement box makes the confirm button clickable with the btn_shape
        // background; unchecking it makes the button unclickable with btn_shape_se.
        cb_xieyi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    btn_confirm.setClickable(true);
                    btn_confirm.setBackgroundResource(R.drawable.btn_shape);
                }else {
                    btn_confirm.setClickable(false);
                    btn_confirm.setBackgroundResource(R.drawable.btn_shape_se);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.tv_getCode:
                getCode();
                break;
            case R.id.btn_confirm:
                Zhifu();
                break;
        }
    }
    /**
     * A non-static inner timer, so its callbacks can reach tv_getCode; onTick locks the button on
     * every tick and onFinish unlocks it.
     */
    class TimeCount extends CountDownTimer{

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tv_getCode.setText("获取验证码");
            tv_getCode.setClickable(true);
            tv_getCode.setTextColor(getResources().getColor(R.color.blue));
            tv_getCode.setBackgroundResource(R.drawable.biangkuang_blue);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_getCode.setClickable(false);
            // Integer division truncates, e.g. 119400 ms left is shown as 119s.
            tv_getCode.setText(millisUntilFinished /1000 + "s后重发");
            tv_getCode.setTextColor(getResources().getColor(R.color.shoukuangray));
            tv_getCode.setBackgroundResource(R.drawable.biangkuang_gray);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update the views of a destroyed activity.
        time.cancel();
    }
    //通过订单号查详情
    public void  initData(){
        // ordid is the value HengRenZhengActivity saved before it opened its verification web
        // page.
        String url= Constants.GETHENGPAY+session+"&ordid="+ SPUtils.getStringValue(this,"ordid");
        // The sign covers the whole unsigned URL, so the sign parameter has to be appended last.
        String sign= MD5Util.getSign(url);
        url=url+"&sign="+sign;
        StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json=new JSONObject(s);
                    // Only 200, 401 and 400 are handled; any other ec leaves the views unfilled
                    // and shows no message.
                    int ec=json.getInt("ec");
                    if (ec==200){
                        JSONObject job=json.getJSONObject("data");
                        Gson gson=new Gson();
                        // Replaces the field, so later getCode and Zhifu calls use the fetched
                        // order.
                        hengPayBean=gson.fromJson(job.toString(), HengPayBean.class);
                        setData();
                    }else if (ec==401){
                        Tools.logOut(HengPayActivity.this);
                    }else  if(ec==400){
                        Toast.makeText(HengPayActivity.this,json.getString("em"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
        // A 20 s timeout with Volley's default retry count and backoff; Zhifu instead sends its
        // request only once.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
   private void setData(){
       // The amount must be a numeric string, because Double.parseDouble throws otherwise; e.g.
       // "12.5" is shown as ¥, a carriage return, then 12.50.
       tv_jine.setText("¥\r"+df.format(Double.parseDouble(hengPayBean.getAmount())));
       tv_bankName.setText(hengPayBean.getBkc_name());
       tv_bankdetails.setText(hengPayBean.getEnd());
       et_name.setText(hengPayBean.getUname());
       // The icon id comes from Tools.getResource, given the bean's ping value.
       img_bank.setImageResource(Tools.getResource(this,hengPayBean.getPing()));
       et_idnum.setText(hengPayBean.getUcardNum());
       et_phone.setText(hengPayBean.getUcardPhone());
   }
    private void getCode(){
        // Clicks made before the bean is available, e.g. while initData is still loading, are
        // ignored.
        if (hengPayBean!=null){
            String url=Constants.GETHENGCODE+session+"&ordid="+hengPayBean.getOrderid();
            String sign= MD5Util.getSign(url);
            url=url+"&sign="+sign;
            StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json=new JSONObject(s);
                        if (json.getInt("ec")==200){
                            // Starts the 120 s lockout only after the server has accepted the
                            // send.
                            time.start();
                        }else if (json.getInt("ec")==401){
                            Tools.logOut(HengPayActivity.this);
                        }else {
                            tv_getCode.setClickable(true);
                            tv_getCode.setTextColor(getResources().getColor(R.color.blue));
                            tv_getCode.setBackgroundResource(R.drawable.biangkuang_blue);
                        }
                        // The server's em message is shown for every parsed response, including
                        // 200 and 401.
                        Toast.makeText(HengPayActivity.this, json.getString("em"), Toast.LENGTH_LONG).show();
                        // The shared progress dialog is closed on every outcome, including parse
                        // and network failures.
                        Tools.DissmisProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Tools.DissmisProgressDialog();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    tv_getCode.setClickable(true);
                    tv_getCode.setTextColor(getResources().getColor(R.color.blue));
                    tv_getCode.setBackgroundResource(R.drawable.biangkuang_blue);
                    Tools.DissmisProgressDialog();
                    Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(20000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        }
    }
    private void Zhifu(){
        String code=et_code.getText().toString();
        // Only an empty code is rejected locally; any other value goes to the server as typed.
        if (code.equals("")){
            Toast.makeText(getApplicationContext(),"请输入验证码",Toast.LENGTH_SHORT).show();
        }else if (hengPayBean!=null){
            // Like getCode, nothing is sent until hengPayBean is set.
            String url=Constants.CONFRIMHENG+session+"&ordid="+hengPayBean.getOrderid()+"&code="+code;
            String sign= MD5Util.getSign(url);
            url=url+"&sign="+sign;
            StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json=new JSONObject(s);
                        // em is shown before the code is checked, so both success and failure
                        // messages reach the user.
                        Toast.makeText(HengPayActivity.this,json.getString("em"),Toast.LENGTH_SHORT).show();
                        if (json.getInt("ec")==200){
                            Intent intent=new Intent();
                            // Returns type 7 with RESULT_OK to the starting activity just before
                            // this screen closes.
                            intent.putExtra("type",7);
                            setResult(RESULT_OK,intent);
                            finish();
                        }else if (json.getInt("ec")==401){
                            Tools.logOut(HengPayActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                }
            });
            // No retry, so a slow payment is not sent twice.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,0,1.0f));
            queue.add(request);
        }
    }
}
