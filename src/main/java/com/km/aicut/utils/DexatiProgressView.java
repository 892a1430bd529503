package com.km.aicut.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The AI cut screen's busy indicator (an indeterminate spinner).
 */
public class DexatiProgressView extends ProgressBar {

    public DexatiProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
