/*
 * Declares an item that reacts to a click and can be shown as disabled.
 */
package nextapp.af.controlmenu;

import android.view.View;

/**
 * An item that performs an action when clicked.
 */
public interface ActionSupport extends ItemModel {

    public View.OnClickListener getOnClickListener();

    public boolean isEnabled();
}
