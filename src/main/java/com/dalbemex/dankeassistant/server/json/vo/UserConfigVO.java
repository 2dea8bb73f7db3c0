package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A user's settings kept on the server. Every value is a String ("true", numbers, times).
 */
public class UserConfigVO implements Serializable {
	private static final long serialVersionUID = -319719815874854405L;
	private String clientId;
	private String version;
	private String ring;
	private String ringType;
	private String ringAsc;
	private String ringOnMute;
	private String vibration;
	private String volume;
	private String remindRingType;
	private String remindRingName;
	private String remindRingPath;
	private String autoPopRemind;
	private String popOnLockScreen;
	private String keepInStatusBar;
	private String isDropdownAdd;
	private String isUpgrade;
	private String onlyWifiSyncImage;
	private String autoSleep;
	private String sleepStartTime;
	private String sleepEndTime;
	private String holiday;
	private String holidayTime;
	private String birthdayTime;
	private String callPutOff;
	private String creditCardRemind;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getVersion() {
		return version;
	}

	public String getRing() {
		return ring;
	}

	public void setRing(String ring) {
		this.ring = ring;
	}

	public String getRingType() {
		return ringType;
	}

	public void setRingType(String ringType) {
		this.ringType = ringType;
	}

	public String getRingAsc() {
		return ringAsc;
	}

	public void setRingAsc(String ringAsc) {
		this.ringAsc = ringAsc;
	}

	public String getRingOnMute() {
		return ringOnMute;
	}

	public void setRingOnMute(String ringOnMute) {
		this.ringOnMute = ringOnMute;
	}

	public String getVibration() {
		return vibration;
	}

	public void setVibration(String vibration) {
		this.vibration = vibration;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getRemindRingType() {
		return remindRingType;
	}

	public void setRemindRingType(String remindRingType) {
		this.remindRingType = remindRingType;
	}

	public String getRemindRingName() {
		return remindRingName;
	}

	public void setRemindRingName(String remindRingName) {
		this.remindRingName = remindRingName;
	}

	public String getRemindRingPath() {
		return remindRingPath;
	}

	public void setRemindRingPath(String remindRingPath) {
		this.remindRingPath = remindRingPath;
	}

	public String getAutoPopRemind() {
		return autoPopRemind;
	}

	public void setAutoPopRemind(String autoPopRemind) {
		this.autoPopRemind = autoPopRemind;
	}

	public String getPopOnLockScreen() {
		return popOnLockScreen;
	}

	public void setPopOnLockScreen(String popOnLockScreen) {
		this.popOnLockScreen = popOnLockScreen;
	}

	public String getKeepInStatusBar() {
		return keepInStatusBar;
	}

	public void setKeepInStatusBar(String keepInStatusBar) {
		this.keepInStatusBar = keepInStatusBar;
	}

	public String getIsDropdownAdd() {
		return isDropdownAdd;
	}

	public void setIsDropdownAdd(String isDropdownAdd) {
		this.isDropdownAdd = isDropdownAdd;
	}

	public String getIsUpgrade() {
		return isUpgrade;
	}

	public void setIsUpgrade(String isUpgrade) {
		this.isUpgrade = isUpgrade;
	}

	public String getOnlyWifiSyncImage() {
		return onlyWifiSyncImage;
	}

	public void setOnlyWifiSyncImage(String onlyWifiSyncImage) {
		this.onlyWifiSyncImage = onlyWifiSyncImage;
	}

	public String getAutoSleep() {
		return autoSleep;
	}

	public void setAutoSleep(String autoSleep) {
		this.autoSleep = autoSleep;
	}

	public String getSleepStartTime() {
		return sleepStartTime;
	}

	public void setSleepStartTime(String sleepStartTime) {
		this.sleepStartTime = sleepStartTime;
	}

	public String getSleepEndTime() {
		return sleepEndTime;
	}

	public void setSleepEndTime(String sleepEndTime) {
		this.sleepEndTime = sleepEndTime;
	}

	public String getHoliday() {
		return holiday;
	}

	public void setHoliday(String holiday) {
		this.holiday = holiday;
	}

	public String getHolidayTime() {
		return holidayTime;
	}

	public void setHolidayTime(String holidayTime) {
		this.holidayTime = holidayTime;
	}

	public String getBirthdayTime() {
		return birthdayTime;
	}

	public void setBirthdayTime(String birthdayTime) {
		this.birthdayTime = birthdayTime;
	}

	public String getCallPutOff() {
		return callPutOff;
	}

	public void setCallPutOff(String callPutOff) {
		this.callPutOff = callPutOff;
	}

	public String getCreditCardRemind() {
		return creditCardRemind;
	}

	public void setCreditCardRemind(String creditCardRemind) {
		this.creditCardRemind = creditCardRemind;
	}
}
