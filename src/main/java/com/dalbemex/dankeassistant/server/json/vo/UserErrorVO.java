package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * An error report sent to the server; only sent, never read back.
 */
public class UserErrorVO implements Serializable {
	private static final long serialVersionUID = 8601021908889924814L;
	private String clientId;
	private String deviceId;
	private String deviceName;
	private String sdkVersionCode;
	private String appVersionCode;
	private String appVersionName;
	private String errorInfo;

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

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
