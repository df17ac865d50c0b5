/*
 * Serializable holder of one bank card's fields with getters only, except check, the single field
 * code can change; check starts as false.
 */
package com.cyvero.pinpai.bean;

import java.io.Serializable;

public class BankBean implements Serializable {

	private String realnumber;
	private String bankName;
	private String code;
	private String name;
	private String number;
	private String ping;
	private boolean check;

	public String getRealnumber() {
		return realnumber;
	}

	public String getBankName() {
		return bankName;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPing() {
		return ping;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
