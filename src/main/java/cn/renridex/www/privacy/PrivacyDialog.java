/*
 * Builds the consent dialog with no title bar and no cancel, set up entirely in its constructor.
 */
package cn.renridex.www.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import cn.renridex.www.R;

/**
 * The consent dialog. Its views exist right after construction, because the caller looks them up before show().
 * It can only be left through its own buttons.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}
