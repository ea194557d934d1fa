/*
 * Follows the path from the home menu into EmailActivity: preferences supply a saved address and
 * enable guest access, sharing is started, and the Email menu entry's intent is captured before
 * the home screen is closed. That intent then builds EmailActivity twice: once with the saved
 * address, where Send goes straight to ACTION_SEND, and once with another address, where Send
 * first shows an owner-link confirmation and only its positive button sends.
 */
package nextapp.websharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Menu > E-mail while sharing opens the e-mail screen with the URL and passwords, and Send
 * hands a mail with the password links to the mail app, asking first when the owner link goes to
 * an address other than the saved one.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

    @Before
    public void setUp() {
        DeviceHelper.setUp();
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    @Test
    public void emailsTheUrlWithPasswordLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // Both values must be stored before startSharing, which builds its configuration from
        // preferences; guestEnabled makes a guest password available.
        DeviceHelper.prefs().edit().putString("emailAddress", "me@example.com").putBoolean("guestEnabled", true).commit();
        String url = DeviceHelper.startSharing() + "/";
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        DeviceHelper.idle();
        // The menu opens as a PopupWindow, so the Email button is looked up in the latest popup's
        // content view, not in the activity's window.
        home.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        HomeActivityTest.find(shadowOf(app).getLatestPopupWindow().getContentView(), Button.class,
                app.getString(R.string.menu_item_email)).performClick();
        Intent emailIntent = shadowOf(home.get()).getNextStartedActivity();
        // Closed once its intent is taken, so the home activity isn't left running while the email
        // screen is driven.
        home.pause().stop().destroy();
        // The passwords are read from the intent so the links in the mail can be matched against
        // them below.
        String owner = emailIntent.getStringExtra("ownerPassword");
        String guest = emailIntent.getStringExtra("guestPassword");
        assertEquals(url, emailIntent.getStringExtra("url"));

        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, emailIntent).setup().get();
        assertEquals("me@example.com", ((EditText) email.findViewById(R.id.email_address)).getText().toString());
        assertTrue(((CheckBox) email.findViewById(R.id.email_check_owner)).isChecked());
        assertTrue(((CheckBox) email.findViewById(R.id.email_check_guest)).isChecked());
        email.findViewById(R.id.send).performClick();
        Intent send = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[] { "me@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.email_message_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each link is the shared URL with the password in the p query parameter: the URL, then
        // ?p=, then the password.
        assertTrue(text, text.contains(url + "?p=" + owner) && text.contains(url + "?p=" + guest));
        assertTrue(email.isFinishing());

        // A second instance from the same intent starts again with the saved address, which the
        // next line overwrites.
        email = Robolectric.buildActivity(EmailActivity.class, emailIntent).setup().get();
        ((EditText) email.findViewById(R.id.email_address)).setText("other@example.com");
        email.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.email_confirm_owner_title), HomeActivityTest.dialogTitle());
        // Nothing is sent while the confirmation is open.
        assertNull(shadowOf(email).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle lets anything the positive button posts run before the sent intent is read.
        DeviceHelper.idle();
        assertArrayEquals(new String[] { "other@example.com" },
                shadowOf(email).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
