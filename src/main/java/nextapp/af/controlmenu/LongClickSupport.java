/*
 * Declares an item that reacts to a long click and can be shown as disabled.
 */
package nextapp.af.controlmenu;

import android.view.View;

/**
 * An item that performs an action when long-clicked.
 */
public interface LongClickSupport extends ItemModel {

    public View.OnLongClickListener getOnLongClickListener();

    public boolean isEnabled();
}
