/*
 * A horizontal ProgressBar that takes float counts and truncates them to int, so 99.9 becomes 99.
 */
package com.welvelio.callshow.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressView extends ProgressBar {
    public ProgressView(Context context, AttributeSet attrs) {
        // Passing the horizontal style as the default style resource gives the bar its horizontal
        // look.
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
    }

    public void setMaxCount(float maxCount) {
        setMax((int) maxCount);
    }

    public void setCurrentCount(float currentCount) {
        setProgress((int) currentCount);
    }
}
