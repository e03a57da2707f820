/*
 * Mutable holder for per-lens calibration strings at two resolutions. The setters keep the
 * caller's arrays, so later changes to those arrays show through the getters. toString prints both
 * arrays for logging.
 */
package com.sydalix.bean;

import java.util.Arrays;

/**
 * Lens calibration strings reported by the camera, one per lens, for 4K and for 8K. An array
 * stays null when the camera did not report that resolution.
 */
public class LensParams {
    private String[] lensParams_4K;
    private String[] lensParams_8k;

    public String[] getLensParams_4K() {
        return lensParams_4K;
    }

    public void setLensParams_4K(String[] lensParams_4K) {
        this.lensParams_4K = lensParams_4K;
    }

    public String[] getLensParams_8k() {
        return lensParams_8k;
    }

    public void setLensParams_8k(String[] lensParams_8k) {
        this.lensParams_8k = lensParams_8k;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an array that was never set.
        return "LensParams{" +
                "lensParams_4K=" + Arrays.toString(lensParams_4K) +
                ", lensParams_8k=" + Arrays.toString(lensParams_8k) +
                '}';
    }
}
