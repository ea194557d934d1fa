/*
 * Sends the MENU key to an overridable hook and lets every other key take the platform's default
 * path.
 */
package nextapp.websharing;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Base for the app's activities. A press of the MENU key is handed to onMenuKey instead of the
 * platform options menu.
 */
public class BaseActivity extends Activity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuKey(keyCode, event);
            // Returning true consumes the key, so the platform options menu does not open and
            // later key handlers do not see it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the MENU key is pressed. The default does nothing.
     */
    protected void onMenuKey(int keyCode, KeyEvent event) {
    }
}
