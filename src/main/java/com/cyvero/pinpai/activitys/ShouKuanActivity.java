/*
 * Takes a payment for an amount that is either passed in or typed by the user. It loads payment
 * channels and saved bank cards from the server and keeps the fee and net amount up to date as the
 * channel, draw mode or amount changes. Confirming sends a signed order request, and the reply
 * decides which payment screen opens next. onCreate reads the session and the "money"/"orderId"
 * extras, wires the views and both text watchers, then starts requestPayType; only its success
 * runs setDeawType and then requestBanklist, so cards are fetched after the channels. Clicks, the
 * popup and the network callbacks write the shared fields drawtype, bean, rate, bank and bankList,
 * which setData, the amount watcher and the confirm handler read back.
 */
package com.cyvero.pinpai.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.adapter.PayTypeAdapter;
import com.cyvero.pinpai.adapter.StringAdapter;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.bean.PayBean;
import com.cyvero.pinpai.bean.PaytypeBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.CircleImageView;
import com.cyvero.pinpai.views.ClearEditText;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one switch in onClick handles the back, limit-info,
 * confirm, both draw-mode tabs and both bank-change views registered in initView; the channel grid
 * and the popup list use separate item listeners.
 */
public class ShouKuanActivity extends BaseActivity implements View.OnClickListener {
    private ImageView top_back;
    private TextView top_title;
    private CircleImageView img_bank;
    private TextView tv_bankdetails, tv_bankName;
    private LinearLayout ll_changeBank;
    private TextView tv_changeBank;
    private RelativeLayout rl_banlnum;
    private ClearEditText et_bankcard;
    private EditText et_jine;
    private TextView tv_realjine, tv_feilv, tv_shouxufei, tv_jiaji;
    private TextView tv_xiane;
    private Button btn_confirm;
    private GridView gv_paytype;
    private TextView textview1;
    private TextView textview2;
    private TextView tv1;
    private TextView tv2;
    /**
     * Local login store; onCreate reads the session from it once, and every request URL below
     * starts with that session.
     */
    private PersonDBManager manager = MyApplication.getManager();
    private RequestQueue queue = MyApplication.getQueue();
    /**
     * Formats with at least one integer digit and exactly two decimals, so 12.5 is shown as
     * "12.50" and 0.6 as "0.60".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * Channels from the server's "t1" array, shown when drawtype is 1; typeList2 holds the "t0"
     * array, shown when drawtype is 2.
     */
    private List<PaytypeBean> typeList1 = new ArrayList<>();
    private List<PaytypeBean> typeList2 = new ArrayList<>();
    /**
     * Points at whichever of typeList1 or typeList2 is active, by reference, so setCheck calls
     * made through it change the source list itself.
     */
    private List<PaytypeBean> typeList = new ArrayList<>();
    /**
     * Saved cards in server order; the popup labels are built in this same order, and a tapped
     * popup row is used directly as an index into this list.
     */
    private List<BankBean> bankList = new ArrayList<>();
    /**
     * Card chosen from the saved list; the confirm handler sends its real number whenever the
     * typed-card row is hidden.
     */
    private BankBean bank = null;
    /**
     * Rate of the selected channel as a string; it stays "0" until a channel has been picked, and
     * setDeawType skips setData while it is "0".
     */
    private String rate = "0";
    /**
     * Draw mode: 2 (the default, first tab) adds the channel's fixed fee to the deduction, 1
     * (second tab) charges the rate fee only; it is also sent as the drawtype parameter.
     */
    private int drawtype = 2;
    private String bankNum = "";
    /**
     * Card source sent to the server: 1 when a saved card is used, 2 when the number was typed
     * into et_bankcard.
     */
    private int inputtype = 1;
    /**
     * Selected channel; it stays null until requestPayType succeeds, and the amount watcher, limit
     * info, confirm and bank-change handlers do nothing while it is null.
     */
    private PaytypeBean bean = null;
    /**
     * Appended straight after each URL prefix; it is empty when nobody is logged in.
     */
    private String session;
    private PayTypeAdapter adapter = null;
    /**
     * Preset amount from the intent; it is null when the extra is absent, which initEvent treats
     * like an empty string.
     */
    private String money = "0";
    /**
     * Order id from the intent; when the extra is absent it is null and the confirm request leaves
     * out the shopOrder parameter.
     */
    private String orderId = "0";

    /**
     * The order below matters: session must be set before requestPayType builds its URL, and
     * initView must fill the view fields before initEvent and bankNumber attach listeners to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoukuannext);
        if (manager.findLogin() == null) {
            session = "";
        } else {
            session = manager.findLogin().getPlum_session_api();
        }
        // Either extra may be missing, so money and orderId can both be null from here on.
        money = getIntent().getStringExtra("money");
        orderId = getIntent().getStringExtra("orderId");
        initView();
        initEvent();
        bankNumber();
        requestPayType();
    }

    /**
     * Looks up every widget and registers this activity as click listener on seven of them; the
     * grid and the amount field get their listeners in initEvent.
     */
    private void initView() {
        top_back = (ImageView) findViewById(R.id.top_back);
        top_title = (TextView) findViewById(R.id.top_title);
        img_bank = (CircleImageView) findViewById(R.id.img_bank);
        tv_bankdetails = (TextView) findViewById(R.id.tv_bankdetails);
        tv_bankName = (TextView) findViewById(R.id.tv_bankName);
        ll_changeBank = (LinearLayout) findViewById(R.id.ll_changeBank);
        tv_changeBank = (TextView) findViewById(R.id.tv_changeBank);
        rl_banlnum = (RelativeLayout) findViewById(R.id.rl_banlnum);
        et_bankcard = (ClearEditText) findViewById(R.id.et_bankcard);
        et_jine = (EditText) findViewById(R.id.et_jine);
        tv_realjine = (TextView) findViewById(R.id.tv_realjine);
        tv_feilv = (TextView) findViewById(R.id.tv_feilv);
        tv_shouxufei = (TextView) findViewById(R.id.tv_shouxufei);
        tv_jiaji = (TextView) findViewById(R.id.tv_jiaji);
        tv_xiane = (TextView) findViewById(R.id.tv_xiane);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        gv_paytype = (GridView) findViewById(R.id.gv_paytype);
        textview1 = (TextView) findViewById(R.id.textview1);
        textview2 = (TextView) findViewById(R.id.textview2);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        textview1.setOnClickListener(this);
        textview2.setOnClickListener(this);
        top_back.setOnClickListener(this);
        tv_changeBank.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_xiane.setOnClickListener(this);
        ll_changeBank.setOnClickListener(this);
    }

    private void initEvent() {
        // A preset amount is written in and the field is made neither focusable nor clickable, so
        // the user cannot change it. Without one, the field stays editable and shows a hint.
        if (money != null && !money.equals("")) {
            et_jine.setFocusable(false);
            et_jine.setClickable(false);
            et_jine.setText(money);
        } else {
            // The hint is wrapped in a span so that it is drawn at 15 dip (the true flag) whatever
            // text size the field itself uses.
            SpannableString ss = new SpannableString("请输入收款金额");
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
            ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            et_jine.setHint(new SpannedString(ss));
            et_jine.setClickable(true);
            et_jine.setFocusable(true);
        }
        top_title.setText(getIntent().getStringExtra("title"));
        // Tapping a closed channel (open is not 1) only shows a toast. Tapping an open one makes
        // it bean, unchecks every other entry, refreshes the grid and recomputes the fee through
        // setData with the new rate.
        gv_paytype.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (typeList.get(i).getOpen() == 1) {
                    bean = typeList.get(i);
                    bean.setCheck(true);
                    // If the typed-card row is showing and the new channel works with saved cards
                    // (inputCard 1), the screen switches back to saved-card mode. With no saved
                    // cards it shows the "添加" prompt; otherwise it preselects the first card.
                    if (rl_banlnum.getVisibility() == View.VISIBLE && bean.getInputCard() == 1) {
                        rl_banlnum.setVisibility(View.GONE);
                        if (bankList.size() == 0) {
                            tv_changeBank.setText("添加");
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tv_changeBank.getLayoutParams(); //取控件textView当前的布局参数
                            linearParams.setMargins(0, 10, 0, 10);
                            tv_changeBank.setLayoutParams(linearParams);
                            tv_bankdetails.setVisibility(View.GONE);
                        } else {
                            tv_bankdetails.setVisibility(View.VISIBLE);
                            tv_bankName.setVisibility(View.VISIBLE);
                            tv_bankdetails.setText(bankList.get(0).getNumber() + "\t\t" + bankList.get(0).getName());
                            bank = bankList.get(0);
                            tv_bankName.setText(bankList.get(0).getBankName() + "\t\t");
                            img_bank.setImageResource(Tools.getResource(ShouKuanActivity.this, bankList.get(0).getPing()));
                        }
                    }
                    // Only the tapped position keeps its check flag, so exactly one entry of the
                    // active list is marked afterwards.
                    for (int j = 0; j < typeList.size(); j++) {
                        if (i != j) {
                            typeList.get(j).setCheck(false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    rate = bean.getRate();
                    setData(rate);
                } else {
                    Toast.makeText(ShouKuanActivity.this, "此通道暂时关闭", Toast.LENGTH_SHORT).show();
                }
            }
        });
        et_jine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Cleans up the typed amount and recalculates the fee and net amount on every change.
            // Each setText below fires this watcher again with the corrected text, and that second
            // pass does the calculation.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing happens until a channel is chosen, because the fixed fee used below is
                // read from bean.
                if (bean != null) {
                    // Keeps at most two decimals: "12.345" has three digits after the dot, so it
                    // is cut to "12.34" and the cursor moves to the end.
                    if (s.toString().contains(".")) {
                        if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                            s = s.toString().subSequence(0,
                                    s.toString().indexOf(".") + 3);
                            et_jine.setText(s);
                            et_jine.setSelection(s.length());
                        }
                    }
                    // A lone "." becomes "0." with the cursor placed after the dot.
                    if (s.toString().trim().substring(0).equals(".")) {
                        s = "0" + s;
                        et_jine.setText(s);
                        et_jine.setSelection(2);
                    }


                    // A leading zero followed by anything except a dot, such as "05", is cut back
                    // to "0", which blocks numbers like "007".
                    if (s.toString().startsWith("0")
                            && s.toString().trim().length() > 1
                            && !s.toString().substring(1, 2).equals(".")) {
                        et_jine.setText(s.subSequence(0, 1));
                        et_jine.setSelection(1);
                    } else if (!s.toString().equals("") && !s.toString().equals(".")) {
                        // The fee is amount × rate rounded up to whole cents. In draw type 2 the
                        // channel's fixed fee is added on top. For example, amount 200 at rate
                        // 0.006155 gives a raw fee of 1.231, which rounds up to 1.24; with a fixed
                        // fee of 2 the deduction is 3.24, so "196.76元" is credited.
                        double jine = Double.parseDouble(s.toString());
                        double ratee = Double.parseDouble(rate);
                        double shouxufei = jine * ratee;
                        double sss = 0;
                        if (drawtype == 1) {
                            sss = Math.ceil(shouxufei * 100) / 100;
                        } else {
                            sss = Math.ceil(shouxufei * 100) / 100 + Double.parseDouble(bean.getFixed());
                        }
                        // The fee line shows only the rounded rate fee; setData shows the fixed
                        // fee separately in tv_jiaji.
                        tv_shouxufei.setText("手续费：" + Math.ceil(shouxufei * 100) / 100 + "元");
                        double daozhang = jine - sss;
                        // A deduction larger than the amount is shown as a zero credit rather than
                        // a negative one.
                        if (daozhang < 0) {
                            tv_realjine.setText("0元");
                        } else {
                            tv_realjine.setText(df.format(daozhang) + "元");
                        }
                    } else {
                        // An empty field, or one holding only ".", resets the fee line and clears
                        // the net amount.
                        tv_shouxufei.setText("手续费：0.0元");
                        tv_realjine.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Refreshes the rate, urgent-fee, fee and net-amount lines from the field's current text,
     * using the same rounding as the amount watcher. Call it after the rate or channel changes. In
     * draw type 2 it reads bean, so bean must already be set.
     */
    public void setData(String rate) {
        // This local copy of the field text hides the money field holding the intent extra.
        String money = et_jine.getText().toString();
        double feilv = Double.parseDouble(rate);
        // The rate is shown as a percent with two decimals; for example, 0.006 becomes "费率：0.60%".
        tv_feilv.setText("费率：" + df.format(feilv * 100) + "%");
        if (drawtype == 1) {
            tv_jiaji.setText("");
        } else {
            // The urgent-fee line appears only in draw type 2 and only when the fixed fee string
            // is not exactly "0".
            if (!bean.getFixed().equals("0")) {
                tv_jiaji.setText("加急费：" + bean.getFixed() + "元/笔");
            } else {
                tv_jiaji.setText("");
            }
        }
        if (!money.equals("") && !money.equals(".")) {
            double jine = Double.parseDouble(money);
            double ratee = Double.parseDouble(rate);
            double shouxufei = jine * ratee;
            double sss = 0;
            if (drawtype == 1) {
                sss = Math.ceil(shouxufei * 100) / 100;
            } else {
                sss = Math.ceil(shouxufei * 100) / 100 + Double.parseDouble(bean.getFixed());
            }
            tv_shouxufei.setText("手续费：" + Math.ceil(shouxufei * 100) / 100 + "元");
            double daozhang = jine - sss;
            if (daozhang < 0) {
                tv_realjine.setText("0.00元");
            } else {
                tv_realjine.setText(df.format(daozhang) + "元");
            }
        } else {
            tv_shouxufei.setText("手续费：0.00元");
            tv_realjine.setText("");
        }
    }

    /**
     * Switches the grid to the channel list for the given draw mode. It clears all check flags,
     * then preselects the first open channel and takes its rate. If no channel in the list is
     * open, bean and rate keep whatever they held before.
     */
    private void setDeawType(int drawtype) {
        if (drawtype == 1) {
            typeList = typeList1;
        } else {
            typeList = typeList2;
        }
        for (int i = 0; i < typeList.size(); i++) {
            typeList.get(i).setCheck(false);
        }
        for (int i = 0; i < typeList.size(); i++) {
            if (typeList.get(i).getOpen() == 1) {
                bean = typeList.get(i);
                bean.setCheck(true);
                rate = bean.getRate();
                break;
            }
        }
        // The adapter is created once, on the first call; later calls only hand it the other list.
        if (adapter == null) {
            adapter = new PayTypeAdapter(typeList, this);
            gv_paytype.setAdapter(adapter);
        } else {
            adapter.setList(typeList);
        }
        // Fee lines are left alone while no channel has ever supplied a rate.
        if (!rate.equals("0")) {
            setData(rate);
        }

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The soft keyboard is hidden before finishing, but only if some view has focus, since
            // the window token comes from the focused view.
            case R.id.top_back:
                //关闭输入法
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
                break;
            // Opens the channel's limit-info web page, passing the session, app identifiers and
            // the selected channel's code.
            case R.id.tv_xiane:
                if (bean != null) {
                    Intent intent = new Intent(ShouKuanActivity.this, WebPageModuleActivity.class);
                    intent.putExtra("type", "article-detail");
                    intent.putExtra("session", session);
                    intent.putExtra("id_key", MyApplication.getId_key());
                    intent.putExtra("dealer", "1");
                    intent.putExtra("version", Constants.version);
                    intent.putExtra("platform", "android");
                    intent.putExtra("code", bean.getCode());
                    startActivity(intent);
                }
                break;
            // Checks run in this order: the amount must be present and at least 10, then a card
            // must be supplied. Any failure shows a toast and sends nothing.
            case R.id.btn_confirm:
                if (bean != null) {
                    final String money = et_jine.getText().toString();
                    if (money.equals("")) {
                        Toast.makeText(getApplicationContext(), "请输入金额", Toast.LENGTH_SHORT).show();
                    } else if (Double.parseDouble(money) < 10) {
                        Toast.makeText(getApplicationContext(), "请输入10元以上的金额", Toast.LENGTH_SHORT).show();
                    } else {
                        // The visibility of the typed-card row decides the card source. Spaces
                        // added by the bankNumber watcher are removed, so "6222 0212 3456 7890" is
                        // sent as 16 digits; at least 15 are required.
                        if (rl_banlnum.getVisibility() == View.VISIBLE) {
                            inputtype = 2;
                            String banknum = et_bankcard.getText().toString().trim().replace(" ", "");
                            if (banknum.equals("") || banknum.length() < 15) {
                                Toast.makeText(getApplicationContext(), "请填写正确银行卡", Toast.LENGTH_SHORT).show();
                                // This break leaves the whole switch case, so no request is sent.
                                break;
                            } else {
                                bankNum = banknum;
                            }
                        } else if (rl_banlnum.getVisibility() == View.GONE) {
                            inputtype = 1;
                            if (bank == null) {
                                Toast.makeText(getApplicationContext(), "请添加银行卡", Toast.LENGTH_SHORT).show();
                                break;
                            } else {
                                bankNum = bank.getRealnumber();
                            }
                        }
                        // The session follows the URL prefix directly, then the query parameters;
                        // shopOrder is added only when an order id was passed in.
                        String url_tn;
                        if (orderId == null) {
                            url_tn = Constants.SHOUKUAN + session + "&money=" + money + "&bank=" + bankNum + "&type=" + bean.getType() + "&inputtype=" + inputtype + "&drawtype=" + drawtype;
                        } else {
                            url_tn = Constants.SHOUKUAN + session + "&money=" + money + "&shopOrder=" + orderId + "&bank=" + bankNum + "&type=" + bean.getType() + "&inputtype=" + inputtype + "&drawtype=" + drawtype;
                        }

                        // The signature is computed over the complete URL and appended last, so
                        // any new parameter must be added before getSign or it will not be
                        // covered.
                        String sign = MD5Util.getSign(url_tn);
                        url_tn = url_tn + "&sign=" + sign;
                        // The progress dialog opened here is closed on every listener path below:
                        // success, server error code, JSON failure and network error.
                        Tools.ShowProgressDialog("执行中...", ShouKuanActivity.this);
                        StringRequest request = new StringRequest(Request.Method.GET, url_tn, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                try {
                                    JSONObject json = new JSONObject(s);
                                    // On ec 200, data.type picks the next step: 1 starts the
                                    // UnionPay control with the returned tn, 7 and 12 open native
                                    // payment screens, and any other type opens the returned url
                                    // in a web view. On ec 401 the user is logged out; on any
                                    // other code the server's "em" message is shown.
                                    if (json.getInt("ec") == 200) {
                                        JSONObject job = json.getJSONObject("data");
                                        int type = job.getInt("type");
                                        if (type == 1) {
                                            String tn = job.getString("tn");
                                            String mMode = "00";
                                            UPPayAssistEx.startPayByJAR(ShouKuanActivity.this, PayActivity.class,
                                                    null, null, tn, mMode);
                                        } else if (type == 7) {
                                            Gson gson = new Gson();
                                            // The whole data object is mapped to a PayBean and
                                            // handed on; request code 125 makes onActivityResult
                                            // finish this screen once that step returns data.
                                            PayBean payBean = gson.fromJson(job.toString(), PayBean.class);
                                            Intent intent = new Intent(ShouKuanActivity.this, ShouKuanNextNextAty.class);
                                            intent.putExtra("title", bean.getName());
                                            intent.putExtra("money", money);
                                            intent.putExtra("payBean", payBean);
                                            startActivityForResult(intent, 125);
                                        } else if (type == 12) {
                                            Gson gson = new Gson();
                                            HengPayBean payBean = gson.fromJson(job.toString(), HengPayBean.class);
                                            // newCard 1 opens the verification screen (request
                                            // 127), and newCard 2 opens the payment screen
                                            // (request 126). Any other value opens nothing.
                                            if (payBean.getNewCard() == 1) {
                                                Intent intent = new Intent(ShouKuanActivity.this, HengRenZhengActivity.class);
                                                intent.putExtra("title", bean.getName());
                                                intent.putExtra("hengPayBean", payBean);
                                                startActivityForResult(intent, 127);
                                            } else if (payBean.getNewCard() == 2) {
                                                Intent intent = new Intent(ShouKuanActivity.this, HengPayActivity.class);
                                                intent.putExtra("title", bean.getName());
                                                intent.putExtra("hengPayBean", payBean);
                                                startActivityForResult(intent, 126);
                                            }
                                        } else {
                                            Intent intent9 = new Intent(
                                                    getApplicationContext(),
                                                    WebviewSKActivity.class);
                                            intent9.putExtra("url",
                                                    job.getString("url"));
                                            intent9.putExtra("title", bean.getName());
                                            startActivity(intent9);
                                        }
                                    } else if (json.getInt("ec") == 401) {
                                        Tools.logOut(ShouKuanActivity.this);
                                    } else {
                                        Toast.makeText(ShouKuanActivity.this, json.getString("em"), Toast.LENGTH_SHORT).show();
                                    }
                                    Tools.DissmisProgressDialog();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Tools.DissmisProgressDialog();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Tools.DissmisProgressDialog();
                                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Timeout is 20 s with no retry, so a slow order is not created twice.
                        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
                        queue.add(request);
                    }
                }
                break;
            // The first tab highlights itself and its underline tv1, selects draw type 2 and
            // reloads the grid with the "t0" channels; the second tab below does the same for draw
            // type 1 and the "t1" channels.
            case R.id.textview1:
                textview1.setTextColor(getResources().getColor(R.color.blue));
                textview2.setTextColor(getResources().getColor(R.color.shoukuangray));
                tv1.setBackgroundColor(getResources().getColor(R.color.blue));
                tv2.setBackgroundColor(getResources().getColor(R.color.white));
                textview1.setBackgroundColor(getResources().getColor(R.color.backchoose));
                textview2.setBackgroundColor(getResources().getColor(R.color.white));
                drawtype = 2;
                setDeawType(drawtype);
                break;
            case R.id.textview2:
                textview1.setTextColor(getResources().getColor(R.color.shoukuangray));
                textview2.setTextColor(getResources().getColor(R.color.blue));
                tv1.setBackgroundColor(getResources().getColor(R.color.white));
                tv2.setBackgroundColor(getResources().getColor(R.color.blue));
                textview2.setBackgroundColor(getResources().getColor(R.color.backchoose));
                textview1.setBackgroundColor(getResources().getColor(R.color.white));
                drawtype = 1;
                setDeawType(drawtype);
                break;
            // Builds one popup label per saved card, in bankList order. The label is the bank name
            // and code separated by "\r", or just the code when the name is null or the literal
            // text "null".
            case R.id.ll_changeBank:
                if (bean != null) {
                    List<String> lis = new ArrayList<>();
                    for (int i = 0; i < bankList.size(); i++) {
                        if (bankList.get(i).getBankName() == null || bankList.get(i).getBankName().equals("null")) {
                            lis.add(bankList.get(i).getCode());
                        } else {
                            lis.add(bankList.get(i).getBankName() + "\r" + bankList.get(i).getCode());
                        }
                    }
                    showPopupWindow(lis);
                }
                break;
            // Builds the same labels as the row click above, so the text and the row open the same
            // picker.
            case R.id.tv_changeBank:
                if (bean != null) {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < bankList.size(); i++) {
                        if (bankList.get(i).getBankName() == null || bankList.get(i).getBankName().equals("null")) {
                            list.add(bankList.get(i).getCode());
                        } else {
                            list.add(bankList.get(i).getBankName() + "\r" + bankList.get(i).getCode());
                        }
                    }
                    showPopupWindow(list);
                }
                break;
        }
    }

    /**
     * Request codes: 123 (card added from the popup) reloads the cards and selects the returned
     * number, while 124 (card added because none existed) finishes this screen if nothing came
     * back. 125 and 126 (payment screens) report success to the caller and finish whenever data
     * came back. Every other code, including 127 and the UnionPay control, is read as a
     * pay-control result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (data != null) {
                String number = data.getStringExtra("number");
                setBank(number);
            }
        } else if (requestCode == 124) {
            if (data == null) {
                finish();
            } else {
                String number = data.getStringExtra("number");
                setBank(number);
            }
        } else if (requestCode == 125) {
            if (data != null) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 126) {
            if (data != null) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            if (data != null) {
                String msg = "";
            /*
             * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
             */
                String str = data.getExtras().getString("pay_result");
                // Only "success" sets RESULT_OK; "fail" and "cancel" just show a message, and any
                // other string shows an empty toast.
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

    /**
     * Reloads the saved cards and selects the one whose real number equals the given number.
     * bankList is cleared only after a 200 reply, so a failed request keeps the old list.
     */
    private void setBank(String number) {
        String url = Constants.NEWMYBANKLIST + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        bankList.clear();
                        JSONArray jary = json.getJSONArray("data");
                        for (int i = 0; i < jary.length(); i++) {
                            Gson gson = new Gson();
                            // This local bean is a BankBean and hides the channel field of the
                            // same name inside this loop.
                            BankBean bean = gson.fromJson(jary.get(i).toString(), BankBean.class);
                            // A null number never matches, so no card is reselected and only the
                            // list is refreshed.
                            if (bean.getRealnumber().equals(number)) {
                                tv_bankdetails.setVisibility(View.VISIBLE);
                                tv_bankdetails.setText(bean.getNumber() + "\t\t" + bean.getName());
                                bank = bean;
                                tv_bankName.setText(bean.getBankName() + "\t\t");
                                img_bank.setImageResource(Tools.getResource(ShouKuanActivity.this, bean.getPing()));
                            }
                            bankList.add(bean);
                        }
                    } else if (ec == 401) {
                        Tools.logOut(ShouKuanActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * Loads both channel lists. Both are appended to without being cleared, so this must run once
     * per activity, which onCreate ensures. setDeawType runs before requestBanklist so that bean
     * is already set when the card reply decides the add-card flow.
     */
    public void requestPayType() {
        String url = Constants.NEWPAYTYPE + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        JSONObject job = json.getJSONObject("data");
                        JSONArray t1 = job.getJSONArray("t1");
                        JSONArray t0 = job.getJSONArray("t0");
                        int i;
                        for (i = 0; i < t1.length(); i++) {
                            Gson gson = new Gson();
                            PaytypeBean bean = gson.fromJson(t1.get(i).toString(), PaytypeBean.class);
                            bean.setCheck(false);
                            typeList1.add(bean);
                        }
                        for (i = 0; i < t0.length(); i++) {
                            Gson gson = new Gson();
                            PaytypeBean bean = gson.fromJson(t0.get(i).toString(), PaytypeBean.class);
                            bean.setCheck(false);
                            typeList2.add(bean);
                        }
                        setDeawType(drawtype);
                        requestBanklist();
                    } else if (ec == 401) {
                        Tools.logOut(ShouKuanActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // Channel loading waits up to 20 s, allows one retry and uses a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Appends the saved cards and preselects the first one. Code 400 is handled as "no cards": the
     * row switches to the "添加" prompt, and the selected channel decides the next step. Type 1
     * opens the add-card page with request 124, so returning without a card closes this screen;
     * type 2 reveals the typed-card row and focuses it.
     */
    public void requestBanklist() {
        String url = Constants.NEWMYBANKLIST + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        JSONArray jary = json.getJSONArray("data");
                        for (int i = 0; i < jary.length(); i++) {
                            Gson gson = new Gson();
                            BankBean bean = gson.fromJson(jary.get(i).toString(), BankBean.class);
                            bankList.add(bean);
                        }
                        // The displayed card details and the bank field both take the first entry
                        // in server order.
                        tv_bankdetails.setText(bankList.get(0).getNumber() + "\t\t" + bankList.get(0).getName());
                        bank = bankList.get(0);
                        tv_bankName.setText(bankList.get(0).getBankName() + "\t\t");
                        img_bank.setImageResource(Tools.getResource(ShouKuanActivity.this, bankList.get(0).getPing()));
                    } else if (ec == 401) {
                        Tools.logOut(ShouKuanActivity.this);
                    } else if (ec == 400) {
                        tv_changeBank.setText("添加");
                        // setMargins takes pixels, so these 10-unit top and bottom margins are raw
                        // pixels.
                        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tv_changeBank.getLayoutParams(); //取控件textView当前的布局参数
                        linearParams.setMargins(0, 10, 0, 10);
                        tv_changeBank.setLayoutParams(linearParams);
                        tv_bankdetails.setVisibility(View.GONE);
                        if (bean != null) {
                            if (bean.getType() == 1) {
                                Intent intent = new Intent(ShouKuanActivity.this, WebPageModuleActivity.class);
                                intent.putExtra("type", "addcard");
                                intent.putExtra("session", session);
                                intent.putExtra("id_key", MyApplication.getId_key());
                                intent.putExtra("dealer", "1");
                                intent.putExtra("version", Constants.version);
                                intent.putExtra("platform", "android");
                                startActivityForResult(intent, 124);
                            } else if (bean.getType() == 2) {
                                rl_banlnum.setVisibility(View.VISIBLE);
                                et_bankcard.requestFocus();
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Hides the keyboard and shows a full-screen bottom sheet listing the card labels, with
     * add-card and type-in buttons. It reads bean, so callers must check that bean is non-null
     * first, as both click cases do.
     */
    private void showPopupWindow(final List<String> list) {
        //关闭输入法
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        View view = LayoutInflater.from(ShouKuanActivity.this).inflate(R.layout.popup_zhifuview, null);
        ListView lv = (ListView) view.findViewById(R.id.llv);
        TextView btn_cancle = (TextView) view.findViewById(R.id.btn_cancle);
        TextView btn_addbank = (TextView) view.findViewById(R.id.btn_addbank);
        TextView btn_shurubank = (TextView) view.findViewById(R.id.btn_shurubank);
        TextView tv_back = (TextView) view.findViewById(R.id.tv_back);
        // With no saved cards, both action buttons get the tv_shape3 background.
        if (list.size() == 0) {
            btn_addbank.setBackgroundResource(R.drawable.tv_shape3);
            btn_shurubank.setBackgroundResource(R.drawable.tv_shape3);
        }
        lv.setBackgroundResource(R.drawable.tv_shape2);
        // At most one action button is shown: add-card for channels with inputCard 1, type-in for
        // inputCard 2; any other value shows neither.
        if (bean.getInputCard() == 1) {
            btn_addbank.setVisibility(View.VISIBLE);
        }
        if (bean.getInputCard() == 2) {
            btn_shurubank.setVisibility(View.VISIBLE);
        }
        // The popup is focusable and has a background drawable, so it takes key events and can be
        // dismissed by touching outside it; the interceptor returns false, so touches are handled
        // normally.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector));
        // 设置好参数之后再show
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        StringAdapter adapter = new StringAdapter(list, ShouKuanActivity.this);
        lv.setAdapter(adapter);
        // Opens the add-card web page with request code 123; onActivityResult then reloads the
        // cards through setBank and selects the new number.
        btn_addbank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShouKuanActivity.this, WebPageModuleActivity.class);
                intent.putExtra("type", "addcard");
                intent.putExtra("session", session);
                intent.putExtra("id_key", MyApplication.getId_key());
                intent.putExtra("dealer", "1");
                intent.putExtra("version", Constants.version);
                intent.putExtra("platform", "android");
                startActivityForResult(intent, 123);
                popupWindow.dismiss();
            }
        });
        // Switches to typed-card mode: it shows the entry row, hides the saved-card details, shows
        // the placeholder bank icon, closes the popup and toggles the soft keyboard open for the
        // focused field.
        btn_shurubank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                et_bankcard.requestFocus();
                et_bankcard.setFocusableInTouchMode(true);//设置可触摸
                et_bankcard.setFocusable(true);//设置可获取焦点
                rl_banlnum.setVisibility(View.VISIBLE);
                tv_bankdetails.setVisibility(View.GONE);
                tv_bankName.setVisibility(View.GONE);
                img_bank.setImageResource(R.drawable.icon_yinhang_zhanwei2x);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tv_changeBank.getLayoutParams(); //取控件textView当前的布局参数
                linearParams.setMargins(0, 10, 0, 10);
                tv_changeBank.setLayoutParams(linearParams);
                tv_bankdetails.setVisibility(View.GONE);
                popupWindow.dismiss();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the sheet and resets the window alpha to fully opaque; the cancel button
                // below does the same.
                popupWindow.dismiss();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        btn_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the label count only closes the sheet. Any other position
                // indexes bankList directly, which works because the labels were built in bankList
                // order.
                if (position == list.size()) {
                    popupWindow.dismiss();
                } else {
                    tv_bankdetails.setVisibility(View.VISIBLE);
                    tv_bankName.setVisibility(View.VISIBLE);
                    rl_banlnum.setVisibility(View.GONE);
                    tv_bankdetails.setText(bankList.get(position).getNumber() + "\t\t" + bankList.get(position).getName());
                    bank = bankList.get(position);
                    tv_bankName.setText(bankList.get(position).getBankName() + "\t\t");
                    img_bank.setImageResource(Tools.getResource(ShouKuanActivity.this, bankList.get(position).getPing()));
                    popupWindow.dismiss();
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }

            }
        });

        // The sheet is shown anchored to the bottom with no offset.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

    }


    /**
     * Formats the typed card number into groups of four digits separated by spaces, keeping the
     * cursor in place. The watcher does nothing while the text contains a Chinese character.
     */
    public void bankNumber() {
        et_bankcard.addTextChangedListener(new TextWatcher() {
            // State shared by the three callbacks: the text length and space count before an edit,
            // a copy of the new text in buffer, and isChanged to mark an edit that should be
            // reformatted.
            private char[] tempChar;
            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;
            int location = 0;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;

            // Copies the new text into buffer and flags it for reformatting when its length
            // changed, it is longer than 3 characters and no reformat is in progress. The setText
            // in afterTextChanged re-enters here with isChanged already true, which clears the
            // flag and stops the loop.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isChanese(s.toString())) {
                    onTextLength = s.length();
                    buffer.append(s.toString());
                    if (onTextLength != beforeTextLength && onTextLength > 3 && isChanged == false) {
                        isChanged = true;
                    } else {
                        isChanged = false;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the old length and its number of spaces, and empties buffer before the
                // copy made in onTextChanged.
                if (!isChanese(s.toString())) {
                    beforeTextLength = s.length();
                    if (buffer.length() > 0) {
                        buffer.delete(0, buffer.length());
                    }
                    konggeNumberB = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == ' ') {
                            konggeNumberB++;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every space, then inserts one at indexes 4, 9, 14 and 19 of the growing
                // buffer. Typing "12345" therefore becomes "1234 5", one space is added, and the
                // cursor moves from 5 to 6. Digits after the 20th get no further spaces.
                if (!isChanese(s.toString()) && isChanged) {
                    location = et_bankcard.getSelectionEnd();
                    int index = 0;
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // The cursor is moved right only by the number of spaces added. When spaces
                    // decrease it stays where it was, and the bounds check below clamps it to the
                    // text.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // Writing the text back fires this watcher again; the isChanged logic makes
                    // that nested pass skip formatting, and the flag is reset afterwards.
                    et_bankcard.setText(str);
                    Editable etable = et_bankcard.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }

            }


        });

    }


    public boolean isChanese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        return m.find();
    }
}
