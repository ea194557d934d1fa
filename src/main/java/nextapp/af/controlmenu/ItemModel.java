package nextapp.af.controlmenu;

/**
 * An item of a <code>ControlMenu</code>.
 */
public interface ItemModel {
}
