package com.dalbemex.danke.reminder.model;

/**
 * 这个是数据库Category表的实体类
 */
public class Category {
	/**
	 * id is a primitive int, so an unset id reads as 0.
	 */
	public int id;// 类型Id
	public String name;// 名称
	public boolean isShow;// 是否显示
	public boolean isDefault;// 是否是默认类型
}
