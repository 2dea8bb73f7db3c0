package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A file attached to a server schedule (its theme or stamp image), named by uri and md5.
 */
public class ScheduleAttachmentVO implements Serializable {
	private static final long serialVersionUID = 6952665145249717180L;
	private String scheduleId;
	private String name;
	private String originalFilename;
	private String uri;
	private String fileMd5;

	public String getScheduleId() {
		return scheduleId;
	}

	public String getName() {
		return name;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public String getUri() {
		return uri;
	}

	public String getFileMd5() {
		return fileMd5;
	}
}
