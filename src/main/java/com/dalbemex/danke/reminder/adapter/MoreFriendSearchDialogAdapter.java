/*
 * Shows friend-search results as list rows with account id, name and avatar, and lets the user
 * send a friend request from a row. A row whose server id matches a locally stored friend shows a
 * label, either "is me" or "already added", in place of the add button. Any other row has an add
 * button that opens or closes a panel holding a message field and a send button. The ids of rows
 * whose panel is open are kept in a set, so getView can restore each panel's state when a row view
 * is recycled. Avatars are loaded through a photo loader, which destroy() stops.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.service.impl.FriendManager;
import com.dalbemex.danke.reminder.ui.FriendAnimation;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MoreFriendSearchDialogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<ClientVO> list = null;
    private Context mContext;
    private TextView currentView;
    /**
     * Server ids of the results whose request panel is currently open. The add button adds or
     * removes an id here, sending a request removes it, and getView reads the set to decide panel
     * visibility.
     */
    private Set<String> set = new HashSet<String>();
    /**
     * Guard around sending a request. It is set and cleared within the same click handler.
     */
    boolean isAddFridend = false;
    /**
     * Size of the request panel. It is used both as the negative bottom margin that marks the
     * panel as opening and as the distance passed to the slide animation.
     */
    private int height = 45;
    private FriendSearchAdapterPhotoLoader photoLoader;
    private FriendDBService friendService;

    public MoreFriendSearchDialogAdapter(Context context) {
        list = new ArrayList<ClientVO>();
        inflater = LayoutInflater.from(context);
        mContext = context;
        photoLoader = new FriendSearchAdapterPhotoLoader(context, R.drawable.avatar_default);
        friendService = new FriendDBService(context);

    }

    public void destroy(){
        photoLoader.stop();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        LinearLayout layout_add_content;
        ImageView thumnail_friend;
        TextView text_add;
        TextView textFriendNotAdd;
        TextView text_friend_account;
        TextView text_friend_name;
        ImageView textbutton_friend_add;
    }

    /**
     * Overwritten by every getView call, so the click listeners capture their own final copy
     * (rowHolder) rather than reading this field later.
     */
    ViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.friend_search_item, null);
            holder = new ViewHolder();
            holder.thumnail_friend = (ImageView) view.findViewById(R.id.thumnail_friend);
            holder.text_friend_account = (TextView) view.findViewById(R.id.text_friend_account);
            holder.text_friend_name = (TextView) view.findViewById(R.id.text_friend_name);
            holder.text_add = (TextView) view.findViewById(R.id.text_add);
            holder.layout_add_content = (LinearLayout) view.findViewById(R.id.layout_add_content);
            holder.textbutton_friend_add = (ImageView) view.findViewById(R.id.textbutton_friend_add);
            holder.textFriendNotAdd = (TextView)view.findViewById(R.id.text_friend_not_add);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //reset text_add start
        holder.text_add.setBackgroundResource(R.drawable.friend_add);
        holder.text_add.setPadding(10, 10, 10, 10);
        //reset text_add end

        ClientVO vo = list.get(position);
        // The panel starts hidden and is shown only if this result's id is in the open set. This
        // keeps recycled rows from inheriting another row's open panel.
        Iterator<String> ite = set.iterator();
        String temp = null;
        holder.layout_add_content.setVisibility(View.GONE);
        while (ite.hasNext()) {
            temp = ite.next();
            if (temp.equals(vo.getId())) {
                holder.layout_add_content.setVisibility(View.VISIBLE);
                holder.text_add.setBackgroundResource(R.drawable.friend_add_pressed);
                holder.text_add.setPadding(10, 10, 10, 10);
            }
        }
        // The row's result is stored on the button, so the listener reads whichever result the
        // view is currently bound to, not one captured at creation.
        holder.text_add.setTag(vo);

        // A local friend with this server id means no request can be sent. The record whose id
        // equals MEID is the user's own entry.
        Friend friend = friendService.getFriendByServerId(vo.getId());
        if(friend!=null){
        	holder.textFriendNotAdd.setVisibility(View.VISIBLE);
        	if(friend.getId().equals(FriendDBService.MEID)){
        		holder.textFriendNotAdd.setText(R.string.is_me);
        	}else{
        		holder.textFriendNotAdd.setText(R.string.friend_have_added);
        	}
        	holder.text_add.setVisibility(View.GONE);
        }else{
        	holder.textFriendNotAdd.setVisibility(View.GONE);
        	holder.text_add.setVisibility(View.VISIBLE);
        	final ViewHolder rowHolder = holder;
        	 holder.text_add.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {

                     // Remembers the last add button pressed. It is cleared again when a request
                     // is sent from that same row.
                     currentView = (TextView) view;

                     FlurryUtil.onEvent(mContext, "PersonalInfo_ClickFriendItemAddBtn", null);

                     ClientVO add_tag = (ClientVO) view.getTag();
                     // The panel is found by going up two parents from the button to the row, then
                     // searching down by id.
                     LinearLayout layout = (LinearLayout) ((View) view.getParent().getParent()).findViewById(R.id.layout_add_content);

                     // Toggle: an id already in the set closes its panel with margin 0, otherwise
                     // the panel opens with margin -height. The margin set here is what
                     // animateQuickedit reads to choose the direction.
                     if (set.contains(add_tag.getId())) {
                         set.remove(add_tag.getId());
                         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                         layoutParams.bottomMargin = 0;
                         animateQuickedit(layout, height);
                         view.setBackgroundResource(R.drawable.friend_add);
                         ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.freindsearchadd, 0, 0, 0);
                         ((TextView) view).setTextColor(mContext.getResources().getColor(R.color.add));
                     } else {
                         set.add(add_tag.getId());
                         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                         layoutParams.bottomMargin = -height;
                         animateQuickedit(layout, height);
                         view.setBackgroundResource(R.drawable.friend_add_pressed);
                         ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.freindsearchad, 0, 0, 0);
                         ((TextView) view).setTextColor(Color.WHITE);
                     }
                     // Padding is reapplied because changing the background resource can replace
                     // the padding with the drawable's own.
                     view.setPadding(10, 10, 10, 10);
                 }
             });

             holder.textbutton_friend_add.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {

                     // The send button sits directly inside the panel, so its parent is the view
                     // that holds the message field.
                     LinearLayout view1 = (LinearLayout) view.getParent();
                     EditText text = (EditText) view1.findViewById(R.id.edittext_friend_add_request);

                     // Concatenating with "" turns the Editable into a String, so an empty field
                     // is sent as "".
                     String content = "" + text.getText();

                     if (!isAddFridend) {
                         isAddFridend = true;
                         ClientVO add_friend_tag = (ClientVO) view.getTag();

                         // The id is removed before anything else so that later binds of this row
                         // show the panel closed.
                         set.remove(add_friend_tag.getId());
                         // The server id is parsed as a long here, so an id that is not numeric
                         // throws NumberFormatException.
                         FriendUtil.sendFriendRequest(mContext, Long.valueOf(add_friend_tag.getId()), content);

                         Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_add_request_sent), Toast.LENGTH_SHORT).show();

                         // Setting a margin of 0 makes animateQuickedit take its closing branch,
                         // which fades the panel out.
                         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view1.getLayoutParams();
                         layoutParams.bottomMargin = 0;

                         animateQuickedit(view1, height);

                         rowHolder.text_add.setBackgroundResource(R.drawable.friend_add);
                         rowHolder.text_add.setPadding(10, 10, 10, 10);
                         if (currentView == rowHolder.text_add) {
                             currentView = null;
                         }
                         isAddFridend = false;

                         text.setHint(R.string.share_cash_leave_a_message);
                         text.setText("");
                         FlurryUtil.onEvent(mContext, "PersonalInfo_ClickFriendRequestBtn", null);
                     }
                     // Restores the add button's normal icon and text color after the click.
                     rowHolder.text_add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.freindsearchadd, 0, 0, 0);
                     rowHolder.text_add.setTextColor(mContext.getResources().getColor(R.color.add));
                 }
             });
        	
        }

        holder.text_friend_account.setText(vo.getId());
        holder.text_friend_name.setText(vo.getName());

        // Both controls are tagged again after the friend check, so the tags are current even for
        // rows where no listener was attached.
        holder.text_add.setTag(vo);
        holder.textbutton_friend_add.setTag(vo);

        // The result is converted to a Friend because that is the key type the photo loader takes.
        Friend f = FriendManager.convertClientVO2Friend(vo);
        photoLoader.loadPhoto(holder.thumnail_friend,f);

        return view;
    }

    /**
     * The direction comes from the margin the caller has just set. A nonzero margin fades the
     * panel in (alpha 0 to 1 over 500 ms) with FriendAnimation's flag false. A zero margin fades
     * it out (1 to 0) with the flag true.
     */
    private void animateQuickedit(LinearLayout linearlayout, int height) {
        android.widget.LinearLayout.LayoutParams layoutparams = (android.widget.LinearLayout.LayoutParams) linearlayout.getLayoutParams();
        AnimationSet animationset = new AnimationSet(true);
        animationset.setInterpolator(new DecelerateInterpolator());
        if (layoutparams.bottomMargin != 0) {
            AlphaAnimation alphaanimation = new AlphaAnimation(0.0F, 1.0F);
            alphaanimation.setStartOffset(0L);
            alphaanimation.setDuration(500L);
            animationset.addAnimation(new FriendAnimation(null, 500, linearlayout, false, height, mContext));
            animationset.addAnimation(alphaanimation);
        } else {
            AlphaAnimation alphaanimation1 = new AlphaAnimation(1.0F, 0.0F);
            alphaanimation1.setStartOffset(0L);
            alphaanimation1.setDuration(500L);
            animationset.addAnimation(new FriendAnimation(null, 500, linearlayout, true, height, mContext));
            animationset.addAnimation(alphaanimation1);
        }
        // The set is wrapped in a LayoutAnimationController and the animation it returns is
        // started on the panel.
        linearlayout.startAnimation((new LayoutAnimationController(animationset)).getAnimation());
    }

    /**
     * A non-null list is appended to the current results, and null clears them. Nothing notifies
     * the list view here, so the caller has to do that.
     */
    public void setList(List<ClientVO> mList) {
        if (mList != null) {
            this.list.addAll(mList);
        } else {
            list.clear();
        }
    }
}
