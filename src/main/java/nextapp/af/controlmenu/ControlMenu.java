package nextapp.af.controlmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashSet;
import java.util.Set;

import nextapp.af.util.LayoutUtil;

/**
 * A generic menuing model that can present its model using a grid of buttons.
 * 
 */
public class ControlMenu extends LinearLayout {

    /**
     * The submenu whose drop-down is showing, or null. Its button shows the open title and icon
     * until closeMenu restores the closed ones.
     */
    private MenuModel activeSubMenu;
    private int buttonBackgroundResourceId;
    /**
     * Number of buttons per row before render starts a new row. setColumnCount expects a value
     * above zero.
     */
    private int columnCount = 3;
    private boolean compactWhenPossible = false;
    /**
     * Whether icons sit left of the text instead of above it. Only render sets this, and
     * setMenuButtonIcon reads it, so placement follows the last render.
     */
    private boolean horizontal;
    /**
     * Created lazily on the first setItemVisible call. Null means every item is visible.
     */
    private Set<ItemModel> invisibleItems;
    private MenuModel model;
    /**
     * Set only on menus built inside a popup, so an action clicked there also closes the popup
     * that holds it.
     */
    private ControlMenu parent;
    /**
     * Non-null exactly while a drop-down is showing. closeMenu reports a close based on this field
     * alone.
     */
    private PopupWindow popup;
    private int popupAnimationStyle;
    private int popupBackgroundResourceId;
    private int popupButtonBackgroundResourceId;

    /**
     * @see View#View(Context)
     */
    public ControlMenu(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // Default model, so render and the lookups have a model before setModel is called.
        model = new DefaultMenuModel();
    }

    /**
     * Close any open drop-down menu, if it exists.
     * 
     * @return True if a drop-down menu was closed.
     */
    public boolean closeMenu() {
        // Restore the button's closed title and icon before forgetting the submenu. The button may
        // be missing after a re-render, hence the null check.
        if (activeSubMenu != null) {
            Button button = findButtonForItem(activeSubMenu);
            if (button != null) {
                button.setText(activeSubMenu.getTitle());
                setMenuButtonIcon(button, activeSubMenu.getIcon(), activeSubMenu.isEnabled());
            }
            activeSubMenu = null;
        }
        // Clearing activeSubMenu alone does not count as closing; only a dismissed popup makes
        // this return true.
        if (popup != null) {
            popup.dismiss();
            popup = null;
            return true;
        } else {
            return false;
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(LayoutUtil.linear(true, false));
        return row;
    }

    /**
     * Buttons carry their ItemModel as the tag, so lookup goes by the item. Returns null when no
     * view has that tag or the tagged view is not a Button.
     */
    private Button findButtonForItem(ItemModel item) {
        View v = findViewWithTag(item);
        if (v == null || !(v instanceof Button)) {
            return null;
        }
        return (Button) v;
    }

    /**
     * Retrieve the number of columns the <code>ControlMenu</code> will render
     * with.
     * 
     * @return The number of columns in the menu.
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Determine if an <code>ItemModel</code> is flagged as visible in the
     * menu.
     * 
     * @param item The <code>ItemModel</code> to check.
     * @return True if the item is visible, default is true.
     */
    public boolean isItemVisible(ItemModel item) {
        return invisibleItems == null || !invisibleItems.contains(item);
    }

    /**
     * @see View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any drop-down is closed as soon as the window stops being visible, so the popup does not
        // outlive its anchor.
        if (visibility != View.VISIBLE) {
            closeMenu();
        }
    }

    /**
     * Open or close a drop-down menu for a <code>MenuModel</code> instance.
     * 
     * @param menu The <code>MenuModel</code> to open or close.
     */
    public void openCloseMenu(final MenuModel menu) {
        // Acts as a toggle. If any drop-down was open, even one for another menu, this call only
        // closes it, and a second click opens the new one.
        if (!closeMenu()) {
            Button button = findButtonForItem(menu);
            if (button != null) {
                // The open title and icon are optional; when null, the closed ones stay on the
                // button.
                if (menu.getOpenTitle() != null) {
                    button.setText(menu.getOpenTitle());
                }
                if (menu.getOpenIcon() != null) {
                    setMenuButtonIcon(button, menu.getOpenIcon(), menu.isEnabled());
                }
            }
            activeSubMenu = menu;
            menu.onOpen();

            popup = new PopupWindow(getContext());
            popup.setAnimationStyle(popupAnimationStyle);
            popup.setBackgroundDrawable(popupBackgroundResourceId == 0 ? new ColorDrawable(0xe70f0f12)
                    : getResources().getDrawable(popupBackgroundResourceId));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            LinearLayout linearLayout = new LinearLayout(getContext());
            // The popup content is a nested ControlMenu whose parent points back here, so an
            // action inside it closes both menus.
            ControlMenu controlMenu = new ControlMenu(getContext());
            controlMenu.parent = this;
            controlMenu.setButtonBackgroundResource(popupButtonBackgroundResourceId);
            controlMenu.setLayoutParams(LayoutUtil.linear(true, false));

            controlMenu.setModel(menu);
            linearLayout.addView(controlMenu);
            popup.setContentView(linearLayout);
            // The popup takes this menu's width. Its height is measured at exactly that width with
            // unbounded height, so all rows of the submenu fit.
            popup.setWidth(getWidth());
            linearLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            popup.setHeight(linearLayout.getMeasuredHeight());
            popup.setOutsideTouchable(false);
            popup.showAsDropDown(this);
        }
    }

    /**
     * Rebuilds every child view from the model. Visibility, column count and orientation only take
     * effect here.
     */
    private void render() {
        final Context context = getContext();
        final int iconTextPadding = LayoutUtil.spToPx(getContext(), 5);
        removeAllViews();
        final int size = model.size();

        // Decide how to use layout real estate in portrait
        Resources resources = getResources();
        // Landscape always puts icons left of the text. Portrait does so only with
        // compactWhenPossible and at most two visible labeled items; three such items keep icons
        // above the text.
        horizontal = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!horizontal && compactWhenPossible) {
            int labeledVisibleElementCount = 0;
            for (int i = 0; i < size; i++) {
                final ItemModel item = model.item(i);
                if (isItemVisible(item)) {
                    if (item instanceof LabelSupport) {
                        labeledVisibleElementCount++;
                    }
                }
            }
            horizontal = labeledVisibleElementCount <= 2;
        }

        LinearLayout row = null;
        int currentRowColumn = 0;
        for (int i = 0; i < size; i++) {
            final ItemModel item = model.item(i);
            if (!isItemVisible(item)) {
                continue;
            }

            // A line break only ends a non-empty row. Repeated breaks, or a break before any
            // button, add no empty rows.
            if (item instanceof NewLineModel) {
                // Place a hard-coded line break
                if (row != null && currentRowColumn > 0) {
                    row = null;
                }
                continue;
            }

            // Items that are neither line breaks nor LabelSupport get no button.
            if (!(item instanceof LabelSupport)) {
                continue;
            }
            // Start a row for the first button, or when the current row already holds columnCount
            // buttons. For example, 7 items in 3 columns give rows of 3, 3 and 1.
            if (row == null || currentRowColumn >= columnCount) {
                row = createRow();
                addView(row);
                currentRowColumn = 0;
            }

            final LabelSupport labelItem = (LabelSupport) item;

            Button button = new Button(context);
            if (!labelItem.isEnabled()) {
                button.setEnabled(false);
            }
            // The tag ties the button to its item for findButtonForItem.
            button.setTag(item);
            // Weight 1 on every button splits a row's width evenly, so the buttons in a short last
            // row come out wider.
            LinearLayout.LayoutParams params = LayoutUtil.linear(true, true, 1);

            if (horizontal) {
                button.setCompoundDrawablePadding(iconTextPadding);
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            }

            setMenuButtonIcon(button, labelItem.getIcon(), labelItem.isEnabled());
            button.setText(labelItem.getTitle());
            if (labelItem.isEnabled()) {
                button.setTextColor(Color.WHITE);
            } else {
                button.setTextColor(0x7fffffff);
            }
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            button.setBackgroundResource(buttonBackgroundResourceId);
            button.setLayoutParams(params);

            // An item with a non-null action listener gets the action. Otherwise a MenuModel item
            // toggles its drop-down.
            if (item instanceof ActionSupport && ((ActionSupport) item).getOnClickListener() != null) {
                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Both menus close before the action runs. Enabled is checked at click
                        // time, not when the button was built.
                        closeMenu();
                        if (parent != null) {
                            parent.closeMenu();
                        }
                        if (((ActionSupport) item).isEnabled()) {
                            OnClickListener listener = ((ActionSupport) item).getOnClickListener();
                            listener.onClick(v);
                        }
                    }
                });
            } else if (item instanceof MenuModel) {
                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        openCloseMenu((MenuModel) item);
                    }
                });
            }

            if (item instanceof ContextSupport && ((ContextSupport) item).getOnCreateContextMenuListener() != null) {
                button.setOnCreateContextMenuListener(((ContextSupport) item).getOnCreateContextMenuListener());
            }
            if (item instanceof LongClickSupport && ((LongClickSupport) item).getOnLongClickListener() != null) {
                button.setOnLongClickListener(new OnLongClickListener() {
        
                    @Override
                    public boolean onLongClick(View v) {
                        closeMenu();
                        if (((LongClickSupport) item).isEnabled()) {
                            ((LongClickSupport) item).getOnLongClickListener().onLongClick(v);
                        }
                        // Returns true even for a disabled item, so the long press is always
                        // consumed.
                        return true;
                    }
                });
            }

            row.addView(button);
            currentRowColumn++;
        }
    }

    /**
     * Set the background resource for the buttons in the main, static part of
     * the control menu.
     * 
     * @param buttonBackgroundResourceId
     */
    public void setButtonBackgroundResource(int buttonBackgroundResourceId) {
        this.buttonBackgroundResourceId = buttonBackgroundResourceId;
    }
    
    /**
     * Set the background resource for the buttons in the popup window menu.
     * 
     * @param popupButtonBackgroundResourceId
     */
    public void setPopupButtonBackgroundResource(int popupButtonBackgroundResourceId) {
        this.popupButtonBackgroundResourceId = popupButtonBackgroundResourceId;
    }

    /**
     * Set the background resource to use for popup windows for drop-down menu
     * presentation.
     * 
     * @param popupBackgroundResourceId
     */
    public void setPopupBackgroundResource(int popupBackgroundResourceId) {
        this.popupBackgroundResourceId = popupBackgroundResourceId;
    }

    /**
     * Set the animation style for the popup window opened for drop-down menu
     * presentation.
     * 
     * @param popupAnimationStyle
     */
    public void setPopupAnimationStyle(int popupAnimationStyle) {
        this.popupAnimationStyle = popupAnimationStyle;
    }
    
    /**
     * By default, the <code>ControlMenu</code> will only render in compact mode
     * in landscape orientation. Setting this flag to <code>true</code> also
     * enables compact rendering in portrait orientation when no more than two
     * labeled items are visible.
     * 
     * @param compactWhenPossible Flag to set or clear compaction in portrait,
     *        where possible.
     */
    public void setCompactWhenPossible(boolean compactWhenPossible) {
        this.compactWhenPossible = compactWhenPossible;
    }
    
    /**
     * Set the number of columns this <code>ControlMenu</code> will display.
     * 
     * @param columnCount The number of columns, must be greater than 0.
     */
    public void setColumnCount(int columnCount) {
        // Re-renders at once. The background setters take effect only on the next render or the
        // next popup.
        this.columnCount = columnCount;
        render();
    }

    /**
     * Set the visibility state of an <code>ItemModel</code> within the
     * container model. Default state is visible.
     * 
     * @param item The item to modify state for
     * @param visible True if the item should be visible, false if it should be
     *        invisible.
     */
    public void setItemVisible(ItemModel item, boolean visible) {
        // Does not re-render; call update() for the change to show.
        if (invisibleItems == null) {
            invisibleItems = new HashSet<ItemModel>();
        }
        if (visible) {
            invisibleItems.remove(item);
        } else {
            invisibleItems.add(item);
        }
    }

    /**
     * Icon placement follows the last render's layout mode: left of the text when horizontal,
     * above it otherwise.
     */
    private void setMenuButtonIcon(Button menuButton, Drawable icon, boolean enabled) {
        if (horizontal) {
            menuButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else {            
            menuButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }
    
    /**
     * Set the model to render.
     * 
     * @param newValue The value to set.
     */
    public void setModel(MenuModel newValue) {
        this.model = newValue;
        render();
    }

    /**
     * Invoke a full-render pass of the model.
     */
    public void update() {
        render();
    }
}
