/*
 * A RelativeLayout that builds its single image child in the constructor; the image fills the
 * parent and is scaled to fit, centred.
 */
package com.github;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A layout view holding one ImageView (getImageView), created with the view.
 */
public class ScanCodeView extends RelativeLayout {
    private ImageView imageView;

    public ScanCodeView(Context context, AttributeSet attrs) {
        // The XML inflation constructor delegates here with defStyle 0, so both construction paths
        // run initView.
        this(context, attrs, 0);
    }

    public ScanCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public ImageView getImageView() {
        return imageView;
    }

    private void initView(Context context, AttributeSet attrs) {

        imageView = new ImageView(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Layout margins are in pixels, so this offset is 6 px at any screen density.
        p.topMargin = 6;
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, p);
    }

}
