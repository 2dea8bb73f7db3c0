/*
 * Carries one whole schedule as a serializable bean in which every scalar, times, coordinates,
 * flags and counts alike, is a String. The holder must therefore parse values such as
 * placeLatitude or isDelete before use, and null means the value was never set. Nested data hangs
 * off it as an AlarmVO, a ScheduleGetUpInfoVO and lists of ScheduleItemVO, SchedulePartnerVO and
 * ScheduleAttachmentVO, all stored by reference. Several deprecated setters accept a value and
 * drop it, and getDueTime and setDueTime reach the same lrTime field as getLrTime and setLrTime.
 */
package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;
import java.util.List;

public class ScheduleVO implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible
	 * changes; changing it makes them fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -8863602559215847251L;
	/**
	 * id is a String here, while the gson-package schedule classes hold it as Long; text like "42"
	 * needs Long.valueOf, which throws NumberFormatException on non-numeric text.
	 */
	private String id;
	/**
	 * Underscore names such as creation_time, quick_edit and category_id give accessors like
	 * getCreation_time, and the bean property name follows the field name exactly.
	 */
	private String creation_time;
	/**
	 * status is text here but Integer in ScheduleVOForTimeAndRing; nothing limits it to particular
	 * values.
	 */
	private String status;
	private String quick_edit;
	/**
	 * The alarm object is kept as passed in, not copied, so later changes made by the caller show
	 * through here.
	 */
	private AlarmVO alarm;
	private String startTime;
	private String endTime;
	private String subject;
	private String place;
	/**
	 * Coordinates are text here but Double in ScheduleVOForLocation; "30.5" would need
	 * Double.parseDouble, which throws NumberFormatException on non-numeric text and
	 * NullPointerException on null.
	 */
	private String placeLatitude;
	private String placeLongitude;
	private String description;
	private String version;
	private String repeat_type;
	private String ownerId;
	/**
	 * Both hash strings are set from outside; this class never computes or checks them.
	 */
	private String gtask_data_hash;
	private String data_hash;
	private String category_id;
	/**
	 * isDelete is text, not a Boolean, so a deletion check must compare or parse the string.
	 */
	private String isDelete;
	private String type;
	private String locationReminde;
	/**
	 * lrTime is also reached through the deprecated getDueTime and setDueTime, so whichever setter
	 * runs last wins: setLrTime("5") then setDueTime("7") leaves getLrTime() returning "7".
	 */
	private String lrTime;
	private String stampType;
	private String stampValue;
	/**
	 * Solar and lunar date parts are separate strings; nothing here derives one from the other or
	 * checks them against selectDateType.
	 */
	private String solarYear;
	private String solarMonth;
	private String solarDay;
	private String lunarYear;
	private String lunarMonth;
	private String lunarDay;
	private String lunarIsLeap;
	private String selectDateType;
	private String remindRingType;
	private String remindRingName;
	private String remindRingPath;

	/**
	 * These fields join repeat_type to hold the repeat settings; this class only stores them and
	 * applies no rule.
	 */
	private String repeat_rate;
	private String repeat_key;
	private String endType;
	private String repeatIsCustom;
	// 睡眠周期信息
	private String sleepTimeType;
	/**
	 * getUpInfo is a nested object held by reference; its sleeptimeType is separate from
	 * sleepTimeType here, and the two are not kept in step.
	 */
	private ScheduleGetUpInfoVO getUpInfo;
	private String preUnit;
	private String preValue;
	private String preIsCustom;
	/**
	 * Ring settings such as ringVolume and isVibrate get no range or format check, so "loud" is
	 * stored as readily as "5".
	 */
	private String ringWay;
	private String isVibrate;
	private String ringIsRise;
	private String ringInSilent;
	private String ringVolume;
	private String isIgnoreYear;
	private String isImportantDay;

	/**
	 * The three lists are held by reference: getItems returns the very list passed to setItems, so
	 * adding to it changes this object, and a list never set is null rather than empty.
	 */
	private List<ScheduleItemVO> items;
	private List<SchedulePartnerVO> partners;
	private List<ScheduleAttachmentVO> attachments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public AlarmVO getAlarm() {
		return alarm;
	}

	public void setAlarm(AlarmVO alarm) {
		this.alarm = alarm;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<ScheduleItemVO> getItems() {
		return items;
	}

	public void setItems(List<ScheduleItemVO> items) {
		this.items = items;
	}

	public List<SchedulePartnerVO> getPartners() {
		return partners;
	}

	public void setPartners(List<SchedulePartnerVO> partners) {
		this.partners = partners;
	}

	public List<ScheduleAttachmentVO> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<ScheduleAttachmentVO> attachments) {
		this.attachments = attachments;
	}

	public String getPlaceLatitude() {
		return placeLatitude;
	}

	public void setPlaceLatitude(String placeLatitude) {
		this.placeLatitude = placeLatitude;
	}

	public String getPlaceLongitude() {
		return placeLongitude;
	}

	public void setPlaceLongitude(String placeLongitude) {
		this.placeLongitude = placeLongitude;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCreation_time() {
		return creation_time;
	}

	public void setCreation_time(String creation_time) {
		this.creation_time = creation_time;
	}

	/**
	 * The body is empty, so any modification time passed in is dropped and no getter returns it.
	 */
	@Deprecated
	public void setModification_time(String modification_time) {
	}

	public String getQuick_edit() {
		return quick_edit;
	}

	public void setQuick_edit(String quick_edit) {
		this.quick_edit = quick_edit;
	}

	/**
	 * setUuid likewise ignores its argument; this class has no uuid field.
	 */
	@Deprecated
	public void setUuid(String uuid) {
	}

	public String getRepeat_type() {
		return repeat_type;
	}

	public void setRepeat_type(String repeat_type) {
		this.repeat_type = repeat_type;
	}

	public String getGtask_data_hash() {
		return gtask_data_hash;
	}

	public void setGtask_data_hash(String gtask_data_hash) {
		this.gtask_data_hash = gtask_data_hash;
	}

	public String getData_hash() {
		return data_hash;
	}

	public void setData_hash(String data_hash) {
		this.data_hash = data_hash;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

	public String getStampType() {
		return stampType;
	}

	public void setStampType(String stampType) {
		this.stampType = stampType;
	}

	public String getStampValue() {
		return stampValue;
	}

	public void setStampValue(String stampValue) {
		this.stampValue = stampValue;
	}

	public String getLocationReminde() {
		return locationReminde;
	}

	public void setLocationReminde(String locationReminde) {
		this.locationReminde = locationReminde;
	}

	/**
	 * Same value as getLrTime; no separate due time is kept.
	 */
	@Deprecated
	public String getDueTime() {
		return lrTime;
	}

	@Deprecated
	public void setDueTime(String dueTime) {
		this.lrTime = dueTime;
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

	public String getSolarYear() {
		return solarYear;
	}

	public void setSolarYear(String solarYear) {
		this.solarYear = solarYear;
	}

	public String getSolarMonth() {
		return solarMonth;
	}

	public void setSolarMonth(String solarMonth) {
		this.solarMonth = solarMonth;
	}

	public String getSolarDay() {
		return solarDay;
	}

	public void setSolarDay(String solarDay) {
		this.solarDay = solarDay;
	}

	public String getLunarYear() {
		return lunarYear;
	}

	public void setLunarYear(String lunarYear) {
		this.lunarYear = lunarYear;
	}

	public String getLunarMonth() {
		return lunarMonth;
	}

	public void setLunarMonth(String lunarMonth) {
		this.lunarMonth = lunarMonth;
	}

	public String getLunarDay() {
		return lunarDay;
	}

	public void setLunarDay(String lunarDay) {
		this.lunarDay = lunarDay;
	}

	public String getLunarIsLeap() {
		return lunarIsLeap;
	}

	public void setLunarIsLeap(String lunarIsLeap) {
		this.lunarIsLeap = lunarIsLeap;
	}

	public String getSelectDateType() {
		return selectDateType;
	}

	public void setSelectDateType(String selectDateType) {
		this.selectDateType = selectDateType;
	}

	public String getRemindRingType() {
		return remindRingType;
	}

	public void setRemindRingType(String remindRingType) {
		this.remindRingType = remindRingType;
	}

	public String getRepeat_rate() {
		return repeat_rate;
	}

	public void setRepeat_rate(String repeat_rate) {
		this.repeat_rate = repeat_rate;
	}

	public String getRepeat_key() {
		return repeat_key;
	}

	public void setRepeat_key(String repeat_key) {
		this.repeat_key = repeat_key;
	}

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	/**
	 * Always returns null whatever was passed to setPriority, since no priority field exists.
	 */
	@Deprecated
	public String getPriority() {
		return null;
	}

	@Deprecated
	public void setPriority(String priority) {
	}

	public ScheduleGetUpInfoVO getGetUpInfo() {
		return getUpInfo;
	}

	public void setGetUpInfo(ScheduleGetUpInfoVO getUpInfo) {
		this.getUpInfo = getUpInfo;
	}

	public String getSleepTimeType() {
		return sleepTimeType;
	}

	public void setSleepTimeType(String sleepTimeType) {
		this.sleepTimeType = sleepTimeType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRepeatIsCustom() {
		return repeatIsCustom;
	}

	public void setRepeatIsCustom(String repeatIsCustom) {
		this.repeatIsCustom = repeatIsCustom;
	}

	/**
	 * setPosition discards its value; no position field exists.
	 */
	@Deprecated
	public void setPosition(String position) {
	}

	public String getPreUnit() {
		return preUnit;
	}

	public void setPreUnit(String preUnit) {
		this.preUnit = preUnit;
	}

	public String getPreValue() {
		return preValue;
	}

	public void setPreValue(String preValue) {
		this.preValue = preValue;
	}

	public String getPreIsCustom() {
		return preIsCustom;
	}

	public void setPreIsCustom(String preIsCustom) {
		this.preIsCustom = preIsCustom;
	}

	public String getRingWay() {
		return ringWay;
	}

	public void setRingWay(String ringWay) {
		this.ringWay = ringWay;
	}

	public String getIsVibrate() {
		return isVibrate;
	}

	public void setIsVibrate(String isVibrate) {
		this.isVibrate = isVibrate;
	}

	public String getRingIsRise() {
		return ringIsRise;
	}

	public void setRingIsRise(String ringIsRise) {
		this.ringIsRise = ringIsRise;
	}

	public String getRingInSilent() {
		return ringInSilent;
	}

	public void setRingInSilent(String ringInSilent) {
		this.ringInSilent = ringInSilent;
	}

	public String getRingVolume() {
		return ringVolume;
	}

	public void setRingVolume(String ringVolume) {
		this.ringVolume = ringVolume;
	}

	public String getLrTime() {
		return lrTime;
	}

	public void setLrTime(String lrTime) {
		this.lrTime = lrTime;
	}

	public String getIsIgnoreYear() {
		return isIgnoreYear;
	}

	public void setIsIgnoreYear(String isIgnoreYear) {
		this.isIgnoreYear = isIgnoreYear;
	}

	public String getIsImportantDay() {
		return isImportantDay;
	}

	public void setIsImportantDay(String isImportantDay) {
		this.isImportantDay = isImportantDay;
	}
}
