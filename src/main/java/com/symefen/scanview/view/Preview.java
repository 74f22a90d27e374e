/*
 * Shows a camera preview on this SurfaceView: startScanning opens a camera with Camera.open() on
 * first use, binds it to the view's holder, applies the stored size and starts the preview.
 * setPreviewSize may come before or after, because it always stores the size and pushes it to the
 * camera only once one is open.
 */
package com.symefen.scanview.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

import test.com.debug;

/**
 * Camera preview on this view's surface. The preview size is kept and set on the camera once it
 * is open.
 */
public class Preview extends SurfaceView {
    Camera mCamera;
    int mPreviewWidth = 640;
    int mPreviewHeight = 480;

    public Preview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void startScanning() {
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            // An IOException is only logged, and the preview is still started.
            debug.e("Preview", "setPreviewDisplay: " + e);
        }
        setPreviewSize(mPreviewWidth, mPreviewHeight);
        mCamera.startPreview();
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);
            mCamera.setParameters(parameters);
        }
    }
}
