package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * Alarm part of a server schedule. ScheduleVO carries it as a whole; no field of it is read
 * here, so it has none.
 */
public class AlarmVO implements Serializable {
	private static final long serialVersionUID = 446770866014072851L;
}
