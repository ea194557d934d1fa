/*
 * Builds AboutActivity and checks that its content layout holds exactly two blocks: the product
 * block, whose text must show version 1.0 and version id 1, and the credits block with its site
 * entries and the Jetty credit.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About shows the product table with the package's version and the library credits.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndCredits() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_layout);
        assertEquals(2, content.getChildCount());
        String product = HomeActivityTest.texts(content.getChildAt(0));
        assertTrue(product, product.contains("Version:\n1.0\n") && product.contains("Version id:\n1\n"));
        String credits = HomeActivityTest.texts(content.getChildAt(1));
        // Splitting on SITE: gives one more piece than there are occurrences, so 16 sites give 17
        // pieces.
        assertEquals(16, credits.split("SITE:").length - 1);
        assertTrue(credits.contains("Jetty WebServer"));
    }
}
