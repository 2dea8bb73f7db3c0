package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A partner of a server schedule, ids as Strings. partnerStatus and feedback are what the
 * partner answered.
 */
public class SchedulePartnerVO implements Serializable {
	private static final long serialVersionUID = -6991065740835465105L;
	private String scheduleId;
	private String partnerId;
	private String name;
	private String partnerStatus;
	private String feedback;

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getName() {
		return name;
	}

	public String getPartnerStatus() {
		return partnerStatus;
	}

	public void setPartnerStatus(String partnerStatus) {
		this.partnerStatus = partnerStatus;
	}

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}
}
