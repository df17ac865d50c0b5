/*
 * Lets the user confirm or enter the name, ID number and phone for an order's bank card, then
 * opens a verification web page for it. onCreate takes the HengPayBean from the intent, and
 * initView uses it at once, so the activity needs that extra. Pressing confirm saves the order id
 * under "ordid" in SPUtils, which HengPayActivity reads when started with sucess 2. It then builds
 * the verification URL and hands it to WebviewSKActivity before finishing.
 */
package com.cyvero.pinpai.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.HengPayBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.views.CircleImageView;

public class HengRenZhengActivity extends BaseActivity implements View.OnClickListener {
    private ImageView top_back,top_right;
    private TextView top_title;
    private CircleImageView img_bank;
    private TextView tv_bankName;
    private TextView tv_bankdetails;
    private EditText et_name;
    private EditText et_idnum;
    private EditText et_phone;
    private Button btn_confirm;
    private HengPayBean hengPayBean;
    private PersonDBManager manager = MyApplication.getManager();
    /**
     * Empty when nobody is logged in, so the URL then carries no session value.
     */
    private String session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hengrenzheng);
        if (manager.findLogin()==null){
            session="";
        }else {
            session=manager.findLogin().getPlum_session_api();
        }
        hengPayBean= (HengPayBean) getIntent().getSerializableExtra("hengPayBean");
        initView();
    }

    private void initView() {
        top_back= (ImageView) findViewById(R.id.top_back);
        top_right= (ImageView) findViewById(R.id.top_right);
        top_title= (TextView) findViewById(R.id.top_title);
        top_title.setText("支付认证");
        img_bank= (CircleImageView) findViewById(R.id.img_bank);
        tv_bankName= (TextView) findViewById(R.id.tv_bankName);
        tv_bankdetails= (TextView) findViewById(R.id.tv_bankdetails);
        et_name= (EditText) findViewById(R.id.et_name);
        et_idnum= (EditText) findViewById(R.id.et_idnum);
        et_phone= (EditText) findViewById(R.id.et_phone);
        btn_confirm= (Button) findViewById(R.id.btn_confirm);
        tv_bankName.setText(hengPayBean.getBkc_name());
        img_bank.setImageResource(Tools.getResource(this,hengPayBean.getPing()));
        // Two carriage returns are appended after the card detail text.
        tv_bankdetails.setText(hengPayBean.getEnd()+"\r\r");
        top_back.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        top_right.setOnClickListener(this);
        // Unless changeMess is 1, the bean's name, ID number and phone are prefilled and the first
        // two are locked; the phone stays editable.
        if (hengPayBean.getChangeMess()!=1){
            et_name.setText(hengPayBean.getUname());
            et_idnum.setText(hengPayBean.getUcardNum());
            et_phone.setText(hengPayBean.getUcardPhone());
            et_name.setFocusable(false);
            et_name.setEnabled(false);
            et_idnum.setFocusable(false);
            et_idnum.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.top_right:
                // SINGLE_TOP with CLEAR_TOP returns to a running MainActivity and removes the
                // activities above it, instead of stacking a new one.
                Intent intentb=new Intent(getApplicationContext(),MainActivity.class);
                intentb.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentb);
                break;
            case R.id.btn_confirm:
                String name,idNum;
                // When the fields are locked, the bean's own values are sent rather than the text
                // fields' contents.
                if (hengPayBean.getChangeMess()!=1){
                    name=hengPayBean.getUname();
                    idNum=hengPayBean.getUcardNum();
                }else {
                    name=et_name.getText().toString();
                    idNum=et_idnum.getText().toString();
                }
                String phone=et_phone.getText().toString();
                // Checks run in the order name, ID, phone, and only the first empty one is
                // reported.
                if (name.equals("")){
                    Toast.makeText(this,"请填写姓名",Toast.LENGTH_SHORT).show();
                }else if (idNum.equals("")){
                    Toast.makeText(this,"请填写身份证号",Toast.LENGTH_SHORT).show();
                }else if (phone.equals("")){
                    Toast.makeText(this,"请填写手机号",Toast.LENGTH_SHORT).show();
                }else {
                    // Saved before leaving, so a later HengPayActivity started with sucess 2 can
                    // fetch this order by its id.
                    SPUtils.setStringValue(this,"ordid",hengPayBean.getOrderid());
                    // Values are encoded into the URL, and this URL carries no sign parameter.
                    String url=Constants.OPENRENZHENG+session+"&ordid="+hengPayBean.getOrderid()+"&name="+Uri.encode(name)+"&idNumber="+Uri.encode(idNum)+"&phone="+Uri.encode(phone);
                    Intent intent=new Intent(getApplicationContext(),WebviewSKActivity.class);
                    intent.putExtra("url",url);
                    intent.putExtra("title","认证");
                    startActivity(intent);
                    // Finishing removes this form from the back stack, so going back from the web
                    // page does not return here.
                    finish();
                }
                break;
        }
    }
}
