/*
 * Lists every ring from RemindRingUtil.getAllMusicList for a ListView, sorted by pinyin, and marks
 * the current choice. The constructor loads and sorts the rings once, then builds a map from each
 * first pinyin character to its first row; getSortKeyIndex reads that map to jump the list to a
 * letter. getView shows the check image for selectedRing and the selecting text for selectingRing.
 * The selecting text carries the caller's click listener, with the ring as its tag. The two
 * setters only store a ring, so the caller must call notifyDataSetChanged to redraw.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CustomRingAdapter extends BaseAdapter {
    private List<RemindRing> rings;
    private Context mContext;
    private LayoutInflater inflater;
    private RemindRing selectedRing;
    private RemindRing selectingRing;
    private View.OnClickListener clickListener;
    /**
     * Built once in the constructor and never rebuilt, which keeps it in step with rings because
     * rings is not reloaded either.
     */
    private HashMap<String, Integer> alphaIndexer;

    private class ViewHolder {
        TextView title;
        TextView selecting;
        ImageView selected;
    }

    public CustomRingAdapter(Context context, RemindRing settingRing, View.OnClickListener l) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.rings = RemindRingUtil.getAllMusicList(mContext);
        this.selectedRing = settingRing;
        selectedRing = settingRing;
        clickListener = l;
        // Sorting must come before the index loop, since "first row with this character" only
        // marks the start of a block in a sorted list.
        Collections.sort(this.rings, new Comparator<RemindRing>() {
            @Override
            public int compare(RemindRing lhs, RemindRing rhs) {
                // String.compareTo orders by char value, so uppercase letters sort before
                // lowercase ones.
                return lhs.pinyin.compareTo(rhs.pinyin);
            }
        });

        alphaIndexer = new HashMap<String, Integer>();
        int size = rings.size();
        // Each key is the first character of pinyin as it stands, or "#" when pinyin is null or
        // empty. A key maps to the first ring with that character. For example, pinyin "a",
        // "ab", "b" gives a→0 and b→2.
        for (int i = 0; i < size; i++) {
            RemindRing r = rings.get(i);
            String sortkey = null;
            if (StringUtil.isNullOrEmpty(r.pinyin)) {
                sortkey = "#";
            } else {
                sortkey = r.pinyin.substring(0, 1);
            }
            if (!alphaIndexer.containsKey(sortkey)) {
                alphaIndexer.put(sortkey, i);
            }
        }
    }

    /**
     * Returns the row for an exact key. Otherwise it walks back from the key's first char through
     * 'A'..'Z' to the nearest letter that is present. With keys A→0 and C→5, "D" gives 5 and "B"
     * gives 0. An absent key that starts outside A-Z, such as "#", gives 0, and a null key gives
     * -1.
     */
    public Integer getSortKeyIndex(String sortKey) {
        Integer index = -1;
        if (alphaIndexer != null && sortKey != null) {
            if (!alphaIndexer.containsKey(sortKey)) {
                char alii = sortKey.charAt(0);
                while (alii >= 'A' && alii <= 'Z') {
                    if (alphaIndexer.containsKey(String.valueOf(alii))) {
                        index = alphaIndexer.get(String.valueOf(alii));
                        break;
                    }

                    alii--;
                }

                if (alii < 'A' || alii > 'Z') {
                    // No letter at or before the key was found, return 0.
                    index = 0;
                }
            } else {
                index = alphaIndexer.get(sortKey);
            }
        }

        return index;
    }


    @Override
    public int getCount() {
        return rings.size();
    }

    @Override
    public RemindRing getItem(int position) {
        RemindRing ring = rings.get(position);
        return ring;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids follow the sorted order.
        return position;
    }

    public void setSelectingRing(RemindRing rr) {
        this.selectingRing = rr;
    }

    public void setSelectedRing(RemindRing r) {
        selectedRing = r;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ring_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.selecting = (TextView) convertView.findViewById(R.id.selecting);
            holder.selected = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RemindRing rr = rings.get(position);
        // Listener and tag are set on every bind because a recycled row still carries the previous
        // ring's tag; the tag lets a click be matched to this row's ring.
        holder.selecting.setOnClickListener(clickListener);
        holder.selecting.setTag(rr);
        holder.title.setText(rr.ringTitle);
        // Selected wins, so a ring that is both selected and selecting shows only the check image.
        // Every branch sets both views because convertView may come from another row.
        if (rr.equals(selectedRing)) {
            holder.selected.setVisibility(View.VISIBLE);
            holder.selecting.setVisibility(View.GONE);
        } else if (rr.equals(selectingRing)) {
            holder.selected.setVisibility(View.GONE);
            holder.selecting.setVisibility(View.VISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
            holder.selecting.setVisibility(View.GONE);
        }
        return convertView;
    }
}
