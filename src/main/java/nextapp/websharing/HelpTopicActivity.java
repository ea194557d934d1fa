/*
 * Loads a help page bundled with the app into a WebView that fills the screen; the launching
 * intent chooses the page.
 */
package nextapp.websharing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one help page from the app's assets. The "topicLocation" extra is a path relative to
 * assets/help/, so relative links and images in the page resolve against the same folder.
 */
public class HelpTopicActivity extends Activity {

    private static final String HELP_ROOT = "file:///android_asset/help/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        String topicLocation = getIntent().getStringExtra("topicLocation");
        webView.loadUrl(HELP_ROOT + topicLocation);
    }
}
