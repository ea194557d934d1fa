/*
 * Opens HelpContentsActivity with a URL and checks its twelve rows: five topics each start
 * HelpTopicActivity with a location under help, whose WebView loads that asset page, and the last
 * row starts DiagnosticsActivity with the URL passed in.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help topic list opens each topic's page from the app's assets, and its last entry
 * opens Diagnostics with the active URL.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpContentsActivityTest {

    @Test
    public void topicsOpenTheirPagesAndDiagnostics() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpContentsActivity.class);
        intent.putExtra("url", "http://127.0.0.1:8080/");
        HelpContentsActivity activity = Robolectric.buildActivity(HelpContentsActivity.class, intent).setup().get();
        ViewGroup topics = (ViewGroup) activity.findViewById(R.id.content_layout);
        assertEquals(12, topics.getChildCount());

        String[] pages = { "quickstart", "webdav", "troubleshooting", "configuration", "connectivity" };
        for (int i = 0; i < pages.length; ++i) {
            // Topic rows sit at the odd indices 1, 3, 5, 7 and 9, so the loop clicks 2*i+1; i=2
            // clicks child 5, the troubleshooting topic.
            topics.getChildAt(2 * i + 1).performClick();
            Intent topic = shadowOf(activity).getNextStartedActivity();
            assertEquals(HelpTopicActivity.class.getName(), topic.getComponent().getClassName());
            String location = topic.getStringExtra("topicLocation");
            assertEquals(pages[i] + "/index.html", location);
            HelpTopicActivity page = Robolectric.buildActivity(HelpTopicActivity.class, topic).setup().get();
            // The page's WebView is taken as the first child of the content view.
            WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/help/" + location, shadowOf(view).getLastLoadedUrl());
            // Reading the asset directly checks that the file is packaged and has a heading, which
            // the loaded URL alone does not show.
            try (InputStream in = activity.getAssets().open("help/" + location)) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>"));
            }
        }

        // Child 11 is the last of the twelve rows.
        topics.getChildAt(11).performClick();
        Intent diagnostics = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosticsActivity.class.getName(), diagnostics.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/", diagnostics.getStringExtra("url"));
    }
}
