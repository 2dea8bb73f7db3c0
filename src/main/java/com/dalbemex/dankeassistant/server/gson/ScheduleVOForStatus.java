package com.dalbemex.dankeassistant.server.gson;

/**
 * The status of a schedule alone.
 */
public class ScheduleVOForStatus {

	private Long id;
	private Integer status;

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
