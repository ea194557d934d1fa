/*
 * Holds a clickable button's title, icon, listener and enabled flag as plain mutable fields; each
 * getter returns whatever was last set, and nothing is told when a setter changes a value.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A button that runs its click listener. Enabled by default.
 */
public class DefaultActionModel implements ActionSupport, LabelSupport {

    /**
     * Starts true, so a new model is clickable until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private Drawable icon;
    private View.OnClickListener onClickListener;
    private CharSequence title;

    /**
     * The title arrives as a String but is stored as a CharSequence, so setTitle can later store
     * any CharSequence.
     */
    public DefaultActionModel(String title, Drawable icon, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }
}
