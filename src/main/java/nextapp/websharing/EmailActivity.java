/*
 * Lets the user email the server address, optionally with the owner and guest passwords, to an
 * address they type. onCreate reads the URL, the passwords and an "internal" flag from the intent
 * extras, fills in the address saved in Settings, and sets up the two password checkboxes. Send
 * goes through verifyOwner, which may ask for confirmation first. doSend then passes the checked
 * passwords to EmailSender and closes the screen.
 */
package nextapp.websharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;


public class EmailActivity
extends Activity {

	private String url;
	private String ownerPassword;
	private String guestPassword;
	
	/**
	 * Shown when the owner box is checked but the typed address differs from the saved one; only
	 * its Send button calls doSend, and Cancel just dismisses the dialog.
	 */
	private void doConfirmOwner() {
		Resources res = getResources();
		new AlertDialog.Builder(EmailActivity.this)
		.setTitle(res.getString(R.string.email_confirm_owner_title))
		.setMessage(res.getString(R.string.email_confirm_owner_message))
		.setPositiveButton(res.getString(R.string.email_send), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doSend();
			}
		})
		.setNegativeButton(res.getString(R.string.cancel), null)
		.create().show();
	}
	
	private void doSend() {
		CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
		CheckBox guestCheck = (CheckBox) findViewById(R.id.email_check_guest);
		EditText emailAddressField = (EditText) findViewById(R.id.email_address);
		
		// A password whose box is unchecked is passed as null, and EmailSender then leaves that
		// link out.
		EmailSender.send(EmailActivity.this, emailAddressField.getText().toString(), url, ownerCheck.isChecked() ? ownerPassword : null, guestCheck.isChecked() ? guestPassword : null);
		this.finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.email);
        
        // The starting intent must carry extras; "internal" defaults to false when absent.
        Bundle extras = getIntent().getExtras();
        boolean internalNetwork = extras.getBoolean("internal", false);
        url = (String) extras.get("url");
        ownerPassword = (String) extras.get("ownerPassword");
        guestPassword = (String) extras.get("guestPassword");
        
        
        Settings settings = new Settings(this);
        String emailAddress = settings.getEmailAddress();
        if (emailAddress != null) {
			EditText emailAddressField = (EditText) findViewById(R.id.email_address);
			emailAddressField.setText(emailAddress);
        }
        
        CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
        // A password can be chosen only on an internal network and only when it was supplied. The
        // owner box is pre-checked only if an address is also saved, so an owner password is never
        // preselected for a freshly typed address.
        ownerCheck.setEnabled(internalNetwork && ownerPassword != null);
        ownerCheck.setChecked(internalNetwork && emailAddress != null && ownerPassword != null);
        
        CheckBox guestCheck = (CheckBox) findViewById(R.id.email_check_guest);
        guestCheck.setEnabled(internalNetwork && guestPassword != null);
        guestCheck.setChecked(internalNetwork && guestPassword != null);
        
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (verifyOwner()) {
					doSend();
				}
			}
		});
        
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EmailActivity.this.finish();
			}
		});
	}
	
	private boolean verifyOwner() {
		CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
		if (!ownerCheck.isChecked()) {
			return true;
		}
		
		EditText emailAddressField = (EditText) findViewById(R.id.email_address);

		Settings settings = new Settings(EmailActivity.this);
		String settingsEmailAddress = settings.getEmailAddress();
		String enteredEmailAddress = emailAddressField.getText().toString();
		if (settingsEmailAddress == null || !settingsEmailAddress.equals(enteredEmailAddress)) {
			doConfirmOwner();
			return false;
		}

		return true;
	}
}
