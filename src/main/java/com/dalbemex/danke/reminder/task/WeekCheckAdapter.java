/*
 * Lists WeekObj entries by title and marks each as checked or not with a drawable placed under its
 * text. Row views are recycled through a ViewHolder in the view's tag. The list is read live on
 * each bind, so a changed checked flag shows once the list is redrawn.
 */
package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.WeekObj;

import java.util.List;

public class WeekCheckAdapter extends BaseAdapter {

    private List<WeekObj> weeks;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Holds only the item bound last in getView; every call overwrites it.
     */
    private WeekObj weekObj;

    public WeekCheckAdapter(List<WeekObj> weeks, Context mContext) {
        this.weeks = weeks;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return weeks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, boxed, rather than the WeekObj.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        weekObj = weeks.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent; the tagged holder spares findViewById when the row is
            // recycled.
            convertView = inflater.inflate(R.layout.new_week_check_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.week_check_item = (TextView) convertView.findViewById(R.id.week_check_item);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.week_check_item.setText(weekObj.title);
        // The bottom drawable is set in both branches, so a recycled row never keeps the previous
        // item's mark; 0 clears the other three sides.
        if (weekObj.checked) {
            holder.week_check_item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.item_select);

        } else {
            holder.week_check_item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.item_unselect);

        }
        return convertView;
    }

    class ViewHolder {
        TextView week_check_item;

    }

}
