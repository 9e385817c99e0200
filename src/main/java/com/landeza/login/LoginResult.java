/*
 * Holds the uid, user name, time stamp and token of a logged-in account, all set through setters;
 * each field stays null until its setter runs.
 */
package com.landeza.login;

/**
 * The account a login ended with, as the SDK server answered it.
 */
public class LoginResult {
	private String uid;
	private String uname;
	private String timeStamp;
	private String token;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
