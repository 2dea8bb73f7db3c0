/*
 * Recurrence end kinds, stored as 0 to 2.
 */
package com.dalbemex.danke.reminder.enums;

public enum EndType {
  
	Never(0),//永不结束
	Times(1),//结束与次数
	DateTime(2);//具体日期结束
	
	private int value;
	EndType(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Values outside 0..2 fall back to Never. Indexing works only because each value equals its
	 * ordinal, so 1 gives values()[1], which is Times. Reordering the constants would break this.
	 */
	public static EndType getEndType(int value){
		if(value > 2 || value < 0){
			return Never;
		}else{
			return EndType. values()[value];
		}
	}
}
