/*
 * Shows one answer string in a compound LinearLayout. Every constructor inflates the answer item
 * layout into this view and caches its text view, and setData then replaces the shown text.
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

public class AnswerItemView extends LinearLayout {

    private TextView answerTv;

    public AnswerItemView(Context context) {
        super(context);
        initView(context);
    }

    public AnswerItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AnswerItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the lookup
     * below finds answerTv inside it.
     */
    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.item_answer_layout,this);
        answerTv = view.findViewById(R.id.answerTv);
    }

    /**
     * answerTv is set in every constructor, so this works as soon as the view exists.
     */
    public void setData(String answer){
        answerTv.setText(answer);
    }
}
