/*
 * Holds the app's fixed storage paths, cache sizes and the request URLs for its HTTP API. Each URL
 * is FBISIC plus a map= route plus VERSIONPLA, and most end with an empty plum_session_api= that
 * callers fill by appending the login session, after which a sign parameter is appended. Because
 * version and VERSIONPLA read MyApplication's static version and id_key when this class is first
 * initialized, that must happen after MyApplication.onCreate has set them; otherwise string
 * concatenation bakes the text "null" into every URL for the life of the process.
 */
package com.cyvero.pinpai;

import android.os.Environment;

/**
 * 网络常量
 */
public class Constants {
	/**
	 * Computed once at class load from the external storage root; each path ends with a slash so a
	 * file name can be appended directly.
	 */
	public static final String AFILEPATH = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
	public static final String PATH = Environment.getExternalStorageDirectory().getPath()+"/xinzg/";
	/**
	 * Both of these nest under PATH, whose folder name matches CACHDIR.
	 */
	public static final String FILEPATH = PATH+"picture/";
	public static final String IMGPATH = PATH+"img/";


	public static final String TEXT = "text";


	/**
	 * Bytes in one megabyte, 1,048,576; multiplying the M-valued sizes below by it gives bytes,
	 * e.g. CACHE_SIZE * MB = 10,485,760.
	 */
	public static final int MB = 1024 * 1024;
	/** 
	 * 对sd卡的缓存大小 单位：M
	 */
	public static final int CACHE_SIZE = 10;

	/**
	 * 缓存文件夹的名字
	 */
	public static final String CACHDIR = "xinzg";

	/**
	 * 对sd剩余大小限制 单位：M
	 */
	public static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;

	public static final String WHOLESALE_CONV = ".cach";
	//************************网络请求部分****************************

	/**
	 * 最新接口
	 */
	public static final String NEWBISIC = "http://api.payhost.example";//  基础链接
	/**
	 * 基础接口
	 */
	public static final String FBISIC = NEWBISIC+"/appapi.php?";

	/** 商戶号 **/
	public static final String dealar = "1";

	/**
	 * Matches the platform value hard-coded inside VERSIONPLA and PLAFORM; changing this field
	 * does not change those strings.
	 */
	public static final String platform = "android";


	/** action **/
	public static final String action = "Intent.ACTION_INSERT_MAIN";


	/** 签名用的 token **/
	public static final String MD5_TOKEN = "YOUR_MD5_TOKEN";


	/** 版本号 **/
	public static final String version = MyApplication.getVersion();

	/** id_key,fromType,platform,version **/
	public static final String VERSION = "&version=" + version;
	/**
	 * Shared query tail for every route below, with fromType fixed at 2. It starts with & so it
	 * can follow the map= parameter directly, e.g. FBISIC + "map=api_user_login" + VERSIONPLA.
	 */
	public static final String VERSIONPLA = "&id_key=" + MyApplication.getId_key() + "&fromType=2&platform=android"
			+ "&version=" + version;

	/**
	 * Holds only the platform parameter, which VERSIONPLA already includes.
	 */
	public static final String PLAFORM = "&platform=android";

	/******************  个人中心     ************************/
	public static final String PERSON = FBISIC  +"map=api_member_info" +VERSIONPLA+ "&plum_session_api=";//个人中心信息

	/**
	 * Routes like this end with an empty plum_session_api=, so the session must be appended right
	 * after, e.g. CHANGEAVATER + session, before any sign is added.
	 */
	public static final String CHANGEAVATER = FBISIC  +"map=api_member_change_avatar" +VERSIONPLA+ "&plum_session_api=";//头像上传

	/**
	 * This route, like LOGIN, REGISTER and REGISTER_XIEYI, stops after VERSIONPLA with no
	 * plum_session_api key, so callers add any further parameters themselves.
	 */
	public static final String ONEPIC = FBISIC  +"map=api_index_img_upload" +VERSIONPLA;// 单张图片上传

	public static final String SHOUYI = FBISIC  +"map=api_member_profit" +VERSIONPLA+ "&plum_session_api=";//收益明细

	public static final String NEWMYBANKLIST = FBISIC  +"map=api_member_bind_list" +VERSIONPLA+ "&plum_session_api=";// 最新我的银行卡列表
	/*********  登录相关   ************/
	public static final String LOGIN = FBISIC  +"map=api_user_login" +VERSIONPLA;//登录
	public static final String GONGGAO = FBISIC  +"map=api_index_notice" +VERSIONPLA+ "&plum_session_api=";//公告
	public static final String PHONEBAOXIAN = FBISIC  +"map=api_get_config_message" +VERSIONPLA+"&plum_session_api=";//保险和公告
	public static final String NEWPAYTYPE = FBISIC  +"map=api_member_receivePayType" +VERSIONPLA+ "&plum_session_api=";//实时到账开关
	public static final String ZHANGDANDay = FBISIC  +"map=api_member_notice" +VERSIONPLA+ "&plum_session_api=";//账单日提醒



	/***********  收款相关   ***************/
	public static final String SHOUKUAN = FBISIC  +"map=api_order_create_new" +VERSIONPLA+ "&plum_session_api=";//收款
	public static final String SENDCODE = FBISIC  +"map=api_order_create_reapal_create" +VERSIONPLA+ "&plum_session_api=";//发送短信接口
	public static final String PAYRONGBAO = FBISIC  +"map=api_order_create_reapal_real_pay" +VERSIONPLA+ "&plum_session_api=";//获取支付信息
	public static final String SENDMSM = FBISIC  +"map=api_send_code_new" +VERSIONPLA+ "&plum_session_api=";
	public static final String REGISTERQR = FBISIC  +"map=api_member_total_code" +VERSIONPLA+ "&plum_session_api=";
	/**
	 * Carries an empty remark parameter before plum_session_api, so appending only the session
	 * still yields a complete query.
	 */
	public static final String DONGTAIQR = FBISIC  +"map=api_make_code_new" +VERSIONPLA+ "&remark=&plum_session_api=";


	/********************恒生通道支付********/
	public static final String OPENRENZHENG = FBISIC  +"map=api_heng_register_page" +VERSIONPLA+ "&plum_session_api=";//开通恒生支付
	public static final String GETHENGPAY = FBISIC  +"map=api_get_heng_order" +VERSIONPLA + "&plum_session_api=";//获取恒生支付金额和余额
	public static final String GETHENGCODE = FBISIC  +"map=api_order_get_heng_code" +VERSIONPLA + "&plum_session_api=";//获取恒生短信验证码
	public static final String CONFRIMHENG = FBISIC  +"map=api_heng_order_pay" +VERSIONPLA + "&plum_session_api=";//恒生支付确认





	/**************   注册等   **********************/
	public static final String REGISTER = FBISIC  +"map=api_user_register" +VERSIONPLA;//注册
	public static final String REGISTER_XIEYI = FBISIC  +"map=api_register_agreement" +VERSIONPLA;//注册协议

	public static final String RENZHENG_XIEYI = FBISIC  +"map=api_article_details_shibie" +VERSIONPLA+ "&plum_session_api=";//注认证协议


	/**************  绑卡  修改到账卡片*****************************************/
	public static final String BNAKLIST = FBISIC +"map=api_auth_bank_list" +VERSIONPLA+ "&plum_session_api=";//添加到账银行卡列表

	public static final String SHIMINGRENZHNEG = FBISIC  +"map=api_member_real" +VERSIONPLA+ "&plum_session_api=";//实名认证

	public static final String PROFIT = FBISIC +"map=api_profit_show_withdraw_new" +VERSIONPLA+ "&plum_session_api=";//钱包

	public static final String MAINIMG = FBISIC +"map=api_get_index_all_icon_new" +VERSIONPLA+ "&plum_session_api=";//主页所有入口


	public static final String WITHDRAW = FBISIC +"map=api_withdrawal_new_submit" +VERSIONPLA+ "&plum_session_api=";//提现按钮

	public static final String CARDNAME = FBISIC +"map=api_member_real_bankName" +VERSIONPLA+ "&plum_session_api=";//通过卡号获取卡片信息

	public static final String ZHIFUTYPE = FBISIC +"map=api_get_pay_type_list" +VERSIONPLA+ "&plum_session_api=";//支付方式

	public static final String LOVESHARE = FBISIC +"map=api_love_share" +VERSIONPLA+ "&plum_session_api=";//爱心通道编号

	public static final String MORESERVICE = FBISIC +"map=api_index_jump_icons" +VERSIONPLA+ "&plum_session_api=";//信用卡 第三方应用

	public static final String ZHIMAREAL = FBISIC +"map=api_zhi_ma_auth" +VERSIONPLA+ "&plum_session_api=";// 芝麻认证

	public static final String BANKJIANQUAN = FBISIC +"map=api_member_bank_auth" +VERSIONPLA+ "&plum_session_api=";//银行卡鉴权

	public static final String FACEADD = FBISIC +"map=api_member_face_auth" +VERSIONPLA+ "&plum_session_api=";//人脸识别加入记录

	public static final String CREDIT = FBISIC +"map=api_is_bind_credit" +VERSIONPLA+ "&plum_session_api=";//查询有无信用卡


	public static final String SKBUTTON = FBISIC +"map=api_index_shoukuan_slide" +VERSIONPLA+ "&plum_session_api=";//收款4个按钮

	public static final String FEILV = FBISIC +"map=api_shoukuan_fee_noWay" +VERSIONPLA+ "&plum_session_api=";//费率



}
