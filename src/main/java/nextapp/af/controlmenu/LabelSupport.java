/*
 * Declares the title, icon and enabled state that a labelled button is drawn from.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

/**
 * An item shown as a button with a title and an icon.
 */
public interface LabelSupport extends ItemModel {

    public CharSequence getTitle();

    public Drawable getIcon();

    public boolean isEnabled();
}
