/*
 * Getter-only holder of a bank name and two strings, end and time.
 */
package com.cyvero.pinpai.bean;

public class ZhangdanBean {

	private String bankName;
	private String end;
	private String time;

	public String getBankName() {
		return bankName;
	}

	public String getEnd() {
		return end;
	}

	public String getTime() {
		return time;
	}
}
