/*
 * Lists WeekObj entries by title with an image beside each showing whether it is checked. Row
 * views are recycled through a ViewHolder that caches both the text and image views in the view's
 * tag. The list is read at bind time, so a changed checked flag appears after the list is redrawn.
 */
package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.WeekObj;

import java.util.List;

public class WeekSelectAdapter extends BaseAdapter {

    private List<WeekObj> weeks;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Only the item bound most recently in getView; replaced on every call.
     */
    private WeekObj weekObj;

    public WeekSelectAdapter(List<WeekObj> weeks, Context mContext) {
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
        // Returns the position itself, boxed, not the WeekObj at it.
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
            // Inflated without a parent; both child views are found once and kept in the tagged
            // holder.
            convertView = inflater.inflate(R.layout.week_text_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(weekObj.title);
        // The image is set on every bind in both branches, so a recycled row shows this item's
        // state and not the one it showed before.
        if (weekObj.checked) {
            holder.imageView.setImageResource(R.drawable.item_select);
        } else {
            holder.imageView.setImageResource(R.drawable.item_unselect);
        }
        return convertView;
    }

    class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

}
