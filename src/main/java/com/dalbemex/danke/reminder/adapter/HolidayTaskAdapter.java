/*
 * Fills a list of holiday tasks, taking each row's title and picture from the Holiday record
 * looked up by the task's holiday code, and opens a detail panel only on the row whose id matches
 * quickEditId. Tapping the picture in that panel calls showImg, which places the layoutView
 * overlay over the row, then zooms and centres it while layout_home fades in. Any touch on
 * layout_home then calls hidenPicDetail, which runs the reverse. Both methods use rate, widthDiff
 * and heightDiff, so hiding depends on the values the last showImg computed. isAnimation blocks a
 * new zoom while one runs, and imageIsShow tells the touch listener whether a preview is open.
 */
package com.dalbemex.danke.reminder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HolidayTaskAdapter extends TaskAdapterBase {
	
	private LinearLayout layout_home;
	/**
	 * Replaced by reference in setListView rather than copied.
	 */
	private List<HolidayTask> mList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    private RelativeLayout layoutView;
    private ImageView imagePreView;
    private Handler handler;
    private int widthDiff;
	private int heightDiff;
	private boolean imageIsShow = false;
	/**
	 * Screen width divided by the row background's width, set in showImg; hidenPicDetail scales
	 * back from this value.
	 */
	private float rate = 0f;
	private boolean isAnimation = false;
	private HolidayService holidayService;
	/**
	 * The only message code the handler acts on; it is sent when the hide zoom ends.
	 */
	private final int flag_ontouch_end = 0;
	/**
	 * Duration in milliseconds for opening and closing a row's detail panel.
	 */
	private int list_open_time;
	/**
	 * When false, panels open or close at once instead of animating.
	 */
	private boolean clickedItem = false;
	
    public HolidayTaskAdapter(Context context, View.OnClickListener taskItemClickListener) {
		super(context, taskItemClickListener);		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		holidayService = new HolidayService(context);
    	
    	// Created with no Looper argument, so it runs on the constructing thread; the overlay is
    	// taken down through it, after the animation callback has returned.
    	handler = new Handler() {
    		public void handleMessage(android.os.Message msg) {
    			switch (msg.what) {
    			case flag_ontouch_end:
    				layoutView.setVisibility(View.GONE);
    				layoutView.clearAnimation();
    				imagePreView.setBackgroundResource(0);
    				break;
    			default:
    				break;
    			}
    		}

    	};
    	// If the context is not an Activity, or a view id is absent from its layout, the exception
    	// is printed and the overlay fields stay null.
    	try {
    		Activity activity = (Activity) context;
    		layout_home = (LinearLayout) activity.findViewById(R.id.layout_home);
    		imagePreView = (ImageView) activity
    				.findViewById(R.id.image_bg);
    		layoutView = (RelativeLayout) activity.findViewById(R.id.layout_container);
    		layout_home.setOnTouchListener(new View.OnTouchListener() {

    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				if (imageIsShow) {
    					hidenPicDetail();
    				}
    				
    				// Returning false leaves the touch to the view's other handling, so closing
    				// the preview does not consume it.
    				return false;
    			}
    		});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	list_open_time = mContext.getResources().getInteger(R.integer.list_open_time);
	}
    
    /**
     * The overlay shrinks from rate back to 1 and slides back by widthDiff and heightDiff over 500
     * ms, while layout_home fades out over 300 ms. Nothing happens while another zoom is running.
     */
    public void hidenPicDetail() {
		// set animation
		if (!isAnimation) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(rate, 1, rate,
					1);
			TranslateAnimation anima = new TranslateAnimation(-widthDiff, 0,
					-heightDiff, 0);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding is posted to the handler, which makes layoutView GONE and removes the
					// preview image.
					Message message = new Message();
					message.what = flag_ontouch_end;
					handler.sendMessage(message);
					isAnimation = false;
				}
			});
			set.addAnimation(scaleAnimation);
			set.addAnimation(anima);
			set.setDuration(500);

			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(300);
			alpha.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once faded, layout_home is GONE and gets no touches until showImg shows it
					// again.
					layout_home.setClickable(false);
					layout_home.setFocusable(false);
					layout_home.setVisibility(View.GONE);
					layout_home.clearAnimation();
					imageIsShow = false;
				}
			});

			layout_home.startAnimation(alpha);
			layoutView.startAnimation(set);
		}
	}

	/**
	 * STAMP treats stampValue as a drawable name and shows nothing if no such drawable exists,
	 * though the event is still logged; PHOTO treats it as a file path.
	 */
	private void setShowPic(TasksListViewHolder vh,final TaskStampType _stampType, final String stampValue) {
		vh.img_item_show_pic.setTag(vh.entityId);
		vh.img_item_show_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_stampType == TaskStampType.STAMP) {
					if (StringUtil.isNotNullOrEmpty(stampValue)) {
						int resId = ResourceUtil.getResourceIdByNameAndType(mContext, stampValue, ResourceUtil.ResourceType.drawable);
						if (resId != 0) {
							Drawable able = mContext.getResources().getDrawable(resId);
							showImg(able, vh);
						}
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowPersonalized", null);
					}
				}
				else if(_stampType == TaskStampType.PHOTO){
					File file = null;
					if (stampValue!=null&&stampValue.length()>0) {
						file = new File(stampValue);
					}
					showImg(Drawable.createFromPath(file.getAbsolutePath()), vh);
					FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowPersonalized", null);
				}
			}
		});
	}

	/**
	 * Lays layoutView exactly over the row's background, then zooms it so that it fills the screen
	 * width and is centred on the screen.
	 */
	private void showImg(Drawable picMap, TasksListViewHolder vh) {
		imageIsShow = true;
		int statusBarHeight = Setting.getStatusBarHeight(mContext);
		int width = Setting.getScreenWidth(mContext);
		int height = Setting.getScreenHeight(mContext);
		int[] location = new int[2];
		vh.layout_item_bg.getLocationOnScreen(location);
		int x = location[0];
		// Subtracting the status bar height makes the top margin count from below the status bar.
		int y = location[1] - statusBarHeight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				vh.layout_item_bg.getWidth(), vh.layout_item_bg.getHeight());
		params.leftMargin = x;
		params.topMargin = y;
		// Example: a 1080x1920 screen and a 540x200 row give a rate of 2.0. The scaled row is 400
		// high, so bestHeight is (1920-400)/2 = 760 and bestWidth is 0. A row at x 30, y 300 then
		// gives widthDiff 30 and heightDiff -460.
		rate = (float) width / vh.layout_item_bg.getWidth();
		double bestHeight = (height - vh.layout_item_bg.getHeight() * rate) / 2;
		double bestWidth = (width - vh.layout_item_bg.getWidth() * rate) / 2;
		heightDiff = (int) (y - bestHeight);
		widthDiff = (int) (x - bestWidth);
		layoutView.setLayoutParams(params);
		ViewUtil.setViewBackground(imagePreView, picMap);
		layoutView.setVisibility(View.VISIBLE);
		layoutView.requestLayout();

		// set animation
		if (!isAnimation) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, rate, 1, rate);
			TranslateAnimation anima = new TranslateAnimation(0, -widthDiff, 0,
					-heightDiff);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation = false;
				}
			});
			set.addAnimation(scaleAnimation);
			set.addAnimation(anima);
			set.setDuration(500);
			// Keeps the zoomed scale and offset after the end; hidenPicDetail starts its reverse
			// from those same values.
			set.setFillAfter(true);

			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(300);
			alpha.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// layout_home becomes visible and clickable at the start, so it can catch the
					// touch that closes the preview.
					layout_home.setClickable(true);
					layout_home.setFocusable(true);
					layout_home.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_home.clearAnimation();
				}
			});

			layout_home.startAnimation(alpha);
			layoutView.startAnimation(set);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows carry no stable id.
		return 0;
	}

	/**
	 * Rows are inflated once and reused through the holder kept in the view's tag; only the first
	 * inflation sets the icon size and the click listener.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TasksListViewHolder vh = new TasksListViewHolder();
		if (view == null) {
			view = mInflater.inflate(R.layout.task_item, null);
			view.setTag(vh);
			vh.task_subject = (TextView)view.findViewById(R.id.task_item_subject);
			vh.layout_item_bg = view.findViewById(R.id.layout_item_bg);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Setting. getIconWidth(mContext),
					Setting.getIconHeight(mContext));
			// These margins are raw pixels, not dp.
			params.setMargins(18, 3, 0, 5);
			vh.layout_item_bg.setLayoutParams(params);
			vh.type =(TextView)view.findViewById(R.id.task_item_type);
			vh.typetext = (TextView)view.findViewById(R.id.task_item_textday);
			vh.img_type = (ImageView)view.findViewById(R.id.task_item_left_img);
			vh.text_also = (TextView)view.findViewById(R.id.task_item_also);
			vh.text_also_day = (TextView)view.findViewById(R.id.task_item_also_day);
			vh.text_also_day_num = (TextView)view.findViewById(R.id.task_item_also_day_num);
			vh.quickEditLayout = (LinearLayout) view.findViewById(R.id.layout_item_quick_edit);
			vh.img_item_show_pic = (ImageView) view.findViewById(R.id.task_item_show_pic);
			vh.txt_item_show_time = (TextView) view.findViewById(R.id.task_item_show_time);
			vh.spacerView = view.findViewById(R.id.layout_task_item);
			// initData tags this view with the task id on every bind.
			vh.spacerView.setOnClickListener(taskItemClickListener);
		} else {
			vh = (TasksListViewHolder)view.getTag();
		}

		HolidayTask ht = mList.get(position);
		// A null entry leaves a reused view showing its previous content.
		if (ht != null) {
			initData(ht,vh);
		}
		return view;
	}

	/**
	 * Empties the previously held list object, then keeps the caller's list itself, so later
	 * changes to it are seen by getView.
	 */
	public void setListView(List<HolidayTask> list) {
		mList.clear();
		mList = list;
	}
	
	/**
	 * The title is the holiday's serverTitle when that is set, otherwise a string resource named
	 * by its title. The detail panel opens for the row matching quickEditId and closes for each
	 * other row.
	 */
	private void initData(HolidayTask ht,TasksListViewHolder vh) {
		Holiday h = holidayService.getHolidayByCode(ht.holidayCode);
		vh.entityId = (long)ht.id;
		vh.spacerView.setTag(vh.entityId);
		vh.spacerView.findViewById(R.id.card_background).setBackgroundResource(R.drawable.card_bg);
		if (StringUtil.isNotNullOrEmpty(h.serverTitle)) {
			vh.task_subject.setText(h.serverTitle);
		}else {
			int sid = mContext.getResources().getIdentifier(h.title, "string", mContext.getPackageName());
			vh.task_subject.setText(sid);
		}
		
		vh.type.setCompoundDrawablesWithIntrinsicBounds(ht.typeIconId, 0, 0, 0);
		vh.typetext.setText(ht.currentDay);
		vh.typetext.setTextColor(ht.textColorId);
		
		// The "also" labels show only together with the also icon.
		if (ht.typeIconId == R.drawable.also) {
			vh.text_also.setVisibility(View.VISIBLE);
			vh.text_also_day.setVisibility(View.VISIBLE);
		}else {
			vh.text_also.setVisibility(View.GONE);
			vh.text_also_day.setVisibility(View.GONE);
		}
		// Day text is 14 sp, or 12 sp for holidays of type 1, while the right-hand day number uses
		// the task's own size in pixels.
		int data_txtSize = 14;
		if (h.type == 1) {
			data_txtSize = 12;
		}
		vh.text_also_day_num.setText(ht.afterDayName);
		vh.text_also_day_num.setTextSize(TypedValue.COMPLEX_UNIT_PX,ht.rightDayTextSize);
		vh.text_also_day_num.setTextColor(ht.textColorId);
		vh.typetext.setTextSize(TypedValue.COMPLEX_UNIT_SP,data_txtSize);
		vh.img_type.setBackgroundResource(ht.leftTypeId);
		if (vh.entityId.longValue()==quickEditId) {
			vh.quickEditLayout.setVisibility(View.GONE);
			File imageFile = null;
			// The holiday's own image is used only when its version is above -1, its path is set
			// and the file exists. Otherwise the row gets the default shade and the
			// holiday_default stamp.
			if (h!=null && h.version>-1&&StringUtil.isNotNullOrEmpty(h.imagePath)) {
				imageFile = new File(h.imagePath);
			}
			if (imageFile!=null&&imageFile.exists()) {
				ViewUtil.setViewBackground(vh.img_item_show_pic, Drawable.createFromPath(imageFile.getAbsolutePath()));
				setShowPic(vh,TaskStampType.PHOTO,imageFile.getAbsolutePath());
			}else {
				vh.img_item_show_pic.setBackgroundResource(R.drawable.btn_team_person_shade);
				setShowPic(vh,TaskStampType.STAMP,"holiday_default");
			}
			Calendar htCal = Calendar.getInstance();
			htCal.setTimeInMillis(ht.solarTimeStamp);
			String date = TaskUtil.getTaskTimeStr(ht.solarTimeStamp, mContext);
			vh.txt_item_show_time.setText(date);
			animationToShow(vh.quickEditLayout,ht.detailHeight);
		}else {
			animationToHide(vh.quickEditLayout,ht.detailHeight);
		}
	}
	
	/**
	 * 张开
	 * 
	 * @param view
	 */
	private void animationToShow(final View view, final int height) {

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(list_open_time);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);

		Animation large = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	        	// Height follows the interpolated time plus 1 px; a 200 px panel is 101 px halfway
	        	// through and 201 px at the end.
	        	params.height = (int) (height * interpolatedTime)+1;
	        	params.topMargin = 3;
	        	view.setLayoutParams(params);
	        	view.setVisibility(View.VISIBLE);
	        }
	    };
		
	    if (clickedItem) {
	    	animationSet.addAnimation(large);
			animationSet.addAnimation(animation);
			view.startAnimation(animationSet);
		}else {
			// Without animation, the panel wraps its content instead of using detailHeight.
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.topMargin = 3;
			view.setLayoutParams(params2);
        	view.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * 收起
	 * 
	 * @param view
	 */
	private void animationToHide(final View view, final int height) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(list_open_time);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
		
		Animation small = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	// Example: a 200 px panel at time 0.25 is 150 px and reaches 0 at the end.
            	params.height = (int) (height-height*interpolatedTime);
            	view.setLayoutParams(params);
            }
        };

        small.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The shrink's end is what leaves the panel GONE; the alpha fade alone would not
				// hide it.
				view.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
        if (clickedItem) {
        	animationSet.addAnimation(small);
    		animationSet.addAnimation(animation);
    		view.startAnimation(animationSet);
		}else {
			// When not animating, the panel is hidden at once.
			view.setVisibility(View.GONE);
		}
	}

}
