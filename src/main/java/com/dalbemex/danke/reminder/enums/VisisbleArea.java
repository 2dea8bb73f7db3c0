package com.dalbemex.danke.reminder.enums;

/**
 * Visibility areas with values 1 to 4. The value field has no getter, so only the constants
 * themselves are usable.
 */
public enum VisisbleArea {
	
	REMIND_AREA_STATUS(1),//提醒事项
	MAIN_AREA_STATUS(2),//主界面
	SYSTEM_AREA_STATUS(3),//系统菜单
	SYNC_AREA_STATUS(4);//同步
	private int value;
	VisisbleArea(int value){
		this.value = value;
	}
}
