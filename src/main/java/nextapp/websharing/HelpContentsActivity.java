/*
 * Builds the help index screen at runtime. onCreate inflates help_contents, finds content_layout
 * and appends one tappable panel per topic. Five topics open HelpTopicActivity with a
 * "topicLocation" extra naming an index.html path. The sixth opens DiagnosticsActivity and passes
 * on the "url" extra this screen was started with, if there is one. createTopicButton appends to
 * topicContainer, so it may only run after onCreate has assigned that field.
 */
package nextapp.websharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;


public class HelpContentsActivity extends Activity {

    /**
     * Assigned in onCreate from content_layout and null before that. Both createTopicButton
     * overloads add views to it.
     */
    private LinearLayout topicContainer;
    
    public HelpContentsActivity() {
        super();
    }    

    /**
     * Convenience overload that turns a help asset path into a listener, then delegates to the
     * listener overload for the layout.
     */
    private void createTopicButton(int labelId, int descriptionId, final String location) {
        createTopicButton(labelId, descriptionId, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HelpContentsActivity.this.getBaseContext(), HelpTopicActivity.class);
                // HelpTopicActivity receives the relative path, for example "webdav/index.html",
                // under the key "topicLocation".
                intent.putExtra("topicLocation",  location);
                HelpContentsActivity.this.startActivity(intent);
            }
        });
    }

    private void createTopicButton(int labelId, int descriptionId, OnClickListener onClickListener) {
        // 10sp converted to pixels. It pads the sides and bottom, and integer division gives the
        // top a third of it, e.g. 27px on the sides gives 9px on top.
        int padding10Px = LayoutUtil.spToPx(this, 10);

        // A full-width grey divider 1px high is added before each panel, so the first topic also
        // has a line above it.
        LinearLayout topLine = new LinearLayout(this);
        topLine.setBackgroundColor(0xff7f7f7f);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
        linearParams.height = 1;
        topLine.setLayoutParams(linearParams);
        topicContainer.addView(topLine);

        LinearLayout topicLayout = new LinearLayout(this);
        topicLayout.setLayoutParams(LayoutUtil.linear(true, false));
        topicLayout.setOrientation(LinearLayout.VERTICAL);
        topicLayout.setBackgroundResource(R.drawable.panel_background);
        topicLayout.setOnClickListener(onClickListener);
        topicLayout.setPadding(padding10Px, padding10Px / 3, padding10Px, padding10Px);
        
        TextView button = new TextView(this);
        button.setText(labelId);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Weight 1 lets the title take the spare space in the vertical panel.
        button.setLayoutParams(LayoutUtil.linear(true, false, 1));
        topicLayout.addView(button);
        
        TextView description = new TextView(this);
        description.setText(descriptionId);
        topicLayout.addView(description);
        
        topicContainer.addView(topicLayout);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Extras are null when the activity starts without any. activeUrl is then null and
        // diagnostics opens without a "url" extra. It is final so the anonymous listener below can
        // capture it.
        final String activeUrl = extras == null ? null : extras.getString("url");
        
        setContentView(R.layout.help_contents);
        
        // This must come before the createTopicButton calls, which add to this container.
        topicContainer = (LinearLayout) findViewById(R.id.content_layout);
        
        createTopicButton(
                R.string.help_option_quickstart,
                R.string.help_option_quickstart_desc,
                "quickstart/index.html"
        );
        
        createTopicButton(
                R.string.help_option_webdav,
                R.string.help_option_webdav_desc,
                "webdav/index.html"
        );

        createTopicButton(
                R.string.help_option_troubleshooting,
                R.string.help_option_troubleshooting_desc,
                "troubleshooting/index.html"
        );

        createTopicButton(
                R.string.help_option_settings,
                R.string.help_option_settings_desc,
                "configuration/index.html"
        );

        createTopicButton(
                R.string.help_option_connectivity,
                R.string.help_option_connectivity_desc,
                "connectivity/index.html"
        );

        // Diagnostics passes a listener rather than a path, because it opens a different activity
        // and forwards activeUrl.
        createTopicButton(
                R.string.help_option_diagnostics,
                R.string.help_option_diagnostics_desc,
                new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(HelpContentsActivity.this, DiagnosticsActivity.class);
                        if (activeUrl != null) {
                            intent.putExtra("url", activeUrl);
                        }
                        HelpContentsActivity.this.startActivity(intent);
                    }
                }
        );
    }
}
