/*
 * Shows one feedback string in a compound LinearLayout. Every constructor inflates the feedback
 * item layout into this view and caches its text view, and setData then replaces the shown text.
 */
package com.syvobex.deyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.syvobex.deyou.R;

public class FeedbackItemView extends LinearLayout {

    private TextView feedbackTv;

    public FeedbackItemView(Context context) {
        super(context);
        initView(context);
    }

    public FeedbackItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FeedbackItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the lookup
     * below finds feedbackTv inside it.
     */
    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.item_feedback_layout,this);
        feedbackTv = view.findViewById(R.id.feedbackTv);
    }

    /**
     * feedbackTv is set in every constructor, so this can be called right after construction.
     */
    public void setData(String feedback){
        feedbackTv.setText(feedback);
    }
}
