package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A reminder the server offers to everyone, turned into a task by the app. Values are Strings.
 */
public class SystemScheduleVO implements Serializable {
	private static final long serialVersionUID = -4097351897554841548L;
	private String id;
	private String subject;
	private String place;
	private String placeLatitude;
	private String placeLongitude;
	private String startTime;
	private String image;

	public String getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getPlace() {
		return place;
	}

	public String getPlaceLatitude() {
		return placeLatitude;
	}

	public String getPlaceLongitude() {
		return placeLongitude;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getImage() {
		return image;
	}
}
