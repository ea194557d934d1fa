/*
 * Shows the preference screen defined by the preferences XML resource and warns the user when
 * cellular access is switched on. The cellular listener shows an informational dialog but always
 * returns true, so the new value is saved either way.
 */
package nextapp.websharing;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;


public class SettingsActivity extends PreferenceActivity {

    
    /**
     * Greys out the preference with the given key and sets a summary saying it is either not
     * configurable or not available; an unknown key is ignored.
     */
    private void disableLiteVersionPreference(String key, boolean notConfigurable) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(false);
            preference.setSummary(notConfigurable ? R.string.pref_lite_not_configurable : R.string.pref_lite_not_available);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        Preference cellularAccessPreference = findPreference("cellular");
        if (cellularAccessPreference != null) {
            cellularAccessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning the option on shows the warning; turning it off is accepted
                    // silently, and the dialog's OK button only dismisses it.
                    if (Boolean.TRUE.equals(newValue)) {
                        Resources res = getResources();
                        new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(res.getString(R.string.pref_network_cellular_dialog_title))
                        .setMessage(res.getString(R.string.pref_network_cellular_dialog_message))
                        .setPositiveButton(res.getString(R.string.ok), null)
                        .create()
                        .show();
                    }
                    return true;
                }
            });
        }
    }
}
