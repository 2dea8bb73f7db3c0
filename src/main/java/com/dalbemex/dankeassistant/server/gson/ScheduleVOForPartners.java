package com.dalbemex.dankeassistant.server.gson;

import java.util.List;

/**
 * The partners of a schedule alone, partner ids as Long.
 */
public class ScheduleVOForPartners {

	private Long id;
	private List<SchedulePartnerVO> partners;

	public void setId(Long id) {
		this.id = id;
	}

	public List<SchedulePartnerVO> getPartners() {
		return partners;
	}

	public void setPartners(List<SchedulePartnerVO> partners) {
		this.partners = partners;
	}

	/**
	 * One partner: the user id, the name shown, the status and the feedback given.
	 */
	public static class SchedulePartnerVO {

		private Long partnerId;
		private String name;
		private Integer status;
		private String feedback;

		public Long getPartnerId() {
			return partnerId;
		}

		public void setPartnerId(Long partnerId) {
			this.partnerId = partnerId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getFeedback() {
			return feedback;
		}
	}
}
