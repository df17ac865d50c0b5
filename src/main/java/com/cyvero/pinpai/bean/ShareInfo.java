/*
 * Mutable holder of share content: a title, an image path, a url and a text body, each with a
 * getter and setter and null until set.
 */
package com.cyvero.pinpai.bean;

public class ShareInfo {

	private String title;
	private String imgPath;
	private String url;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
