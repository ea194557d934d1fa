/*
 * Builds a plain-text message with the server link and starts an ACTION_SEND intent addressed to
 * one recipient. Each password becomes a "?p=" query on the URL. With both passwords the message
 * has two labelled links; with one, a generic prompt and that link; with none, the bare URL.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;


public class EmailSender {
	
	public static void send(Context context, String emailAddress, String url, String ownerPassword, String guestPassword) {
		Resources res = context.getResources();
		
		String subject = res.getString(R.string.email_message_subject);
		
		StringBuffer message = new StringBuffer();
		String ownerUrl = ownerPassword == null ? null : (url + "?p=" + ownerPassword);
		String guestUrl = guestPassword == null ? null : (url + "?p=" + guestPassword);

		if (ownerUrl != null && guestUrl != null) {
			message.append(res.getString(R.string.email_message_prompt_owner));
			message.append("\n\n");
			message.append(ownerUrl);
			message.append("\n\n");
			message.append(res.getString(R.string.email_message_prompt_guest));
			message.append("\n\n");
			message.append(guestUrl);
		} else {
			message.append(res.getString(R.string.email_message_prompt_generic));
			message.append("\n\n");
			if (ownerUrl != null) {
				message.append(ownerUrl);
			} else if (guestUrl != null) {
				message.append(guestUrl);
			} else {
				message.append(url);
			}
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddress});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());
        intent.setType("text/plain");
        // Throws ActivityNotFoundException if no installed app handles ACTION_SEND for text/plain.
        context.startActivity(intent);
	}
}
