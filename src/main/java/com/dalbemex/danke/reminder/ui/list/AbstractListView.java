/*
 * ListView base for lists that implement AbstractList, adding a no-argument refresh() that
 * forwards to refresh(false) so callers need not pass the flag; subclasses supply
 * refresh(boolean).
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public abstract class AbstractListView extends ListView implements AbstractList{

    private Context mContext;

    public AbstractListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public AbstractListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractListView(Context context) {
        this(context, null);
    }

    public void refresh(){
        refresh(false);
    }

}
