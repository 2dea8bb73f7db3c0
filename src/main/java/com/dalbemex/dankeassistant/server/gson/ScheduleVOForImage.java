/*
 * Holds one schedule's stamp data keyed by id: a numeric stamp type plus a value, a URI and an MD5
 * string for the stamp image. It is a plain bean with no logic, and its object-typed fields stay
 * null until set.
 */
package com.dalbemex.dankeassistant.server.gson;

public class ScheduleVOForImage {

	private Long id;
	private Integer stampType;
	private String stampValue;
	private String stampUri;
	private String stampImageMd5;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getStampType() {
		return stampType;
	}

	public void setStampType(Integer stampType) {
		this.stampType = stampType;
	}

	public String getStampValue() {
		return stampValue;
	}

	public void setStampValue(String stampValue) {
		this.stampValue = stampValue;
	}

	public String getStampUri() {
		return stampUri;
	}

	public void setStampUri(String stampUri) {
		this.stampUri = stampUri;
	}

	public String getStampImageMd5() {
		return stampImageMd5;
	}

	public void setStampImageMd5(String stampImageMd5) {
		this.stampImageMd5 = stampImageMd5;
	}
}
