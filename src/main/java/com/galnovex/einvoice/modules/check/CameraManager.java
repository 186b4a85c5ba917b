/*
 * Lazily created singleton holding the CameraView in use and the screen rectangle of the OCR
 * recognition area. createCenterScreenRect only computes that rectangle; callers store it with
 * setCenterRect, and getCenterRect returns null until then or after clearCenterRect.
 */
package com.galnovex.einvoice.modules.check;

import android.graphics.Point;
import android.graphics.Rect;

import com.otaliastudios.cameraview.CameraView;
import com.galnovex.einvoice.utils.ScreenUtils;

import java.io.Serializable;

/**
 * 保存相机视图与ocr中心识别区域
 */
public class CameraManager implements Serializable {

    private static final long serialVersionUID = 8235651845765811680L;

    private Rect mCenterRect;

    // ocr中心区域比例
    private static final float wScale = 0.9f;

    private static final float hScale = 0.8f;

    private static CameraManager mCameraManager = null;

    private CameraView camera;

    // ocr中心区域宽度px
    private static final int DST_CENTER_RECT_WIDTH = 300;

    // ocr中心区域高度px
    private static final int DST_CENTER_RECT_HEIGHT = 300;

    // ocr指定生成区域宽度px
    private static final int DST_RECT_WIDTH = 0;

    // ocr指定生成区域高度px
    private static final int DST_RECT_HEIGHT = 0;

    /** 初始化CameraManager */
    public static synchronized CameraManager getInstance() {
        if (mCameraManager == null) {
            mCameraManager = new CameraManager();
        }
        return mCameraManager;
    }

    /**
     * Example with a 1080x1920 screen where dip2px(60) gives 180: height = 1920-540 = 1380, width
     * = 1380*12/24 = 690 (integer division truncates before the 0.5f is added), left = 540-345 =
     * 195, top = 960-690-180 = 90, giving Rect(195, 90, 885, 1290).
     */
    public Rect createCenterScreenRect() {
        //返回屏幕像素数 x y
        //Type: Point
        Point screenResolution = ScreenUtils.getScreenMetrics();
        //dp单位可以使其在不同密度的屏幕上保持一致效果
        //DP转为PX 1dp=？px
        int margin = ScreenUtils.dip2px(60);
        //屏幕高度减去三倍边距，宽度为高度的一半
        int height = (int) (screenResolution.y - margin*3 + 0.5f);
        int width = (int) (height * 12/24 + 0.5f);
        int leftOffset = ScreenUtils.getScreenMetrics().x / 2 - width / 2;
        int topOffset = ScreenUtils.getScreenMetrics().y / 2 - height / 2 - margin;
        // The bottom subtracts margin once more, so the rect is margin shorter than height.
        return new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height - margin);
    }
    
    public void setCenterRect(Rect rect) {
        this.mCenterRect = rect;
    }

    public Rect getCenterRect() {
        final Rect centerRect = this.mCenterRect;
        if (centerRect != null) {
            return centerRect;
        }
        return null;
    }

    /**
     * The argument is ignored; the stored rect is always cleared.
     */
    public void clearCenterRect(Rect rect) {
        this.mCenterRect = null;
    }

    public void setCamera(CameraView camera) {
        this.camera = camera;
    }
}
