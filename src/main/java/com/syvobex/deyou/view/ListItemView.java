/*
 * Renders one Product as a row and opens WebActivity when the row is tapped. Constructors inflate
 * the row layout and cache its child views and the context. setData fills the views from a
 * product, loads its image through Glide with rounded corners, picks the tag background by tag
 * text, and installs the click handler. On a click the handler calls the listener from
 * setResetListener first, then starts WebActivity with the product under the "data" extra, so a
 * listener must be set before any click.
 */
package com.syvobex.deyou.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.syvobex.deyou.R;
import com.syvobex.deyou.WebActivity;
import com.syvobex.deyou.bean.Product;

public class ListItemView extends LinearLayout {

    /**
     * Kept for Glide, for loading drawables and for starting the activity.
     */
    private Context context;
    private View view;
    private TextView titleTv;
    private TextView peopleTv;
    private TextView moneyTv;
    private TextView insTv;
    private TextView stagesTv;
    private ImageView productImg;
    private TextView tagTipTv;
    private resetListener listener;

    public ListItemView(Context context) {
        super(context);
        initView(context);
    }

    public ListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        view = LayoutInflater.from(context).inflate(R.layout.item_layout,this);

        titleTv = view.findViewById(R.id.titleTv);
        peopleTv = view.findViewById(R.id.peopleTv);
        moneyTv = view.findViewById(R.id.moneyTv);
        insTv = view.findViewById(R.id.insTv);
        stagesTv = view.findViewById(R.id.stagesTv);
        productImg = view.findViewById(R.id.productImg);
        tagTipTv = view.findViewById(R.id.tagTipTv);
        this.context = context;
    }

    public void setData(Product product){
        // Rounds the image corners with a 10-pixel radius.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10));
        Glide.with(context)
                .asBitmap()
                .load(product.getProductImgUrl())
                .apply(options)
                .into(productImg);
        titleTv.setText(product.getName());
        // A count of 120 gives "120人放款" here, and "已有120人放款" after the prefix.
        String people = String.valueOf(product.getPeopleNum()).concat("人放款");
        peopleTv.setText("已有".concat(people));
        moneyTv.setText(String.valueOf(product.getMoney()));
        insTv.setText(product.getInterest());
        stagesTv.setText("借款期限:" .concat(product.getStages()));
        // The lambda captures this product, so each setData call replaces the previous handler.
        // listener is read at click time, and a null listener throws before the activity starts.
        view.setOnClickListener(item -> {
            // invoke callback
            listener.reset(product);
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("data", product);
            context.startActivity(intent);
        });

        tagTipTv.setText(product.getTagTip());
        // A null tag throws NullPointerException in the String switch. Tags other than the five
        // listed keep the background the view already had.
        switch (product.getTagTip()) {
            case "下款快":
                tagTipTv.setBackground(context.getDrawable(R.drawable.shape_tag_bg_1));
                break;
            case "新品":
                tagTipTv.setBackground(context.getDrawable(R.drawable.shape_tag_bg_2));
                break;
            case "门槛低":
                tagTipTv.setBackground(context.getDrawable(R.drawable.shape_tag_bg_3));
                break;
            case "可分期":
                tagTipTv.setBackground(context.getDrawable(R.drawable.shape_tag_bg_4));
                break;
            case "快速":
                tagTipTv.setBackground(context.getDrawable(R.drawable.shape_tag_bg_5));
                break;
        }
    }

    /**
     * Callback run with the clicked product before WebActivity is started.
     */
    public interface resetListener {
        void reset(Product product);
    }

    public void setResetListener(resetListener listener) {
        this.listener = listener;
    }
}
