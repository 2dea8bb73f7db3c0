package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A user as the server keeps it. Every value is a String, ids and numbers included; deviceId,
 * password and the image pair are only sent, never read back.
 */
public class ClientVO implements Serializable {
	private static final long serialVersionUID = -282824528033853350L;
	private String id;
	private String name;
	private String pinyin;
	private String gender;
	private String phoneNumber;
	private String qq;
	private String weibo;
	private String gmailAccount;
	private String imageIndex;
	private String isFriendRecommend;
	private String isRecommendFromGmail;
	private String version;
	private String online;
	private String photoUri;
	private String photoMd5;
	private String latitude;
	private String longitude;
	private String lastLocateTime;
	private String deviceId;
	private String password;
	private String imageBase64;
	private String imageExt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWeibo() {
		return weibo;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}

	public String getGmailAccount() {
		return gmailAccount;
	}

	public void setGmailAccount(String gmailAccount) {
		this.gmailAccount = gmailAccount;
	}

	public String getImageIndex() {
		return imageIndex;
	}

	public void setImageIndex(String imageIndex) {
		this.imageIndex = imageIndex;
	}

	public String getIsFriendRecommend() {
		return isFriendRecommend;
	}

	public void setIsFriendRecommend(String isFriendRecommend) {
		this.isFriendRecommend = isFriendRecommend;
	}

	public String getIsRecommendFromGmail() {
		return isRecommendFromGmail;
	}

	public void setIsRecommendFromGmail(String isRecommendFromGmail) {
		this.isRecommendFromGmail = isRecommendFromGmail;
	}

	public String getVersion() {
		return version;
	}

	public String getOnline() {
		return online;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public String getPhotoMd5() {
		return photoMd5;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLastLocateTime() {
		return lastLocateTime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
	}

	public void setImageExt(String imageExt) {
		this.imageExt = imageExt;
	}
}
