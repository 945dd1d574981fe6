package uk.tallatia.heartratelogger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

// This class is for the webview of the help page
public class ShowHelp extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        WebView myWebView = (WebView) findViewById(R.id.webView);
        // The help content is fetched over the network each time, so the page is blank without a
        // connection.
        myWebView.loadUrl("https://heartlogger.example/heartmonitor/apphelp.html");

    }
}
