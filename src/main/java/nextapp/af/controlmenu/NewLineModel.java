package nextapp.af.controlmenu;

/**
 * Ends the current row of buttons.
 */
public class NewLineModel implements ItemModel {
}
