/*
 * Serializable description of one payment option with getters only, plus a check flag that starts
 * as false and is the only field code can change.
 */
package com.cyvero.pinpai.bean;

import java.io.Serializable;

public class PaytypeBean implements Serializable {

	private String name;
	private int type;
	private int open;
	private int inputCard;
	private String code;
	private String rate;
	private String fixed;
	private boolean check;

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getOpen() {
		return open;
	}

	public int getInputCard() {
		return inputCard;
	}

	public String getCode() {
		return code;
	}

	public String getRate() {
		return rate;
	}

	public String getFixed() {
		return fixed;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
