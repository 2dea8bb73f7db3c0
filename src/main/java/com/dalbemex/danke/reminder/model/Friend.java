/*
 * Holds one friend record whose contact, location, account and photo fields are strings or
 * integers behind getters and setters. Equality and hashing use only seven fields: name, phone
 * number, gmail account, weibo, qq, gender and pinyin. Apart from name, each of those is compared
 * through stringEquals and hashed through stringHash, so null and empty values count as the same.
 * Name must match exactly, with null matching only null.
 */
package com.dalbemex.danke.reminder.model;

import com.dalbemex.danke.reminder.util.StringUtil;

/**
 * 这个是数据库freinds表的实体对象
 */
public class Friend {
	private String qq;

	private String weibo;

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

	/* 好友Id */
	private Integer _id;
	/* 服务器_id */
	private String server_id;
	/* 好友姓名 */
	private String name;
	/* 电话号码 */
	private String phone_number;
	/* 照片uri */
	private String photo_uri;
	/* 本地照片uri */
	private String photo_local;
	/* 性别 */
	private String gender;
	/* 纬度 */
	private String placeLatitude;
	/* 经度 */
	private String placeLongitude;
	/* 是否在线 */
	private String online;
	/* 上次定位时间 */
	private String last_location_time;
	/* 拼音简写 */
	private String sortkey;
	/* 拼音 */
	private String pinyin;
	/* 版本号 */
	private Integer version;
	/* 谷歌账号 */
	private String gmail_account;
	private String photo_index;// 照片索引

	private String isFriendRecommend;// 是否从推荐好友中添加
	private String isRecommendFromGmail;// 是否推荐通过gmail添加

	private String password;

	/* 好友Id */
	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		this._id = id;
	}

	/* 服务器Id */
	public String getServerId() {
		return server_id;
	}

	public void setServerId(String serverId) {
		this.server_id = serverId;
	}

	/* 好友姓名 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/* 号码 */
	public String getPhoneNumber() {
		return phone_number;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phone_number = phoneNumber;
	}

	/* 照片uri */
	public String getPhotoUri() {
		return photo_uri;
	}

	public void setPhotoUri(String photoUri) {
		this.photo_uri = photoUri;
	}

	/* 本地照片uri */
	public String getPhotoLocal() {
		return photo_local;
	}

	public void setPhotoLocal(String photoLocal) {
		this.photo_local = photoLocal;
	}

	/* 性别 */
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/* 纬度 */
	public String getLatitude() {
		// Reads the placeLatitude field, which holds the value as a string like the other location
		// values.
		return placeLatitude;
	}

	public void setLatitude(String latitude) {
		this.placeLatitude = latitude;
	}

	/* 经度 */
	public String getLongitude() {
		return placeLongitude;
	}

	public void setLongitude(String longitude) {
		this.placeLongitude = longitude;
	}

	/* 是否在线 */
	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	/* 上次定位时间 */
	public String getLastLocateTime() {
		return last_location_time;
	}

	public void setLastLocateTime(String lastLocateTime) {
		this.last_location_time = lastLocateTime;
	}

	/* 拼音简写 */
	public String getSortkey() {
		return sortkey;
	}

	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}

	/* 拼音 */
	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	/* 版本号 */
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/* 谷歌账号 */
	public String getGmailAccount() {
		return gmail_account;
	}

	public void setGmailAccount(String gmailAccount) {
		this.gmail_account = gmailAccount;
	}

	/**
	 * Accessor names here do not follow the field name: this pair reads and writes photo_index.
	 */
	public String getImageIndex() {
		return photo_index;
	}

	public void setImageIndex(String index) {
		this.photo_index = index;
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 判断两个好友是否相同
	 */
	@Override
	public boolean equals(Object o) {
		// A match is either the same reference or all seven compared fields agreeing. Other fields
		// such as _id, server_id, photos or location are ignored, so two records with different
		// ids but equal names and numbers are equal.
		Friend k = (Friend) o;
		if ((this == null && k == null)
				|| (this != null && k != null && (this == k))
				|| (k != null && (this.name == null ? k.name == null : this.name.equals(k.name))
						&& stringEquals(this.phone_number, k.phone_number)
						&& stringEquals(this.gmail_account, k.gmail_account)
						&& stringEquals(this.weibo, k.weibo)
						&& stringEquals(this.qq, k.qq)
						&& stringEquals(this.gender, k.gender) && stringEquals(
							this.pinyin, k.pinyin)))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Combines the same seven fields as equals with the usual multiplier 31, so equal friends
		// share a hash. Name uses its plain hash code and the others go through stringHash.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + stringHash(phone_number);
		result = 31 * result + stringHash(gmail_account);
		result = 31 * result + stringHash(weibo);
		result = 31 * result + stringHash(qq);
		result = 31 * result + stringHash(gender);
		result = 31 * result + stringHash(pinyin);
		return result;
	}

	/**
	 * Maps null and empty to 0 so values that stringEquals treats as equal hash alike, for example
	 * a null phone number on one side and an empty string on the other.
	 */
	private int stringHash(String s) {
		return StringUtil.isNullOrEmpty(s) ? 0 : s.hashCode();
	}

	/**
	 * True when both strings are null or empty, as judged by StringUtil, or when both are
	 * non-empty and equal by content; a non-empty string never matches an empty or null one.
	 */
	private boolean stringEquals(String a, String b) {
		return (StringUtil.isNullOrEmpty(a) && StringUtil.isNullOrEmpty(b)
				|| (StringUtil.isNotNullOrEmpty(a)
						&& StringUtil.isNotNullOrEmpty(b) && a.equals(b)));
	}

}
