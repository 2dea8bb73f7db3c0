package com.dalbemex.dankeassistant.server.gson;

import java.util.List;

/**
 * The note items of a schedule alone, sent and read without the rest of it.
 */
public class ScheduleVOForItems {

	private Long id;
	private List<ScheduleItemVO> items;

	public void setId(Long id) {
		this.id = id;
	}

	public List<ScheduleItemVO> getItems() {
		return items;
	}

	public void setItems(List<ScheduleItemVO> items) {
		this.items = items;
	}

	/**
	 * One note item: its text and when it was made (milliseconds).
	 */
	public static class ScheduleItemVO {

		private String content;
		private Long createTime;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public Long getCreateTime() {
			return createTime;
		}

		public void setCreateTime(Long createTime) {
			this.createTime = createTime;
		}
	}
}
