/*
 * Kinds of important day, stored as 1 to 3.
 */
package com.dalbemex.danke.reminder.enums;

public enum ImportantType {
	BIRTHDAY(1),MEMORIAL_DAY(2),OTHER(3);
	private int value;
	public int getValue() {
		return value;
	}
	private ImportantType(int val){
		value = val;
	}
	
	/**
	 * Despite its name, this maps a stored value to an ImportantType. Any value other than 1, 2 or
	 * 3 returns null.
	 */
	public static ImportantType getSource(int val){
		ImportantType []  list = ImportantType.values() ;
		if(list != null ){
			for(ImportantType type : list){
				if(type.getValue() == val){
					return type ;
				}
			}
		}
		return null;
	}
}
