package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * User feedback sent to the server; only sent, never read back.
 */
public class UserFeedbackVO implements Serializable {
	private static final long serialVersionUID = -3038824278716655384L;
	private String content;
	private String clientId;
	private String deviceId;
	private String deviceName;
	private String sdkVersionCode;
	private String appVersionCode;
	private String appVersionName;

	public void setContent(String content) {
		this.content = content;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setSdkVersionCode(String sdkVersionCode) {
		this.sdkVersionCode = sdkVersionCode;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public void setAppVersionName(String appVersionName) {
		this.appVersionName = appVersionName;
	}
}
