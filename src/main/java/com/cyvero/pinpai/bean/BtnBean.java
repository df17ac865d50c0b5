/*
 * Getter-only holder of an image, type, name and url; no setter or constructor fills them.
 */
package com.cyvero.pinpai.bean;

public class BtnBean {

	private String img;
	private int type;
	private String name;
	private String url;

	public String getImg() {
		return img;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
