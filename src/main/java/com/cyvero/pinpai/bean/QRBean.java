/*
 * Getter-only holder of type, status, url, title, tip and code; no setter or constructor fills
 * them.
 */
package com.cyvero.pinpai.bean;

public class QRBean {

	private int type;
	private int status;
	private String url;
	private String title;
	private String tip;
	private String code;

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getTip() {
		return tip;
	}

	public String getCode() {
		return code;
	}
}
