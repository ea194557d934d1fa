/*
 * Static helpers for views built in code. They create LayoutParams and convert sp to pixels. Each
 * linear and tableRow variant maps its two booleans to FILL_PARENT when true and WRAP_CONTENT when
 * false, for width and height in that order. The three-argument forms also set a layout weight.
 * InfoTable and HelpContentsActivity use these for their layouts and padding.
 */
package nextapp.websharing;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class LayoutUtil {

    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical) {
        return new LinearLayout.LayoutParams(
                fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical) {
        return new TableRow.LayoutParams(
                fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
                fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT
            );
    }
    
    /**
     * The int weight is converted to the float the TableRow constructor takes, so, for example, 1
     * becomes 1.0f.
     */
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new TableRow.LayoutParams(
                fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
                fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
                weight
            );
    }

    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new LinearLayout.LayoutParams(
                fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                        weight
        );
    }
    
    /**
     * applyDimension scales by the display's scaledDensity, which includes the user's font scale,
     * and the cast truncates. For example, 10sp at 1.5 gives 15px, and at 1.33 gives 13.3, cut to
     * 13px.
     */
    public static int spToPx(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
