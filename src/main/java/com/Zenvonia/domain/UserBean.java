/*
 * One user as the app shows them: id, login name, nickname, avatar, signature, phone number and
 * distance, all kept as strings with getters and setters. The same kinds of values for the
 * logged-in user live in DataApplication's static fields.
 */
package com.Zenvonia.domain;

public class UserBean {

	private String userid;
	private String userName;
	private String nickname;
	private String avatar;
	private String signature;
	private String phoneNumber;
	private String distance;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
