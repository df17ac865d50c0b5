/*
 * Fills the personal page from the stored login record and person record, then keeps it in step as
 * the user logs in, changes the avatar or logs out. Every row tap except the phone row is handed
 * to LoginManagerUtils.clickInto, with either a page key or a Runnable. Changing the avatar runs
 * in three steps: the picker result (PHOTO) starts the crop screen, the crop result (CROP) is
 * uploaded on a background thread, and the returned path goes to changeAvater, a signed Volley
 * GET. Logging out clears several SPUtils keys, stores empty login and person records, broadcasts,
 * and redraws. The session field, set by setData, is the one changeAvater puts in its URL.
 */
package com.cyvero.pinpai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.activitys.CropImageActivity;
import com.cyvero.pinpai.activitys.PickOrTakeImageActivity;
import com.cyvero.pinpai.activitys.ShareMoneyActivity;
import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.utils.LoginManagerUtils;
import com.cyvero.pinpai.utils.MD5Util;
import com.cyvero.pinpai.utils.SPUtils;
import com.cyvero.pinpai.utils.Tools;
import com.cyvero.pinpai.utils.UploadUtil;
import com.cyvero.pinpai.views.GlideCircleTransform;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Personal extends Fragment
        implements View.OnClickListener{

    private RelativeLayout rl_person,rl_jiaoyi,rl_addCard,rl_share,rl_feedback,rl_kefu;
    private Button btn_exit;
    private View view;
    private ImageView img_logo;
    private TextView tv_name,tv_call;
    /**
     * Both the database manager and the Volley queue are taken from MyApplication once, when the
     * fragment object is built.
     */
    private PersonDBManager manager = MyApplication.getManager();
    /**
     * Set only by setData: empty when there is no login record or its session is empty, which this
     * page treats as logged out.
     */
    private String session;
    private RequestQueue queue = MyApplication.getQueue();

    /**
     * Request codes for onActivityResult; they are case labels in one switch with
     * LoginManagerUtils.LOGIN_CODE, so the three values must differ.
     */
    private final int PHOTO = 2011;
    private final int CROP = 2012;

    /**
     * Set by setData while logged in; changeAvater writes the new avatar into it and saves it back
     * through the manager.
     */
    private PersonBean personBean=null;

    /**
     * When the fragment is shown again after being hidden, the views are refilled, so a login or
     * logout done elsewhere shows up here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout is not attached here; the fragment manager adds the returned
        // view itself.
        view=inflater.inflate(R.layout.fra_personal,null);
        // initView must run first, because setData writes to the views it looks up.
        initView();
        setData();
        return view;
    }

    private void initView(){
        rl_person=(RelativeLayout)view.findViewById(R.id.rl_person);
        rl_jiaoyi=(RelativeLayout)view.findViewById(R.id.rl_jiaoyi);
        rl_addCard=(RelativeLayout)view.findViewById(R.id.rl_addCard);
        rl_share=(RelativeLayout)view.findViewById(R.id.rl_share);
        rl_feedback=(RelativeLayout)view.findViewById(R.id.rl_feedback);
        rl_kefu = (RelativeLayout) view.findViewById(R.id.rl_kefu);
        img_logo=(ImageView)view.findViewById(R.id.img_logo);
        tv_name=(TextView)view.findViewById(R.id.tv_personame);
        tv_call=(TextView)view.findViewById(R.id.tv_call);
        btn_exit=(Button)view.findViewById(R.id.btn_exit);
        rl_person.setOnClickListener(this);
        rl_jiaoyi.setOnClickListener(this);
        rl_addCard.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_feedback.setOnClickListener(this);
        rl_kefu.setOnClickListener(this);
        img_logo.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
    }

    /**
     * The page state comes from the stored session: empty hides the exit button, clears the phone
     * and shows the placeholder avatar; otherwise the stored company phone and the exit button
     * appear, and a person record, if any, decides the avatar and name. With no person record the
     * name and avatar keep whatever they showed before.
     */
    private void setData(){
        // A missing login record is handled the same way as an empty session.
        if(manager.findLogin()==null){
            session="";
        }else {
            session=manager.findLogin().getPlum_session_api();
        }
        if(session.equals("")){//未登录
            btn_exit.setVisibility(View.GONE);
            tv_name.setText("未登录");
            tv_call.setText("");
            Glide.with(this).load(R.drawable.zhanwei_mlogo)
                    .placeholder(R.drawable.zhanwei_mlogo)
                    .error(R.drawable.zhanwei_mlogo)
                    .transform(new GlideCircleTransform(getActivity(), 5,
                            getResources().getColor(R.color.boderColor)))
                    .into(img_logo);
        }else{ //已登录
            // The contact phone is only shown while logged in; the logged-out branch clears it.
            tv_call.setText(SPUtils.getStringValue(getActivity(), "company_phone"));
            btn_exit.setVisibility(View.VISIBLE);
            personBean=manager.findPerson();
            if(personBean!=null) {
                Glide.with(this).load(personBean.getAvatar())
                        .transform(new GlideCircleTransform(getActivity(), 5,
                                getResources().getColor(R.color.boderColor)))
                        .into(img_logo);
                // Only auth "2" keeps the avatar just loaded and shows the name as name(typeNote),
                // e.g. "Li(Agent)"; any other value replaces the avatar with the placeholder and
                // shows the fixed text.
                if (!manager.findPerson().getAuth().equals("2")) {
                    tv_name.setText("未认证");
                    Glide.with(this).load(R.drawable.zhanwei_mlogo)
                            .placeholder(R.drawable.zhanwei_mlogo)
                            .error(R.drawable.zhanwei_mlogo)
                            .transform(new GlideCircleTransform(getActivity(), 5,
                                    getResources().getColor(R.color.boderColor)))
                            .into(img_logo);
                } else {
                    tv_name.setText(personBean.getName() + "(" +
                            personBean.getTypeNote() + ")");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_logo:
                // The picker is asked for one image (extra_nums 1), so onActivityResult reads only
                // the first path. The Runnable goes to LoginManagerUtils.clickInto rather than
                // being run here.
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        Intent it = new Intent(getActivity(), PickOrTakeImageActivity.class);
                        it.putExtra("extra_nums", 1);
                        it.putExtra("title", "更换头像");
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(it, PHOTO);
                    }
                };
                LoginManagerUtils.clickInto(this,runnable,0);
                break;
            case R.id.rl_person:
                // These rows pass only a string key; which screen opens for each key is decided
                // inside clickInto.
                LoginManagerUtils.clickInto(this,"i-personalInfo");
                break;
            case R.id.rl_jiaoyi:
                LoginManagerUtils.clickInto(this,"tradingRecord");
                break;
            case R.id.rl_addCard:
                LoginManagerUtils.clickInto(this,"cardlist");
                break;
            case R.id.rl_share:
                Runnable shareRunnable=new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent(getActivity(),ShareMoneyActivity.class);
                        startActivity(intent);
                    }
                };
                LoginManagerUtils.clickInto(this,shareRunnable,0);
                break;
            case R.id.rl_feedback:
                LoginManagerUtils.clickInto(this,"feedback");
                break;
            case R.id.rl_kefu:
                // The dialer opens only when a company phone is stored. ACTION_DIAL fills in the
                // number without placing the call.
                if(!SPUtils.getStringValue(getActivity(), "company_phone").equals("")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + SPUtils.getStringValue(getActivity(), "company_phone")));
                    startActivity(intent);
                }
                break;
            case R.id.btn_exit:
                // Logout first empties these SPUtils keys, company_phone among them; this happens
                // on every tap, logged in or not.
                SPUtils.setStringValue(getActivity(),"zhengBitmap","");
                SPUtils.setStringValue(getActivity(),"fanBitmap","");
                SPUtils.setStringValue(getActivity(),"bankBitmap","");
                SPUtils.setStringValue(getActivity(),"bankandicBitmap","");
                SPUtils.setStringValue(getActivity(),"bankId","");
                SPUtils.setStringValue(getActivity(),"flage","");
                SPUtils.setStringValue(getActivity(),"company_phone","");

                // The records are overwritten with empty ones rather than deleted, and setData
                // then reads the empty session as logged out. Because of this check, a second tap
                // on exit sends no second broadcast.
                if(manager.findLogin()!=null && !manager.findLogin().getPlum_session_api().equals("")) {
                    manager.addLoginData(new LoginData("","","",
                            0,0));
                    manager.addPerson(new PersonBean("","","","",""));
                    // The action is this literal string, so receivers must register for exactly
                    // this text.
                    Intent intent=new Intent("Intent.ACTION_INSERT_MAIN");
                    getActivity().sendBroadcast(intent);
                    setData();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Returning from a login started through LoginManagerUtils refreshes the page only on
            // RESULT_OK.
            case LoginManagerUtils.LOGIN_CODE:
                if(resultCode== Activity.RESULT_OK){
                    setData();
                }
                break;
            case PHOTO:
                // With no result intent nothing happens; otherwise the first picked path goes to
                // the crop screen under "PATH".
                if (data != null) {
                    ArrayList<String> paths = data
                            .getStringArrayListExtra("data");
                    Intent intent = new Intent(getActivity(), CropImageActivity.class);
                    intent.putExtra("PATH", paths.get(0));
                    startActivityForResult(intent, CROP);
                }
                break;
            case CROP:
                // The crop screen returns the cropped file path under the same "PATH" key, and it
                // is uploaded.
                if (data != null) {
                    String path = data.getStringExtra("PATH");
                    uploadPic(path);
                }
                break;
        }
    }

    /**
     * A null or empty path does nothing. UploadUtil.uploadFile returns the server's reply as a
     * String, so it runs on a new thread. An ec of 200 passes data.path to changeAvater, other
     * values toast em, and JSON errors are only printed.
     */
    private void uploadPic(final String path){
        if (!"".equals(path) && path != null) {
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<File> flist = new ArrayList<>();
                    File f = new File(path);
                    flist.add(f);
                    String data = UploadUtil.uploadFile(flist, Constants.ONEPIC);
                    // The file at path is deleted right after the upload call, whether the upload
                    // succeeded or not.
                    for(File del:flist){
                        if(del!=null && del.exists()) {
                            del.delete();
                        }
                    }
                    // A null or empty reply ends the thread with no message to the user.
                    if(data!=null && !"".equals(data)){
                        try {
                            JSONObject job1=new JSONObject(data);
                            int ec=job1.getInt("ec");
                            if(ec== 200) {
                                JSONObject job2=job1.getJSONObject("data");
                                String avatar=job2.getString("path");
                                // Called from the upload thread; changeAvater only builds and
                                // queues a Volley request, and Volley delivers its listeners on
                                // the main thread.
                                changeAvater(avatar);
                            }else {
                                final String em=job1.getString("em");
                                // Toasts must be shown on the UI thread, through the activity taken
                                // before the upload, as the page may be gone by now
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,em,Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public void changeAvater(String av){
        // The sign is an MD5Util value over the whole URL built so far, including session and
        // avatar. It must be computed before "&sign=" is appended, e.g. sign over "...S&avatar=P",
        // then "...S&avatar=P&sign=X".
        String url= Constants.CHANGEAVATER+session+"&avatar="+av;
        String sign=MD5Util.getSign(url);
        url+="&sign="+sign;
        StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The page may be gone when the answer comes; the server keeps the new avatar
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject job1=new JSONObject(response);
                    int ec=job1.getInt("ec");
                    // On 200 the returned avatar is stored in personBean and the database, drawn
                    // and confirmed with msg. On 401 Tools.logOut is called. Any other value
                    // toasts em.
                    if(ec==200){
                        JSONObject job2=job1.getJSONObject("data");
                        String msg=job2.getString("msg");
                        String avatar=job2.getString("avatar");
                        personBean.setAvatar(avatar);
                        manager.updatePerson(personBean);
                        Glide.with(Fragment_Personal.this).load(avatar)
                                .transform(new GlideCircleTransform(getActivity(), 5,
                                        getResources().getColor(R.color.boderColor)))
                                .into(img_logo);
                        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
                    }else if(ec==401){
                        Tools.logOut(getActivity());
                    }else {
                        Toast.makeText(getActivity(),job1.getString("em"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A 20 s timeout and one retry. With multiplier 1.0 Volley raises the retry's timeout to
        // 40 s, so about 60 s can pass before the error toast.
        request.setRetryPolicy(
                new DefaultRetryPolicy(20000,1,1.0f));
        queue.add(request);
    }
}
