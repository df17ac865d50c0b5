/*
 * Runs a payment-collection screen: the user types an amount on an on-screen keypad, picks a pay
 * type and a card, and the fragment requests an order, then hands off to whatever payment screen
 * the server's reply names. onCreateView and each reshow call setViewData. It picks one of three
 * panels from the stored login session, the stored person's auth value and a cached card flag, and
 * calls requestBank when that flag is neither "1" nor "2". Network loads run in a chain,
 * requestBank then requestPayType then requestBanklist; each signs its URL with MD5Util.getSign
 * and adds it to the shared Volley queue. The money field and the text of et_jine are kept in step
 * by setNum, the delete key and a TextWatcher, and every change recomputes the fee labels through
 * setData for the pay type held in bean. showType opens the type picker popup, and its confirm
 * button calls zhifu to create the order.
 */
package com.cyvero.pinpai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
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
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.activitys.ChooseBankActivity;
import com.cyvero.pinpai.activitys.HengPayActivity;
import com.cyvero.pinpai.activitys.HengRenZhengActivity;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;
import com.cyvero.pinpai.activitys.ScanActivity;
import com.cyvero.pinpai.activitys.ShouKuanNextNextAty;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewSKActivity;
import com.cyvero.pinpai.adapter.PayTypeAdapter;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.bean.PayBean;
import com.cyvero.pinpai.bean.PaytypeBean;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.ngallerylibrary.GalleryViewPager;
import com.cyvero.pinpai.ngallerylibrary.ScalePageTransformer;
import com.cyvero.pinpai.utils.LoginManagerUtils;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收款===新
 */
public class Fragment_Sk_two extends Fragment implements View.OnClickListener {
    /**
     * ll_weiwan is the panel shown when the amount form cannot be used (logged out, not verified,
     * or no usable card) and ll_yilogin holds the amount form; every branch that touches them sets
     * one visible and the other gone.
     */
    private LinearLayout ll_weiwan, ll_yilogin;
    private RelativeLayout rl_addCard;
    private RelativeLayout rl_real;
    private RelativeLayout rl_delete;
    /**
     * Badges: tv_real_bq is shown when the stored auth value is "2", tv_card_bq when the card flag
     * is 1.
     */
    private TextView tv_real_bq,tv_card_bq;
    /**
     * Keypad keys; btn_t enters the decimal point, while rl_delete (looked up in initView) removes
     * the last digit, both handled in onClick.
     */
    private TextView btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8,
            btn_9, btn_t, btn_0;
    private View view;
    private LinearLayout ll_changeBank;
    private TextView tv_bankdetails, tv_shouxufei, tv_jiaji, tv_feilv;
    private Button btn_vshoukuan;
    /**
     * App-wide objects from MyApplication: the local store of login and person records, and the
     * Volley queue every request in this fragment is added to.
     */
    private PersonDBManager manager = MyApplication.getManager();
    private RequestQueue queue = MyApplication.getQueue();
    /**
     * Session token read in setViewData from the stored login; the empty string stands for logged
     * out and every click handler tests it, so setViewData must run, as onCreateView ensures,
     * before any click is handled.
     */
    private String session;
    private EditText et_jine;
    /**
     * Formats the rate percentage with at least one integer digit and exactly two decimals, e.g.
     * 6.25 as "6.25" and 0.5 as "0.50".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * typeList1 holds the t1 entries and typeList2 the t0 entries of the pay-type reply; showType
     * puts typeList2 in the grid that sets drawtype 2 and typeList1 in the grid that sets drawtype
     * 1.
     */
    private List<PaytypeBean> typeList1 = new ArrayList<>();
    private List<PaytypeBean> typeList2 = new ArrayList<>();
    private List<BankBean> bankList = new ArrayList<>();
    /**
     * Amount being typed, mirrored into et_jine; the keypad keeps it in forms like "12.00", "12."
     * or "12.5", and "" when cleared.
     */
    private String money = "";
    private GalleryViewPager mViewPager;
    /**
     * Sent with the order and read by setData to decide whether the fixed fee is shown; set back
     * to 2 whenever pay types are reloaded.
     */
    private int drawtype = 2;//加急类型   普通 1    加急  2

    /**
     * Selected pay type; null until requestPayType succeeds, and ll_changeBank ignores taps while
     * it is null. showType marks the checked entry by reference equality, so it must be one of the
     * instances held in the two lists.
     */
    private PaytypeBean bean = null;
    /**
     * Card picked from the bound-card list; set by requestBanklist or by ChooseBankActivity
     * returning inputtype 1, and showType refuses to open the picker while it is null.
     */
    private BankBean bank = null;
    /**
     * Request code for ChooseBankActivity, matched in onActivityResult.
     */
    private final int BANK_CODE = 908;
    private int inputtype = 1;//是否卡列表进来的    1、卡列表   2、新增页面的银行卡号
    /**
     * Sent as the bank parameter of the order; taken from bank.getRealnumber() for inputtype 1 or
     * from the number ChooseBankActivity returns for inputtype 2.
     */
    private String bankNum = "";//银行卡号

    /**
     * Refreshes the panels when the fragment is shown again after being hidden, since that path
     * does not rerun onCreateView; for a verified user it also clears the typed amount.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            setViewData();
        }
    }

    /**
     * initView must run before setViewData, because setViewData writes to the views initView looks
     * up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fra_shoukuan_two, null);
        initView();
        setViewData();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LOGIN_CODE returns from login and 323 from the card-list web page, which may have changed
        // the bound cards. BANK_CODE returns from ChooseBankActivity.
        switch (requestCode) {
            case LoginManagerUtils.LOGIN_CODE:
                if (resultCode==Activity.RESULT_OK){
                    setViewData();
                }
                break;
            case 323:
                requestBank();
                break;
            case BANK_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Defaults to 1 when the extra is missing. Type 1 replaces bank and its
                    // number; type 2 keeps the earlier bank object and only swaps in a typed card
                    // number. zhifu sends both bankNum and inputtype with the order.
                    inputtype = data.getIntExtra("inputtype", 1);
                    if (inputtype == 1) {
                        bank = (BankBean) data.getSerializableExtra("bank");
                        bankNum = bank.getRealnumber();
                        tv_bankdetails.setText("支付银行卡：" + bank.getCode() + "(" + bank.getBankName() + ")");
                    }
                    else if (inputtype == 2) {
                        bankNum = data.getStringExtra("bankNum");
                        tv_bankdetails.setText("支付银行卡：" + bankNum);
                    }
                }
                break;
        }
    }

    /**
     * Looks up the views, routes every click to onClick, and sets up the amount field, the gallery
     * pager and touch forwarding.
     */
    private void initView() {
        ll_weiwan = (LinearLayout) view.findViewById(R.id.ll_weiwan);
        rl_real = (RelativeLayout) view.findViewById(R.id.rl_real);
        rl_addCard = (RelativeLayout) view.findViewById(R.id.rl_addCard);
        tv_real_bq = (TextView) view.findViewById(R.id.tv_real_bq);
        tv_card_bq = (TextView) view.findViewById(R.id.tv_card_bq);
        btn_vshoukuan = (Button) view.findViewById(R.id.btn_vshoukuan);

        ll_yilogin = (LinearLayout) view.findViewById(R.id.ll_yilogin);
        ll_changeBank = (LinearLayout) view.findViewById(R.id.ll_changeBank);
        et_jine = (EditText) view.findViewById(R.id.et_jine);
        tv_bankdetails = (TextView) view.findViewById(R.id.tv_bankdetails);
        tv_feilv = (TextView) view.findViewById(R.id.tv_feilv);
        tv_shouxufei = (TextView) view.findViewById(R.id.tv_shouxufei);
        tv_jiaji = (TextView) view.findViewById(R.id.tv_jiaji);
        mViewPager = (GalleryViewPager) view.findViewById(R.id.viewpager);

        rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
        btn_1 = (TextView) view.findViewById(R.id.btn_1);
        btn_2 = (TextView) view.findViewById(R.id.btn_2);
        btn_3 = (TextView) view.findViewById(R.id.btn_3);
        btn_4 = (TextView) view.findViewById(R.id.btn_4);
        btn_5 = (TextView) view.findViewById(R.id.btn_5);
        btn_6 = (TextView) view.findViewById(R.id.btn_6);
        btn_7 = (TextView) view.findViewById(R.id.btn_7);
        btn_8 = (TextView) view.findViewById(R.id.btn_8);
        btn_9 = (TextView) view.findViewById(R.id.btn_9);
        btn_t = (TextView) view.findViewById(R.id.btn_t);
        btn_0 = (TextView) view.findViewById(R.id.btn_0);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_t.setOnClickListener(this);
        btn_0.setOnClickListener(this);
        rl_delete.setOnClickListener(this);
        rl_real.setOnClickListener(this);
        ll_changeBank.setOnClickListener(this);
        rl_addCard.setOnClickListener(this);
        btn_vshoukuan.setOnClickListener(this);
        // TYPE_NULL keeps the system keyboard from opening, so the amount changes only through the
        // on-screen keypad (setNum and the delete key).
        et_jine.setInputType(InputType.TYPE_NULL);
        // The hint gets its own 15dip size span, independent of the field's text size.
        SpannableString ss = new SpannableString("输入收款金额");//定义hint的值
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et_jine.setHint(new SpannedString(ss));
        et_jine.setHintTextColor(getResources().getColor(R.color.blue));
        // Runs synchronously on every setText, including the ones made inside it, so each
        // correction below re-enters onTextChanged once more with the corrected text.
        et_jine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Caps the decimals at two: "12.555" becomes "12.55", which is copied into money
                // and written back with the cursor at the end.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        money = s.toString();
                        et_jine.setText(s);
                        et_jine.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    et_jine.setText(s);
                    et_jine.setSelection(2);
                    money = s.toString();
                } else if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        money = s.subSequence(1, s.length()).toString();
                        et_jine.setText(s.subSequence(1, s.length()));
                        et_jine.setSelection(1);
                        return;
                    }
                }
                // Once a pay type is selected, recomputes the rate, fixed-fee and fee labels for
                // the new amount.
                if (bean != null) {
                    setData(bean.getRate());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The gallery shows the two action buttons from ViewPagerBtnAdapter, scaled by
        // ScalePageTransformer as pages move.
        mViewPager.setRealAdapter(new ViewPagerBtnAdapter());
        mViewPager.setPageTransformer(true, new ScalePageTransformer());
        // Touches that reach the root layout are passed on to the pager, so swipes outside the
        // gallery still move it.
        view.findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mViewPager.dispatchTouchEvent(event);
            }
        });

    }

    /**
     * Decides the panels from the login session, the stored person's auth value ("2" passes) and
     * the card flag cached in SPUtils. Flag "1" shows the form, "2" shows the no-card panel, and
     * any other value calls requestBank, whose reply picks the panel.
     */
    private void setViewData() {
        if(manager.findLogin()==null){
            session = "";
        }else {
            session = manager.findLogin().getPlum_session_api();
        }
        if(session.equals("")){//未登录
            tv_real_bq.setVisibility(View.GONE);
            tv_card_bq.setVisibility(View.GONE);
            ll_weiwan.setVisibility(View.VISIBLE);
            ll_yilogin.setVisibility(View.GONE);
        }else if(manager.findPerson()!=null&&manager.findPerson().getAuth().equals("2")){//通过实名验证
            tv_real_bq.setVisibility(View.VISIBLE);
            String flage = SPUtils.getStringValue(getActivity(), "flage");
            if (flage.equals("1")) {
                tv_card_bq.setVisibility(View.VISIBLE);
                //已绑定银行卡
                ll_weiwan.setVisibility(View.GONE);
                ll_yilogin.setVisibility(View.VISIBLE);
                // Pay types load only while both lists are empty, so a later visit reuses the
                // lists already fetched.
                if (!session.equals("") && typeList1.size() == 0 && typeList2.size() == 0) {
                    requestPayType();
                }

            } else if (flage.equals("2")) {
                tv_card_bq.setVisibility(View.GONE);
                //未绑定银行卡
                ll_weiwan.setVisibility(View.VISIBLE);
                ll_yilogin.setVisibility(View.GONE);
            }else {
                requestBank();
            }
            // Clearing the amount also runs the TextWatcher, which resets the fee label to 0.00
            // when a pay type is selected.
            money = "";
            et_jine.setText(money);
        }else {
            tv_real_bq.setVisibility(View.GONE);
            ll_weiwan.setVisibility(View.VISIBLE);
            ll_yilogin.setVisibility(View.GONE);
        }
    }


    /**
     * Handles every click wired in initView: card change, add card, re-verification, the collect
     * button, the keypad digits and the delete key.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_changeBank:
                // Acts only after pay types have loaded. ChooseBankActivity receives the current
                // card in the form matching inputtype, plus the chosen pay type, and answers under
                // BANK_CODE.
                if (bean != null) {
                    Intent intents = new Intent(getActivity(), ChooseBankActivity.class);
                    if (inputtype == 1) {
                        intents.putExtra("bank", bank);
                    } else if (inputtype == 2) {
                        intents.putExtra("bankNum", bankNum);
                    }
                    intents.putExtra("paybean", bean);
                    startActivityForResult(intents, BANK_CODE);
                }
                break;
            // Needs a session (otherwise login, answered under LOGIN_CODE) and a stored person
            // with auth "2" (otherwise a toast); with no stored person nothing happens. The
            // card-list page answers under 323, which reloads the card flag.
            case R.id.rl_addCard:/*添加银行卡*/
                if(session.equals("")){
                    startActivityForResult(new Intent(getActivity(),LoginActivity.class),LoginManagerUtils.LOGIN_CODE);
                }else {
                    if (manager.findPerson() != null) {
                        if (manager.findPerson().getAuth().equals("2")){
                            Intent intent = new Intent(getActivity(), WebPageModuleActivity.class);
                            intent.putExtra("type", "cardlist");
                            intent.putExtra("session", session);
                            intent.putExtra("dealer", "1");
                            intent.putExtra("id_key", MyApplication.getId_key());
                            intent.putExtra("index", "1");
                            intent.putExtra("version", Constants.version);
                            intent.putExtra("platform", "android");
                            if(manager.findPerson()!=null){
                                intent.putExtra("phone",manager.findPerson().getMobile());
                                intent.putExtra("auth",manager.findPerson().getAuth());
                            }
                            startActivityForResult(intent, 323);
                        }else {
                            Toast.makeText(getActivity(),"请实名认证",Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
            // Fetches the person record fresh and stores it, so later findPerson checks see the
            // new auth value. Auth "2" and "1" both open RealStatusActivity with that value, and
            // any other value opens RealNameActivity for request code 45.
            case R.id.rl_real:/*重新认证*/
                if (session.equals("")) {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), LoginManagerUtils.LOGIN_CODE);
                } else {
                    // The sign is computed over the full URL text, mobile token included, and
                    // appended last, as in every request here.
                    String url = Constants.PERSON + session + "&mobile_token=" + SPUtils.getStringValue(getActivity(), "mobile_token");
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
                                    Gson gson = new Gson();
                                    PersonBean bean = gson.fromJson(job.toString(), PersonBean.class);
                                    manager.addPerson(bean);
                                    if (bean.getAuth().equals("2")) {
                                        tv_real_bq.setVisibility(View.VISIBLE);
                                        Intent intent1 = new Intent(getActivity(), RealStatusActivity.class);
                                        intent1.putExtra("auth",bean.getAuth());
                                        startActivity(intent1);
                                    } else if (bean.getAuth().equals("1")) {
                                        tv_real_bq.setVisibility(View.GONE);
                                        Intent intent2 = new Intent(getActivity(), RealStatusActivity.class);
                                        intent2.putExtra("auth",bean.getAuth());
                                        startActivity(intent2);
                                    } else {
                                        tv_real_bq.setVisibility(View.GONE);
                                        Intent intentn = new Intent(getActivity(), RealNameActivity.class);
                                        intentn.putExtra("person", bean);
                                        startActivityForResult(intentn, 45);
                                    }
                                } else if (ec == 401) {
                                    Tools.logOut(getActivity());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // 20 second timeout, one retry, backoff multiplier 1.0, the same policy as the
                    // other lookups.
                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                    queue.add(request);
                }
                break;
            // Repeats setViewData's checks at tap time rather than trusting the panel shown.
            // Unlike setViewData, a cached flag of "2" also opens the card-list page under code
            // 323, and an unverified user is sent to RealNameActivity for code 45.
            case R.id.btn_vshoukuan:
                if (session.equals("")) {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), LoginManagerUtils.LOGIN_CODE);
                } else {
                    //判断是否实名认证
                    if (manager.findPerson() != null && manager.findPerson().getAuth().equals("2")) {
                        tv_real_bq.setVisibility(View.VISIBLE);

                        //判断是否绑定银行卡
                        String flage = SPUtils.getStringValue(getActivity(), "flage");
                        if (flage.equals("1")) {
                            //已绑定银行卡
                            ll_weiwan.setVisibility(View.GONE);
                            ll_yilogin.setVisibility(View.VISIBLE);
                            if (!session.equals("") && typeList1.size() == 0 && typeList2.size() == 0) {
                                requestPayType();
                            }

                        } else if (flage.equals("2")) {
                            //未绑定银行卡
                            ll_weiwan.setVisibility(View.VISIBLE);
                            ll_yilogin.setVisibility(View.GONE);
                            Intent intent = new Intent(getActivity(), WebPageModuleActivity.class);
                            intent.putExtra("type", "cardlist");
                            intent.putExtra("session", session);
                            intent.putExtra("dealer", "1");
                            intent.putExtra("id_key", MyApplication.getId_key());
                            intent.putExtra("index", "1");
                            intent.putExtra("version", Constants.version);
                            intent.putExtra("platform", "android");
                            if(manager.findPerson()!=null){
                                intent.putExtra("phone",manager.findPerson().getMobile());
                                intent.putExtra("auth",manager.findPerson().getAuth());
                            }
                            startActivityForResult(intent, 323);
                        }else {
                            requestBank();
                        }
                    } else {
                        tv_real_bq.setVisibility(View.GONE);
                        Intent intentsm = new Intent(getActivity(), RealNameActivity.class);
                        intentsm.putExtra("person", manager.findPerson());
                        startActivityForResult(intentsm, 45);
                    }
                }
                break;
            // Each key calls setNum, which edits money and writes it into et_jine.
            case R.id.btn_1:
                setNum("1");
                break;
            case R.id.btn_2:
                setNum("2");
                break;
            case R.id.btn_3:
                setNum("3");
                break;
            case R.id.btn_4:
                setNum("4");
                break;
            case R.id.btn_5:
                setNum("5");
                break;
            case R.id.btn_6:
                setNum("6");
                break;
            case R.id.btn_7:
                setNum("7");
                break;
            case R.id.btn_8:
                setNum("8");
                break;
            case R.id.btn_9:
                setNum("9");
                break;
            case R.id.btn_t:
                setNum(".");
                break;
            case R.id.btn_0:
                setNum("0");
                break;
            // Backspace over the keypad format: "123.00" gives "12.00", "5.00" or any shorter
            // value ending in ".00" gives "", "12.5" gives "12.", "12." gives "12" and then
            // "12.00", a value with no point such as "12" gives "1.00", and any single character
            // gives "".
            case R.id.rl_delete:
                if (money.endsWith(".00")) {
                    if (money.length() > 4) {
                        String string = money.substring(0, money.length() - 3);
                        money = string.substring(0, string.length() - 1) + ".00";
                    } else {
                        money = "";
                    }
                } else if (money.length() > 1 && money.contains(".")) {
                    money = money.substring(0, money.length() - 1);
                    if (!money.contains(".")) {
                        money = money + ".00";
                    }
                } else if (money.length() > 1 && !money.contains(".")) {
                    if (money.endsWith(".00")) {
                        String string = money.substring(0, money.length() - 3);
                        money = string.substring(0, string.length() - 1) + ".00";
                    } else {
                        money = money.substring(0, money.length() - 1) + ".00";
                    }
                } else {
                    money = "";
                }
                // Writing the text runs the TextWatcher, which normalises it and updates the fee.
                et_jine.setText(money);
                break;
        }
    }

    /**
     * 给金额输入框赋值
     *
     * @param num
     */
    public void setNum(String num) {
        // Ignores keys once money has 10 characters, e.g. "1234567.00". For ".": "12.00" becomes
        // "12.", "" becomes "0.", anything starting with "0." becomes "0.", and others such as
        // "12.5" are unchanged. For a digit: "12.00" with 3 gives "123.00", "12." or "12.5" get it
        // appended, "" with 7 gives "7.00", and a non-empty value without a point is left as is.
        if (money.length() < 10) {
            if (num.equals(".")) {
                if (money.endsWith(".00")) {
                    money = money.substring(0, money.length() - 2);
                } else if (money.length() == 0) {
                    money = "0.";
                } else if (money.startsWith("0.")) {
                    money = "0.";
                }
            } else {

                if (money.endsWith(".00")) {
                    money = money.substring(0, money.length() - 3) + num + ".00";
                } else if (money.contains(".")) {
                    money = money + num;
                } else if (money.length() == 0) {
                    money = num + ".00";
                }
            }
            // setText triggers the TextWatcher, which may rewrite money again, for example by
            // trimming a third decimal or a leading zero.
            et_jine.setText(money);
        }
    }

    /**
     * Asks the server whether a usable card is bound and caches the reply as the string "1" or "2"
     * under "flage" in SPUtils, where setViewData and the collect button read it later. A reply of
     * 1 shows the form and always starts requestPayType, even when types are already loaded; a
     * reply of 2 shows the no-card panel.
     */
    public void requestBank() {//判断是否绑定银行卡
        String url = Constants.CREDIT + session;
        String sign = MD5Util.getSign(url);
        url = url + "&sign=" + sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if (ec == 200) {
                        int flage = json.getInt("flage");
                        //1, 有可用的银行卡， 2，无可用的银行卡
                        SPUtils.setStringValue(getActivity(), "flage", flage + "");
                        if (flage == 1) {
                            tv_card_bq.setVisibility(View.VISIBLE);
                            ll_weiwan.setVisibility(View.GONE);
                            ll_yilogin.setVisibility(View.VISIBLE);
                            requestPayType();
                        } else if (flage == 2) {
                            tv_card_bq.setVisibility(View.GONE);
                            ll_weiwan.setVisibility(View.VISIBLE);
                            ll_yilogin.setVisibility(View.GONE);
                        }
                    } else if (ec == 401) {
                        Tools.logOut(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * 请求收款类型
     */
    public void requestPayType() {
        // Loads the pay types for the session. On success it fills both lists, selects a default
        // and then calls requestBanklist, so a card is picked only after the types exist.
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
                        // Both lists are cleared first so a repeated load replaces rather than
                        // appends; every entry starts unchecked, and showType later checks the one
                        // that is bean.
                        typeList2.clear();
                        typeList1.clear();
                        JSONObject job = json.getJSONObject("data");
                        JSONArray t1 = job.getJSONArray("t1");
                        JSONArray t0 = job.getJSONArray("t0");
                        for (int i = 0; i < t1.length(); i++) {
                            Gson gson = new Gson();
                            PaytypeBean bean = gson.fromJson(t1.get(i).toString(), PaytypeBean.class);
                            bean.setCheck(false);
                            typeList1.add(bean);
                        }
                        for (int i = 0; i < t0.length(); i++) {
                            Gson gson = new Gson();
                            PaytypeBean bean = gson.fromJson(t0.get(i).toString(), PaytypeBean.class);
                            bean.setCheck(false);
                            typeList2.add(bean);
                        }
                        // The first t0 entry becomes the default selection with drawtype 2, which
                        // is why the fee can be shown before the user picks a type.
                        drawtype = 2;
                        // Assumes t0 has at least one entry; on an empty t0, typeList2.get(0)
                        // throws an exception that the JSONException handler does not catch.
                        bean = typeList2.get(0);
                        setData(bean.getRate());
                        requestBanklist();
                    } else if (ec == 401) {
                        Tools.logOut(getActivity());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * 选择收款类型
     */
    private void showType() {
        // Checks run in order: an amount is entered, it is at least 10 (e.g. "9.99" is refused), a
        // card is selected, and pay types are loaded. If both lists are empty, no popup and no
        // message appear.
        if (money.equals("")) {
            Toast.makeText(getActivity(), "请输入金额", Toast.LENGTH_SHORT).show();
        } else if (Double.parseDouble(money) < 10) {
            Toast.makeText(getActivity(), "请输入10元以上的金额", Toast.LENGTH_SHORT).show();
        } else if (bank == null) {
            Toast.makeText(getActivity(), "请选择支付信用卡", Toast.LENGTH_SHORT).show();
        } else if (typeList1.size() != 0 || typeList2.size() != 0) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_paytype, null);
            GridView lv_jiaji = (GridView) view.findViewById(R.id.lv_jiaji);
            GridView lv_putong = (GridView) view.findViewById(R.id.lv_putong);
            RelativeLayout ll_finish = (RelativeLayout) view.findViewById(R.id.ll_finish);
            Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
            /**
             * 根据已经保存的数据变换选择状态
             */
            if (bean != null) {
                for (int i = 0; i < typeList1.size(); i++) {
                    if (bean == typeList1.get(i)) {
                        typeList1.get(i).setCheck(true);
                    } else {
                        typeList1.get(i).setCheck(false);
                    }
                }
                for (int i = 0; i < typeList2.size(); i++) {
                    if (bean == typeList2.get(i)) {
                        typeList2.get(i).setCheck(true);
                    } else {
                        typeList2.get(i).setCheck(false);
                    }
                }

            }
            // The adapters are built over the lists themselves, so resetting the check flags and
            // calling notifyDataSetChanged on both keeps a single entry checked across the two
            // grids.
            final PayTypeAdapter jiajiAdapter = new PayTypeAdapter(typeList2, getActivity());
            final PayTypeAdapter putongAdapter = new PayTypeAdapter(typeList1, getActivity());
            lv_jiaji.setAdapter(jiajiAdapter);
            lv_putong.setAdapter(putongAdapter);
            // Full-screen and focusable; the interceptor returns false, so touches still reach the
            // popup's own views.
            final PopupWindow popupWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setTouchable(true); // 设置popupwindow可点击
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector)); // 设置popupwindow弹出窗体的背景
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
            // Picking from the t0 grid sets drawtype 2 and shows the fixed-fee label; picking from
            // the t1 grid sets drawtype 1 and hides it. Either way bean changes before setData
            // runs, so the labels follow the new rate.
            lv_jiaji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    tv_jiaji.setVisibility(View.VISIBLE);
                    drawtype = 2;
                    bean = typeList2.get(i);
                    for (int j = 0; j < typeList1.size(); j++) {
                        typeList1.get(j).setCheck(false);
                    }
                    for (int j = 0; j < typeList2.size(); j++) {
                        typeList2.get(j).setCheck(false);
                    }
                    bean.setCheck(true);
                    jiajiAdapter.notifyDataSetChanged();
                    putongAdapter.notifyDataSetChanged();
                    setData(bean.getRate());
                }
            });
            lv_putong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    tv_jiaji.setVisibility(View.GONE);
                    drawtype = 1;
                    bean = typeList1.get(i);
                    setData(bean.getRate());
                    for (int j = 0; j < typeList1.size(); j++) {
                        typeList1.get(j).setCheck(false);
                    }
                    for (int j = 0; j < typeList2.size(); j++) {
                        typeList2.get(j).setCheck(false);
                    }
                    bean.setCheck(true);
                    jiajiAdapter.notifyDataSetChanged();
                    putongAdapter.notifyDataSetChanged();
                }
            });
            // Confirm creates the order from the current money, bankNum, bean and drawtype; the
            // popup is left open.
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zhifu();
                }
            });
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 生成订单
     */
    private void zhifu() {
        // Builds the order URL from money, bankNum, the type of bean, inputtype and drawtype,
        // signs it, and shows a progress dialog that the reply, JSON-error and network-error paths
        // each dismiss.
        String url_tn = Constants.SHOUKUAN + session + "&money=" + money + "&bank=" + bankNum + "&type=" + bean.getType() + "&inputtype=" + inputtype + "&drawtype=" + drawtype;
        String sign = MD5Util.getSign(url_tn);
        url_tn = url_tn + "&sign=" + sign;
        Tools.ShowProgressDialog("执行中...", getActivity());
        StringRequest request = new StringRequest(Request.Method.GET, url_tn, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ec") == 200) {
                        JSONObject job = json.getJSONObject("data");
                        int type = job.getInt("type");
                        // The returned type decides the hand-off. 1 starts the UnionPay plugin
                        // with the returned tn and mode "00", and 7 opens ShouKuanNextNextAty for
                        // code 125. 12 opens HengRenZhengActivity (code 127) when getNewCard is 1
                        // or HengPayActivity (code 126) when it is 2, and nothing for other
                        // values. Any other type loads the returned url in WebviewSKActivity.
                        if (type == 1) {
                            String tn = job.getString("tn");
                            String mMode = "00";
                            UPPayAssistEx.startPayByJAR(getActivity(), PayActivity.class,
                                    null, null, tn, mMode);
                        } else if (type == 7) {
                            Gson gson = new Gson();
                            PayBean payBean = gson.fromJson(job.toString(), PayBean.class);
                            Intent intent1 = new Intent(getActivity(), ShouKuanNextNextAty.class);
                            intent1.putExtra("title", bean.getName());
                            intent1.putExtra("money", money);
                            intent1.putExtra("payBean", payBean);
                            startActivityForResult(intent1, 125);
                        } else if (type == 12) {
                            Gson gson = new Gson();
                            HengPayBean payBean = gson.fromJson(job.toString(), HengPayBean.class);
                            if (payBean.getNewCard() == 1) {
                                Intent intent1 = new Intent(getActivity(), HengRenZhengActivity.class);
                                intent1.putExtra("title", bean.getName());
                                intent1.putExtra("hengPayBean", payBean);
                                startActivityForResult(intent1, 127);
                            }else if(payBean.getNewCard() ==2){
                                Intent intent1 = new Intent(getActivity(), HengPayActivity.class);
                                intent1.putExtra("title", bean.getName());
                                intent1.putExtra("hengPayBean", payBean);
                                startActivityForResult(intent1, 126);
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), WebviewSKActivity.class);
                            intent.putExtra("url", job.getString("url"));
                            intent.putExtra("title", bean.getName());
                            startActivity(intent);
                        }
                    }else if (json.getInt("ec") == 401) {
                            Tools.logOut(getActivity());
                    } else {
                        // Any other code shows the server's em text as a toast.
                        Toast.makeText(getActivity(), json.getString("em"), Toast.LENGTH_SHORT).show();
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
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // Zero retries, unlike the lookups which allow one, so Volley sends the order request at
        // most once.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        queue.add(request);
    }

    /**
     * 设置数据
     *
     * @param rate
     */
    public void setData(String rate) {
        // This local money shadows the field and is read from et_jine, so it matches the text the
        // TextWatcher has just set.
        String money = et_jine.getText().toString();
        double feilv = Double.parseDouble(rate);
        // The rate is a fraction: rate "0.0625" shows as "6.25%".
        tv_feilv.setText("费率：" + df.format(feilv * 100) + "%");
        // drawtype 1 never shows a fixed fee; for drawtype 2, bean must be non-null, and its fixed
        // amount is shown unless it is "0".
        if (drawtype == 1) {
            tv_jiaji.setText("");
        } else {
            if (!bean.getFixed().equals("0")) {
                tv_jiaji.setText("加急费：" + bean.getFixed() + "元/笔");
            } else {
                tv_jiaji.setText("");
            }
        }
        // An empty field or a bare "." shows a zero fee; any other text must parse as a double.
        if (money.equals("") || money.equals(".")) {
            tv_shouxufei.setText("手续费：0.00元");
        } else {
            double jine = Double.parseDouble(money);
            double ratee = Double.parseDouble(rate);
            // The fee rounds up to the cent: 100.5 at rate 0.0625 is 6.28125, and ceil(628.125) /
            // 100 gives 6.29. The result uses Double's own formatting, so a fee of 5 appears as
            // "5.0".
            double shouxufei = jine * ratee;
            tv_shouxufei.setText("手续费：" + Math.ceil(shouxufei * 100) / 100 + "元");
        }
    }

    /**
     * 请求银行卡列表
     */
    public void requestBanklist() {
        // Loads the bound cards into bankList, clearing it first; in this fragment it runs only
        // after a successful requestPayType.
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
                            BankBean bean = gson.fromJson(jary.get(i).toString(), BankBean.class);
                            bankList.add(bean);
                        }
                        // The first card returned becomes the active card, replacing any earlier
                        // pick or typed number from ChooseBankActivity. An empty list leaves the
                        // card as it was.
                        if (bankList.size() > 0) {
                            bank = bankList.get(0);
                            bankNum = bank.getRealnumber();
                            inputtype = 1;
                            tv_bankdetails.setText("支付银行卡：" + bank.getCode() + "(" + bank.getBankName() + ")");
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Supplies the two gallery buttons: even positions are the scan button, odd positions the
     * button that opens showType.
     */
    class ViewPagerBtnAdapter extends BaseAdapter {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses a recycled view when one is given; the tag, the 20dp padding on each side,
            // the image and the click listener are set on every call, so a recycled view always
            // shows its new position.
            if (convertView == null) {
                imageView = new ImageView(getActivity());
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setTag(position);
            imageView.setPadding(Tools.dp2px(getActivity(), 20), Tools.dp2px(getActivity(), 20),
                    Tools.dp2px(getActivity(), 20), Tools.dp2px(getActivity(), 20));
            if (position % 2 == 0) {
                imageView.setImageResource(R.drawable.btn_smsk2x);
            } else if (position % 2 == 1) {
                imageView.setImageResource(R.drawable.btn_kjsk2x);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scan screen is launched through LoginManagerUtils.clickInto with this
                    // fragment rather than started directly.
                    if (position % 2 == 0) {/**扫码收款*/
                        Runnable runnablec = new Runnable() {
                            @Override
                            public void run() {
                                Intent intentx = new Intent(getActivity(), ScanActivity.class);
                                intentx.putExtra("title", "扫码收款");
                                startActivity(intentx);
                            }
                        };
                        LoginManagerUtils.clickInto(Fragment_Sk_two.this,runnablec,0);

                    } else if (position % 2 == 1) {/**快捷收款*/
                        showType();
                    }
                }
            });
            return imageView;
        }

        public ViewPagerBtnAdapter() {
        }

        @Override
        public int getCount() {
            // Exactly two pages; getItem returns the constant 2 for any position.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
