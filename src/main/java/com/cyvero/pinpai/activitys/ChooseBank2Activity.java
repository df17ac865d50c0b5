/*
 * Lets the user pick one of their bound cards and hands it back to the caller. onCreate reads the
 * session and the preselected card from the "bank" extra, then requestBanklist fetches the card
 * list, checks the row whose realnumber matches, and builds the adapter. Tapping a row returns
 * that BankBean as the "bank" extra with RESULT_OK. If the list request answers ec 400, the
 * add-card web page opens under request code 123, and its returned "number" goes to setBank, which
 * refetches the list and checks the new card.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cyvero.pinpai.adapter.BankListAdapter;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择信用卡
 *
 */
public class ChooseBank2Activity extends BaseActivity implements View.OnClickListener{
    /**
     * Both of these fields read MyApplication's statics when the activity is constructed, which
     * works because the Application's onCreate runs before any activity is created.
     */
    private RequestQueue queue = MyApplication.getQueue();
    private ImageView top_back;
    private TextView top_title,top_right;
    private String session;
    private ListView lv_bank;
    private List<BankBean> bankList = new ArrayList<>();
    private BankBean bank = null;
    private PersonDBManager manager = MyApplication.getManager();
    private BankListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosebank);
        // With no stored login the session is empty, so requests go out with a blank
        // plum_session_api value.
        if (manager.findLogin() ==null){
            session = "";
        }else{
            session = manager.findLogin().getPlum_session_api();
        }

        // Null when the caller passes no card; requestBanklist then leaves every row unchecked.
        bank = (BankBean) getIntent().getSerializableExtra("bank");

        initView();
        // adapter is created only when this request succeeds with ec 200; setBank and the item
        // click reuse it.
        requestBanklist();
    }

    private void initView() {
        top_back = (ImageView)findViewById(R.id.top_back);
        top_title = (TextView)findViewById(R.id.top_title);
        top_right = (TextView)findViewById(R.id.top_right);
        top_title.setText("请选择支付信用卡");
        lv_bank = (ListView)findViewById(R.id.lv_bank);
        top_back.setOnClickListener(this);
        top_right.setOnClickListener(this);

        lv_bank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing every flag first means exactly one row is checked after the tap.
                for (int j = 0; j < bankList.size() ; j++) {
                    bankList.get(j).setCheck(false);
                }
                bank = bankList.get(i);
                bankList.get(i).setCheck(true);
                adapter.notifyDataSetChanged();

                Intent intents = new Intent();
                if (bank == null) {
                    Toast.makeText(getApplicationContext(),"请添加银行卡",Toast.LENGTH_SHORT).show();
                } else {
                    // The caller reads the card back from the "bank" extra, passed as Serializable
                    // just as it was received in onCreate.
                    intents.putExtra("bank", bank);
                    setResult(RESULT_OK,intents);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back:
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view holds focus, and then there is no window
                // token to hide the keyboard from.
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the add-card page started by requestBanklist; its "number" extra identifies the
        // new card to select.
        if(requestCode == 123){
            if (data != null){
                String number = data.getStringExtra("number");
                setBank(number);
            }
        } else if (requestCode == 125){
            // For 125 and 126 any non-null result finishes with RESULT_OK and no card extra.
            if (data != null){
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 126){
            if (data != null){
                setResult(RESULT_OK);
                finish();
            }
        } else {
            if (data != null) {
                String msg = "";
                // Any other request code is read as a payment result: only "success" sets
                // RESULT_OK, while "fail" and "cancel" only show a message and the activity stays
                // open.
                String str = data.getExtras().getString("pay_result");
                if (str.equalsIgnoreCase("success")) {
                    setResult(RESULT_OK);
                    msg = "支付成功！";
                } else if (str.equalsIgnoreCase("fail")) {
                    msg = "支付失败！";
                } else if (str.equalsIgnoreCase("cancel")) {
                    msg = "用户取消了支付";
                }

                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setBank(final String number){
        // The sign is computed over the URL including the session and only then appended, so the
        // sign parameter is never part of the signed text; reordering these steps changes what is
        // signed.
        String url = Constants.NEWMYBANKLIST+session;
        String sign = MD5Util.getSign(url);
        url += "&sign="+sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        // Clearing first means repeated calls replace the list instead of
                        // appending duplicates.
                        bankList.clear();
                        JSONArray jary = json.getJSONArray("data");
                        for (int i = 0; i < jary.length(); i++) {
                            Gson gson = new Gson();
                            BankBean bean = gson.fromJson(jary.get(i).toString(),BankBean.class);
                            // The card whose realnumber equals the returned number becomes the
                            // selection; if none match, bank keeps its previous value although no
                            // row is checked.
                            if (bean.getRealnumber().equals(number)){
                                bean.setCheck(true);
                                bank = bean;
                            }else {
                                bean.setCheck(false);
                            }
                            bankList.add(bean);
                        }
                        // The adapter wraps this same bankList, so refreshing it in place is
                        // enough to redraw.
                        adapter.notifyDataSetChanged();
                    } else if (ec == 401) {
                        // ec 401 signs the user out through Tools.logOut.
                        Tools. logOut(ChooseBank2Activity.this);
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
        queue.add(request);
    }

    public void requestBanklist(){
        String url = Constants.NEWMYBANKLIST+session;
        String sign = MD5Util.getSign(url);
        url += "&sign="+sign;
        // The dialog is dismissed on both the success and error paths; JSON errors are caught
        // inside onResponse, so the dismissal after the try still runs.
        Tools.ShowProgressDialog("加载中···",this);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        JSONArray jary = json.getJSONArray("data");
                        bankList.clear();
                        for (int i = 0; i < jary.length(); i++) {
                            Gson gson = new Gson();
                            BankBean bean = gson.fromJson(jary.get(i).toString(),BankBean.class);
                            bankList.add(bean);
                            // bank is rebound to the freshly parsed bean with the same realnumber,
                            // so the object later returned carries the current server data.
                            // Example: a preselected card with realnumber X checks only the row
                            // whose realnumber is X.
                            if (bank == null){
                                bean.setCheck(false);
                            }else if (bank.getRealnumber().equals(bean.getRealnumber())){
                                bank = bean;
                                bean.setCheck(true);
                            }else{
                                bean.setCheck(false);
                            }
                        }
                        // A new adapter is built on every successful load, wrapping the shared
                        // bankList.
                        adapter = new BankListAdapter(bankList,getApplicationContext());
                        lv_bank.setAdapter(adapter);
                    } else if (ec == 401) {
                        Tools. logOut(ChooseBank2Activity.this);
                    } else if (ec == 400){
                        // ec 400 opens the add-card web page, passing session, id_key, dealer,
                        // version and platform; its result comes back under request code 123.
                        Intent intent = new Intent(ChooseBank2Activity.this,WebPageModuleActivity.class);
                        intent.putExtra("type","addcard");
                        intent.putExtra("session",session);
                        intent.putExtra("id_key", MyApplication.getId_key());
                        intent.putExtra("dealer","1");
                        intent.putExtra("version", Constants.version);
                        intent.putExtra("platform","android");
                        startActivityForResult(intent,123);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Tools.DissmisProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Tools.DissmisProgressDialog();
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
        // Volley waits 20,000 ms, then retries once with the timeout grown by the multiplier 1 to
        // 20,000 + 20,000 × 1 = 40,000 ms; setBank keeps Volley's default policy.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,1,1));
        queue.add(request);
    }
}
