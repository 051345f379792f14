package com.github.evnelia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the borders of scan results over the camera preview, scaled from the camera's frame size
 * (setCameraInfo) to the view's size.
 */
public class ScanResultView extends View {
    final List<HmsScanGraphic> graphics = new ArrayList<>();
    int cameraWidth = 0;  // 相机帧的宽，0 表示未设置
    int cameraHeight = 0;

    private final Object lock = new Object();

    public ScanResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(HmsScanGraphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void setCameraInfo(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    // Unscaled until the camera size is known.
    float scaleX() {
        return cameraWidth > 0 ? (float) getWidth() / cameraWidth : 1f;
    }

    float scaleY() {
        return cameraHeight > 0 ? (float) getHeight() / cameraHeight : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (HmsScanGraphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * One result's border.
     */
    public static class HmsScanGraphic {
        private static final float STROKE_WIDTH = 4.0f;

        final ScanResultView overlay;
        final HmsScan hmsScan;
        final int color;

        public HmsScanGraphic(ScanResultView overlay, HmsScan hmsScan) {
            this(overlay, hmsScan, Color.WHITE);
        }

        public HmsScanGraphic(ScanResultView overlay, HmsScan hmsScan, int color) {
            this.overlay = overlay;
            this.hmsScan = hmsScan;
            this.color = color;
        }

        void draw(Canvas canvas) {
            drawBorder(canvas, hmsScan, overlay.scaleX(), overlay.scaleY(), color);
        }

        /**
         * Draws a scan's border rect scaled by sx, sy in the given colour. The one place a scan's
         * border is drawn, for this view and ScanBoxView.
         */
        static void drawBorder(Canvas canvas, HmsScan hmsScan, float sx, float sy, int color) {
            Rect border = hmsScan == null ? null : hmsScan.getBorderRect();
            if (border == null) {
                return;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH);
            canvas.drawRect(border.left * sx, border.top * sy, border.right * sx, border.bottom * sy, paint);
        }
    }
}
