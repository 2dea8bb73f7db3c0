package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A holiday as the server serves it. Times and version are Strings, parsed by the caller.
 */
public class HolidayVO implements Serializable {
	private static final long serialVersionUID = 3459843540829449682L;
	private String title;
	private String content;
	private String startTime;
	private String endTime;
	private String image;
	private String welcomeImage;
	private String version;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getImage() {
		return image;
	}

	public String getWelcomeImage() {
		return welcomeImage;
	}

	public String getVersion() {
		return version;
	}
}
