/*
 * Stand-in for the GPU key-point renderer (meidacore.renderer), which turns the two lens tracks
 * into a flat view following key points: it draws what the stitching stand-in draws, the two
 * lenses side by side.
 */
package com.sydalix.meidacore.renderer;

public class KeyPointRender extends CommonStitchRender {
}
