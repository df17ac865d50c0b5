/*
 * Shows a merchant's fixed payment QR codes for two settlement tabs and lets the user save one as
 * an image. After storage permission is granted, isRegisterT0 and isRegisterT1 fetch signed QR
 * data from the server into qrBeanT0 and qrBeanT1. setQr and showSave render a bean's code to a
 * temporary file on a worker thread and hand the decoded bitmap to the main-thread handler through
 * the filePath and bitmap fields. The handler either draws the image on screen or captures the
 * save popup. The drawtype field records which tab is selected and decides which bean and center
 * icon are used throughout.
 */
package com.cyvero.pinpai.activitys;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.cyvero.pinpai.Constants;
import com.cyvero.pinpai.MyApplication;
import com.cyvero.pinpai.R;
import com.cyvero.pinpai.bean.QRBean;
import com.cyvero.pinpai.db.PersonDBManager;
import com.cyvero.pinpai.permission.AndPermission;
import com.cyvero.pinpai.permission.PermissionListener;
import com.cyvero.pinpai.permission.Rationale;
import com.cyvero.pinpai.permission.RationaleListener;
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
 * 二维码收款
 */
public class ScanActivity extends BaseActivity implements OnClickListener,PermissionListener {
	/**
	 * Request code for the storage permission asked in onCreate; when it is granted, onSucceed
	 * starts both server lookups.
	 */
	private final static int EXTERNAL_CODE = 111; // 权限请求码
	/**
	 * Request code for the permission asked again when saving; when it is granted, onSucceed opens
	 * showSave instead.
	 */
	private final static int EXTERNAL_CODE2 = 112; // 权限请求码
	private ImageView top_back;//返回
	private TextView top_title;//标题
	private TextView top_right;
	private TextView textview1, textview2,tv1,tv2;//T0收款，T1收款
	private TextView tv_tip,tv_fg,tv_setMoney,tv_savePic,tv_shopName;//二维码提示文字，设置收款金额，保存图片等
	private ImageView img_erweima, img_center;//二维码图片，中心图片
	/**
	 * Selected tab: 2 for the textview1 tab, 1 for the textview2 tab; it picks the bean to save,
	 * the center icon the handler draws, and the value passed to DongTaiScanActivity.
	 */
	private int drawtype = 2;
	private PersonDBManager manager = MyApplication.getManager();
	/**
	 * Session token from the stored login, concatenated into every request URL and page extra;
	 * replaced by an empty string when null so concatenation never inserts "null".
	 */
	private String session;
	/**
	 * Beans from the latest successful response; both lookups clear and refill it, so its contents
	 * reflect whichever response arrived last.
	 */
	private List<QRBean> list = new ArrayList<QRBean>();
	private RequestQueue queue = MyApplication.getQueue();
	/**
	 * Bean for the first tab; it stays null until the lookup answers, and setQr ignores null.
	 */
	private QRBean qrBeanT0 = null;
	private QRBean qrBeanT1 = null;
	private int REGISTERONE = 1213;
	private int WEBVIEWCODE = 1215;
	/**
	 * Temporary image path shared by setQr, showSave and the handler; each generation overwrites
	 * it with a new timestamped name, and the handler deletes whatever file it names.
	 */
	private String filePath;
	/**
	 * Bitmap decoded on the worker thread and read by the handler on the main thread.
	 */
	private Bitmap bitmap;
	PopupWindow popupWindow;
	ImageView img_erweima_save, img_center_save;
	LinearLayout ll_save_ewm;
	/**
	 * Bean chosen by showSave for saving; the worker thread reads its code.
	 */
	QRBean sqrBean = null;
	private LinearLayout ll_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		// The stored login is dereferenced directly, so a saved login record is expected here.
		session = manager.findLogin().getPlum_session_api();
		if(session == null){
			session = "";
		}
		initView();
		// Nothing is loaded until this permission is answered; the outcome reaches onSucceed or
		// onFailed through onRequestPermissionsResult.
		AndPermission.with(this)
        .requestCode(EXTERNAL_CODE)
        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode,
                                                       final Rationale rationale) {
                // Shows the library's explanation dialog when the system asks for a rationale
                // before re-requesting.
                AndPermission.rationaleDialog(ScanActivity.this, rationale).show();
            }
        })
        .send();
	}

	/**
	 * Binds views and sets the activity as click handler for the title-bar right button, both
	 * tabs, the amount entry and the save button.
	 */
	private void initView() {
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		top_back = (ImageView) findViewById(R.id.top_back);
		top_title = (TextView) findViewById(R.id.top_title);
		top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden only when some view has focus, because the window token
				// is taken from that focused view.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 得到InputMethodManager的实例
				if (getCurrentFocus() != null) {
					// 判断是否存在软键盘
					// 如果存在，则隐藏
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				finish();
			}
		});
		// The title comes from the launching Intent's "title" extra.
		top_title.setText(getIntent().getStringExtra("title"));
		top_right = (TextView) findViewById(R.id.top_right);
		top_right.setText("限额说明");
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		tv_fg = (TextView) findViewById(R.id.tv_fg);
		tv_shopName = (TextView) findViewById(R.id.tv_shopName);
		tv_setMoney = (TextView) findViewById(R.id.tv_setMoney);
		tv_savePic = (TextView) findViewById(R.id.tv_savePic);
		img_erweima = (ImageView) findViewById(R.id.wv_webview);
		img_center = (ImageView) findViewById(R.id.img_center);
		textview1 = (TextView) findViewById(R.id.textview1);
		textview2 = (TextView) findViewById(R.id.textview2);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
	
		top_right.setOnClickListener(this);
		textview1.setOnClickListener(this);
		textview2.setOnClickListener(this);
		tv_setMoney.setOnClickListener(this);
		tv_savePic.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_right:// 限额说明
			// Opens the limit-explanation article page, passing the session and client identity
			// extras the page module reads.
			Intent intent = new Intent(this, WebPageModuleActivity.class);
			intent.putExtra("type", "article-detail");
			intent.putExtra("session", session);
			intent.putExtra("id_key", MyApplication.getId_key());
			intent.putExtra("dealer", "1");
			intent.putExtra("version", Constants.version);// 版本号
			intent.putExtra("platform", "android");// 平台
			intent.putExtra("code", "scan");
			startActivity(intent);
			break;
		case R.id.textview1:// T0
			// Highlights the first tab, dims the second and redraws from qrBeanT0; if that bean
			// has not loaded yet, setQr does nothing and the previous image stays.
			textview1.setTextColor(getResources().getColor(R.color.blue));
			textview2.setTextColor(getResources()
					.getColor(R.color.shoukuangray));
			tv1.setBackgroundColor(getResources().getColor(R.color.blue));
			tv2.setBackgroundColor(getResources().getColor(R.color.white));
			textview1
					.setBackgroundColor(getResources().getColor(R.color.backchoose));
			textview2.setBackgroundColor(getResources().getColor(R.color.white));
			drawtype = 2;
			setQr(qrBeanT0);
			break;
		case R.id.textview2:// T1
			textview1.setTextColor(getResources()
					.getColor(R.color.shoukuangray));
			textview2.setTextColor(getResources().getColor(R.color.blue));
			tv1.setBackgroundColor(getResources().getColor(R.color.white));
			tv2.setBackgroundColor(getResources().getColor(R.color.blue));
			textview2
					.setBackgroundColor(getResources().getColor(R.color.backchoose));
			textview1.setBackgroundColor(getResources().getColor(R.color.white));
			// drawtype 1 makes the handler draw the icon_0011x center icon instead of icon_0021x.
			drawtype = 1;
			setQr(qrBeanT1);
			break;
		case R.id.tv_setMoney:// 动态生成二维码
			// The dynamic-amount screen receives the current drawtype so it builds a code for the
			// same tab.
			Intent intentd = new Intent(this, DongTaiScanActivity.class);
			intentd.putExtra("drawtype", drawtype);
			startActivity(intentd);
			break;
		case R.id.tv_savePic:// 保存图片
			// Permission is requested again under its own request code so that onSucceed routes
			// the grant to showSave.
			AndPermission.with(this)
            .requestCode(EXTERNAL_CODE2)
            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .rationale(new RationaleListener() {
                @Override
                public void showRequestPermissionRationale(int requestCode,
                                                           final Rationale rationale) {
                    AndPermission.rationaleDialog(ScanActivity.this, rationale).show();
                }
            })
            .send();
			break;

		default:
			break;
		}
	}
	// 获取授权回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // AndPermission receives the system result and calls back onSucceed or onFailed on this
        // activity as listener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, ScanActivity.this);
    }
	@Override
	public void onSucceed(int requestCode, List<String> grantPermissions) {
		switch (requestCode) {
        case EXTERNAL_CODE: {
           // Both lookups are queued at once, so their responses can arrive in either order.
           isRegisterT0();
           isRegisterT1();
            break;
        }
        case EXTERNAL_CODE2: {
            showSave();
            break;
     }
        }
   }
    @Override
   public void onFailed(int requestCode, List<String> deniedPermissions) {
       // A denial under either request code shows the same toast.
       switch (requestCode) {
       case EXTERNAL_CODE: {
           Toast.makeText(ScanActivity.this, "获取存储权限失败", Toast.LENGTH_SHORT).show();
           break;
       }
       case EXTERNAL_CODE2: {
           Toast.makeText(ScanActivity.this, "获取存储权限失败", Toast.LENGTH_SHORT).show();
           break;
       }
   }
       // When the user has chosen never to be asked again, a dialog leading to the app settings is
       // shown with the library's default text.
       if (AndPermission.hasAlwaysDeniedPermission(ScanActivity.this, deniedPermissions)) {
           // 用默认的提示语。
           AndPermission.defaultSettingDialog(ScanActivity.this, 113).show();
       }
   }
	/**
	 * Fetches first-tab QR data: the URL is REGISTERQR + session + "&type=2", and MD5Util.getSign
	 * of that whole string is appended as sign, so the signature covers session and type. The
	 * response's ec selects the outcome: 200 success, 401 logout, 400 error message.
	 */
	public void isRegisterT0() {
		String url = Constants.REGISTERQR + session + "&type=2";
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int ec = json.getInt("ec");
							if (ec == 200) {
								// Clearing first makes the list hold only this response's beans.
								list.clear();
								JSONArray job = json.getJSONArray("data");
								for (int i = 0; i < job.length(); i++) {
									// Each array element is turned back into a JSON string and
									// parsed by Gson into a QRBean.
									Gson gson = new Gson();
									QRBean bean = gson.fromJson(job.get(i)
											.toString(), QRBean.class);
									list.add(bean);
									// Only an element whose type is 1 becomes qrBeanT0 and is
									// drawn at once; other elements only add to the list count.
									if (bean.getType() == 1) {
										qrBeanT0 = bean;
										setQr(qrBeanT0);
										// Status 400 on that bean hides the content and sends the
										// user to join: the bean's url in a web view if non-empty,
										// otherwise the in-app recruitment page. The result
										// returns through onActivityResult.
										if (bean.getStatus() == 400) {
											 ll_all.setVisibility(View.GONE);
											 Toast.makeText(ScanActivity.this.getApplicationContext(), "使用固定二维码请先入驻", Toast.LENGTH_SHORT).show();;
											 if(!bean.getUrl().equals("")){
												 Intent intent = new Intent(ScanActivity.this.getApplicationContext(), WebviewActivity.class);
														intent.putExtra("url", bean.getUrl());
														intent.putExtra("title", "入驻");
														startActivityForResult(intent, WEBVIEWCODE);
											 }else{
												 Intent intent = new Intent(ScanActivity.this.getApplicationContext(), WebPageModuleActivity.class);
													intent.putExtra("type", "recruitment");
													intent.putExtra("session", session);
													intent.putExtra("id_key", MyApplication.getId_key());
													intent.putExtra("shoptype", bean.getType());
													intent.putExtra("dealer", "1");
													intent.putExtra("version", Constants.version);// 版本号
													intent.putExtra("platform", "android");// 平台
													startActivityForResult(intent, REGISTERONE);
											 }
										} else {
											 ll_all.setVisibility(View.VISIBLE);
										}
									}
								}
								// The amount entry and its separator show only when exactly two
								// beans came back; a one-element data array hides both.
								if (list.size() == 2) {
									tv_setMoney.setVisibility(View.VISIBLE);
									tv_fg.setVisibility(View.VISIBLE);
								} else {
									tv_fg.setVisibility(View.GONE);
									tv_setMoney.setVisibility(View.GONE);
								}
							}else if(ec == 401){
								// Tools.logOut receives this activity when the server answers ec
								// 401.
								Tools.logOut(ScanActivity.this);
							}  else if(ec == 400){
								// A flage of 1 offers a dialog. Confirm opens the card list under
								// request code 158, which reloads both lookups on return. Cancel
								// closes this screen. Other values only toast the em message.
								if(json.getInt("flage") == 1){
									Builder builder = new AlertDialog.Builder(
											ScanActivity.this);
									builder.setTitle("提示");
									builder.setMessage(json.getString("em"));
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent(
															ScanActivity.this,
															WebPageModuleActivity.class);
													intent.putExtra("type", "cardlist");// 查看信用卡列表
													intent.putExtra(
															"session",
															session);
													intent.putExtra(
															"id_key",
															MyApplication
																	.getId_key());
													intent.putExtra("dealer",
															"1");
													intent.putExtra(
															"version",
															Constants.version);// 版本号
													intent.putExtra("platform",
															"android");// 平台
													// Phone and auth are added only when a person record
													// is stored.
													if (manager.findPerson() != null) {
														intent.putExtra(
																"phone",
																manager.findPerson()
																		.getMobile());
														intent.putExtra(
																"auth",
																manager.findPerson()
																		.getAuth());
													}
													startActivityForResult(
															intent, 158);
													dialog.dismiss();
												}
											});
									builder.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
													dialog.dismiss();
												}
											});
									builder.create().show();
								}else{
									Toast.makeText(ScanActivity.this,
											json.getString("em"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							// Malformed JSON or a missing key such as ec, data or flage ends here:
							// the trace is printed and the screen is left unchanged.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A network failure on the first-tab lookup shows a toast; the second-tab
						// lookup leaves errors silent.
						Toast.makeText(ScanActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		// 20-second timeout, one retry, and a backoff multiplier of 1.0 so the retry uses the same
		// timeout.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}

	/**
	 * Fetches second-tab data with the same signing but "&type=1". On ec 200 the type-1 bean is
	 * stored as qrBeanT1 but not drawn; it is drawn when the second tab is clicked. Codes other
	 * than 200 and 401 are ignored.
	 */
	public void isRegisterT1() {
		String url = Constants.REGISTERQR + session + "&type=1";
		String sign = MD5Util.getSign(url);
		url = url + "&sign=" + sign;
		StringRequest request = new StringRequest(Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int ec = json.getInt("ec");
							if (ec == 200) {
								list.clear();
								JSONArray job = json.getJSONArray("data");
								for (int i = 0; i < job.length(); i++) {
									Gson gson = new Gson();
									QRBean bean = gson.fromJson(job.get(i)
											.toString(), QRBean.class);
									list.add(bean);
									if (bean.getType() == 1) {
										qrBeanT1 = bean;
									}
								}
							}else if(ec == 401){
								Tools.logOut(ScanActivity.this);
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
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		queue.add(request);
	}

	/**
	 * Sets shop name and tip at once and renders the code off the main thread. A null bean changes
	 * nothing; an empty code updates only the text and keeps the old image.
	 */
	private void setQr(final QRBean qrBean) {
		if (qrBean != null) {
			tv_shopName.setText(qrBean.getTitle());
			if (qrBean.getTip() != null && !qrBean.getTip().equals("")) {
				tv_tip.setText(qrBean.getTip());
			} else {
				// Default tip used when the bean's tip is null or empty.
				tv_tip.setText("微信,支付宝扫一扫,向我付款");
			}
			if (!qrBean.getCode().equals("")) {
				// The path is FILEPATH + "_" + current millis + ".jpg", so each generation writes
				// a new file. mkdir creates only the last directory level.
				filePath = Constants.FILEPATH
						+ "_" + System.currentTimeMillis() + ".jpg";
				File file = new File(Constants.FILEPATH);
				if (!file.exists()) {
					file.mkdir();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Renders a 90dp square image of the code into filePath; success decodes
						// it and posts message 111, failure posts 112.
						boolean success = QRCodeUtil.createQRImage(
								qrBean.getCode(),
								Tools.dp2px(ScanActivity.this, 90),
								Tools.dp2px(ScanActivity.this, 90), null,
								filePath);
						if (success) {
							bitmap = BitmapFactory.decodeFile(filePath);
							handler.sendEmptyMessage(111);
						} else {
							handler.sendEmptyMessage(112);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Created on the main thread, so messages from worker threads run here. 111 draws the
	 * on-screen code. 115 fills the save popup, captures it to AFILEPATH + "ewm_" + millis +
	 * ".png", then dismisses it. Any other message, such as 112, shows a failure toast and closes
	 * the popup if one exists.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 111) {
				img_erweima.setImageBitmap(bitmap);
				if (drawtype == 1) {
					img_center.setImageResource(R.drawable.icon_0011x);
				} else {
					img_center.setImageResource(R.drawable.icon_0021x);
				}
			} else if (msg.what == 115) {
				img_erweima_save.setImageBitmap(bitmap);
				if (drawtype == 1) {
					img_center_save.setImageResource(R.drawable.icon_0011x);
				} else {
					img_center_save.setImageResource(R.drawable.icon_0021x);
				}
				// The capture is taken right after the images are set on ll_save_ewm.
				ScreenShot.shoot(ScanActivity.this, ll_save_ewm, new File(
						Constants.AFILEPATH +
						"ewm_" + System.currentTimeMillis() + ".png"));
				popupWindow.dismiss();
			} else {
				Toast.makeText(ScanActivity.this, "生成二维码失败", Toast.LENGTH_SHORT)
						.show();
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
			// The temporary file at the current filePath is deleted after every message, success
			// or failure, because the bitmap is already held in memory.
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the keyboard and finishes, then still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// 得到InputMethodManager的实例
			if (getCurrentFocus() != null) {
				// 判断是否存在软键盘
				// 如果存在，则隐藏
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A REGISTERONE result of OK clears and reloads both tabs; any other REGISTERONE result
		// closes the screen. WEBVIEWCODE always closes it, and 158 reloads regardless of result.
		if (requestCode == REGISTERONE && resultCode == RESULT_OK) {
			list.clear();
			isRegisterT0();
			isRegisterT1();
		} else if (requestCode == REGISTERONE && resultCode != RESULT_OK) {
			 finish();
		} else if (requestCode == WEBVIEWCODE) {
			 finish();
		} else if (requestCode == 158) {
			list.clear();
			isRegisterT0();
			isRegisterT1();
		}
	}
	/**
	 * 显示保存图片
	 */
	private void showSave() {
		// Inflates the save card into a full-screen focusable popup. The root view is set
		// invisible, so it keeps its layout space while not being shown.
		View view = LayoutInflater.from(ScanActivity.this).inflate(
				R.layout.layout_ewm, null);
		view.setVisibility(View.INVISIBLE);
		ll_save_ewm = (LinearLayout) view.findViewById(R.id.ll_save_ewm);
		img_erweima_save = (ImageView) view.findViewById(R.id.wv_webview2);
		img_center_save = (ImageView) view.findViewById(R.id.img_center2);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_selector_tras));
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets touches reach the popup normally.
				return false;
			}
		});
		popupWindow.showAtLocation(view, Gravity.CENTER,
				0, 0);
		// The bean to save follows the selected tab: qrBeanT0 for drawtype 2, qrBeanT1 for
		// drawtype 1.
		if (drawtype == 2) {
			sqrBean = qrBeanT0;
		} else if (drawtype == 1) {
			sqrBean = qrBeanT1;
		}
		// 二维码数据尚未加载或为空时不保存
		if (sqrBean == null || sqrBean.getCode().equals("")) {
			popupWindow.dismiss();
			return;
		}
		tv_name.setText(sqrBean.getTitle());
		if (!sqrBean.getCode().equals("")) {
			// The save render uses a new temporary path and the same 90dp size as setQr.
			filePath = Constants.FILEPATH
					+ "_" + System.currentTimeMillis() + ".jpg";
			new Thread(new Runnable() {// 生成二维码
				@Override
				public void run() {
					// On success this posts 115 instead of 111, so the handler fills and captures
					// the popup rather than the on-screen image.
					boolean success = QRCodeUtil.createQRImage(
							sqrBean.getCode(),
							Tools.dp2px(ScanActivity.this, 90),
							Tools.dp2px(ScanActivity.this, 90), null,
							filePath);
					if (success) {
						bitmap = BitmapFactory.decodeFile(filePath);
						handler.sendEmptyMessage(115);
					} else {
						handler.sendEmptyMessage(112);
					}
				}
			}).start();
		}
	}
}
