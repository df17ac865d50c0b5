/*
 * One entry of the service list that MoreServiceActivity parses with Gson; that page uses only
 * name for the row text and url for the web view.
 */
package com.cyvero.pinpai.bean;

public class ServiceItemBean {

	private String img;
	private String name;
	private int hot;
	private int close;
	private String jumpFileName;
	private String url;
	private String message;

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public int getHot() {
		return hot;
	}

	public int getClose() {
		return close;
	}

	public String getJumpFileName() {
		return jumpFileName;
	}

	public String getUrl() {
		return url;
	}

	public String getMessage() {
		return message;
	}
}
