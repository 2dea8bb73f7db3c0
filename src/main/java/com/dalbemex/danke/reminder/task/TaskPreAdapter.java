/*
 * Shows the strings of R.array.repeat_array as a list, drawing the row at currentSelectIndex in
 * blue and every other row in gray. Rows are reused through a ViewHolder kept in the view's tag,
 * and setCurrentSelectIndex redraws the list to move the highlight.
 */
package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;

public class TaskPreAdapter extends BaseAdapter {
	
	/**
	 * Index of the highlighted row; a value outside 0 to count-1 leaves every row gray.
	 */
	private int currentSelectIndex;
	private Context mContext;
	private String[] repeatsArray;
	private LayoutInflater inflater;
	
	public TaskPreAdapter(Context mContext, int currentSelectIndex) {
		this.mContext = mContext;
		repeatsArray = mContext.getResources().getStringArray(R.array.repeat_array);
		this.currentSelectIndex = currentSelectIndex;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return repeatsArray.length;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the string at that position.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setCurrentSelectIndex(int currentSelectIndex) {
		this.currentSelectIndex = currentSelectIndex;
		// Without this the rows already drawn would keep the old highlight until the list next
		// rebinds them.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent; the holder goes into the tag so a recycled row skips
			// findViewById.
			convertView = inflater.inflate(R.layout.task_repeat_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.textView = (TextView) convertView.findViewById(R.id.text);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(repeatsArray[position]);
		
		// The color is set on every bind in both branches, since a recycled row may still carry
		// the color of the position it showed before.
		if(position == currentSelectIndex){
			holder.textView.setTextColor(mContext.getResources().getColor(R.color.blue));
		}else {
			holder.textView.setTextColor(mContext.getResources().getColor(R.color.grayColor));
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView textView;
	}
}
