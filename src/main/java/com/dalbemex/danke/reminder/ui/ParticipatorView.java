/*
 * Builds one participant row for a task: the avatar, the name, a creator mark, the phone number
 * with call and message buttons, and a panel for sending a friend request. initView inflates the
 * row and picks which parts to show based on whether the attendee has a friend record, a phone
 * number and a server id. A single click listener sends each button to its action. The add-friend
 * switch opens or closes the request panel with an animation, and the send button posts the
 * request and resets the switch.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.LoaderImageForAttendee;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

public class ParticipatorView
  extends RelativeLayout
{
  private Context context;
  private View contentView;
  private LayoutInflater inflater;
  private Attendee attendee;
  private Task task;
  private ImageView participator_icon;
  private TextView participator_name;
  private TextView participator_phone;
  private ImageView participator_call;
  private ImageView participator_msg;
  private TextView txt_item_state;
  private TextView parti_addFriend_switch;
  private View phone_number_operation;
  private View msg_call_linear;
  private LinearLayout layout_add_content;
  private EditText edit_add_friend;
  private ImageView button_friend_add;
  /**
   * True while the add-friend panel is open; the switch click uses it to choose between opening
   * and closing.
   */
  private boolean flag = false;
  private LoaderImageForAttendee loaderImageForAttendee;
  private MyClickListener listener;
  private String number;
  /**
   * Used as the panel's negative bottom margin in pixels, and also passed to FriendAnimation.
   */
  private int height = 45;
  
  public ParticipatorView(Context context, Attendee attendee, Task task)
  {
    super(context);
    this.context = context;
    this.task = task;
    this.inflater = LayoutInflater.from(context);
    this.attendee = attendee;
    // Loads attendee avatars, falling back to the default avatar drawable.
    this.loaderImageForAttendee = new LoaderImageForAttendee(context, R.drawable.avatar_default);
    this.listener = new MyClickListener();
  }
  
  /**
   * Picks the direction from the current bottom margin: a non-zero margin (the panel was just set
   * to -height) fades in over 500 ms, and zero fades out, each paired with a FriendAnimation of
   * the same duration.
   */
  private void animateQuickedit(LinearLayout layout, int height)
  {
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setInterpolator(new DecelerateInterpolator());
    if (layoutParams.bottomMargin != 0)
    {
      AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
      alphaAnimation.setStartOffset(0L);
      alphaAnimation.setDuration(500L);
      animationSet.addAnimation(new FriendAnimation(null, 500, layout, false, height, this.context));
      animationSet.addAnimation(alphaAnimation);
    }
    else
    {
      AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
      alphaAnimation.setStartOffset(0L);
      alphaAnimation.setDuration(500L);
      animationSet.addAnimation(new FriendAnimation(null, 500, layout, true, height, this.context));
      animationSet.addAnimation(alphaAnimation);
    }
    // The set is wrapped in a LayoutAnimationController and its resulting animation is started on
    // the panel.
    layout.startAnimation(new LayoutAnimationController(animationSet).getAnimation());
  }
  
  /**
   * Must be called before the row is used, because it creates every child view the click listener
   * relies on. It returns the inflated row, which was inflated without a parent, so the caller has
   * to place it.
   */
  public View initView()
  {
    this.contentView = this.inflater.inflate(R.layout.participator_item, null);
    this.participator_icon = ((ImageView)this.contentView.findViewById(R.id.participator_icon));
    this.participator_name = ((TextView)this.contentView.findViewById(R.id.participator_name));
    this.participator_phone = ((TextView)this.contentView.findViewById(R.id.participator_phone));
    this.participator_call = ((ImageView)this.contentView.findViewById(R.id.participators_call));
    this.participator_msg = ((ImageView)this.contentView.findViewById(R.id.participators_msg));
    this.txt_item_state = ((TextView)this.contentView.findViewById(R.id.txt_item_state));
    this.parti_addFriend_switch = ((TextView)this.contentView.findViewById(R.id.parti_addFriend_switch));
    this.phone_number_operation = this.contentView.findViewById(R.id.phone_number_operation);
    this.msg_call_linear = this.contentView.findViewById(R.id.msg_call_linear);
    this.layout_add_content = ((LinearLayout)this.contentView.findViewById(R.id.layout_add_content));
    this.edit_add_friend = ((EditText)this.contentView.findViewById(R.id.edit_add_friend));
    this.button_friend_add = ((ImageView)this.contentView.findViewById(R.id.button_friend_add));
    // The phone number only ever comes from the friend record, so attendees without one keep a
    // null number.
    if (this.attendee.friend != null) {
      this.number = this.attendee.friend.getPhoneNumber();
    }
    // Mark the task's creator
    if (this.attendee.serverId == this.task.creator.intValue()) {
      this.txt_item_state.setBackgroundResource(R.drawable.parti_creator_mark);
    } else {
      ViewUtil.setViewBackground(this.txt_item_state, null);
    }
    this.loaderImageForAttendee.loadPhoto(this.participator_icon, this.attendee);
    this.participator_icon.setImageResource(R.drawable.avatar_default);
    this.participator_name.setText(this.attendee.name);
    // The operation area starts visible, and the branches below hide what each case does not need.
    this.phone_number_operation.setVisibility(View.VISIBLE);
    // A friend with a number gets the number plus call and message buttons; a friend without a
    // number gets no operation area at all.
    if (this.attendee.friend != null)
    {
      if (StringUtil.isNotNullOrEmpty(this.number))
      {
        this.parti_addFriend_switch.setVisibility(View.GONE);
        this.msg_call_linear.setVisibility(View.VISIBLE);
        this.participator_phone.setVisibility(View.VISIBLE);
        this.participator_phone.setText(this.number);
      }
      else
      {
        this.phone_number_operation.setVisibility(View.GONE);
        this.participator_phone.setVisibility(View.GONE);
      }
    }
    else if (StringUtil.isNotNullOrEmpty(this.number))
    {
      this.parti_addFriend_switch.setVisibility(View.GONE);
      this.msg_call_linear.setVisibility(View.GONE);
      this.participator_phone.setVisibility(View.VISIBLE);
      this.participator_phone.setText(this.number);
    }
    else
    {
      this.participator_phone.setVisibility(View.GONE);
      this.msg_call_linear.setVisibility(View.GONE);
      // Without a server id no friend request can be addressed, so the whole operation area is
      // hidden instead of offering the switch.
      if (this.attendee.serverId != 0L) {
        this.parti_addFriend_switch.setVisibility(View.VISIBLE);
      } else {
        this.phone_number_operation.setVisibility(View.GONE);
      }
    }
    // The same listener instance serves all four buttons and tells them apart by view id.
    this.participator_call.setOnClickListener(this.listener);
    this.participator_msg.setOnClickListener(this.listener);
    this.parti_addFriend_switch.setOnClickListener(this.listener);
    this.button_friend_add.setOnClickListener(this.listener);
    return this.contentView;
  }
  
  public void stopLoader()
  {
    this.loaderImageForAttendee.stop();
  }
  
  private class MyClickListener
    implements View.OnClickListener
  {
    private MyClickListener() {}
    
    @Override
    public void onClick(View view)
    {
      int id = view.getId();
      switch (id)
      {
      default: 
        return;
      case R.id.parti_addFriend_switch: 
        // Opening sets the margin to -45 first, so animateQuickedit sees a non-zero margin and
        // takes its fade-in branch.
        if (!ParticipatorView.this.flag)
        {
          ((LinearLayout.LayoutParams)ParticipatorView.this.layout_add_content.getLayoutParams()).bottomMargin = (-ParticipatorView.this.height);
          ParticipatorView.this.parti_addFriend_switch.setBackgroundResource(R.drawable.parti_add_switch_bg_open);
          // The padding is set again after each background change, because a new background can
          // reset a view's padding.
          ParticipatorView.this.parti_addFriend_switch.setPadding(11, 9, 11, 9);
          ParticipatorView.this.parti_addFriend_switch.setCompoundDrawablePadding(7);
          ParticipatorView.this.animateQuickedit(ParticipatorView.this.layout_add_content, ParticipatorView.this.height);
          ParticipatorView.this.parti_addFriend_switch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.parti_add_icon_white, 0, 0, 0);
          // -1 is opaque white as an ARGB int.
          ParticipatorView.this.parti_addFriend_switch.setTextColor(-1);
          ParticipatorView.this.flag = true;
          return;
        }
        ((LinearLayout.LayoutParams)ParticipatorView.this.layout_add_content.getLayoutParams()).bottomMargin = 0;
        ParticipatorView.this.parti_addFriend_switch.setBackgroundResource(R.drawable.parti_add_switch_bg_normal);
        ParticipatorView.this.parti_addFriend_switch.setPadding(11, 9, 11, 9);
        ParticipatorView.this.parti_addFriend_switch.setCompoundDrawablePadding(7);
        ParticipatorView.this.animateQuickedit(ParticipatorView.this.layout_add_content, ParticipatorView.this.height);
        ParticipatorView.this.flag = false;
        ParticipatorView.this.parti_addFriend_switch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.parti_add_icon_blue, 0, 0, 0);
        ParticipatorView.this.parti_addFriend_switch.setTextColor(ParticipatorView.this.context.getResources().getColor(R.color.day_today));
        return;
      case R.id.button_friend_add: 
        // The typed text goes along as the request message; sendAddFriend then clears the field
        // and closes the panel.
        String msg = ParticipatorView.this.edit_add_friend.getText().toString();
        ParticipatorView.this.sendAddFriend(ParticipatorView.this.attendee.serverId, ParticipatorView.this.attendee.name, msg);
        ParticipatorView.this.parti_addFriend_switch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.parti_add_icon_blue, 0, 0, 0);
        ParticipatorView.this.parti_addFriend_switch.setTextColor(ParticipatorView.this.context.getResources().getColor(R.color.day_today));
        return;
      case R.id.participators_msg: 
        // An empty or null number shows a short toast (duration 0 is Toast.LENGTH_SHORT) instead
        // of starting an activity.
        if (StringUtil.isNullOrEmpty(ParticipatorView.this.number))
        {
          Toast.makeText(ParticipatorView.this.context, ParticipatorView.this.context.getString(R.string.no_phone_number), 0).show();
          return;
        }
        if (StringUtil.isNotNullOrEmpty(ParticipatorView.this.number))
        {
          try
          {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SENDTO");
            // The smsto: URI opens a message composer addressed to the number; if no app can
            // handle it, the error is logged and nothing is shown.
            intent.setData(Uri.parse("smsto:" + ParticipatorView.this.number));
            ParticipatorView.this.context.startActivity(intent);
            return;
          }
          catch (ActivityNotFoundException e)
          {
            Log.e("TAG", "No activity found to send a message", e);
            return;
          }
        }
        break;
      case R.id.participators_call: 
        if (StringUtil.isNullOrEmpty(ParticipatorView.this.number))
        {
          Toast.makeText(ParticipatorView.this.context, ParticipatorView.this.context.getString(R.string.no_phone_number), 0).show();
          return;
        }
        if (StringUtil.isNotNullOrEmpty(ParticipatorView.this.number)) {
          try
          {
            Intent intent = new Intent();
            // ACTION_CALL with a tel: URI dials the number directly; if no activity handles it,
            // the exception is caught and only a log line is written.
            intent.setAction("android.intent.action.CALL");
            intent.setData(Uri.parse("tel:" + ParticipatorView.this.number));
            ParticipatorView.this.context.startActivity(intent);
            return;
          }
          catch (ActivityNotFoundException e)
          {
            Log.e("TAG", ParticipatorView.this.context.getString(R.string.cannot_call));
            return;
          }
        }
        break;
      }
    }
  }
  
  /**
   * The name parameter is not used in the request. After sending, the input is cleared, the panel
   * is hidden with GONE and the switch is reset to its closed look, with flag cleared so the next
   * switch click opens the panel again.
   */
  private void sendAddFriend(Long serverId, String name, String msg)
  {
    FriendUtil.sendFriendRequest(this.context, serverId.longValue(), msg);
    Toast.makeText(this.context, this.context.getResources().getString(R.string.friend_add_request_sent_toast), 0).show();
    this.edit_add_friend.setText("");
    this.layout_add_content.setVisibility(View.GONE);
    this.parti_addFriend_switch.setBackgroundResource(R.drawable.parti_add_switch_bg_normal);
    this.parti_addFriend_switch.setPadding(11, 9, 11, 9);
    this.parti_addFriend_switch.setCompoundDrawablePadding(7);
    this.flag = false;
  }
}
