/*
 * Serializable holder for a payment submission, close to HengPayBean but carrying the paid amount
 * as realnumber plus a bank name and a url, with no amount field. Fields are private and each
 * getter and setter passes the value through unchanged, without validation.
 */
package com.cyvero.pinpai.bean;

import java.io.Serializable;

public class PayBean implements Serializable {

	/**
	 * Text, not a number, so the caller formats and parses it.
	 */
	private String realnumber; // 实际支付
	private String end; // 交易账户尾号
	private String url;
	private int type; // 交易类型:1是购物,2是充值,3是会员套餐
	private String orderid; // 订单ID
	private String bkc_name; // 用户名
	private String bkc_bank;
	/**
	 * Only 1 and 0 are listed here; as an int it starts at 0, so a bean where it was never set
	 * means an old card.
	 */
	private int newCard; // 1：绑定新卡，0为旧卡
	/**
	 * Also defaults to 0 when unset, which is the Android-submission case in its comment.
	 */
	private int changeMess;// 1:修改手机号，0为安卓提交
	private String uname;
	private String ucardNum;
	private String ucardPhone;
	private String ping; // Ping返回数据

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getBkc_name() {
		return bkc_name;
	}

	public void setBkc_name(String bkc_name) {
		this.bkc_name = bkc_name;
	}

	public String getBkc_bank() {
		return bkc_bank;
	}

	public void setBkc_bank(String bkc_bank) {
		this.bkc_bank = bkc_bank;
	}

	public int getNewCard() {
		return newCard;
	}

	public void setNewCard(int newCard) {
		this.newCard = newCard;
	}

	public String getRealnumber() {
		return realnumber;
	}

	public void setRealnumber(String realnumber) {
		this.realnumber = realnumber;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getUcardNum() {
		return ucardNum;
	}

	public void setUcardNum(String ucardNum) {
		this.ucardNum = ucardNum;
	}

	public String getUcardPhone() {
		return ucardPhone;
	}

	public void setUcardPhone(String ucardPhone) {
		this.ucardPhone = ucardPhone;
	}

	public String getPing() {
		return ping;
	}

	public void setPing(String ping) {
		this.ping = ping;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getChangeMess() {
		return changeMess;
	}

	public void setChangeMess(int changeMess) {
		this.changeMess = changeMess;
	}

}
