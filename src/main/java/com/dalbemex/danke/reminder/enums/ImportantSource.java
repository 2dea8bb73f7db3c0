/*
 * Two source kinds with values 1 and 2, with no reverse lookup.
 */
package com.dalbemex.danke.reminder.enums;

public enum ImportantSource {
	RENREN(1),CONTACT(2);
	private int value;
	public int getValue() {
		return value;
	}
	private ImportantSource(int val){
		value = val;
	}
}
