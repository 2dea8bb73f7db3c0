/*
 * Holds three boolean flags about the user and the network state, all false by default.
 */
package com.dalbemex.danke.reminder.model;

/**
 * 用户信息表, 只可能有一条数据
 */
public class UserInfo {
	public boolean isFirstUser = false;
    public boolean isNetFromWrongToOk = false; // 默认为false,表示网络自始至终都是成功的
    public boolean isNotLine = false;
}
