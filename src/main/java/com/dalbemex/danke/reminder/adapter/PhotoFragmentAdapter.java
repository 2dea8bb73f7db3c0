/*
 * Supplies the cells of a photo grid. Position 0 is always the "add photo" tile, and each later
 * position shows the thumbnail of one ImageInfo. Each cell is a square sized for four columns of
 * the given screen width. Thumbnails are requested from LoaderImageThumbnail by image id, and a
 * cell is blanked before its request so a recycled view does not show an old picture. New images
 * are appended through addDatas, and destroy() stops the loader.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.ImageInfo;
import com.dalbemex.danke.reminder.util.async.LoaderImageThumbnail;

import java.util.ArrayList;
import java.util.List;

public class PhotoFragmentAdapter  extends BaseAdapter {
    private List<ImageInfo> dataList;
    private LayoutInflater inflater;
    private LoaderImageThumbnail loader;
    private int itemWidth;

    public PhotoFragmentAdapter(Context context, int screenWidth) {
        // Four square columns share the screen width minus 10. For example, a width of 1080 gives
        // 1070 / 4 = 267 with integer division.
        itemWidth = (screenWidth - 10) / 4;

        inflater = LayoutInflater.from(context);
        dataList = new ArrayList<ImageInfo>();
        // first item is the "add photo" entry
        dataList.add(null);

        loader =new LoaderImageThumbnail(context,R.drawable.background_holder_dark);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The count includes the add tile, so an empty gallery still reports 1.
        return dataList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stops the thumbnail loader. It should be called once the grid is no longer shown.
     */
    public void destroy(){
        loader.stop();
    }
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.swipe_photo_entry, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);
            viewHolder.menuImg = (ImageView) view.findViewById(R.id.menu_img);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
            viewHolder.menuImg.setLayoutParams(params);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.menuImg.setTag(null);
        if (position == 0) {
            // The add tile is tagged -2 so that it is told apart from image cells, which are
            // tagged with their image id.
            viewHolder.menuImg.setTag(Long.valueOf(-2L));
            viewHolder.menuImg.setImageResource(R.drawable.addphoto);
            // Layout params are set again on each bind, so a recycled cell always keeps the square
            // size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
            viewHolder.menuImg.setLayoutParams(params);
        } else {
            ImageInfo photoInfo = dataList.get(position);
            viewHolder.entityId = photoInfo.id;
            Long eventIdInTag = (Long) viewHolder.menuImg.getTag();
            if(eventIdInTag==null || viewHolder.menuImg.getDrawable()==null || photoInfo.id != eventIdInTag){
                // The old drawable is cleared so the cell stays empty until the loader supplies
                // this image's thumbnail.
                viewHolder.menuImg.setImageDrawable(null);
                viewHolder.menuImg.setTag(photoInfo.id);
                loader.loadPhoto(viewHolder.menuImg, photoInfo.id);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                viewHolder.menuImg.setLayoutParams(params);
            }
        }
        return view;
    }

    public void addDatas(List<ImageInfo> dataList) {
        // New images go after the existing ones, so the add tile stays at position 0, and the grid
        // is notified so it redraws.
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public class ViewHolder extends AbstractViewHolder{
        ImageView menuImg;
    }

}
