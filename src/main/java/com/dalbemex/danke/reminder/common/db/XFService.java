/*
 * Stores rules in the xfIntelligent table, each made of a name, a numeric norm, a category and a
 * plus flag. The add, clear and check methods work on the SQLiteDatabase the caller passes in.
 * getAllXFNorms instead opens a readable database itself through DBOpenHelper. The plus flag is
 * written as 1 or 0 and read back as true only for 1.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.XFEntity;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;

public class XFService {
	
	/**
	 * Db查询字段
	 */
	private String[] columns={
			"_id",
			"xf_intelligent_name",
			"xf_intelligent_norms",
			"xf_intelligent_category",
			"xf_intelligent_plus"
			};
	/**
	 *Application上下文 
	 */
	private Context mContext;
	
	public XFService(Context context){
		mContext=context;
	}
	/**
	 * 添加智能模型规则
	 * @param db 数据库
	 * @param entity 实体类型
	 */
	public void addXFNorms(SQLiteDatabase db,XFEntity entity){
		ContentValues cv = new ContentValues();
		cv.put("xf_intelligent_name", entity.name);
		cv.put("xf_intelligent_norms", entity.norms);
		cv.put("xf_intelligent_category", entity.type);
		cv.put("xf_intelligent_plus", entity.plus ? 1 : 0);
		db.insert("xfIntelligent",null, cv);
	}
	/**
	 * 删除智能模型所有数据
	 */
	public void clearXFNormas(SQLiteDatabase db){
		db.delete("xfIntelligent", null, null);
	}
	
	/**
	 * 判断数据库中是否存在数据(出错时返回true)
	 */
	public boolean isHasInXFNorms(SQLiteDatabase db,XFEntity entity){
		Cursor cursor=null;
		boolean isHas=false;
		try {
			// entity.name + "" turns a null name into the text "null". Rows are found by name
			// only, and the loop then compares all four values, so the result is true only when at
			// least one row matches on every value.
			cursor = db.query("xfIntelligent", columns, "xf_intelligent_name"+"=?", new String[]{entity.name+""},
		            null, null, null);
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("xf_intelligent_name"));
				int norms = cursor.getInt(cursor.getColumnIndex("xf_intelligent_norms"));
				String type = cursor.getString(cursor.getColumnIndex("xf_intelligent_category"));
				int plus = cursor.getInt(cursor.getColumnIndex("xf_intelligent_plus"));
				if(name.equals(entity.name)&&norms==entity.norms&&type.equals(entity.type)&&plus==(entity.plus ? 1 : 0)){
					isHas=true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure counts as present, including a row whose name or category is null, which
			// makes equals throw.
			isHas=true;
		}finally{
			DBUtil.close(cursor);
		}
		return isHas;
	}
	/**
	 * 获取数据库中所有规则
	 */
	public ArrayList<XFEntity> getAllXFNorms(){
		Cursor cursor = null;
		ArrayList<XFEntity> returnList = new ArrayList<XFEntity>();
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
		try {
			cursor = db.query("xfIntelligent", columns, null, null,
		            null, null, null);
			while (cursor.moveToNext()) {
				XFEntity entity = new XFEntity();
				entity.name = cursor.getString(cursor.getColumnIndex("xf_intelligent_name"));
				entity.norms = cursor.getInt(cursor.getColumnIndex("xf_intelligent_norms"));
				entity.type = cursor.getString(cursor.getColumnIndex("xf_intelligent_category"));
				entity.plus = cursor.getInt(cursor.getColumnIndex("xf_intelligent_plus")) == 1;
				returnList.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.close(cursor);
		}
		// Empty if the query fails; if reading stops part way, the rows read so far are returned.
		return returnList;
	}

}
