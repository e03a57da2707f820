/*
 * Displays the privacy policy text in the shared document layout, which TermsActivity also uses.
 */
package cn.renridex.www.privacy;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.renridex.www.R;

/**
 * Shows the privacy policy (《隐私政策》).
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_document has to contain the document_text TextView, or findViewById gives null.
        setContentView(R.layout.activity_document);
        ((TextView) findViewById(R.id.document_text)).setText(R.string.privacy_policy_text);
    }
}
