package com.dalbemex.danke.reminder;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class styleable {
        /** Attributes that can be used with a AllAppsSlidingView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AllAppsSlidingView_background_color com.dalbemex.danke.reminder:background_color}</code></td><td></td></tr>
           <tr><td><code>{@link #AllAppsSlidingView_listSelector com.dalbemex.danke.reminder:listSelector}</code></td><td></td></tr>
           <tr><td><code>{@link #AllAppsSlidingView_pager_dot_height com.dalbemex.danke.reminder:pager_dot_height}</code></td><td></td></tr>
           <tr><td><code>{@link #AllAppsSlidingView_pager_height com.dalbemex.danke.reminder:pager_height}</code></td><td></td></tr>
           </table>
           @see #AllAppsSlidingView_background_color
           @see #AllAppsSlidingView_listSelector
           @see #AllAppsSlidingView_pager_dot_height
           @see #AllAppsSlidingView_pager_height
         */
        public static final int[] AllAppsSlidingView = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a
        };
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#background_color}
          attribute's value can be found in the {@link #AllAppsSlidingView} array.

          @attr name com.dalbemex.danke.reminder:background_color
        */
        public static final int AllAppsSlidingView_background_color = 1;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#listSelector}
          attribute's value can be found in the {@link #AllAppsSlidingView} array.

          @attr name com.dalbemex.danke.reminder:listSelector
        */
        public static final int AllAppsSlidingView_listSelector = 3;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#pager_dot_height}
          attribute's value can be found in the {@link #AllAppsSlidingView} array.

          @attr name com.dalbemex.danke.reminder:pager_dot_height
        */
        public static final int AllAppsSlidingView_pager_dot_height = 0;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#pager_height}
          attribute's value can be found in the {@link #AllAppsSlidingView} array.

          @attr name com.dalbemex.danke.reminder:pager_height
        */
        public static final int AllAppsSlidingView_pager_height = 2;
        /** Attributes that can be used with a DatePicker.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DatePicker_android_calendarViewShown android:calendarViewShown}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_endYear android:endYear}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_layout android:layout}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_maxDate android:maxDate}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_minDate android:minDate}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_spinnersShown android:spinnersShown}</code></td><td></td></tr>
           <tr><td><code>{@link #DatePicker_android_startYear android:startYear}</code></td><td></td></tr>
           </table>
           @see #DatePicker_android_calendarViewShown
           @see #DatePicker_android_endYear
           @see #DatePicker_android_layout
           @see #DatePicker_android_maxDate
           @see #DatePicker_android_minDate
           @see #DatePicker_android_spinnersShown
           @see #DatePicker_android_startYear
         */
        public static final int[] DatePicker = {
            0x010100f2, 0x0101017c, 0x0101017d, 0x0101033f,
            0x01010340, 0x0101034b, 0x0101034c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#calendarViewShown}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#calendarViewShown}.

          @attr name android:calendarViewShown
        */
        public static final int DatePicker_android_calendarViewShown = 6;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#endYear}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#endYear}.

          @attr name android:endYear
        */
        public static final int DatePicker_android_endYear = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout}
          attribute's value can be found in the {@link #DatePicker} array.

          @attr name android:layout
        */
        public static final int DatePicker_android_layout = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#maxDate}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#maxDate}.

          @attr name android:maxDate
        */
        public static final int DatePicker_android_maxDate = 4;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#minDate}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#minDate}.

          @attr name android:minDate
        */
        public static final int DatePicker_android_minDate = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#spinnersShown}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#spinnersShown}.

          @attr name android:spinnersShown
        */
        public static final int DatePicker_android_spinnersShown = 5;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#startYear}
          attribute's value can be found in the {@link #DatePicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#startYear}.

          @attr name android:startYear
        */
        public static final int DatePicker_android_startYear = 1;
        /** Attributes that can be used with a NumberPicker.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #NumberPicker_android_fadingEdgeLength android:fadingEdgeLength}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_android_maxHeight android:maxHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_android_maxWidth android:maxWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_android_minHeight android:minHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_android_minWidth android:minWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_android_orientation android:orientation}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_flingable com.dalbemex.danke.reminder:flingable}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_selectionDivider com.dalbemex.danke.reminder:selectionDivider}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_selectionDividerHeight com.dalbemex.danke.reminder:selectionDividerHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #NumberPicker_solidColor com.dalbemex.danke.reminder:solidColor}</code></td><td></td></tr>
           </table>
           @see #NumberPicker_android_fadingEdgeLength
           @see #NumberPicker_android_maxHeight
           @see #NumberPicker_android_maxWidth
           @see #NumberPicker_android_minHeight
           @see #NumberPicker_android_minWidth
           @see #NumberPicker_android_orientation
           @see #NumberPicker_flingable
           @see #NumberPicker_selectionDivider
           @see #NumberPicker_selectionDividerHeight
           @see #NumberPicker_solidColor
         */
        public static final int[] NumberPicker = {
            0x010100c4, 0x010100e0, 0x0101011f, 0x01010120,
            0x0101013f, 0x01010140, 0x7f010014, 0x7f010015,
            0x7f010016, 0x7f010017
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#fadingEdgeLength}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#fadingEdgeLength}.

          @attr name android:fadingEdgeLength
        */
        public static final int NumberPicker_android_fadingEdgeLength = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#maxHeight}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#maxHeight}.

          @attr name android:maxHeight
        */
        public static final int NumberPicker_android_maxHeight = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#maxWidth}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#maxWidth}.

          @attr name android:maxWidth
        */
        public static final int NumberPicker_android_maxWidth = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#minHeight}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#minHeight}.

          @attr name android:minHeight
        */
        public static final int NumberPicker_android_minHeight = 5;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#minWidth}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#minWidth}.

          @attr name android:minWidth
        */
        public static final int NumberPicker_android_minWidth = 4;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#orientation}
          attribute's value can be found in the {@link #NumberPicker} array.

          <p>This corresponds to the global attribute
          resource symbol {@link android.R.attr#orientation}.

          @attr name android:orientation
        */
        public static final int NumberPicker_android_orientation = 0;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#flingable}
          attribute's value can be found in the {@link #NumberPicker} array.

          @attr name com.dalbemex.danke.reminder:flingable
        */
        public static final int NumberPicker_flingable = 7;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#selectionDivider}
          attribute's value can be found in the {@link #NumberPicker} array.

          @attr name com.dalbemex.danke.reminder:selectionDivider
        */
        public static final int NumberPicker_selectionDivider = 8;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#selectionDividerHeight}
          attribute's value can be found in the {@link #NumberPicker} array.

          @attr name com.dalbemex.danke.reminder:selectionDividerHeight
        */
        public static final int NumberPicker_selectionDividerHeight = 9;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#solidColor}
          attribute's value can be found in the {@link #NumberPicker} array.

          @attr name com.dalbemex.danke.reminder:solidColor
        */
        public static final int NumberPicker_solidColor = 6;
        /** Attributes that can be used with a indicatorTitleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #indicatorTitleView_bottomLineColor com.dalbemex.danke.reminder:bottomLineColor}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_bottomLineHeight com.dalbemex.danke.reminder:bottomLineHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_indicatorColor com.dalbemex.danke.reminder:indicatorColor}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_indicatorFontColor com.dalbemex.danke.reminder:indicatorFontColor}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_indicatorFontSize com.dalbemex.danke.reminder:indicatorFontSize}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_indicatorHeight com.dalbemex.danke.reminder:indicatorHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #indicatorTitleView_indicatorRangeFontWidth com.dalbemex.danke.reminder:indicatorRangeFontWidth}</code></td><td></td></tr>
           </table>
           @see #indicatorTitleView_bottomLineColor
           @see #indicatorTitleView_bottomLineHeight
           @see #indicatorTitleView_indicatorColor
           @see #indicatorTitleView_indicatorFontColor
           @see #indicatorTitleView_indicatorFontSize
           @see #indicatorTitleView_indicatorHeight
           @see #indicatorTitleView_indicatorRangeFontWidth
         */
        public static final int[] indicatorTitleView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#bottomLineColor}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:bottomLineColor
        */
        public static final int indicatorTitleView_bottomLineColor = 2;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#bottomLineHeight}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:bottomLineHeight
        */
        public static final int indicatorTitleView_bottomLineHeight = 3;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#indicatorColor}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:indicatorColor
        */
        public static final int indicatorTitleView_indicatorColor = 0;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#indicatorFontColor}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:indicatorFontColor
        */
        public static final int indicatorTitleView_indicatorFontColor = 4;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#indicatorFontSize}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:indicatorFontSize
        */
        public static final int indicatorTitleView_indicatorFontSize = 5;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#indicatorHeight}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:indicatorHeight
        */
        public static final int indicatorTitleView_indicatorHeight = 1;
        /**
          <p>This symbol is the offset where the {@link com.dalbemex.danke.reminder.R.attr#indicatorRangeFontWidth}
          attribute's value can be found in the {@link #indicatorTitleView} array.

          @attr name com.dalbemex.danke.reminder:indicatorRangeFontWidth
        */
        public static final int indicatorTitleView_indicatorRangeFontWidth = 6;
    }
}
