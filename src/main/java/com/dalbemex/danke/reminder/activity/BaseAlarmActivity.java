/*
 * Builds, at creation, a lookup from repeat-mode integers to their display names so that
 * subclasses can label a mode through repeatMap.get(mode).
 */
package com.dalbemex.danke.reminder.activity;

import android.os.Bundle;
import android.util.SparseArray;

import com.dalbemex.danke.reminder.R;

public class BaseAlarmActivity extends AbstractActivity {
    protected String[] repeatStringArr;
    protected int[] repeatValues;
    protected SparseArray<String> repeatMap = null;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        initData();
    }
    
    private void initData() {
        repeatStringArr = getResources().getStringArray(R.array.alarm_repeat_name_array);
        repeatValues =  getResources().getIntArray(R.array.alarm_repeat_mode_array);
        
        repeatMap = new SparseArray<String>();
        // Pairs the two resource arrays index by index, so they must list modes in the same order.
        // For example, values {0, 1} with names {"Never", "Daily"} give 1 → "Daily". A shorter
        // name array throws ArrayIndexOutOfBoundsException, and a repeated value keeps the later
        // name.
        for(int i= 0; i< repeatValues.length; i++) {
               int key = repeatValues[i];
               repeatMap.put(key, repeatStringArr[i]);
        }
    }
}
