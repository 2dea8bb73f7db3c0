/*
 * Note display areas. NOTES_HOLIDAY, NOTES_CREDIT_CARD and NOTES_AUTO_GRADE all carry value 3, and
 * value has no getter, so the constants can be told apart only by identity.
 */
package com.dalbemex.danke.reminder.enums;

public enum VisibleNotesArea {
	NOTES_PHONE(1),//便签显示在状态栏
	NOTES_PULL(2),//便签显示在提醒和备忘菜单
	NOTES_HOLIDAY(3),// 节日，生日、纪念日是否显示在提醒和备忘菜单
	NOTES_CREDIT_CARD(3),//信用卡还款日是否显示在提醒和备忘菜单
	NOTES_AUTO_GRADE(3);//自动评级任务是否显示在提醒和备忘菜单
	private int value;
	VisibleNotesArea(int value){
		this.value = value;
	}
}
