/*
 * Fills the settings screen's version label when the activity is created. The label is the
 * localized version word followed by the installed package's versionName, which is looked up
 * through the package manager.
 */
package cn.renridex.www;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings page: the app's name and version.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label shows the version word followed by a space and
            // nothing else.
            versionName = "";
        }
        ((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.version) + " " + versionName);
    }
}
