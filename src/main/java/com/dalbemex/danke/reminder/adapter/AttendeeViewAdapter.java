/*
 * Binds a list of Attendee rows: the avatar comes from a photo loader, alongside the name, an
 * optional phone number with call and SMS buttons, a badge, and a collapsible add-friend panel
 * with a description field and a send button. getView binds each row, and the listeners read their
 * row's Attendee from the view tag at click time. Four fields are shared by every row: the set of
 * attendees whose panel is open, the description field and toggle touched last, and a send guard.
 * Clicks change this state and then rely on notifyDataSetChanged or animateQuickedit to redraw.
 * setDataList fills the list, and destroy stops the loader and drops the list, so it comes last.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.ui.FriendAnimation;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AttendeeViewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private List<Attendee> dataList;
    /**
     * Avatar loader, built with the default contact icon; destroy stops it and sets it to null.
     */
    private LoaderImageForAttendee loaderImageForAttendee ;
    /**
     * Stays null until the first toggle or send click, so no touch listener is attached in getView
     * before then.
     */
    private EditText edit_add_friend_des;
    /**
     * The add toggle clicked most recently; a send click restores its collapsed background and
     * clears it.
     */
    private TextView currentView;
    /**
     * Attendees whose add-friend panel is open; lookups depend on Attendee's equals and hashCode,
     * and getView uses it to restore each row's panel state.
     */
    private Set<Attendee> set = new HashSet<Attendee>();
    /**
     * Set and reset inside one send click, which runs on the UI thread, so it is false whenever a
     * click starts.
     */
    boolean isAddFridend = false;
    /**
     * Used both as the negative bottom margin of an open panel and as the height passed to the
     * animation.
     */
    private int height = 45;

    /**
     * The list starts empty, so getCount is 0 until setDataList is called.
     */
    public AttendeeViewAdapter(Context context){
        this.inflater = LayoutInflater.from(context);
        this.dataList = new ArrayList<Attendee>();
        loaderImageForAttendee = new LoaderImageForAttendee(context,R.drawable.contact_avatar_default_icon);
        this.mContext=context;

    }

    /**
     * Drops the list and inflater, so any later getCount or getView call would fail; the adapter
     * must be detached first.
     */
    public void destroy(){
        loaderImageForAttendee.stop();
        loaderImageForAttendee = null;
        dataList = null;
        inflater = null;
    }

    /**
     * The caller's list is sorted in place by Attendee's natural order before being copied, so the
     * caller sees the new order too. An empty list just clears the rows, and a null list fails at
     * isEmpty.
     */
    public void setDataList(List<Attendee> datas){
        dataList.clear();
        if(!datas.isEmpty()){
            Collections.sort(datas);
            dataList.addAll(datas);
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Kept as a field rather than a local; each getView call overwrites it before use, and no
     * listener reads it.
     */
    ViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        // Inflated with no parent, so root layout params in the item layout are not applied.
        if (convertView == null) {
            v = inflater.inflate(R.layout.view_reminder_details_attendees_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) v.findViewById(R.id.participators_icon);
            holder.txt_item_name = (TextView) v.findViewById(R.id.txt_item_name);
            holder.txt_item_name_phone = (TextView) v.findViewById(R.id.txt_item_name_phone);
            holder.participators_call = (ImageView) v.findViewById(R.id.participators_call);
            holder.participators_msg = (ImageView) v.findViewById(R.id.participators_msg);
            holder.phone_number_operation = (RelativeLayout) v.findViewById(R.id.phone_number_operation);
            holder.txt_item_add = (TextView) v.findViewById(R.id.txt_item_add);
            holder.textbutton_friend_add = (ImageView) v.findViewById(R.id.textbutton_friend_add);
            holder.txt_item_state = (ImageView) v.findViewById(R.id.txt_item_state);
            holder.layout_content = (LinearLayout) v.findViewById(R.id.layout_friend_add);
            holder.layout_add = (LinearLayout) v.findViewById(R.id.layout_friend_add_tag);
            v.setTag(holder);
        }else{
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        Attendee attendee = dataList.get(position);
        if (attendee != null) {
            // A new listener is set on every bind. It reads the attendee from the tag set near the
            // end of getView, so a recycled row acts for its current attendee. ACTION_CALL dials
            // directly instead of opening the dialer.
            holder.participators_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Attendee attendee = (Attendee) v.getTag();
                    if (attendee.friend != null) {
                        final String number = attendee.friend.getPhoneNumber();
                        // An empty number shows a toast; the else-if below then covers exactly the
                        // remaining case.
                        if (StringUtil.isNullOrEmpty(number)) {
                            Toast.makeText(mContext, "无效的电话号码！", Toast.LENGTH_SHORT).show();
                        } else if (StringUtil.isNotNullOrEmpty(number)) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + number));
                                mContext.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException ex) {
                                Log.e("msg", "设备不支持通话功能!");
                            }
                        }
                    }
                }
            });
            // Opens an SMS composer addressed to the number via the smsto: scheme; when no app
            // handles it, the failure is only logged.
            holder.participators_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Attendee attendee = (Attendee) v.getTag();
                    final String number = attendee.friend.getPhoneNumber();
                    if (StringUtil.isNullOrEmpty(number)) {
                        Toast.makeText(mContext, "无效的电话号码！", Toast.LENGTH_SHORT).show();
                    } else if (StringUtil.isNotNullOrEmpty(number)) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("smsto:" + number));
                            mContext.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Log.e("msg", "设备不支持短信功能!");
                        }
                    }
                }
            });
            // Attendees with no status show the logo badge.
            if (attendee.status != null) {
                holder.txt_item_state.setVisibility(View.GONE);
            } else {
                holder.txt_item_state.setVisibility(View.VISIBLE);
                holder.txt_item_state.setBackgroundResource(R.drawable.danke_logo);
            }
            loaderImageForAttendee.loadPhoto(holder.img, attendee);
            holder.txt_item_name.setText(attendee.name);
            // Gives the row its open look if the attendee is in the set. Both this branch and the
            // reset below are needed because a recycled view keeps the previous row's look.
            Iterator<Attendee> clickIterator= set.iterator();
            while (clickIterator.hasNext()){
                Attendee cur = clickIterator.next();
                if(cur.equals(attendee)){
                    holder.txt_item_add.setBackgroundResource(R.drawable.friend_add_bg_edit_b);
                    holder.txt_item_add.setPadding(10, 9, 10, 10);
                    holder.layout_content.setVisibility(View.VISIBLE);
                }
            }
            // Collapses the panel for attendees not in the set, undoing any state left from the
            // row this view showed before.
            if(!set.contains(attendee)){
                holder.txt_item_add.setBackgroundResource(R.drawable.friend_add_bg_edit_t);
                holder.txt_item_add.setPadding(10, 9, 10, 10);
                holder.layout_content.setVisibility(View.GONE);
            }
            if (attendee.friend != null) {
                holder.txt_item_name_phone.setText(attendee.friend.getPhoneNumber());
                holder.layout_add.setVisibility(View.GONE);
                // Phone text and call/SMS buttons appear only if the friend's id is not 1 and the
                // number is non-empty.
                if (attendee.friend.getId()!=1&&!StringUtil.isNullOrEmpty(attendee.friend.getPhoneNumber())) {
                    holder.txt_item_name_phone.setVisibility(View.VISIBLE);
                    holder.phone_number_operation.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_item_name_phone.setVisibility(View.GONE);
                    holder.phone_number_operation.setVisibility(View.GONE);
                }
            } else {
                // Non-friends get the add-friend tag only with a nonzero serverId, the value the
                // send button later passes to sendFriendRequest.
                if (attendee.serverId != 0) {
                    holder.layout_add.setVisibility(View.VISIBLE);
                } else {
                    holder.layout_add.setVisibility(View.GONE);
                }
                holder.phone_number_operation.setVisibility(View.GONE);
                holder.txt_item_name_phone.setVisibility(View.GONE);
            }

            holder.txt_item_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Climbs three levels from the toggle to reach the row, so this depends on how
                    // the item layout nests it.
                    View parent = (View) v.getParent().getParent().getParent();
                    final LinearLayout layout = (LinearLayout) parent.findViewById(R.id.layout_friend_add);
                    // The description field of the row last toggled, or last sent from (the send
                    // button stores its own row's field here too). The touch listener below uses it.
                    edit_add_friend_des = (EditText) parent.findViewById(R.id.edit_add_friend_des);

                    currentView= (TextView) v;
                    Attendee attendee = (Attendee) v.getTag();
                    // Toggling sets the bottom margin before animating: removal sets 0, and
                    // animateQuickedit reads that as closing; adding sets -height, which it reads
                    // as opening.
                    if(set.contains(attendee)){
                        set.remove(attendee);
                        LinearLayout.LayoutParams   mParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                        mParams.bottomMargin = 0;
                        animateQuickedit(layout, height);
                        v.setBackgroundResource(R.drawable.friend_add_bg_edit_t );
                        v.setPadding(10, 9, 10, 10);
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.friend_add_icon_add_b, 0, 0, 0);
                        ((TextView) v).setTextColor(mContext.getResources().getColor(R.color.purple));
                    }else{
                        set.add(attendee);
                        LinearLayout.LayoutParams   mParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                        mParams.bottomMargin = -height;
                        animateQuickedit(layout, height);
                        v.setBackgroundResource(R.drawable.friend_add_bg_edit_b);
                        v.setPadding(10, 9, 10, 10);
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.friend_add_icon_add_w, 0, 0, 0);
                        ((TextView) v).setTextColor(Color.WHITE);
                    }
                }
            });
            // Attaches to whichever row's field was stored last, which may not be this row.
            // Returning false lets the EditText handle the touch after focus is forced and the
            // keyboard shown.
            if(edit_add_friend_des!=null){//弹出键盘后显示内容选中输入
                edit_add_friend_des.setOnTouchListener(new View.OnTouchListener() {
                           public boolean onTouch(View v, MotionEvent event) {
                               edit_add_friend_des.setFocusable(true);
                               edit_add_friend_des.setFocusableInTouchMode(true);
                               edit_add_friend_des.requestFocus();
                               InputMethodManagerUtil.showSoftInput(mContext, edit_add_friend_des);
                               return false;
                           }
                       }
                );
            }
            holder.textbutton_friend_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send button's parent is the panel holding the description field; this
                    // same layout gets margin 0 below and is animated closed.
                    final LinearLayout layout = (LinearLayout) v.getParent();
                    edit_add_friend_des = (EditText) layout.findViewById(R.id.edit_add_friend_des);
                    // Appending an empty string turns the Editable into a String.
                    String edit_des_firend_add = edit_add_friend_des.getText()+"";
                    if(!isAddFridend){
                        isAddFridend=true;
                        Attendee add_friend_tag= (Attendee) v.getTag();
                        // Removing the attendee makes the rebind from notifyDataSetChanged draw
                        // this row collapsed.
                        set.remove(add_friend_tag);
                        FriendUtil.sendFriendRequest(mContext, add_friend_tag.serverId,edit_des_firend_add);
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.add_friend_request_success), Toast.LENGTH_SHORT).show();
                        if(currentView!=null){
                            currentView.setBackgroundResource(R.drawable.friend_add_bg_edit_t);
                            currentView.setPadding(10, 9, 10, 10);
                            currentView=null;
                        }
                        isAddFridend=false;
                        // Resets the field for its next use: keyboard hidden, hint restored, focus
                        // and text cleared.
                        InputMethodManagerUtil.hidenSoftInput(mContext,edit_add_friend_des);
                        edit_add_friend_des.setHint(R.string.danke_friend_request_des);
                        edit_add_friend_des.clearFocus();
                        edit_add_friend_des.setText("");
                        LinearLayout.LayoutParams   mParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                        mParams.bottomMargin = 0;
                        animateQuickedit(layout, height );
                    }
                    notifyDataSetChanged();
                }
            });
            // Tags are set after the listeners are created, but the listeners only read them at
            // click time, so every click sees this bind's attendee.
            holder.participators_call.setTag(attendee);
            holder.participators_msg.setTag(attendee);
            holder.txt_item_add.setTag(attendee);
            holder.textbutton_friend_add.setTag(attendee);
            // The icon and text colour go back to the collapsed style on every bind, even for open
            // rows; only the background and panel visibility follow the set.
            holder.txt_item_add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.friend_add_icon_add_b, 0, 0, 0);
            holder.txt_item_add.setTextColor(mContext.getResources().getColor(R.color.purple));
        }else{
            // With a null attendee only the avatar is bound; the text, visibility and listeners
            // keep whatever the recycled view last had.
            loaderImageForAttendee.loadPhoto(holder.img,attendee);
        }
        return v;
    }
    /**
     * Caches the row's child views and is stored as the row's tag, so findViewById runs only when
     * a row is inflated.
     */
    private class ViewHolder {
        ImageView img;
        TextView txt_item_name;
        TextView txt_item_name_phone;
        ImageView participators_call;
        ImageView participators_msg;
        RelativeLayout phone_number_operation;
        TextView txt_item_add;
        ImageView textbutton_friend_add;
        ImageView txt_item_state;
        LinearLayout layout_content;
        LinearLayout layout_add;
    }
    /**
     * 外部动画
     * @param v
     * @param height
     */
    private void animateQuickedit(final LinearLayout v, final int height) {
        // The direction comes from the margin the caller has just set. A nonzero margin (-height)
        // opens the panel, fading it in from 0 to 1 over 500 ms; a zero margin closes it, fading
        // out. Each case adds a 500 ms FriendAnimation whose boolean is the reverse of opening.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) v.getLayoutParams();

        // Passing true makes every child animation share the decelerate interpolator.
        AnimationSet mSet = new AnimationSet(true);
        mSet.setInterpolator(new DecelerateInterpolator());
        //判断是否是出来交换栏
        if (mParams.bottomMargin!=0) {
            Animation dissolve = new AlphaAnimation(0.0f, 1.0f);
            dissolve.setStartOffset(0);
            dissolve.setDuration(500);

            mSet.addAnimation(new FriendAnimation(null, 500,v, false,height, mContext));
            mSet.addAnimation(dissolve);
        } else {
            Animation dissolve = new AlphaAnimation(1.0f, 0.0f);
            dissolve.setStartOffset(0);
            dissolve.setDuration(500);

            mSet.addAnimation(new FriendAnimation(null, 500,v, true,height, mContext));
            mSet.addAnimation(dissolve);
        }
        // The controller hands back the same set, which is then started on the panel itself rather
        // than on its children.
        LayoutAnimationController lac = new LayoutAnimationController(mSet);
        v.startAnimation(lac.getAnimation());
    }

}
