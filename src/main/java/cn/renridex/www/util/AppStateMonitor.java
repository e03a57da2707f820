/*
 * Counts the activities that are started but not yet stopped, across the whole application. The
 * count going from 0 to 1 raises the foreground callback, and going from 1 to 0 raises the
 * background callback. The constructor is private, so track is the only way to attach a monitor.
 * Each call to track registers a separate counter.
 */
package cn.renridex.www.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app as a whole comes to the foreground (its first started activity) and goes to the background
 * (its last activity stopped). The listener is called on the main thread.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }

    private final AppStateChangeListener mListener;
    /**
     * Number of activities between onStart and onStop. When one activity opens another, the new
     * one starts before the old one stops, so the count stays above zero during the switch.
     */
    private int mStartedCount = 0;

    private AppStateMonitor(AppStateChangeListener listener) {
        mListener = listener;
    }

    public static void track(Application application, AppStateChangeListener listener) {
        application.registerActivityLifecycleCallbacks(new AppStateMonitor(listener));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the first start reports foreground: 0
        // becomes 1 and fires, while 1 becomes 2 does not.
        if (mStartedCount++ == 0) {
            mListener.appTurnIntoForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The > 0 guard keeps an unmatched stop, such as one for an activity started before
        // registration, from driving the count negative.
        if (mStartedCount > 0 && --mStartedCount == 0) {
            mListener.appTurnIntoBackGround();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
