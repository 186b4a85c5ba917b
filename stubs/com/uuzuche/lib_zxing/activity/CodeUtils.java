// Stand-in for com.uuzuche.lib_zxing.activity.CodeUtils (yipianfengye android-zxingLibrary): only the members this app calls.
// Passes the scanner layout to a CaptureFragment and declares the scan result callback.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

public class CodeUtils {

    public static final String LAYOUT_ID = "layout_id";

    public interface AnalyzeCallback {

        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }

    /** Makes the fragment inflate layoutId as its scanner view. */
    public static void setFragmentArgs(CaptureFragment captureFragment, int layoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_ID, layoutId);
        captureFragment.setArguments(bundle);
    }
}
