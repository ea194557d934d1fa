package nextapp.af.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A simple {@link Preference} for providing a line of text without a value
 * representation.
 * 
 */
public class LabelPreference extends Preference {

    public LabelPreference(Context context) {
        this(context, null);
    }

    /**
     * Behaves as a plain Preference; the subclass only gives text-only rows their own type.
     */
    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
