/*
 * A two-column table for label and value info screens, filled by appending rows in call order.
 * Headers and subheaders span both columns and start with a coloured block. Items either put a
 * label in column 0 and a view in column 1, or stretch one view across both. createTableRow gives
 * every row but the first a top margin. Optional alternating shading is chosen from the current
 * child count, so headers count toward the parity. Padding settings are read when each row is
 * built, so they must be set before rows are added.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


public class InfoTable extends TableLayout {

    /**
     * Starts at 10sp in pixels. Used as the top margin of header rows.
     */
    private int headerPaddingPx = 0;
    /**
     * Starts at 10sp in pixels. Used for label and content side padding and to size header blocks
     * and text padding.
     */
    private int tablePaddingPx = 0;
    private boolean rowBackgroundAlternate = true;
    
    public InfoTable(Context context) {
        super(context);

        headerPaddingPx = LayoutUtil.spToPx(context, 10);
        tablePaddingPx = LayoutUtil.spToPx(context, 10);
        
        // Column 0 stretches but never shrinks, so labels keep their full width. Column 1 also
        // stretches to share the leftover space.
        setColumnStretchable(0, true);
        setColumnShrinkable(0, false);
        setColumnStretchable(1, true);
    }

    /**
     * Affects only rows added after the call. Header rows ignore it.
     */
    public void setRowBackgroundAlternate(boolean rowBackgroundAlternate) {
        this.rowBackgroundAlternate = rowBackgroundAlternate;
    }
    
    /**
     * Converts sp to pixels now. Only headers added afterwards get the new top margin.
     */
    public void setHeaderPadding(int sp) {
        this.headerPaddingPx = LayoutUtil.spToPx(getContext(), sp);
    }
    
    private TableRow createTableRow(int defaultMarginPx) {
        TableRow row = new TableRow(getContext());
        
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // The first row gets no top margin. Later rows get defaultMarginPx: 1px for items and
        // subheaders, headerPaddingPx for headers.
        if (getChildCount() > 0) {
            params.topMargin = defaultMarginPx;
        }
        row.setLayoutParams(params);

        return row;
    }
    
    public void addItem(View content) {
        Resources res = getResources();

        TableRow row = createTableRow(1);
        TableRow.LayoutParams layoutParams;
        
        layoutParams = new TableRow.LayoutParams();
        // Span 2 makes the content fill both columns, with table padding on each side as margins.
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = tablePaddingPx;
        layoutParams.rightMargin = tablePaddingPx;
        content.setLayoutParams(layoutParams);
        row.addView(content);
        
        if (rowBackgroundAlternate) {
            // getChildCount() is read before addView, so it is this row's index. For example,
            // after one header the count is 1 and the odd colour is used; after two rows it is 2
            // and the even colour is used.
            row.setBackgroundColor(res.getColor(getChildCount() % 2 == 1 ? R.color.list_odd_bg : R.color.list_even_bg));
        }
        addView(row);
    }
    
    public void addItem(CharSequence label, View content) {
        Resources res = getResources();

        TableRow row = createTableRow(1);
        
        TableRow.LayoutParams layoutParams;
        
        TextView labelView;
        // A null label adds no label cell. The content then spans both columns below.
        if (label != null) {
            layoutParams = new TableRow.LayoutParams();
            layoutParams.weight = 1;
            labelView = new TextView(getContext());
            labelView.setPadding(tablePaddingPx, 0, tablePaddingPx, 0);
            labelView.setText(label);
            labelView.setLayoutParams(layoutParams);
            row.addView(labelView);
        }
        
        row.addView(content);
        layoutParams = new TableRow.LayoutParams();
        if (label == null) {
            layoutParams.span = 2;
        }
        layoutParams.weight = 1;
        layoutParams.width = TableRow.LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(layoutParams);
        // Left padding only when the content spans the row; otherwise the label's right padding
        // already separates the two.
        content.setPadding(label == null ? tablePaddingPx : 0, 0, tablePaddingPx, 0);
        
        if (rowBackgroundAlternate) {
            row.setBackgroundColor(res.getColor(getChildCount() % 2 == 1 ? R.color.list_odd_bg : R.color.list_even_bg));
        }
        addView(row);
    }
    
    public void addHeader(CharSequence label) {
        Resources res = getResources();
        // Headers use the larger headerPaddingPx top margin so each section is set apart from the
        // rows above it.
        TableRow row = createTableRow(headerPaddingPx);
        
        TableRow.LayoutParams layoutParams;
        
        layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
        
        LinearLayout headerContainer = new LinearLayout(getContext());
        headerContainer.setOrientation(HORIZONTAL);
        headerContainer.setLayoutParams(layoutParams);
        row.addView(headerContainer);
        
        ImageView block = new ImageView(getContext());
        // The block's minimum width is three quarters of the table padding, e.g. 27px gives 81 / 4
        // = 20px with integer division.
        block.setMinimumWidth(3 * tablePaddingPx / 4);
        block.setImageDrawable(res.getDrawable(R.drawable.item_lead_header_background));
        block.setLayoutParams(LayoutUtil.linear(false, true));
        headerContainer.addView(block);
        
        TextView headerText = new TextView(getContext());
        headerText.setText(label);
        // A quarter of the table padding on the left, so the text sits close to the block.
        headerText.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        headerText.setTextColor(Color.WHITE);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerContainer.addView(headerText);
        
        // Headers use a fixed drawable background, whatever rowBackgroundAlternate is set to.
        row.setBackgroundResource(R.drawable.item_background);
        addView(row);
    }
    
    /**
     * Built like addHeader, but with a 1px top margin, a different block drawable, default text
     * size and a flat colour background.
     */
    public void addSubheader(CharSequence label) {
        Resources res = getResources();
        
        TableRow row = createTableRow(1);
        
        TableRow.LayoutParams layoutParams;
        
        layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
        
        LinearLayout headerContainer = new LinearLayout(getContext());
        headerContainer.setOrientation(HORIZONTAL);
        headerContainer.setLayoutParams(layoutParams);
        row.addView(headerContainer);
        
        ImageView block = new ImageView(getContext());
        block.setMinimumWidth(3 * tablePaddingPx / 4);
        block.setImageDrawable(res.getDrawable(R.drawable.item_lead_subheader_background));
        block.setLayoutParams(LayoutUtil.linear(false, true));
        headerContainer.addView(block);
        
        TextView headerText = new TextView(getContext());
        headerText.setText(label);
        headerText.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        headerText.setTextColor(Color.WHITE);
        headerContainer.addView(headerText);
        
        row.setBackgroundResource(R.color.list_subhead_bg);
        addView(row);
    }

    /**
     * Wraps the value in a plain TextView. A null label makes it span both columns through
     * addItem.
     */
    public void addTextItem(CharSequence label, CharSequence value) {
        TextView content = new TextView(getContext());
        content.setText(value);
        addItem(label, content);
    }

}
