/*
 * Profile data that RegisterActivity parses with Gson from the profile reply and stores through
 * PersonDBManager.addPerson; auth is held as a string, not a number.
 */
package com.cyvero.pinpai.bean;

import java.io.Serializable;

public class PersonBean implements Serializable {

	private String name;
	private String typeNote;
	private String auth;
	private String mobile;
	private String avatar;

	/**
	 * Leaves all five fields null until the setters or Gson fill them.
	 */
	public PersonBean() {
	}

	public PersonBean(String name, String typeNote, String auth, String mobile, String avatar) {
		this.name = name;
		this.typeNote = typeNote;
		this.auth = auth;
		this.mobile = mobile;
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeNote() {
		return typeNote;
	}

	public void setTypeNote(String typeNote) {
		this.typeNote = typeNote;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
