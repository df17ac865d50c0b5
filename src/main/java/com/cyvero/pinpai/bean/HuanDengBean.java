/*
 * Getter-only holder of an image, a link and a name.
 */
package com.cyvero.pinpai.bean;

public class HuanDengBean {

	private String img;
	private String link;
	private String name;

	public String getImg() {
		return img;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}
}
