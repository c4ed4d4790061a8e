/*
 * RecyclerView with the three standard constructors, so that it can be built in code or inflated
 * from XML. It adds a switch for change animations.
 */
package com.lorrabex.scan.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class EmptyRecyclerView extends RecyclerView {

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether a changed item is cross-faded; off keeps frequent updates (progress) from flickering. */
    public void setSupportsChangeAnimations(boolean supports) {
        // Only a SimpleItemAnimator has this setting. With any other animator, or with none, the
        // call does nothing, so it must come after any setItemAnimator.
        if (getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(supports);
        }
    }
}
