/*
 * Starts sharing, opens DiagnosticsActivity on the shared URL and polls until its Send button
 * becomes enabled, then checks the completed title, the OK result and the text of the report sent
 * through ACTION_SEND.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Diagnostics runs to its result banner, and Send shares the report.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    @Before
    public void setUp() {
        DeviceHelper.setUp();
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    @Test
    public void runsToResultAndSendsReport() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String url = DeviceHelper.startSharing() + "/";
        Intent intent = new Intent(app, DiagnosticsActivity.class).putExtra("url", url);
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class, intent).setup().get();
        // Results arrive asynchronously, so the loop sleeps and idles the main looper to let them
        // be posted, giving up after 60 seconds; the assertions below then fail if it never
        // finished.
        long deadline = System.currentTimeMillis() + 60000L;
        while (!activity.findViewById(R.id.send).isEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            DeviceHelper.idle();
        }

        assertEquals(app.getString(R.string.diag_title_complete),
                ((TextView) activity.findViewById(R.id.activity_title_text)).getText().toString());
        String screen = HomeActivityTest.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains(app.getString(R.string.diag_result_ok)));

        activity.findViewById(R.id.send).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("State: Active @ " + url));
        assertTrue(report, report.contains("[OK] Gateway is reachable."));
        assertTrue(report, report.contains("Images Folder Count: "));
        // Every media index from StorageManager must be listed by id, each on its own line.
        for (nextapp.websharing.host.MediaIndex index : StorageManager.get(app).getMediaIndices()) {
            assertTrue(report, report.contains("Index ID: " + index.id + "\n"));
        }
    }
}
