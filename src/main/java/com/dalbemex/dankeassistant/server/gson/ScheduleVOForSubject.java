package com.dalbemex.dankeassistant.server.gson;

/**
 * The subject of a schedule alone.
 */
public class ScheduleVOForSubject {

	private Long id;
	private String subject;

	public void setId(Long id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
