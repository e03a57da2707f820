/*
 * Stand-in for the GPU rectangle renderer (meidacore.renderer): it draws its texture as one plain
 * rectangle, which is ITransformRender's own drawing.
 */
package com.sydalix.meidacore.renderer;

import com.sydalix.meidacore.transform.ITransformRender;

public class RectRender extends ITransformRender {
}
