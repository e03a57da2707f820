/*
 * Stand-in for the GPU renderer of the single 360° view (meidacore.renderer): it keeps the view
 * settings and angles; the stitching and drawing stand-in is StitchRenderer.
 */
package com.sydalix.meidacore.renderer;

import android.content.Context;

public class MonoRender extends StitchRenderer {

    private final Context mContext;
    private boolean mUseOptFlow;
    private float mFov = 90f;
    private int mDragFlowInterval;
    private boolean mViewportChangeAutoEnable = true;
    private float mYaw;
    private float mPitch;
    private float mRoll;

    public MonoRender(Context context, int stitchWidth, int stitchHeight) {
        super(stitchWidth, stitchHeight);
        mContext = context;
    }

    public void setIfUseOptFlow(boolean useOptFlow) {
        mUseOptFlow = useOptFlow;
    }

    public void setFov(float fov) {
        mFov = fov;
    }

    public void setDragFlowInterval(int interval) {
        mDragFlowInterval = interval;
    }

    public void setViewportChangeAutoEnable(boolean enable) {
        mViewportChangeAutoEnable = enable;
    }

    /**
     * Turns the view to the given angles in degrees.
     */
    public void onRotate(float roll, float unused, float yaw, float pitch) {
        mRoll = roll;
        mYaw = yaw;
        mPitch = pitch;
    }
}
