package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A message kept for a user on the server; the server gives its id.
 */
public class UserMessageVO implements Serializable {
	private static final long serialVersionUID = 6192877670056632022L;
	private String id;
	private String content;

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
