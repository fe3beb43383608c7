/*
 * Stands in for CodeUtils of the QR camera library lib_zxing (com.uuzuche.lib_zxing), which no
 * registry here serves: a small stand-in written from the app's calls in qrscand. It hands
 * CaptureFragment its layout and declares the callback that receives the scan's outcome.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

public class CodeUtils {
    static final String LAYOUT_ID = "layout_id";

    public static void setFragmentArgs(CaptureFragment captureFragment, int layoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_ID, layoutId);
        captureFragment.setArguments(bundle);
    }

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        void onAnalyzeFailed();
    }
}
