/*
 * Holds the place part of one schedule keyed by id: a place name, latitude and longitude as
 * Double, a locationReminde flag and an lrTime value as Long. Every field is an object type, so a
 * coordinate or flag that was never set reads back as null, not 0 or false. Callers must check for
 * null before unboxing.
 */
package com.dalbemex.dankeassistant.server.gson;

public class ScheduleVOForLocation {

	private Long id;
	private String place;
	private Double placeLatitude;
	private Double placeLongitude;
	private Boolean locationReminde;
	private Long lrTime;

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Double getPlaceLatitude() {
		return placeLatitude;
	}

	public void setPlaceLatitude(Double placeLatitude) {
		this.placeLatitude = placeLatitude;
	}

	public Double getPlaceLongitude() {
		return placeLongitude;
	}

	public void setPlaceLongitude(Double placeLongitude) {
		this.placeLongitude = placeLongitude;
	}

	public Boolean getLocationReminde() {
		return locationReminde;
	}

	public void setLocationReminde(Boolean locationReminde) {
		this.locationReminde = locationReminde;
	}

	public Long getLrTime() {
		return lrTime;
	}

	public void setLrTime(Long lrTime) {
		this.lrTime = lrTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
