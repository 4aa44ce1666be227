/*
 * Reads android:maxHeight once in the constructor and, when it is positive, caps the measured
 * height at that value.
 */
package com.mellario.camerafind.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView no taller than the layout's android:maxHeight; past it the rows scroll.
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        maxHeight = array.getDimensionPixelSize(0, 0);
        // The pixel size has already been copied out, so the TypedArray can be returned to the
        // pool.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The cap replaces the parent's spec whatever its mode, so a parent's EXACTLY 200 px under
        // a 300 px cap becomes AT_MOST 300 px; with no maxHeight the spec passes through
        // unchanged.
        if (maxHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
