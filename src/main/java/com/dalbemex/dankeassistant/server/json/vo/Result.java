/*
 * Represents a fixed success or fail reply as a single result string.
 */
package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

public class Result implements Serializable {
	private static final long serialVersionUID = -5079307429579501745L;
	public static final Result SUCCESS = new Result("success");
	public static final Result FAIL = new Result("fail");

	private String result;

	/**
	 * The private constructor means outside code uses the shared SUCCESS and FAIL constants.
	 */
	private Result(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

}
