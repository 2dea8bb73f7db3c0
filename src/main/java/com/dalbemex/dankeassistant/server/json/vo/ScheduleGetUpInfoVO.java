/*
 * Holds the getUpInfo part of a ScheduleVO as three strings, cycle, cycle_type and sleeptimeType,
 * with plain accessors. Values stay as text, so any number in them must be parsed by the reader.
 */
package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

public class ScheduleGetUpInfoVO implements Serializable {
	private static final long serialVersionUID = -2211677867921289804L;
	private String cycle;
	private String cycle_type;
	private String sleeptimeType;

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getCycle_type() {
		return cycle_type;
	}

	public void setCycle_type(String cycle_type) {
		this.cycle_type = cycle_type;
	}

	public String getSleeptimeType() {
		return sleeptimeType;
	}

	public void setSleeptimeType(String sleeptimeType) {
		this.sleeptimeType = sleeptimeType;
	}
}
