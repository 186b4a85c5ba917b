/*
 * Draws a camera overlay: a translucent dark mask over everything outside the scanning rect, a
 * white outline around that rect and an optional hint line under it. The rect is fetched from
 * CameraManager.getCenterRect on every draw, and setCameraManager, hideTips and visibleTips each
 * change state and call invalidate to redraw.
 */
package com.galnovex.einvoice.modules.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍照识别的取景框：遮住识别区域以外的部分，画出CameraManager的中心区域边框和提示文字
 */
public class AutoScannerView extends View {

    private static final String TIPS = "请将发票放入框内拍摄";

    private CameraManager cameraManager;
    private boolean showTips = true;
    private Paint maskPaint;
    private Paint framePaint;
    private Paint tipsPaint;
    private float density;

    public AutoScannerView(Context context) {
        this(context, null);
    }

    public AutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and text size below are given in dp and scaled by this density, e.g. at
        // density 3 the outline is 6 px wide and the text 42 px.
        density = getResources().getDisplayMetrics().density;

        maskPaint = new Paint();
        // ARGB colour: black at alpha 0x60, about 38% opaque.
        maskPaint.setColor(0x60000000);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);

        tipsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipsPaint.setColor(Color.WHITE);
        tipsPaint.setTextSize(14 * density);
        tipsPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The frame drawn is the manager's centre rect, in this view's coordinates.
     */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    public void hideTips() {
        showTips = false;
        invalidate();
    }

    public void visibleTips() {
        showTips = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a manager with a centre rect is set.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getCenterRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // 框外的遮罩
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        // The side strips span only frame.top to frame.bottom, so the four mask rects tile the
        // area around the frame without overlapping and no corner is darkened twice.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);

        // 边框
        canvas.drawRect(frame, framePaint);

        // 提示文字，在框的下方
        if (showTips) {
            // The baseline sits two text sizes below the frame's bottom edge, horizontally centred
            // on the frame because of Align.CENTER.
            canvas.drawText(TIPS, frame.centerX(), frame.bottom + tipsPaint.getTextSize() * 2, tipsPaint);
        }
    }
}
