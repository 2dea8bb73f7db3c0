/*
 * Pairs a returned value t with an errorCode that starts at 0.
 */
package com.dalbemex.danke.reminder.json;

public class Result<T> {
	public T t;
	public int errorCode = 0;
}
