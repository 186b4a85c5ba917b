// Stand-in for com.otaliastudios.cameraview.CameraView (otaliastudios/CameraView 1.x API): only the members this app calls.
// The device camera's preview. Here the camera sees the image file named by the JVM property
// "stubs.camera.scene" (like an emulator's virtual scene): while started the view shows that image,
// and capturePicture() hands it as a JPEG to the listeners' onPictureTaken on the main thread. With no
// scene (property unset or file missing) the preview stays empty and no picture is taken.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final String SCENE_PROPERTY = "stubs.camera.scene";

    private final List<CameraListener> mListeners = new ArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final ImageView mPreview;
    private boolean mStarted;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreview = new ImageView(context);
        mPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCameraListener(CameraListener cameraListener) {
        mListeners.add(cameraListener);
    }

    public void start() {
        mStarted = true;
        byte[] image = readScene();
        mPreview.setImageBitmap(image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    public void stop() {
        mStarted = false;
    }

    public void destroy() {
        stop();
        mListeners.clear();
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void capturePicture() {
        byte[] image = readScene();
        if (!mStarted || image == null) {
            return;
        }
        final byte[] jpeg = toJpeg(image);
        if (jpeg == null) {
            return;
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(mListeners)) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    /** The scene file's bytes, or null when there is no scene. */
    private static byte[] readScene() {
        String path = System.getProperty(SCENE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's bytes if it is a JPEG already, else the image re-encoded as JPEG. */
    private static byte[] toJpeg(byte[] image) {
        if (image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
            return image;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
