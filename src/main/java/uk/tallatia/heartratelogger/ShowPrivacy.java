/*
 * Shows the privacy policy page in a WebView.
 */
package uk.tallatia.heartratelogger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class ShowPrivacy extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the help layout, so that layout must contain the webView id.
        setContentView(R.layout.activity_help);

        WebView myWebView = (WebView) findViewById(R.id.webView);
        myWebView.loadUrl("https://heartlogger.example/heartmonitor/legal/privacy_policy.html");
    }
}
