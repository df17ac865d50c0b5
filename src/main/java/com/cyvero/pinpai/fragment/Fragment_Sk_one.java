/*
 * Runs a money-collection screen: the user types an amount on an on-screen keypad, sees the fee
 * worked out from a server rate, picks a card, and taps a server-configured button that starts a
 * card payment, a QR scan or a web page. setViewData picks the layout from the local login record,
 * the stored real-name status ("2" counts as verified) and a cached card state "flage"; when that
 * state is unknown it calls requestBank, which in turn calls requestBanklist, requestBtn and
 * requestFeilv to fill bankList, btnList and the rate fields. The amount lives in the money field,
 * which setNum, the delete key and the EditText watcher all rewrite while keeping it in step with
 * the text box. zhifu sends the amount, chosen card, inputtype and drawtype to the server and
 * routes the reply by its type. Every request is a Volley GET signed by appending an MD5 sign of
 * the full URL, and an ec of 401 logs the user out.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.activitys.ChooseBank2Activity;
import com.cyvero.pinpai.activitys.HengPayActivity;
import com.cyvero.pinpai.activitys.HengRenZhengActivity;
import com.cyvero.pinpai.activitys.LoginActivity;
import com.cyvero.pinpai.activitys.RealNameActivity;
import com.cyvero.pinpai.activitys.RealStatusActivity;
import com.cyvero.pinpai.activitys.ScanActivity;
import com.cyvero.pinpai.activitys.ShouKuanNextNextAty;
import com.cyvero.pinpai.activitys.WebPageModuleActivity;
import com.cyvero.pinpai.activitys.WebviewSKActivity;
import com.cyvero.pinpai.activitys.WebviewServiceActivity;
import com.cyvero.pinpai.bean.BankBean;
import com.cyvero.pinpai.bean.BtnBean;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.bean.PayBean;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.ngallerylibrary.GalleryViewPager;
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
 * Implements OnClickListener itself, so a single switch on the view id in onClick serves every
 * keypad key and action view bound in initView.
 */
public class Fragment_Sk_one extends Fragment implements View.OnClickListener{

    /**
     * Root of the inflated layout; initView finds every widget through it, so it must be set
     * before initView runs.
     */
    private View view;
    private LinearLayout ll_weiwan,ll_yilogin,ll_changeBank;
    private RelativeLayout rl_real,rl_addCard,root;//去实名认证的小图标
    private TextView tv_real_bq;//实名认证标签
    private TextView tv_card_bq;//是否绑定银行卡的标签
    private TextView tv_feilv,tv_jiaji,tv_shouxufei,tv_bankdetails;
    private Button btn_vshoukuan;//请求收款界面的按钮,需要判断
    /**
     * Keypad keys are plain TextViews; btn_t enters the decimal point and btn_0 to btn_9 enter
     * digits.
     */
    private TextView btn_1,btn_2,btn_3,btn_4,btn_5,btn_6,btn_7,btn_8,btn_9,btn_t,btn_0;//0-9     .
    private RelativeLayout rl_delete;//删除图标按钮
    private ImageView img_btn;//收款界面的单个按钮
    private EditText et_jine;//输入的金额框
    private PersonDBManager manager = MyApplication.getManager();
    private RequestQueue queue = MyApplication.getQueue();
    /**
     * Cards from requestBanklist; while it is empty, setViewData fetches cards, buttons and rate
     * again, and once it is filled later refreshes skip those requests.
     */
    private List<BankBean> bankList = new ArrayList<BankBean>();
    /**
     * Button configs from requestBtn; its size picks between the single image (exactly one) and
     * the gallery (more than one), and it sets the adapter's page count.
     */
    private List<BtnBean> btnList = new ArrayList<BtnBean>();
    /**
     * Used only for the rate percentage: "##0.00" prints two decimals and at least one integer
     * digit, so 0.6 becomes "0.60".
     */
    private DecimalFormat df = new DecimalFormat("##0.00");
    /**
     * Login token, or "" when logged out; setViewData sets it, and every click branch and request
     * URL reads it, so setViewData must run before any of them (onCreateView calls it right after
     * initView).
     */
    private String session;
    /**
     * Amount text; a whole amount carries a ".00" placeholder, e.g. "53.00", which setNum replaces
     * when the next digit arrives and the delete key rebuilds after removing one.
     */
    private String money="";//收款金额
    /**
     * Sent with the payment request; stays 1 until the card chooser returns another value.
     */
    private int inputtype= 1;
    /**
     * Sent with the payment request as drawtype; starts at 2 and is replaced by the "type" field
     * of the rate response.
     */
    private int drawtype = 2;
    /**
     * Rate and surcharge as server strings; "0" means no rate has been loaded, and the watcher
     * shows no fee update while rate is "0".
     */
    private String rate = "0";
    private String fixed = "0";
    private String code = "";
    /**
     * Card the payment will use; null until requestBanklist or the chooser supplies one, and zhifu
     * refuses to pay while it is null.
     */
    private BankBean bank = null;

    /**
     * Request code for ChooseBank2Activity, matched in onActivityResult to read back the chosen
     * card.
     */
    private final int BANK_CODE = 908;
    /**
     * Gallery of payment buttons, visible through its container root when more than one button is
     * configured.
     */
    private GalleryViewPager mViewPager;
    private ViewPagerBtnAdapter vpadapter;
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            setViewData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fra_shoukuan_one,null);
        initView();
        setViewData();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // LOGIN_CODE comes back from login, 323 from the card-list web module and BANK_CODE from the
        // card chooser.
        switch (requestCode){
            case LoginManagerUtils.LOGIN_CODE:
                //重新获取数据
                if(resultCode == Activity.RESULT_OK){
                    setViewData();
                }
                break;
            // Re-queries the card state whatever the result code, so the layout follows any card
            // added in the web module.
            case 323:
                requestBank();
                break;
            case BANK_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the chooser's extras on RESULT_OK; inputtype falls back to 1 if the
                    // extra is absent.
                    inputtype = data.getIntExtra("inputtype", 1);
                    bank = (BankBean) data.
                            getSerializableExtra("bank");
                    // Same label format as requestBanklist writes: "支付银行卡：" + code + "(" +
                    // bankName + ")".
                    tv_bankdetails.setText("支付银行卡："
                            + bank.getCode() + "(" + bank.getBankName() + ")");
                }
                break;
        }
    }

    /**
     * Binds every widget, routes their clicks to onClick, and sets up the amount box and the
     * gallery; called once per onCreateView because each call binds to the freshly inflated view.
     */
    private void initView() {
        ll_weiwan = (LinearLayout) view.findViewById(R.id.ll_weiwan);
        //实名认证按钮
        rl_real = (RelativeLayout) view.findViewById(R.id.rl_real);
        //添加银行卡按钮
        rl_addCard = (RelativeLayout) view.findViewById(R.id.rl_addCard);
        //实名认证标签
        tv_real_bq = (TextView) view.findViewById(R.id.tv_real_bq);
        //银行卡是否绑定标签
        tv_card_bq = (TextView) view.findViewById(R.id.tv_card_bq);
        //请求收款按钮
        btn_vshoukuan = (Button) view.findViewById(R.id.btn_vshoukuan);
        //已登录界面
        ll_yilogin = (LinearLayout) view.findViewById(R.id.ll_yilogin);
        //已登录界面的更改银行卡
        ll_changeBank = (LinearLayout) view.findViewById(R.id.ll_changeBank);

        //输入框
        et_jine = (EditText) view.findViewById(R.id.et_jine);
        tv_bankdetails = (TextView) view.findViewById(R.id.tv_bankdetails);
        //单个按钮
        img_btn = (ImageView) view.findViewById(R.id.img_btn);
        //viewpage
        mViewPager = (GalleryViewPager) view.findViewById(R.id.viewpager);
        //删除图标按钮
        rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
        tv_feilv = (TextView) view.findViewById(R.id.tv_feilv);
        tv_jiaji = (TextView) view.findViewById(R.id.tv_jiaji);
        tv_shouxufei = (TextView) view.findViewById(R.id.tv_shouxufei);
        //数字按钮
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
        //删除
        rl_delete.setOnClickListener(this);
        //去实名认证
        rl_real.setOnClickListener(this);
        //绑定银行卡相关信息跳转
        ll_changeBank.setOnClickListener(this);
        //添加银行卡
        rl_addCard.setOnClickListener(this);
        //请求收款
        btn_vshoukuan.setOnClickListener(this);

        img_btn.setOnClickListener(this);

        //不能点击软键盘弹出
        et_jine.setInputType(InputType.TYPE_NULL);
        // Hint is wrapped in a 15dp span (the true flag means dip units), so it stays small
        // whatever text size the box uses.
        SpannableString ss = new SpannableString("输入收款金额");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et_jine.setHint(new SpannedString(ss));
        et_jine.setHintTextColor(getResources().getColor(R.color.blue));
        // Fires on every setText, including those from setNum and the delete key, and corrects the
        // text; its own setText calls re-enter it, so each correction is checked again before the
        // outer call continues.
        et_jine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most two decimals: "53.721" has three digits after the point, so it is
                // cut to "53.72" and money follows.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        money = s.toString();
                        et_jine.setText(s);
                        et_jine.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", with the caret after the point at index 2.
                if (s.toString().trim().substring(0).equals(".")){
                    s = "0"+s;
                    et_jine.setText(s);
                    et_jine.setSelection(2);
                    money=s.toString();
                }
                // Drops one leading zero when the second character is not the point: "0.00" then
                // key 5 gives "05.00" from setNum, which becomes "5.00"; the nested setText has
                // already run the watcher on "5.00" and updated the fee, so the return skips
                // repeating it.
                if (s.toString().startsWith("0")
                        &&s.toString().trim().length()>1
                        &&!s.toString().substring(1, 2).equals(".")) {
                        money=s.subSequence(1, s.length()).toString();
                    et_jine.setText(s.subSequence(1, s.length()));
                    et_jine.setSelection(1);
                    return;
                }
                // Empty text and a lone point both show a zero fee.
                if (s.toString().equals("")||s.toString().equals(".")){
                    tv_shouxufei.setText("手续费：0.0元");
                }else{
                    // Fee is amount times rate, rounded up to the next cent: 53.72 × 0.006 =
                    // 0.32232, ceil(32.232) = 33, shown as 0.33; while rate is "0" the fee text
                    // keeps its last value.
                    if(!rate.equals("0")){
                        double jine = Double.parseDouble(s.toString());

                        double ratee = Double.parseDouble(rate);

                        double shouxufei = jine * ratee;
                        tv_shouxufei.setText("手续费："+Math.ceil(shouxufei*100)/100.0+"元");
                    }
                }
            }

    @Override
    public void afterTextChanged(Editable s) {

    }
});
root = (RelativeLayout) view.findViewById(R.id.root);
// The gallery is given its adapter up front; requestBtn later refreshes it when the button list
// arrives.
vpadapter=new ViewPagerBtnAdapter();
mViewPager.setRealAdapter(vpadapter);
// Passes every touch on the container to the pager, so a swipe anywhere in the container moves the
// gallery, not only one on the centre page.
root.setOnTouchListener(new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mViewPager.dispatchTouchEvent(event);
    }
});    }

    /**
     * 设置界面的数据
     */
    private void setViewData(){
        //先判断有没有登录，有没有实名认证。绑定了没有
        if(manager.findLogin()==null){
            // No login record means logged out; the empty session is what every later check tests.
            session="";
        }else{
            session = manager.findLogin().getPlum_session_api();
        }

        // Logged out: hide both status badges and show the not-ready panel instead of the amount
        // input.
        if (session.equals("")){
            tv_real_bq.setVisibility(View.GONE);
            tv_card_bq.setVisibility(View.GONE);
            ll_weiwan.setVisibility(View.VISIBLE);
            ll_yilogin.setVisibility(View.GONE);
        }else{
            //已经登录
            if(manager.findPerson()!=null&&manager.findPerson().getAuth().equals("2")){
                // Verified user: flage is the cached card state, "1" bound shows the input panel,
                // "2" not bound shows the not-ready panel, and any other value, including none
                // stored yet, asks the server through requestBank, which stores flage and updates
                // the layout itself.
                tv_real_bq.setVisibility(View.VISIBLE);
                String flage  =  SPUtils.getStringValue(getActivity(),"flage");
                if(flage.equals("1")){
                    tv_card_bq.setVisibility(View.VISIBLE);
                    ll_weiwan.setVisibility(View.GONE);
                    ll_yilogin.setVisibility(View.VISIBLE);

                    // Fetches cards, buttons and rate only while no card is loaded, so later
                    // visits reuse them.
                    if(!session.equals("")&&bankList.size()==0){
                        requestBanklist();
                        requestBtn();
                        requestFeilv();
                    }
                }else if(flage.equals("2")){
                    tv_card_bq.setVisibility(View.GONE);
                    ll_weiwan.setVisibility(View.VISIBLE);
                    ll_yilogin.setVisibility(View.GONE);
                }else{
                    requestBank();
                }
                // Clears the amount on each refresh of a verified user whatever flage is; the
                // setText fires the watcher, which shows a zero fee.
                money = "";
                et_jine.setText(money);
            }else{
                // Logged in but not verified, which includes having no person record or an auth
                // other than "2".
                tv_real_bq.setVisibility(View.GONE);
                ll_weiwan.setVisibility(View.VISIBLE);
                ll_yilogin.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the card chooser with the current card, which may be null; the choice comes
            // back under BANK_CODE. This branch does not check the session.
            case R.id.ll_changeBank:
                Intent intents = new Intent(getActivity(), ChooseBank2Activity.class);
                intents.putExtra("bank", bank);
                startActivityForResult(intents,BANK_CODE);
                break;
            case R.id.rl_addCard:
                //跳转到模块界面
                if(session.equals("")){
                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent1,LoginManagerUtils.LOGIN_CODE);
                }else{
                    if(manager.findPerson()!=null){
                        if(!manager.findPerson().getAuth().equals("2")){
                            Toast.makeText(getActivity(),"请实名认证",Toast.LENGTH_SHORT).show();
                        }else{
                            // Card-list web module; its result code 323 makes onActivityResult
                            // re-query the card state.
                            Intent intent3 = new Intent(getActivity(), WebPageModuleActivity.class);
                            intent3.putExtra("type", "cardlist");
                            intent3.putExtra("session", session);
                            intent3.putExtra("dealer", "1");
                            intent3.putExtra("index","1");
                            intent3.putExtra("id_key",MyApplication.getId_key());
                            intent3.putExtra("version", Constants.version);
                            intent3.putExtra("platform", "android");
                            if (manager.findPerson() != null){
                                intent3.putExtra("phone", manager.findPerson().getMobile());
                                intent3.putExtra("auth", manager.findPerson().getAuth());
                            }
                            startActivityForResult(intent3,323);
                        }
                    }
                }
                break;
            case R.id.rl_real:
                //去实名认证
                if(session.equals("")){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent,LoginManagerUtils.LOGIN_CODE);
                }else{
                    //实名认证
                    String url = Constants.PERSON +session+"&mobile_token="+ SPUtils.getStringValue(getActivity(),"mobile_token");
                    String sign = MD5Util.getSign(url);
                    url+="&sign="+sign;
                    StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject json = new JSONObject(s);
                                int ec = json.getInt("ec");
                                if(ec==200){
                                    JSONObject job = json.getJSONObject("data");
                                    Gson gson = new Gson();
                                    PersonBean bean = gson.fromJson(job.toString(), PersonBean.class);
                                    // Stores the fresh record so later findPerson() calls see the
                                    // updated auth value.
                                    manager.addPerson(bean);
                                    // Auth "2" opens the status page with the badge shown, "1"
                                    // opens it with the badge hidden, and any other value opens
                                    // RealNameActivity for the user to submit details.
                                    if(bean.getAuth().equals("2")){
                                        tv_real_bq.setVisibility(View.VISIBLE);
                                        Intent intent1 = new Intent(getActivity(), RealStatusActivity.class);
                                        intent1.putExtra("auth", bean.getAuth());
                                        startActivity(intent1);
                                    }else if(bean.getAuth().equals("1")){
                                        tv_real_bq.setVisibility(View.GONE);
                                        Intent intent2 = new Intent(getActivity(), RealStatusActivity.class);
                                        intent2.putExtra("auth",bean.getAuth());
                                        startActivity(intent2);
                                    }else{
                                        tv_real_bq.setVisibility(View.GONE);
                                        Intent intentn = new Intent(getActivity(),RealNameActivity.class);
                                        intentn.putExtra("person",bean);
                                        startActivityForResult(intentn,45);
                                    }
                                }else if(ec==401){
                                    Tools.logOut(getActivity());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(getActivity(),"请检查网络",Toast.LENGTH_SHORT).show();
                        }
                    });
                    //设置超时时间
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            20000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(request);
                }

                break;
            case R.id.btn_vshoukuan:
                //请求界面
                if(session.equals("")){
                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent1,LoginManagerUtils.LOGIN_CODE);
                }else{
                    if(manager.findPerson()!=null&&manager.findPerson().getAuth().equals("2")){
                        tv_real_bq.setVisibility(View.VISIBLE);
                        String flage  =  SPUtils.getStringValue(getActivity(),"flage");
                        if(flage.equals("1")){

                            ll_weiwan.setVisibility(View.GONE);
                            ll_yilogin.setVisibility(View.VISIBLE);
                            if(!session.equals("")&&bankList.size()==0){
                                requestBanklist();
                            }
                        }else if(flage.equals("2")){
                            ll_weiwan.setVisibility(View.VISIBLE);
                            ll_yilogin.setVisibility(View.GONE);
                            //跳转到模块界面
                            Intent intent3 = new Intent(getActivity(), WebPageModuleActivity.class);
                            intent3.putExtra("type", "cardlist");
                            intent3.putExtra("session", session);
                            intent3.putExtra("dealer", "1");
                            intent3.putExtra("id_key",MyApplication.getId_key());
                            intent3.putExtra("index","1");
                            intent3.putExtra("version", Constants.version);
                            intent3.putExtra("platform", "android");
                            if (manager.findPerson() != null){
                                intent3.putExtra("phone", manager.findPerson().getMobile());
                                intent3.putExtra("auth", manager.findPerson().getAuth());
                            }
                            startActivityForResult(intent3,323);
                        }else{
                            requestBank();
                        }
                    }else{
                        tv_real_bq.setVisibility(View.GONE);
                        // Not verified or no person record: opens RealNameActivity, passing
                        // findPerson(), which may be null here.
                        Intent intentsm = new Intent(getActivity(), RealNameActivity.class);
                        intentsm.putExtra("person",manager.findPerson());
                        startActivityForResult(intentsm, 45);
                    }

                }

                break;
            // Digit keys and the point key all feed setNum, which builds the amount text.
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
            case R.id.rl_delete:
                // Delete keeps the ".00" form for whole amounts: "53.00" gives "5.00", "5.00"
                // gives "", "53.72" gives "53.7", "53." gives "53" and then "53.00", "0." gives
                // "0.00", and a single character gives "".
                if(money.endsWith(".00")){
                    if(money.length()>4){
                         String string = money.substring(0,money.length()-3);
                        money=string.substring(0,string.length()-1)+".00";
                    }else{
                        money="";
                    }
                }else if(money.length()>1&&money.contains(".")){
                    money = money.substring(0,money.length()-1);
                    if(!money.contains(".")){
                        money+=".00";
                    }

                }else if(money.length()>1&&!money.contains(".")){
                    if(money.endsWith(".00")){
                        String string = money.substring(0,money.length()-3);
                        money=string.substring(0,string.length()-1)+".00";
                    }else{
                        money = money.substring(0,money.length()-1)+".00";
                    }

                }else{
                    money="";
                }
                // The setText fires the watcher, which corrects the text and updates the fee.
                et_jine.setText(money);
                break;
            case R.id.img_btn:
                // Acts only when exactly one button config is loaded: type 2 opens the scanner
                // through LoginManagerUtils.clickInto, type 1 starts the payment, and other types
                // do nothing.
                if(btnList.size()==1){
                    if(btnList.get(0).getType()==2){
                        Runnable runnablec = new Runnable() {
                            public void run() {
                                Intent intentx = new Intent(getActivity(), ScanActivity.class);
                                intentx.putExtra("title", "扫码收款");
                                startActivity(intentx);
                            }
                        };
                        LoginManagerUtils.clickInto(this, runnablec, 0);
                    }else if(btnList.get(0).getType()==1){
                        zhifu();
                    }
                }
                break;
        }
    }
    /**
     * Ignores input once money has 10 or more characters; every accepted key ends in setText, so
     * the watcher then trims decimals and strips a leading zero.
     */
    public void setNum(String num){
        if (money.length()<10){
            // Point key: "53.00" becomes "53.", empty becomes "0.", text starting "0." is reset to
            // "0.", and any other text such as "53.7" is left unchanged.
            if (num.equals(".")){
                if(money.endsWith(".00")){
                    money =  money.substring(0,(money.length()-2));
                }else if(money.length() == 0){
                    money= "0.";
                }else if(money.startsWith("0.")){
                    money = "0.";
                }
            } else{
                // Digit key: the ".00" placeholder is replaced, "5.00" plus 3 gives "53.00"; after
                // a point the digit is appended, "53." plus 7 gives "53.7"; empty gives "5.00";
                // text without a point, such as "53", ignores the digit.
                if(money.endsWith(".00")){
                    money =  money.substring(0,(money.length()-3))+num+".00";
                }else if(money.contains(".")){
                    money+=num;
                }else if(money.length() ==0){
                    money=num+".00";
                }
            }
            et_jine.setText(money);
        }
    }

    /**
     * 请求银行卡状态并刷新界面
     */
    public void requestBank(){
        // URL is Constants.CREDIT + session with the sign of that URL appended last.
        String url = Constants.CREDIT+session;
        String sign = MD5Util.getSign(url);
        url+= "&sign="+sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if(ec==200){
                        // Stores flage as a string so setViewData can branch without a request
                        // next time; 1 shows the input panel and loads cards, buttons and rate, 2
                        // shows the not-ready panel, and other values are stored but leave the
                        // layout unchanged.
                        int flage = json.getInt("flage");
                        SPUtils.setStringValue(getActivity(),"flage",flage+"");
                        if(flage==1){
                           tv_card_bq.setVisibility(View.VISIBLE);
                            ll_weiwan.setVisibility(View.GONE);
                            ll_yilogin.setVisibility(View.VISIBLE);
                            requestBanklist();
                            requestBtn();
                            requestFeilv();
                        }else if(flage==2){
                            tv_card_bq.setVisibility(View.GONE);
                            ll_weiwan.setVisibility(View.VISIBLE);
                            ll_yilogin.setVisibility(View.GONE);
                        }
                    }else if (ec==401){
                        // An ec of 401 logs the user out through Tools.logOut, as in the other
                        // handlers here.
                        Tools.logOut(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors only show a toast; the layout and stored flage stay as they were.
                Toast.makeText(getActivity(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
        //设置超时时间
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    //请求支付中心
    private void zhifu() {
        // Checks run in order: an empty amount, an amount below 10 (e.g. "9.99"), then no card
        // chosen, each stopping with a toast before any request is sent.
        if(money.equals("")){
            Toast.makeText(getActivity(),"请输入金额",Toast.LENGTH_SHORT).show();
        }else if(Double.parseDouble(money)<10){
            Toast.makeText(getActivity(),"请输入10元以上的金额",Toast.LENGTH_SHORT).show();
        }else if(bank == null){
            Toast.makeText(getActivity(),"请选择支付信用卡",Toast.LENGTH_SHORT).show();
        }else{
            // Sends money exactly as typed, e.g. "53.00" or "53.72", with the card's realnumber,
            // an empty type, inputtype and drawtype; the sign is appended last.
            String url_tn = Constants.SHOUKUAN +session+"&money="+money
                    +"&bank="+bank.getRealnumber()+"&type=&inputtype="+inputtype+"&drawtype="+drawtype;
            String sign = MD5Util.getSign(url_tn);
            url_tn += "&sign="+sign;
            // Shows a progress dialog that every path below dismisses: success, server error,
            // parse failure and network error.
            Tools.ShowProgressDialog("执行中...",getActivity());
            StringRequest requests = new StringRequest(Request.Method.GET, url_tn, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ec") == 200) {
                            JSONObject job = json.getJSONObject("data");
                            int type = job.getInt("type");
                            String name = job.getString("name");
                            // Type 1 starts a UnionPay payment with the returned tn and mode "00".
                            if(type==1){
                                String tn = job.getString("tn");
                                String mMode = "00";
                                UPPayAssistEx.startPayByJAR(getActivity(), PayActivity.class, null, null, tn, mMode);
                            }else if(type==7) {
                                Gson gson=new Gson();
                                PayBean payBean= gson.fromJson(job.toString(), PayBean.class);
                                Intent intent=new Intent(getActivity(),ShouKuanNextNextAty.class);
                                intent.putExtra("title", name);
                                intent.putExtra("money",money);
                                intent.putExtra("payBean",payBean);
                                startActivity(intent);

                            }else if(type==12){
                                Gson gson=new Gson();
                                HengPayBean payBean= gson.fromJson(job.toString(), HengPayBean.class);
                                if(payBean.getNewCard()==1){
                                    Intent intent=new Intent(getActivity(), HengRenZhengActivity.class);
                                    intent.putExtra("title",name);
                                    intent.putExtra("hengPayBean",payBean);
                                    startActivity(intent);
                                }else if(payBean.getNewCard()==2){
                                    Intent intent=new Intent(getActivity(), HengPayActivity.class);
                                    intent.putExtra("title",name);
                                    intent.putExtra("hengPayBean",payBean);
                                    startActivity(intent);
                                }
                            } else{
                                Intent intent = new Intent(getActivity(), WebviewSKActivity.class);
                                intent.putExtra("url", job.getString("url"));
                                intent.putExtra("title", name);
                                startActivity(intent);
                            }
                        } else {
                            // Non-200 replies: 401 logs out, any other code shows the server's
                            // "em" message.
                            if (json.getInt("ec") == 401) {
                                Tools.logOut(getActivity());
                            } else {
                                Toast.makeText(getActivity(), json.getString("em"), Toast.LENGTH_SHORT).show();
                            }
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
            //设置超时时间
            requests.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(requests);
        }

    }
    public void requestBanklist(){
        // The sign is computed over the URL without the sign, and urls is the version actually
        // sent.
        final String url = Constants.NEWMYBANKLIST+session;
        String sign = MD5Util.getSign(url);
        String urls = url+"&sign="+sign;
        StringRequest request = new StringRequest(Request.Method.GET, urls, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if(ec==200){
                        // Clears only on a 200 reply, so a failed or rejected call keeps the cards
                        // loaded earlier, and a repeat call does not duplicate entries.
                        bankList.clear();
                        JSONArray jary = json.getJSONArray("data");
                        for(int i =0 ;i<jary.length();i++){
                            Gson gson = new Gson();
                            BankBean bean = gson.fromJson(jary.get(i).toString(), BankBean.class);
                            bankList.add(bean);
                        }
                        // Defaults to the first card, which overwrites any card chosen earlier. An
                        // empty list leaves the card as it was.
                        if(bankList.size()>0){
                            bank = bankList.get(0);
                            tv_bankdetails.setText("支付银行卡："
                                    + bank.getCode() + "(" + bank.getBankName() + ")");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
        //设置超时时间
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * 请求费率
     */
    public void requestFeilv(){
        // Fills rate, drawtype, fixed and code from the reply's data object, then setData redraws
        // the rate, surcharge and fee; drawtype is later sent by zhifu.
        String url = Constants.FEILV+session;
        String sign = MD5Util.getSign(url);
        url+="&sign="+sign;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int ec = json.getInt("ec");
                    if(ec==200){
                        JSONObject js = json.getJSONObject("data");
                        rate = js.getString("rate");
                        drawtype = js.getInt("type");
                        fixed = js.getString("fixed");
                        code = js.getString("code");
                        setData(rate);
                    }else if(ec==401){
                        Tools.logOut(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
        //设置超时时间
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    public void setData(String rate){
        // Reads the amount from the text box into a local that shadows the money field.
        String money = et_jine.getText().toString();
         double feilv = Double.parseDouble(rate);
        // Rate is a fraction shown as a percentage: "0.006" gives 0.6, formatted "0.60%".
        tv_feilv.setText("费率："+df.format(feilv*100)+"%");
        // A fixed value other than "0" is shown as a per-transaction surcharge; "0" clears the
        // line.
        if(!fixed.equals("0")){
            tv_jiaji.setText("加急费："+fixed+"元/笔");
        }else{
            tv_jiaji.setText("");
        }
        // Same fee formula as the watcher, but it also runs when rate is "0", which shows 0.0;
        // e.g. 100 × 0.006 = 0.6, ceil(60.0) = 60, shown as 0.6.
        if (money.equals("")||money.equals(".")){
            tv_shouxufei.setText("手续费：0.0元");
        }else{
            double jine = Double.parseDouble(money);

            double ratee = Double.parseDouble(rate);

            double shouxufei = jine * ratee;
            tv_shouxufei.setText("手续费："+Math.ceil(shouxufei*100)/100+"元");
        }
    }
    //请求按钮数据
    public void requestBtn(){
        // URL is Constants.SKBUTTON + session with its sign appended last.
        String url = Constants.SKBUTTON+session;
        String sign = MD5Util.getSign(url);
        url+="&sign="+sign;
        StringRequest request=new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json=new JSONObject(s);
                    if(json.getInt("ec")==200){
                        // Clears only on a 200 reply, then refills from the data array in server
                        // order.
                        btnList.clear();
                        JSONArray jary=json.getJSONArray("data");
                        for(int i=0;i<jary.length();i++){
                            Gson gson=new Gson();
                            BtnBean bean=gson.fromJson(jary.get(i).toString(), BtnBean.class);
                            btnList.add(bean);
                        }
                        // One button shows as a single image loaded by Glide, with the gallery
                        // hidden; more than one shows and refreshes the gallery; an empty list
                        // leaves both views as they were.
                        if(btnList.size()==1){
                            Glide.with(Fragment_Sk_one.this).load(btnList.get(0).getImg()).into(img_btn);
                            root.setVisibility(View.GONE);
                            img_btn.setVisibility(View.VISIBLE);
                        }else if(btnList.size()>1){
                            root.setVisibility(View.VISIBLE);
                            img_btn.setVisibility(View.GONE);
                            vpadapter.notifyDataSetChanged();
                            mViewPager.setAdapterChange(vpadapter);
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
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Feeds btnList to the gallery pager. With an empty list it still reports two items, the
     * scan and pay placeholder images, so the pager is never empty.
     */
    class ViewPagerBtnAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 0 buttons give 2 placeholders. Otherwise there is one page per button.
            return btnList.size() == 0 ? 2 : btnList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates a page only when no recycled view is offered, and keeps its ImageView in
            // the tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vpbtn, null);
                viewHolder = new ViewHolder();
                viewHolder.img_btn = (ImageView) convertView.findViewById(R.id.img_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Both placeholders use the same drawable; real buttons load their image URL through
            // Glide.
            if (btnList.size() == 0){
                viewHolder.img_btn.setImageResource(R.drawable.zhanwei_service2x);
            }else{
                final BtnBean btnBean = btnList.get(position);
                Glide.with(Fragment_Sk_one.this).load(btnBean.getImg()).into(viewHolder.img_btn);
            }
            // The listener is set again on every bind so it captures this call's position, even
            // when the view is recycled.
            viewHolder.img_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //类型 - 1：收款支付 2：扫码收款 3：网页服务
                    if (btnList.size() == 0){
                        // With two placeholders, position 0 opens the scanner and position 1
                        // starts the payment.
                        if (position % 2 == 0) {
                            Runnable runnablec = new Runnable() {
                                public void run() {
                                    Intent intentx = new Intent(getActivity(), ScanActivity.class);
                                    intentx.putExtra("title", "扫码收款");
                                    startActivity(intentx);
                                }
                            };
                            LoginManagerUtils.clickInto(Fragment_Sk_one.this, runnablec, 0);
                        }else if (position % 2 == 1) {
                         zhifu();
                        }
                    }else{
                        // Reads btnList at click time: type 1 pays, type 2 opens the scanner
                        // through clickInto, type 3 opens WebviewServiceActivity with the button's
                        // name and url, and any other type does nothing.
                        BtnBean btnBean1 = btnList.get(position);
                        if (btnBean1.getType() == 1){
                            zhifu();
                        }else if (btnBean1.getType() == 2){
                            Runnable runnablec = new Runnable() {
                                public void run() {
                                    Intent intentx = new Intent(getActivity(), ScanActivity.class);
                                    intentx.putExtra("title", "扫码收款");
                                    startActivity(intentx);
                                }
                            };
                            LoginManagerUtils.clickInto(Fragment_Sk_one.this, runnablec, 0);
                            }else if (btnBean1.getType() == 3){
                            Intent intent = new Intent(getActivity(),WebviewServiceActivity.class);
                            intent.putExtra("title",btnBean1.getName());
                            intent.putExtra("url",btnBean1.getUrl());
                            startActivity(intent);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds the single ImageView of one gallery page.
         */
        class ViewHolder {
            ImageView img_btn;
        }
    }
}
