package com.github.evnelia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan box drawn over the camera preview. The box is also the region cut from each preview
 * frame (getScanBoxAreaRect), and results found in that region are drawn back over it.
 */
public class ScanBoxView extends View {
    private static final int DIM_COLOR = 0x33000000; // 框外的浅色遮罩

    public int previewWidth;  // 预览帧的宽，由HwScanView设置
    public int previewHeight; // 预览帧的高

    // Barcode graphics and OCR graphics are cleared separately.
    final List<HmsScanGraphic> hmsScanGraphics = new ArrayList<>();
    final List<Graphic> ocrGraphics = new ArrayList<>();

    boolean isFull = false;
    String tipText = "";
    int cornerColor = Color.WHITE;
    int rectBoxHeight;       // 框的高，px
    int topOffset = -1;      // 框的上边，px；-1 表示放在中上部
    int bottomOffset = 0;    // isMiddle 时底部留出的距离，px
    boolean isMiddle = false;

    private final Object lock = new Object();
    private final float density;
    private final Paint dimPaint = new Paint();
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanBoxView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        rectBoxHeight = (int) (200 * density + 0.5f);
        dimPaint.setColor(DIM_COLOR);
        cornerPaint.setStyle(Paint.Style.FILL);
        tipPaint.setColor(Color.WHITE);
        tipPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * full: the box is the whole view. Otherwise the normal box.
     */
    public void setFull(boolean full) {
        isFull = full;
        postInvalidate();
    }

    public void setTipText(String text) {
        tipText = text == null ? "" : text;
        postInvalidate();
    }

    public void setCornerColor(int color) {
        cornerColor = color;
        postInvalidate();
    }

    /**
     * The box's top is at top. With isMiddle it is centred between top and viewHeight - bottom.
     */
    public void setTopOffset(int top, int bottom, boolean isMiddle) {
        this.topOffset = top;
        this.bottomOffset = bottom;
        this.isMiddle = isMiddle;
        postInvalidate();
    }

    public void setRectBoxHeight(int height) {
        rectBoxHeight = height;
        postInvalidate();
    }

    /**
     * The box in view pixels for the view's current size.
     */
    private Rect boxRect() {
        int width = getWidth(), height = getHeight();
        if (isFull) {
            return new Rect(0, 0, width, height);
        }
        // 宽为视图宽度的80%，水平居中
        int boxWidth = width * 4 / 5;
        int left = (width - boxWidth) / 2;
        int boxHeight = Math.min(rectBoxHeight, height);
        int top;
        if (topOffset < 0) {
            top = (height - boxHeight) / 3; // 中上部
        } else if (isMiddle) {
            top = topOffset + (height - bottomOffset - topOffset - boxHeight) / 2;
        } else {
            top = topOffset;
        }
        // Kept inside the view.
        top = Math.max(0, Math.min(top, height - boxHeight));
        return new Rect(left, top, left + boxWidth, top + boxHeight);
    }

    /**
     * The box mapped to preview frame pixels: x scaled by previewWidth / viewWidth, y by
     * previewHeight / viewHeight. The whole frame while the view has no size.
     */
    public Rect getScanBoxAreaRect(int previewWidth) {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) {
            return new Rect(0, 0, previewWidth, previewHeight);
        }
        Rect box = boxRect();
        float sx = (float) previewWidth / width, sy = (float) previewHeight / height;
        Rect rect = new Rect(Math.round(box.left * sx), Math.round(box.top * sy),
                Math.round(box.right * sx), Math.round(box.bottom * sy));
        // Never beyond the frame, so the crop is always valid.
        rect.left = Math.max(0, rect.left);
        rect.top = Math.max(0, rect.top);
        rect.right = Math.min(previewWidth, rect.right);
        rect.bottom = Math.min(previewHeight, rect.bottom);
        return rect;
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            if (graphic instanceof HmsScanGraphic) {
                hmsScanGraphics.add((HmsScanGraphic) graphic);
            } else {
                ocrGraphics.add(graphic);
            }
        }
    }

    /**
     * Clears the OCR graphics only.
     */
    public void clear() {
        synchronized (lock) {
            ocrGraphics.clear();
        }
        postInvalidate();
    }

    public void clearHmsScan() {
        synchronized (lock) {
            hmsScanGraphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        Rect box = boxRect();
        // 框外的遮罩
        canvas.drawRect(0, 0, width, box.top, dimPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, dimPaint);
        canvas.drawRect(box.right, box.top, width, box.bottom, dimPaint);
        canvas.drawRect(0, box.bottom, width, height, dimPaint);
        drawCorners(canvas, box);
        drawTipText(canvas, box);
        synchronized (lock) {
            for (Graphic graphic : ocrGraphics) {
                graphic.draw(canvas);
            }
            for (Graphic graphic : hmsScanGraphics) {
                graphic.draw(canvas);
            }
        }
    }

    private void drawCorners(Canvas canvas, Rect box) {
        cornerPaint.setColor(cornerColor);
        float length = Math.min(20 * density, Math.min(box.width(), box.height()) / 2f);
        float thick = 4 * density;
        float l = box.left, t = box.top, r = box.right, b = box.bottom;
        // 左上
        canvas.drawRect(l, t, l + length, t + thick, cornerPaint);
        canvas.drawRect(l, t, l + thick, t + length, cornerPaint);
        // 右上
        canvas.drawRect(r - length, t, r, t + thick, cornerPaint);
        canvas.drawRect(r - thick, t, r, t + length, cornerPaint);
        // 左下
        canvas.drawRect(l, b - thick, l + length, b, cornerPaint);
        canvas.drawRect(l, b - length, l + thick, b, cornerPaint);
        // 右下
        canvas.drawRect(r - length, b - thick, r, b, cornerPaint);
        canvas.drawRect(r - thick, b - length, r, b, cornerPaint);
    }

    private void drawTipText(Canvas canvas, Rect box) {
        if (tipText.isEmpty()) {
            return;
        }
        float gap = 12 * density;
        float y = box.bottom + gap + tipPaint.getTextSize();
        if (y > getHeight()) {
            y = box.bottom - gap; // 框下没有空间时画在框内底部
        }
        canvas.drawText(tipText, box.centerX(), y, tipPaint);
    }

    /**
     * Results are found in the frame's crop of the box, so their coordinates start at the crop's
     * corner. These give the crop's scale and origin in view pixels. Without a preview size the
     * result pixels are drawn unscaled from the box's corner.
     */
    float scaleX() {
        return previewWidth > 0 && getWidth() > 0 ? (float) getWidth() / previewWidth : 1f;
    }

    float scaleY() {
        return previewHeight > 0 && getHeight() > 0 ? (float) getHeight() / previewHeight : 1f;
    }

    Point cropOrigin() {
        Rect box = boxRect();
        if (previewWidth <= 0 || previewHeight <= 0) {
            return new Point(box.left, box.top);
        }
        Rect crop = getScanBoxAreaRect(previewWidth);
        return new Point(Math.round(crop.left * scaleX()), Math.round(crop.top * scaleY()));
    }

    /**
     * A result drawn over the box.
     */
    public abstract static class Graphic {
        final ScanBoxView overlay;
        final int color;

        Graphic(ScanBoxView overlay, int color) {
            this.overlay = overlay;
            this.color = color;
        }

        abstract void draw(Canvas canvas);
    }

    /**
     * An OCR result's outline, through its points in order.
     */
    public static class OcrScanGraphic extends Graphic {
        final OcrResultModel model;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public OcrScanGraphic(ScanBoxView overlay, OcrResultModel model, int color) {
            super(overlay, color);
            this.model = model;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
        }

        @Override
        void draw(Canvas canvas) {
            List<Point> points = model == null ? null : model.getPoints();
            if (points == null || points.size() < 2) {
                return;
            }
            Point origin = overlay.cropOrigin();
            float sx = overlay.scaleX(), sy = overlay.scaleY();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);
                float x = origin.x + p.x * sx, y = origin.y + p.y * sy;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * A barcode's border, drawn by the same code as ScanResultView's.
     */
    public static class HmsScanGraphic extends Graphic {
        final HmsScan hmsScan;

        public HmsScanGraphic(ScanBoxView overlay, HmsScan hmsScan, int color) {
            super(overlay, color);
            this.hmsScan = hmsScan;
        }

        @Override
        void draw(Canvas canvas) {
            Point origin = overlay.cropOrigin();
            canvas.save();
            canvas.translate(origin.x, origin.y);
            ScanResultView.HmsScanGraphic.drawBorder(canvas, hmsScan, overlay.scaleX(), overlay.scaleY(), color);
            canvas.restore();
        }
    }
}
