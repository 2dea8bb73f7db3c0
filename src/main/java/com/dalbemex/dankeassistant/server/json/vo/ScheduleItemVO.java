package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A note item of a server schedule. Values are Strings; createTime is milliseconds.
 */
public class ScheduleItemVO implements Serializable {
	private static final long serialVersionUID = 8747154110808678568L;
	private String description;
	private String status;
	private String createTime;

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

	public String getCreateTime() {
		return createTime;
	}
}
