/*
 * Shows the strings of R.array.repeats_values as a list, coloring the row at currentSelectIndex
 * blue and all others gray. Each row view is reused through a ViewHolder stored in its tag, and
 * setCurrentSelectIndex moves the highlight by redrawing the list.
 */
package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;

public class TaskRepeatAdapter extends BaseAdapter {
	
	/**
	 * Position of the highlighted row; any value not between 0 and count-1 highlights nothing.
	 */
	private int currentSelectIndex;
	private Context mContext;
	private String[] repeatsArray;
	private LayoutInflater inflater;
	
	public TaskRepeatAdapter(Context mContext, int currentSelectIndex) {
		this.mContext = mContext;
		repeatsArray = mContext.getResources().getStringArray(R.array.repeats_values);
		this.currentSelectIndex = currentSelectIndex;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return repeatsArray.length;
	}
	
	@Override
	public Object getItem(int position) {
		// Gives back the position, boxed, not the repeat string.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setCurrentSelectIndex(int currentSelectIndex) {
		this.currentSelectIndex = currentSelectIndex;
		// Needed so rows already on screen are rebound and pick up the new highlight.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent; the holder is tagged onto the view so later binds reuse
			// its TextView.
			convertView = inflater.inflate(R.layout.task_repeat_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(repeatsArray[position]);
		// Both branches set a color because a recycled row keeps whatever color its previous
		// position gave it.
		if (position == currentSelectIndex) {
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
