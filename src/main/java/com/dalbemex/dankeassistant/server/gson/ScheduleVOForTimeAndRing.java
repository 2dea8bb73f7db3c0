/*
 * Holds the timing, repeat, date and ring settings of one schedule keyed by id, as Long, Integer,
 * Boolean and String fields with plain getters and setters and no logic. Its field names mirror
 * ScheduleVO's, where the same settings are Strings, so moving a value between the two means
 * parsing or formatting it. Every field is an object type, so an unset value stays null, and
 * unboxing it into a primitive, such as int for status, throws NullPointerException.
 */
package com.dalbemex.dankeassistant.server.gson;

public class ScheduleVOForTimeAndRing {

	private Long id;
	private Long startTime;
	private Integer status;
	private Boolean repeatIsCustom;
	/**
	 * The repeat_type, repeat_rate and repeat_key fields keep underscore names, so their accessors
	 * are getRepeat_type and similar; the bean property name follows the field name exactly, and
	 * renaming a field changes it.
	 */
	private Integer repeat_type;
	private Integer repeat_rate;
	private Integer repeat_key;
	private Integer endType;
	private Long endTime;
	/**
	 * Solar and lunar year, month and day are held side by side; this class neither derives one
	 * set from the other nor checks either against selectDateType.
	 */
	private Integer solarYear;
	private Integer solarMonth;
	private Integer solarDay;
	private Integer lunarYear;
	private Integer lunarMonth;
	private Integer lunarDay;
	private Boolean lunarIsLeap;
	private Integer selectDateType;
	private Integer remindRingType;
	private String remindRingPath;
	private String remindRingName;
	private Boolean ringIsRise;
	private Integer ringWay;
	/**
	 * Boolean fields keep the is prefix in their names, so the accessors are getIsVibrate and
	 * setIsVibrate rather than isVibrate().
	 */
	private Boolean isVibrate;
	private Boolean ringInSilent;
	/**
	 * No range is enforced for ringVolume; any Integer, negative or null included, is stored as
	 * given.
	 */
	private Integer ringVolume;
	/**
	 * sleeptimeType is spelled with a lowercase t, while ScheduleVO names its matching property
	 * sleepTimeType, so a copy that matches property names exactly will not pair them.
	 */
	private Integer sleeptimeType;
	private Boolean isIgnoreYear;
	private Boolean isImportantDay;
	/**
	 * preUnit, preValue and preIsCustom are stored independently; nothing here combines a unit
	 * with a value.
	 */
	private Integer preUnit;
	private Integer preValue;
	private Boolean preIsCustom;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Boolean getRepeatIsCustom() {
		return repeatIsCustom;
	}

	public void setRepeatIsCustom(Boolean repeatIsCustom) {
		this.repeatIsCustom = repeatIsCustom;
	}

	public Integer getRepeat_type() {
		return repeat_type;
	}

	public void setRepeat_type(Integer repeat_type) {
		this.repeat_type = repeat_type;
	}

	public Integer getRepeat_rate() {
		return repeat_rate;
	}

	public void setRepeat_rate(Integer repeat_rate) {
		this.repeat_rate = repeat_rate;
	}

	public Integer getRepeat_key() {
		return repeat_key;
	}

	public void setRepeat_key(Integer repeat_key) {
		this.repeat_key = repeat_key;
	}

	public Integer getEndType() {
		return endType;
	}

	public void setEndType(Integer endType) {
		this.endType = endType;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Integer getSolarYear() {
		return solarYear;
	}

	public void setSolarYear(Integer solarYear) {
		this.solarYear = solarYear;
	}

	public Integer getSolarMonth() {
		return solarMonth;
	}

	public void setSolarMonth(Integer solarMonth) {
		this.solarMonth = solarMonth;
	}

	public Integer getSolarDay() {
		return solarDay;
	}

	public void setSolarDay(Integer solarDay) {
		this.solarDay = solarDay;
	}

	public Integer getLunarYear() {
		return lunarYear;
	}

	public void setLunarYear(Integer lunarYear) {
		this.lunarYear = lunarYear;
	}

	public Integer getLunarMonth() {
		return lunarMonth;
	}

	public void setLunarMonth(Integer lunarMonth) {
		this.lunarMonth = lunarMonth;
	}

	public Integer getLunarDay() {
		return lunarDay;
	}

	public void setLunarDay(Integer lunarDay) {
		this.lunarDay = lunarDay;
	}

	public Boolean getLunarIsLeap() {
		return lunarIsLeap;
	}

	public void setLunarIsLeap(Boolean lunarIsLeap) {
		this.lunarIsLeap = lunarIsLeap;
	}

	public Integer getSelectDateType() {
		return selectDateType;
	}

	public void setSelectDateType(Integer selectDateType) {
		this.selectDateType = selectDateType;
	}

	public Integer getPreUnit() {
		return preUnit;
	}

	public void setPreUnit(Integer preUnit) {
		this.preUnit = preUnit;
	}

	public Integer getPreValue() {
		return preValue;
	}

	public void setPreValue(Integer preVaule) {
		this.preValue = preVaule;
	}

	public Boolean getPreIsCustom() {
		return preIsCustom;
	}

	public void setPreIsCustom(Boolean preIsCustom) {
		this.preIsCustom = preIsCustom;
	}

	public Integer getRemindRingType() {
		return remindRingType;
	}

	public void setRemindRingType(Integer remindRingType) {
		this.remindRingType = remindRingType;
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

	public Integer getRingWay() {
		return ringWay;
	}

	public void setRingWay(Integer ringWay) {
		this.ringWay = ringWay;
	}

	public Boolean getIsVibrate() {
		return isVibrate;
	}

	public void setIsVibrate(Boolean isVibrate) {
		this.isVibrate = isVibrate;
	}

	public Boolean getRingIsRise() {
		return ringIsRise;
	}

	public void setRingIsRise(Boolean ringIsRise) {
		this.ringIsRise = ringIsRise;
	}

	public Boolean getRingInSilent() {
		return ringInSilent;
	}

	public void setRingInSilent(Boolean ringInSilent) {
		this.ringInSilent = ringInSilent;
	}

	public Integer getRingVolume() {
		return ringVolume;
	}

	public void setRingVolume(Integer ringVolume) {
		this.ringVolume = ringVolume;
	}

	public Integer getSleeptimeType() {
		return sleeptimeType;
	}

	public void setSleeptimeType(Integer sleeptimeType) {
		this.sleeptimeType = sleeptimeType;
	}

	public Boolean getIsIgnoreYear() {
		return isIgnoreYear;
	}

	public void setIsIgnoreYear(Boolean isIgnoreYear) {
		this.isIgnoreYear = isIgnoreYear;
	}

	public Boolean getIsImportantDay() {
		return isImportantDay;
	}

	public void setIsImportantDay(Boolean isImportantDay) {
		this.isImportantDay = isImportantDay;
	}
}
