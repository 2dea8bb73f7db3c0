/*
 * Lets the user pick the weekdays a reminder repeats on, and shows today's Gregorian month and
 * day, weekday and lunar date. init reads a Repeat from the launching intent and builds a
 * Monday-first list of WeekObj rows, each checked if the Repeat has that day enabled. Row taps
 * toggle one day, and the four shortcut buttons set every row at once, each followed by an adapter
 * refresh. On back, by image or key, closeCurrentActivity writes the checked rows into the Repeat,
 * picks a repeat type and a summary label, and returns both with RESULT_OK. Row index i in weeks
 * always maps to cal_weeks[i].
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.WeekObj;
import com.dalbemex.danke.reminder.task.WeekSelectAdapter;
import com.dalbemex.danke.reminder.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetupCycleSettingActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ImageView img_about_back;

    private ListView getup_weeks_list;

    private TextView clear_all_select;
    private TextView select_workday;
    private TextView select_weekend;
    private TextView select_everyday;

    private List<WeekObj> weeks;

    private WeekSelectAdapter weekSelectAdapter;

    private String[] textWeeks;

    private String[] sleeptimes;

    private long currentTime;

    private Calendar calendar;

    private TextView gregorian_month;
    private TextView gregorian_day;
    private TextView week_day;
    private TextView lunar_calendar;

    /**
     * Tallies of checked Monday–Friday and Saturday–Sunday rows, filled only by
     * closeCurrentActivity.
     */
    private int count_weekday = 0;
    private int count_weekend = 0;

    private Context mContext;
    private Intent intent;
    private Repeat repeat;
    /**
     * Monday-first order shared with sleeptimes and weeks. Indices 0–4 are weekdays and 5–6 the
     * weekend, and the shortcut buttons and the tallies depend on that split.
     */
    private int[] cal_weeks = new int[] {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zixun_gc_layout);
        mContext = this;

        // initView must run first, because init fills the list and text views it looks up.
        initView();

        init();
    }

    private void init() {
        intent = getIntent();
        currentTime = System.currentTimeMillis();
        if (intent != null) {
            repeat = (Repeat) intent.getParcelableExtra("repeat");
        } else {
            repeat = new Repeat();
            repeat.setRepeatKey(0);
            repeat.setIsCustom(true);
            repeat.setType(RepeatEnum.ONCE);
        }
        // Indexed by the same i as cal_weeks, so this array needs at least seven titles in
        // Monday-first order.
        sleeptimes = getResources().getStringArray(R.array.week_time);
        weeks = new ArrayList<WeekObj>();
        for (int i = 0; i < cal_weeks.length; i++) {
            if (repeat.getDayOfWeekIsEnable(cal_weeks[i])) {
                weeks.add(new WeekObj(sleeptimes[i], true));
            } else {
                weeks.add(new WeekObj(sleeptimes[i], false));
            }
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        // Unlike sleeptimes, this array is indexed by Calendar.DAY_OF_WEEK - 1, so it is read in
        // Sunday-first order (see getWeekDayStr).
        textWeeks = mContext.getResources().getStringArray(R.array.week_time_text);
        weekSelectAdapter = new WeekSelectAdapter(weeks, mContext);
        getup_weeks_list.setAdapter(weekSelectAdapter);

        // getDateMonth adds 1 to the zero-based Calendar.MONTH, so January is shown as 1.
        gregorian_month.setText(gregorian_month.getResources().getString(R.string.calendar_month,
                getDateMonth(currentTime)));
        gregorian_day.setText(getDateDay(currentTime) + "");
        week_day.setText(getWeekDayStr(calendar));
        lunar_calendar.setText(getString(R.string.calendar_day,
                ChineseCalendar.toLundarMonthDay(calendar.getTimeInMillis(), mContext)));



    }

    private void initView() {
        img_about_back = (ImageView) findViewById(R.id.img_about_back);

        clear_all_select = (TextView) findViewById(R.id.clear_all_select);
        select_workday = (TextView) findViewById(R.id.select_workday);
        select_weekend = (TextView) findViewById(R.id.select_weekend);
        select_everyday = (TextView) findViewById(R.id.select_everyday);

        getup_weeks_list = (ListView) findViewById(R.id.getup_weeks_list);
        gregorian_month = (TextView) findViewById(R.id.gregorian_month);
        gregorian_day = (TextView) findViewById(R.id.gregorian_day);
        week_day = (TextView) findViewById(R.id.week_day);
        lunar_calendar = (TextView) findViewById(R.id.lunar_calendar);


        img_about_back.setOnClickListener(this);

        clear_all_select.setOnClickListener(this);
        select_workday.setOnClickListener(this);
        select_weekend.setOnClickListener(this);
        select_everyday.setOnClickListener(this);

        getup_weeks_list.setOnItemClickListener(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.img_about_back:
            closeCurrentActivity();
            break;
        case R.id.clear_all_select:
            for (WeekObj weekObj : weeks) {
                weekObj.checked = false;
            }
            weekSelectAdapter.notifyDataSetChanged();
            break;
        case R.id.select_workday:
            for (int i = 0; i < weeks.size(); i++) {
                // The first five rows are Monday to Friday, so only they are checked and Saturday
                // and Sunday are cleared.
                if (i < 5) {
                    weeks.get(i).checked = true;
                } else {
                    weeks.get(i).checked = false;
                }
            }

            weekSelectAdapter.notifyDataSetChanged();
            break;
        case R.id.select_weekend:
            for (int i = 0; i < weeks.size(); i++) {
                if (i < 5) {
                    weeks.get(i).checked = false;
                } else {
                    weeks.get(i).checked = true;
                }
            }

            weekSelectAdapter.notifyDataSetChanged();
            break;
        case R.id.select_everyday:
            for (int i = 0; i < weeks.size(); i++) {
                weeks.get(i).checked = true;
            }
            weekSelectAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter wraps this same list, so a list position is also an index into weeks and
        // cal_weeks.
        WeekObj obj = weeks.get(position);
        if (obj.checked) {
            obj.checked = false;
        } else {
            obj.checked = true;
        }

        weekSelectAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back closes the screen. The event is still handed to super
        // afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && KeyEvent.ACTION_UP == event.getAction()) {
            closeCurrentActivity();
        }

        return super.dispatchKeyEvent(event);
    }

    private void closeCurrentActivity() {

        // Reset so each call counts from zero.
        count_weekday = 0;
        count_weekend = 0;

        StringBuilder selectedStr = new StringBuilder();


        Intent mIntent = new Intent();
        for (int i = 0; i < weeks.size(); i++) {

            if (weeks.get(i).checked) {
                // Both checked and unchecked days are written, so a day cleared in the list is
                // also cleared in the Repeat.
                repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i], true);
                // Each title gets a trailing comma. The custom-label branch trims the last one.
                selectedStr.append(weeks.get(i).title + ",");
            } else {
                repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i], false);
            }

            if (i < 5 && weeks.get(i).checked) {
                count_weekday++;
            } else if (weeks.get(i).checked) {
                count_weekend++;
            }

        }


        // Cases are tested in order: all seven, exactly Monday–Friday, exactly Saturday and
        // Sunday, none, then any other mix. For example, Monday, Wednesday and Saturday give
        // weekday 2 and weekend 1, so they fall to the last branch and are labelled with the three
        // titles joined by commas.
        if (count_weekday + count_weekend == 7) {
            mIntent.putExtra("cycleValue", getString(R.string.weeks_everyday));
            repeat.setType(RepeatEnum.ONCEPERDAY);
        } else if (count_weekday == 5 && count_weekend == 0) {
            mIntent.putExtra("cycleValue", getString(R.string.weeks_workday));
            repeat.setType(RepeatEnum.ONCEPERWEEK);
        } else if (count_weekday == 0 && count_weekend == 2) {
            mIntent.putExtra("cycleValue", getString(R.string.weeks_weekend));
            repeat.setType(RepeatEnum.ONCEPERWEEK);
        } else if (count_weekday == 0 && count_weekend == 0) {
            mIntent.putExtra("cycleValue", getString(R.string.once));
            repeat.setType(RepeatEnum.ONCE);
        } else {
            // selectedStr is never empty here, because the no-selection case is caught above, so
            // length() - 1 is at least the index of the final comma that gets dropped.
            mIntent.putExtra("cycleValue",
                    selectedStr.toString().substring(0, selectedStr.length() - 1));
            repeat.setType(RepeatEnum.ONCEPERWEEK);
        }
        mIntent.putExtra("repeat", repeat);
        setResult(Activity.RESULT_OK, mIntent);

        finish();
        // Called after finish so the closing uses the reverse slide animation.
        overridePendingTransition(R.anim.anim_reverse_start, R.anim.anim_reverse_end);
    }

    /**
     * Builds its own Calendar in the default time zone, so the instance field calendar is not
     * touched.
     */
    private int getDateDay(long mDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDate);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private int getDateMonth(long mDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDate);
        return calendar.get(Calendar.MONTH) + 1;
    }

    private String getWeekDayStr(Calendar calendar) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). For example, Wednesday (4) reads
        // textWeeks[3].
        String strWeek = textWeeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        return strWeek;
    }
}
