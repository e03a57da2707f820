// Stand-in for the window's surface under Robolectric, whose fake SurfaceHolder has no Surface: while the SurfaceView
// is shown, its holder gives a valid Surface and the view's frame, as a phone's window does, until the view is hidden.
// The start and the app's tests run with @Config(shadows = ShadowShownSurfaceView.class).
package cn.renridex.www.host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowShownSurfaceView extends ShadowSurfaceView {
    private final Holder mHolder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    private class Holder extends FakeSurfaceHolder {
        private Surface mSurface;

        @Override
        public synchronized Surface getSurface() {
            if (mSurface == null) {
                mSurface = new Surface(new SurfaceTexture(0));
            }
            // Hiding the view only turns this null; this holder sends no surfaceDestroyed
            // callback, which a phone's window sends before the Surface goes away.
            return realView.isShown() ? mSurface : null;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
