/*
 * Builds a Robolectric device over a storage folder and fills its shared preferences from system
 * properties. It then scans that folder into the media library, brings up HomeActivity and keeps
 * sharing running. Settings are written before the port override, and both are written before the
 * activity is built. The two view-tree helpers find the Start button and dump the visible text
 * once the screen has settled.
 */
package nextapp.websharing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import nextapp.websharing.stubs.MediaLibraryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would (run by the Maven profile "start", see README): opens
 * HomeActivity through its launcher intent, taps Start (or, with -Dwebsharing.direct=true, sends
 * the START_DIRECT intent), prints the screen and serves until stopped. Settings given as
 * -Dwebsharing.settings=key=value[,key=value...] are stored first, as the settings screen stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The settings that Settings reads as strings; it reads all others as booleans. */
    private static final List<String> STRING_SETTINGS = Arrays.asList("port", "ownerPassword", "guestPassword", "emailAddress");

    @Test
    public void serve() throws InterruptedException {
        // The folder defaults to target/phone-storage under the working directory and is made
        // absolute before DeviceHelper and the media scan see it.
        File storage = new File(System.getProperty("websharing.storage", "target/phone-storage")).getAbsoluteFile();
        DeviceHelper.setUp(storage);
        String settings = System.getProperty("websharing.settings");
        if (settings != null) {
            SharedPreferences.Editor editor = DeviceHelper.prefs().edit();
            // Pairs are split on commas and each key ends at its first '=', so a value may hold
            // '=' but not ','. A pair with no '=' makes indexOf return -1 and substring throw. For
            // "port=8080,cellular=true", port is stored as the string "8080" and cellular as
            // boolean true.
            for (String pair : settings.split(",")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (STRING_SETTINGS.contains(key)) {
                    editor.putString(key, value);
                } else {
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so
                    // "yes" or "1" store false.
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                }
            }
            editor.commit();
        }
        // Written after the settings loop, so websharing.port wins over a port given in
        // websharing.settings.
        String port = System.getProperty("websharing.port");
        if (port != null) {
            DeviceHelper.prefs().edit().putString("port", port).commit();
        }
        // Runs before the activity is built, so the library already holds the storage folder's
        // media.
        MediaLibraryProvider.scan(RuntimeEnvironment.getApplication(), storage);

        // Boolean.getBoolean is false when the property is absent or anything but "true".
        boolean direct = Boolean.getBoolean("websharing.direct");
        Intent intent = direct ? new Intent("nextapp.websharing.action.START_DIRECT")
                : RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nextapp.websharing");
        // setup() drives the activity through create, start and resume before the first idle.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        DeviceHelper.idle();
        if (!direct) {
            // The button is found by its localized label. If no button carries that text,
            // findButton returns null and this call throws NullPointerException.
            findButton(activity.getWindow().getDecorView(), activity.getString(R.string.menu_item_start)).performClick();
        }
        DeviceHelper.idle();
        System.out.println("Shared storage: " + storage);
        System.out.println("---- screen ----");
        print(activity.getWindow().getDecorView());
        System.out.println("---- serving until Ctrl-C ----");
        // The loop never exits: DeviceHelper.idle runs every 200 ms for as long as the process
        // lives.
        while (true) {
            DeviceHelper.idle();
            Thread.sleep(200);
        }
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals text, or
     * null when none does.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                Button button = findButton(group.getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                print(group.getChildAt(i));
            }
        }
    }
}
