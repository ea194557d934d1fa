/*
 * Keeps a menu's items in an ArrayList in the order they are added, with a title and icon fixed at
 * construction. It never swaps its title or icon while open, is always enabled, and does nothing
 * when it opens.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu holding its items in insertion order.
 */
public class DefaultMenuModel implements MenuModel {

    private Drawable icon;
    private List<ItemModel> items = new ArrayList<ItemModel>();
    private CharSequence title;

    public DefaultMenuModel() {
        this(null, null);
    }

    public DefaultMenuModel(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public void addItem(ItemModel item) {
        items.add(item);
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Returning null means the button keeps its normal icon while the drop-down is open;
     * getOpenTitle does the same for the title.
     */
    public Drawable getOpenIcon() {
        return null;
    }

    public CharSequence getOpenTitle() {
        return null;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to size() minus 1.
     */
    public ItemModel item(int index) {
        return items.get(index);
    }

    public void onOpen() {
    }

    public int size() {
        return items.size();
    }
}
