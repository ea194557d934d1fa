/*
 * Describes a menu both as a labelled button and as an indexed list of items. It also offers hooks
 * that change the button's title and icon while its drop-down is open.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

/**
 * An ordered list of items. As an item itself, it is a button that opens its items in a
 * drop-down.
 */
public interface MenuModel extends LabelSupport {

    /**
     * The title shown on the button while the drop-down is open, or null to keep the title.
     */
    public CharSequence getOpenTitle();

    /**
     * The icon shown on the button while the drop-down is open, or null to keep the icon.
     */
    public Drawable getOpenIcon();

    /**
     * Called just before the drop-down opens.
     */
    public void onOpen();

    public int size();

    /**
     * Valid indices run from 0 to size() minus 1.
     */
    public ItemModel item(int index);
}
