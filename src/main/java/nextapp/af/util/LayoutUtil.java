package nextapp.af.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

/**
 * Static helpers that turn a fill flag per axis into FILL_PARENT when true or WRAP_CONTENT when
 * false.
 */
public class LayoutUtil {
    /**
     * Create a reasonable <code>LinearLayout.LayoutParams</code> instance.
     * 
     * @param fillHorizontal true if layout parameters should fill their
     *        containers horizontally.
     * @param fillVertical true if layout parameters should fill their
     *        containers vertically.
     * @return The created layout parameters.
     */
    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical) {
        return new LinearLayout.LayoutParams(fillHorizontal ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                fillVertical ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create a table row <code>LayoutParams</code> instance.
     * 
     * @param fillHorizontal true if layout parameters should fill their
     *        containers horizontally.
     * @param fillVertical true if layout parameters should fill their
     *        containers vertically.
     * @return The created layout parameters.
     */
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical) {
        return new TableRow.LayoutParams(fillHorizontal ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                fillVertical ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create a table row <code>LayoutParams</code> instance.
     * 
     * @param fillHorizontal true if layout parameters should fill their
     *        containers horizontally.
     * @param fillVertical true if layout parameters should fill their
     *        containers vertically.
     * @param weight The weighting value to associate with the layout
     *        parameters.
     * @return The created layout parameters.
     */
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical, int weight) {
        // The weight shares a row's leftover space among its children in proportion to their
        // weights.
        return new TableRow.LayoutParams(fillHorizontal ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                fillVertical ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * Create a reasonable <code>LinearLayout.LayoutParams</code> instance.
     * 
     * @param fillHorizontal true if layout parameters should fill their
     *        containers horizontally.
     * @param fillVertical true if layout parameters should fill their
     *        containers vertically.
     * @param weight The weighting value to associate with the layout
     *        parameters.
     * @return The created layout parameters.
     */
    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical, int weight) {
        // The weight shares a LinearLayout's leftover space. ControlMenu passes 1 for every
        // button, so the buttons in a row get equal shares.
        return new LinearLayout.LayoutParams(fillHorizontal ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                fillVertical ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * Calculate pixel size from a given <code>Context</code> and a scale-pixel
     * measurement.
     * 
     * @param context The <code>Context</code> to use.
     * @param sp The scale-pixel measurement.
     * @return The actual device pixel size.
     */
    public static int spToPx(Context context, int sp) {
        // The cast truncates the result. For example, 5sp at a scale of 1.5 gives 7.5, which
        // becomes 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
