/*
 * Builds a LinearLayout in code that holds two 12 sp TextViews, a label and a rate shown in white.
 * The rate is written in decimal units with one decimal place.
 */
package nextapp.websharing;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a label and a data rate in bits per second. When horizontal, the rate sits to the right
 * of the label; otherwise it sits below it.
 */
public class DataRateDisplay extends LinearLayout {

    private TextView labelText;
    private TextView rateText;
    /**
     * Starts at -1, a value that setRate(0) never matches, so the constructor's call always writes
     * the initial "0 bit/s".
     */
    private int rate = -1;

    public DataRateDisplay(Context context, boolean horizontal) {
        super(context);
        setOrientation(horizontal ? HORIZONTAL : VERTICAL);

        labelText = new TextView(context);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
        // The right margin puts space between the label and the rate when they sit side by side.
        layoutParams.rightMargin = LayoutUtil.spToPx(context, 5);
        labelText.setLayoutParams(layoutParams);
        addView(labelText);

        rateText = new TextView(context);
        rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rateText.setTextColor(Color.WHITE);
        addView(rateText);

        setRate(0);
    }

    public void setLabelText(CharSequence text) {
        labelText.setText(text);
    }

    /**
     * Sets the rate in bits per second, e.g. 8000 is shown as "8.0 kbit/s". The text is only
     * rewritten when the value changes.
     */
    public void setRate(int rate) {
        if (rate == this.rate) {
            return;
        }
        this.rate = rate;
        // Units step at 1000, not 1024. For example, 999 shows "999 bit/s", 1500 shows "1.5
        // kbit/s" and 1500000 shows "1.5 Mbit/s". Negative values fall into this first branch.
        if (rate < 1000) {
            rateText.setText(rate + " bit/s");
        } else if (rate < 1000000) {
            // String.format uses the default locale, so the decimal separator may show as a comma.
            rateText.setText(String.format("%.1f kbit/s", rate / 1000.0));
        } else {
            rateText.setText(String.format("%.1f Mbit/s", rate / 1000000.0));
        }
    }
}
